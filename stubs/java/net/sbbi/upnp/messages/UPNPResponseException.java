// Stand-in for the UPnP library's error answer from a gateway device (a device: not rebuilt here).
package net.sbbi.upnp.messages;

public class UPNPResponseException extends Exception {
    public UPNPResponseException(String message) {
        super(message);
    }
}
