// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.solnonix.net.controlpoint.CpProxy;
import org.solnonix.net.core.Action;
import org.solnonix.net.core.Library;
import org.solnonix.net.core.Property;
import org.solnonix.net.core.PropertyString;
import org.solnonix.net.core.PropertyUint;

/** A service of a device: its actions answer invocations, its properties are evented to subscribers. */
public class DvProvider {
    private static final AtomicLong sNext = new AtomicLong();
    protected long iHandle;
    private final DvDevice iDevice;
    private final String iDomain, iType;
    private final int iVersion;
    private final Map<String, IDvInvocationListener> iActions = new ConcurrentHashMap<String, IDvInvocationListener>();
    private final List<Property> iProperties = new CopyOnWriteArrayList<Property>();
    private final List<CpProxy> iSubscribers = new CopyOnWriteArrayList<CpProxy>();

    protected DvProvider(DvDevice aDevice, String aDomain, String aType, int aVersion) {
        iDevice = aDevice; iDomain = aDomain; iType = aType; iVersion = aVersion;
        iHandle = sNext.incrementAndGet();
        aDevice.addProvider(this);
    }
    boolean matches(String aSchemaDomain, String aType, int aVersion) {
        return DvDevice.schema(iDomain).equals(aSchemaDomain) && iType.equals(aType) && iVersion == aVersion;
    }
    String getServiceType() { return "urn:" + DvDevice.schema(iDomain) + ":service:" + iType + ":" + iVersion; }
    String getServiceId() { return "urn:" + iDomain.replace('.', '-') + ":serviceId:" + iType; }

    public void addProperty(Property aProperty) { iProperties.add(aProperty); }
    public boolean setPropertyString(PropertyString aProperty, String aValue) { return set(aProperty, aValue); }
    public boolean setPropertyUint(PropertyUint aProperty, long aValue) { return set(aProperty, aValue); }
    private boolean set(Property aProperty, Object aValue) {
        if (!iProperties.contains(aProperty)) throw new PropertyUpdateError("not a property of " + iType);
        if (!aProperty.setObject(aValue)) return false;
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(aProperty.getName(), aValue);
        for (CpProxy p : iSubscribers) send(p, values);
        return true;
    }
    private void send(final CpProxy aProxy, final Map<String, Object> aValues) {
        Library.post(new Runnable() { public void run() { aProxy.eventReceived(DvProvider.this, aValues); } });
    }
    /** Adds a subscriber and sends it every evented value. */
    public void subscribe(CpProxy aProxy) {
        iSubscribers.add(aProxy);
        Map<String, Object> values = new HashMap<String, Object>();
        for (Property p : iProperties) values.put(p.getName(), p.getObject());
        send(aProxy, values);
    }
    public void unsubscribe(CpProxy aProxy) { iSubscribers.remove(aProxy); }

    public void enableAction(Action aAction, IDvInvocationListener aListener) { iActions.put(aAction.getName(), aListener); }
    public IDvInvocationListener getActionListener(String aName) { return iActions.get(aName); }
    public void dispose() {
        iDevice.removeProvider(this);
        iSubscribers.clear();
        iActions.clear();
    }
}
