// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import java.util.List;

public class ParameterString extends Parameter {
    private final List<String> iAllowedValues;
    public ParameterString(String aName, List<String> aAllowedValues) { super(aName); iAllowedValues = aAllowedValues; }
    public List<String> getAllowedValues() { return iAllowedValues; }
}
