// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

public class ParameterInt extends Parameter {
    public ParameterInt(String aName) { super(aName); }
}
