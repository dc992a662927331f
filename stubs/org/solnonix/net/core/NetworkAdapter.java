// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/** One IPv4 address of a local network interface (java.net), with the subnet it lies on. */
public class NetworkAdapter {
    private final String iName;
    private final Inet4Address iAddress;
    private final int iPrefix;

    NetworkAdapter(String aName, Inet4Address aAddress, int aPrefix) { iName = aName; iAddress = aAddress; iPrefix = aPrefix; }
    public String getName() { return iName; }
    public String getFullName() { return iName + " (" + iAddress.getHostAddress() + "/" + iPrefix + ")"; }
    public Inet4Address getSubnet() {
        byte[] b = iAddress.getAddress();
        int mask = iPrefix == 0 ? 0 : -1 << (32 - iPrefix);
        for (int i = 0; i < 4; i++) b[i] &= (byte) (mask >>> (24 - 8 * i));
        try {
            return (Inet4Address) InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
