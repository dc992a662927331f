// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import java.util.ArrayList;
import java.util.List;

public class Action {
    private final String iName;
    private final List<Parameter> iInputs = new ArrayList<Parameter>(), iOutputs = new ArrayList<Parameter>();

    public Action(String aName) { iName = aName; }
    public String getName() { return iName; }
    public void addInputParameter(Parameter aParameter) { iInputs.add(aParameter); }
    public void addOutputParameter(Parameter aParameter) { iOutputs.add(aParameter); }
    public Parameter getInputParameter(int aIndex) { return iInputs.get(aIndex); }
    public Parameter getOutputParameter(int aIndex) { return iOutputs.get(aIndex); }
    public void destroy() { iInputs.clear(); iOutputs.clear(); }
}
