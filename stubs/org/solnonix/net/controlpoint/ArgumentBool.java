// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterBool;

public class ArgumentBool extends Argument {
    public ArgumentBool(ParameterBool aParameter) { super(aParameter, false); }
    public ArgumentBool(ParameterBool aParameter, boolean aValue) { super(aParameter, aValue); }
    public boolean getValue() { return (Boolean) getObject(); }
}
