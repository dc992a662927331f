// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

public class CpAttribute {
    private final String iValue;
    public CpAttribute(String aValue) { iValue = aValue; }
    public String getValue() { return iValue; }
}
