// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import org.solnonix.net.controlpoint.IPropertyChangeListener;

/** An evented state variable: on a device it holds the value, in a proxy the last value evented. */
public class Property {
    private final String iName;
    private final IPropertyChangeListener iListener;
    private volatile Object iValue;

    protected Property(String aName, IPropertyChangeListener aListener, Object aInitial) { iName = aName; iListener = aListener; iValue = aInitial; }
    public String getName() { return iName; }
    public Object getObject() { return iValue; }
    /** Returns false when the value is unchanged. */
    public boolean setObject(Object aValue) {
        if (aValue == null ? iValue == null : aValue.equals(iValue)) return false;
        iValue = aValue;
        return true;
    }
    /** Tells the proxy that this value came in an event. */
    public void reportChanged() { if (iListener != null) iListener.notifyChange(); }
    public void destroy() { }
}
