// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterInt;

public class ArgumentInt extends Argument {
    public ArgumentInt(ParameterInt aParameter) { super(aParameter, 0); }
    public ArgumentInt(ParameterInt aParameter, int aValue) { super(aParameter, aValue); }
    public int getValue() { return ((Number) getObject()).intValue(); }
}
