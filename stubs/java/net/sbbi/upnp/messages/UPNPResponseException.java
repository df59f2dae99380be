// Stands in for the UPnP library's error answer (net.sbbi.upnp.messages): a gateway that refused a request.
package net.sbbi.upnp.messages;

public class UPNPResponseException extends Exception {
}
