// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

/** A parameter whose type is that of an evented property. */
public class ParameterRelated extends Parameter {
    private final Property iProperty;
    public ParameterRelated(String aName, Property aProperty) { super(aName); iProperty = aProperty; }
    public Property getProperty() { return iProperty; }
}
