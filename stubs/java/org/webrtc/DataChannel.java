// Stands in for WebRTC's data channel (org.webrtc): messages travel over the peer connection's UDP socket.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        /** A negotiated channel is not announced in the SDP. */
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onMessage(Buffer buffer);
    }

    private final PeerConnection connection;
    private final String label;
    private volatile Observer observer;

    DataChannel(PeerConnection connection, String label) {
        this.connection = connection;
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    /** @return false while the connection is not up */
    public boolean send(Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        return connection.sendData(label, bytes);
    }

    void receive(byte[] bytes) {
        Observer o = observer;
        if (o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), false));
    }
}
