// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.solnonix.net.core.Library;

/**
 * A device published in this process. Attributes: Upnp.Domain, Upnp.Type, Upnp.Version,
 * Upnp.FriendlyName, Upnp.Location, and Upnp.<element> for further elements of the description.
 * An enabled root device, with its embedded devices, is what control points in the process find.
 */
public class DvDevice {
    private static final CopyOnWriteArrayList<DvDevice> sEnabled = new CopyOnWriteArrayList<DvDevice>();
    private static final List<Runnable> sWatchers = new CopyOnWriteArrayList<Runnable>();
    private final String iUdn;
    private final Map<String, String> iAttributes = new LinkedHashMap<String, String>();
    private final List<DvDevice> iDevices = new CopyOnWriteArrayList<DvDevice>();
    private final List<DvProvider> iProviders = new CopyOnWriteArrayList<DvProvider>();
    private DvDevice iParent;

    public DvDevice(String aUdn) { iUdn = aUdn; }

    /** The domain as it stands in type URNs: upnp.org is schemas-upnp-org, else dots become dashes. */
    public static String schema(String aDomain) {
        return "upnp.org".equals(aDomain) ? "schemas-upnp-org" : aDomain.replace('.', '-');
    }
    public static List<DvDevice> enabledRoots() { return new ArrayList<DvDevice>(sEnabled); }
    public static void watch(Runnable aOnChange) { sWatchers.add(aOnChange); }
    public static void unwatch(Runnable aOnChange) { sWatchers.remove(aOnChange); }
    private static void changed() { for (Runnable r : sWatchers) Library.post(r); }

    public String getUdn() { return iUdn; }
    public void setAttribute(String aKey, String aValue) { iAttributes.put(aKey, aValue); }
    public String getAttribute(String aKey) { return iAttributes.get(aKey); }
    public String getDeviceType() {
        return "urn:" + schema(getAttribute("Upnp.Domain")) + ":device:" + getAttribute("Upnp.Type") + ":" + getAttribute("Upnp.Version");
    }
    public void addDevice(DvDevice aDevice) { aDevice.iParent = this; iDevices.add(aDevice); }
    public List<DvDevice> getDevices() { return iDevices; }
    public DvDevice getRoot() { return iParent == null ? this : iParent.getRoot(); }
    private boolean enabled() { return sEnabled.contains(getRoot()); }
    public void setEnabled() { if (iParent == null && sEnabled.addIfAbsent(this)) changed(); }
    public void setDisabled() { if (sEnabled.remove(this)) changed(); }
    public void destroy() {
        setDisabled();
        for (DvDevice d : iDevices) d.destroy();
        for (DvProvider p : iProviders) p.dispose();
    }

    void addProvider(DvProvider aProvider) { iProviders.add(aProvider); }
    void removeProvider(DvProvider aProvider) { iProviders.remove(aProvider); }
    /** The provider of a service (domain as in its URN), or null while the device is not enabled. */
    public DvProvider findProvider(String aSchemaDomain, String aType, int aVersion) {
        if (!enabled()) return null;
        for (DvProvider p : iProviders) if (p.matches(aSchemaDomain, aType, aVersion)) return p;
        return null;
    }

    public static String escape(String aText) {
        return aText == null ? "" : aText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    /** The device description document of the root device. */
    public String getResourceXml() {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">");
        b.append("<specVersion><major>1</major><minor>0</minor></specVersion>");
        getRoot().describe(b);
        return b.append("</root>").toString();
    }
    private void describe(StringBuilder b) {
        b.append("<device><deviceType>").append(getDeviceType()).append("</deviceType><UDN>uuid:").append(escape(iUdn)).append("</UDN>");
        for (Map.Entry<String, String> e : iAttributes.entrySet()) {
            String k = e.getKey().substring(e.getKey().indexOf('.') + 1);
            if (k.matches("Domain|Type|Version|Location")) continue;
            k = Character.toLowerCase(k.charAt(0)) + k.substring(1);
            b.append('<').append(k).append('>').append(escape(e.getValue())).append("</").append(k).append('>');
        }
        b.append("<serviceList>");
        for (DvProvider p : iProviders)
            b.append("<service><serviceType>").append(p.getServiceType()).append("</serviceType><serviceId>").append(p.getServiceId()).append("</serviceId></service>");
        b.append("</serviceList>");
        if (!iDevices.isEmpty()) {
            b.append("<deviceList>");
            for (DvDevice d : iDevices) d.describe(b);
            b.append("</deviceList>");
        }
        b.append("</device>");
    }
}
