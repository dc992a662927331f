// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import org.solnonix.net.core.ParameterString;

public class ArgumentString extends Argument {
    public ArgumentString(ParameterString aParameter) { super(aParameter, null); }
    // a null string goes as an empty one, as on the wire
    public ArgumentString(ParameterString aParameter, String aValue) { super(aParameter, aValue == null ? "" : aValue); }
    public String getValue() { return (String) getObject(); }
}
