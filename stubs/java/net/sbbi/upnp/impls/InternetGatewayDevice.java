// Stands in for a UPnP internet gateway device (net.sbbi.upnp.impls): in memory, no multicast.
package net.sbbi.upnp.impls;

import net.sbbi.upnp.messages.UPNPResponseException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A gateway exists only while the system property stub.upnp.external names its external address. */
public class InternetGatewayDevice {
    private static final Map<String, InternetGatewayDevice> DEVICES = new ConcurrentHashMap<>();
    /** "protocol externalPort", with " from remoteHost" unless any remote host may use it → "internalClient:internalPort" */
    public final Map<String, String> mappings = new ConcurrentHashMap<>();
    private final String externalAddress;

    private InternetGatewayDevice(String externalAddress) {
        this.externalAddress = externalAddress;
    }

    /** @return the gateway on this network, or null when there is none */
    public static InternetGatewayDevice[] getDevices(int timeout) throws IOException {
        String external = System.getProperty("stub.upnp.external");
        if (external == null || external.isEmpty()) return null;
        return new InternetGatewayDevice[]{DEVICES.computeIfAbsent(external, InternetGatewayDevice::new)};
    }

    public String getExternalIPAddress() throws IOException, UPNPResponseException {
        return externalAddress;
    }

    /** @return false when the external port is already mapped to another client */
    public boolean addPortMapping(String description, String remoteHost, int internalPort, int externalPort,
                                  String internalClient, int leaseDuration, String protocol)
            throws IOException, UPNPResponseException {
        String target = internalClient + ":" + internalPort;
        String old = mappings.putIfAbsent(key(remoteHost, externalPort, protocol), target);
        return old == null || old.equals(target);
    }

    public boolean deletePortMapping(String remoteHost, int externalPort, String protocol)
            throws IOException, UPNPResponseException {
        return mappings.remove(key(remoteHost, externalPort, protocol)) != null;
    }

    /** A mapping is known by its remote host, external port and protocol; an empty remote host is any. */
    private static String key(String remoteHost, int externalPort, String protocol) {
        return protocol + " " + externalPort + (remoteHost == null || remoteHost.isEmpty() ? "" : " from " + remoteHost);
    }
}
