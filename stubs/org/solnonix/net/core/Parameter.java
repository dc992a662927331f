// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

/** A named argument of an action. */
public class Parameter {
    private final String iName;
    protected Parameter(String aName) { iName = aName; }
    public String getName() { return iName; }
}
