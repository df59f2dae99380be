// Stand-in for a UPnP internet gateway device on the network (a device: not rebuilt here). A gateway
// exists only when the setting -Dstub.upnp.external names its external address; it keeps its port
// mappings in memory and sends no multicast.
package net.sbbi.upnp.impls;

import net.sbbi.upnp.messages.UPNPResponseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class InternetGatewayDevice {
    private final String externalAddress;
    private final Map<String, String> mappings = new HashMap<>();

    private InternetGatewayDevice(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    /** @return the gateway of this network, or null when there is none */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        String external = System.getProperty("stub.upnp.external");
        return external == null ? null : new InternetGatewayDevice[]{new InternetGatewayDevice(external)};
    }

    public String getExternalIPAddress() throws UPNPResponseException, IOException {
        return externalAddress;
    }

    /** @return false when the external port is already mapped to another client */
    public synchronized boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
                                               String internalClient, int leaseDuration, String protocol)
            throws IOException, UPNPResponseException {
        String target = internalClient + ":" + internalPort;
        String old = mappings.putIfAbsent(protocol + " " + externalPort, target);
        return old == null || old.equals(target);
    }

    /** @return false when the port was not mapped */
    public synchronized boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
            throws IOException, UPNPResponseException {
        return mappings.remove(protocol + " " + externalPort) != null;
    }
}
