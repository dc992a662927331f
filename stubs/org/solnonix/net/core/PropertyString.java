// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyString extends Property {
    public PropertyString(String aName, IPropertyChangeListener aListener) { super(aName, aListener, null); }
    public PropertyString(ParameterString aParameter) { super(aParameter.getName(), null, ""); }
    public String getValue() { return (String) getObject(); }
}
