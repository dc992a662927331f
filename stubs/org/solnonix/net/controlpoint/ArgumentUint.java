// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterUint;

public class ArgumentUint extends Argument {
    public ArgumentUint(ParameterUint aParameter) { super(aParameter, 0L); }
    public ArgumentUint(ParameterUint aParameter, long aValue) { super(aParameter, aValue & 0xffffffffL); }
    public long getValue() { return ((Number) getObject()).longValue(); }
}
