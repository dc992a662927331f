// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

public class PropertyUint extends Property {
    public PropertyUint(String aName, IPropertyChangeListener aListener) { super(aName, aListener, null); }
    public PropertyUint(ParameterUint aParameter) { super(aParameter.getName(), null, 0L); }
    public long getValue() { Object v = getObject(); return v == null ? 0 : ((Number) v).longValue(); }
}
