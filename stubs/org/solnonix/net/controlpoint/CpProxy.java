// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.controlpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.solnonix.net.core.Property;
import org.solnonix.net.device.DvProvider;

/**
 * Base of the generated proxies. subscribe() asks the device's provider for events: the first
 * carries every evented value, later ones the values that changed. For each event the properties
 * named in it report their change, then the listener given to setPropertyChanged.
 */
public class CpProxy {
    private static final AtomicLong sNext = new AtomicLong();
    protected CpService iService;
    protected long iHandle;
    private final List<Property> iProperties = new CopyOnWriteArrayList<Property>();
    private final ReentrantReadWriteLock iLock = new ReentrantReadWriteLock();
    private volatile IPropertyChangeListener iPropertyChanged;
    private volatile DvProvider iSubscribed;

    protected CpProxy(String aDomain, String aType, int aVersion, CpDevice aDevice) {
        iService = new CpService(aDevice, aDomain, aType, aVersion);
        iHandle = sNext.incrementAndGet();
    }
    public void subscribe() {
        DvProvider p = iService.provider();
        iSubscribed = p;
        if (p != null) p.subscribe(this);
    }
    public void unsubscribe() {
        DvProvider p = iSubscribed;
        iSubscribed = null;
        if (p != null) p.unsubscribe(this);
    }
    public void setPropertyChanged(IPropertyChangeListener aListener) { iPropertyChanged = aListener; }
    protected void addProperty(Property aProperty) { iProperties.add(aProperty); }
    protected void reportEvent(IPropertyChangeListener aListener) { if (aListener != null) aListener.notifyChange(); }
    protected void propertyReadLock() { iLock.readLock().lock(); }
    protected void propertyReadUnlock() { iLock.readLock().unlock(); }
    protected void disposeProxy() {
        unsubscribe();
        iPropertyChanged = null;
        iProperties.clear();
    }

    /** An event from the provider this proxy subscribed to, on the library's event thread. */
    public void eventReceived(DvProvider aFrom, Map<String, Object> aValues) {
        if (aFrom != iSubscribed) return;
        List<Property> evented = new ArrayList<Property>();
        iLock.writeLock().lock();
        try {
            for (Property p : iProperties)
                if (aValues.containsKey(p.getName())) {
                    p.setObject(aValues.get(p.getName()));
                    evented.add(p);
                }
        } finally {
            iLock.writeLock().unlock();
        }
        for (Property p : evented) p.reportChanged();
        IPropertyChangeListener l = iPropertyChanged;
        if (l != null) l.notifyChange();
    }
}
