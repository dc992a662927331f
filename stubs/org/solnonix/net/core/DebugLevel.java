// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

public enum DebugLevel {
    Error(1), Event(2), Network(4), Http(8), SsdpMulticast(16), SsdpUnicast(32);
    private final int iValue;
    DebugLevel(int aValue) { iValue = aValue; }
    public int intValue() { return iValue; }
}
