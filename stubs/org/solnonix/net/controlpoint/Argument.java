// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.Parameter;

/** A value given to an action (input) or a slot its answer fills (output). */
public class Argument {
    private final Parameter iParameter;
    private volatile Object iValue;
    protected Argument(Parameter aParameter, Object aValue) { iParameter = aParameter; iValue = aValue; }
    public Parameter getParameter() { return iParameter; }
    public Object getObject() { return iValue; }
    public void setObject(Object aValue) { iValue = aValue; }
}
