// Replacement of the UPnP stack org.solnonix.net (served by no registry): a small in-process working replacement.
package org.solnonix.net.core;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Snapshot of the IPv4 adapters that are up, taken from java.net when the list is made. */
public class SubnetList {
    private final List<NetworkAdapter> iAdapters = new ArrayList<NetworkAdapter>();

    public SubnetList() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) continue;
                for (InterfaceAddress a : ni.getInterfaceAddresses())
                    if (a.getAddress() instanceof Inet4Address)
                        iAdapters.add(new NetworkAdapter(ni.getName(), (Inet4Address) a.getAddress(), a.getNetworkPrefixLength()));
            }
        } catch (SocketException e) {
            Library.log("SubnetList: " + e.getMessage());
        }
    }
    public int size() { return iAdapters.size(); }
    public NetworkAdapter getSubnet(int aIndex) { return iAdapters.get(aIndex); }
    public void destroy() { iAdapters.clear(); }
}
