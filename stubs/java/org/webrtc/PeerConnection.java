// Stands in for WebRTC's peer connection (org.webrtc): no media; ICE, data channels and video frames over real UDP on 127.0.0.1.
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The SDP lists the local tracks and data channels; ICE is one host candidate on a UDP socket on 127.0.0.1; the connection
 * is up once each side holds the other's description and a candidate and a check has crossed; data-channel messages and
 * one blank frame per enabled local video track then travel over that socket.
 */
public class PeerConnection {
    /**
     * WebRTC's enum also has NEW, CHECKING, COMPLETED, FAILED and CLOSED, but this stub only ever
     * reports these two states.
     */
    public enum IceConnectionState { CONNECTED, DISCONNECTED }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        /**
         * The ICE servers are ignored, so there is no STUN or TURN and the only candidate is the
         * loopback host one.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel channel);
    }

    private static final int ADAPTER_TYPE_LOOPBACK = 16;
    private static final Pattern CANDIDATE = Pattern.compile("udp \\d+ (\\S+) (\\d+) typ");
    // packet kinds: a connectivity check, its answer, a data-channel message, a video frame, a close notice
    private static final byte CHECK = 'C', ANSWER = 'A', DATA = 'D', FRAME = 'V', BYE = 'X';

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, DataChannel> localChannels = new LinkedHashMap<>();
    private final Map<String, DataChannel> remoteChannels = new ConcurrentHashMap<>();
    private final List<VideoTrack> remoteVideo = new ArrayList<>();
    private final Set<InetSocketAddress> remoteCandidates = ConcurrentHashMap.newKeySet();
    private volatile SessionDescription local, remote;
    private volatile DatagramSocket socket;
    private volatile InetSocketAddress peer;
    private volatile boolean checking, connected, closed;
    private Integer maxBitrateBps;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this, label);
        // Real WebRTC pairs negotiated channels by id on both sides. Here they are left out of the
        // SDP, so the remote side makes no channel for them and drops their messages, unless it
        // announced a channel with the same label.
        if (!init.negotiated) localChannels.put(label, channel);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The observer is called at once on the calling thread, not later on a signaling thread as
        // in WebRTC, and the constraints are ignored.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer to answer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        }
    }

    private String describe() {
        // Each m-line carries only a track id or channel label, not the port, transport and
        // formats of real SDP.
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\n");
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) sdp.append("m=audio ").append(track.id()).append("\r\n");
            for (VideoTrack track : stream.videoTracks) sdp.append("m=video ").append(track.id()).append("\r\n");
        }
        for (String label : localChannels.keySet()) sdp.append("m=application ").append(label).append("\r\n");
        return sdp.toString();
    }

    /** Gathers: opens the UDP socket and reports its host candidate, unless loopback is ignored. */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        if (socket == null && !closed && (factory.options.networkIgnoreMask & ADAPTER_TYPE_LOOPBACK) == 0) {
            try {
                socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Thread receiver = new Thread(this::receive, "webrtc-stub-udp");
            receiver.setDaemon(true);
            receiver.start();
            // Unlike WebRTC, the candidate is reported synchronously on the calling thread, before
            // onSetSuccess.
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
        }
        sdpObserver.onSetSuccess();
        check();
    }

    /** Makes a remote track for each audio and video section and a channel for each announced data channel. */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remote = sdp;
        MediaStream stream = new MediaStream();
        List<DataChannel> channels = new ArrayList<>();
        for (String line : sdp.description.split("\r\n")) {
            String[] m = line.split(" ", 2);
            if (m[0].equals("m=audio")) stream.addTrack(new AudioTrack(m[1]));
            if (m[0].equals("m=video")) stream.addTrack(new VideoTrack(m[1]));
            if (m[0].equals("m=application") && !remoteChannels.containsKey(m[1])) {
                DataChannel channel = new DataChannel(this, m[1]);
                remoteChannels.put(m[1], channel);
                channels.add(channel);
            }
        }
        synchronized (remoteVideo) {
            remoteVideo.addAll(stream.videoTracks);
        }
        if (!stream.audioTracks.isEmpty() || !stream.videoTracks.isEmpty()) observer.onAddStream(stream);
        for (DataChannel channel : channels) observer.onDataChannel(channel);
        sdpObserver.onSetSuccess();
        check();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        InetSocketAddress address = address(candidate);
        if (address == null) return false;
        remoteCandidates.add(address);
        check();
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) remoteCandidates.remove(address(candidate));
        return true;
    }

    private static InetSocketAddress address(IceCandidate candidate) {
        Matcher m = CANDIDATE.matcher(candidate.sdp);
        return m.find() ? new InetSocketAddress(m.group(1), Integer.parseInt(m.group(2))) : null;
    }

    public boolean setBitrate(Integer min, Integer current, Integer max) {
        // The bitrate is stored and never applied, because no media is sent.
        maxBitrateBps = max;
        return true;
    }

    public void close() {
        closed = true;
        DatagramSocket s = socket;
        if (s == null) return;
        if (connected) send(peer, BYE, new byte[0]);
        s.close();
    }

    private boolean ready() {
        return local != null && remote != null && socket != null && !remoteCandidates.isEmpty() && !closed;
    }

    /** Once ready, sends checks to the remote candidates until one is answered. */
    private synchronized void check() {
        if (checking || !ready()) return;
        checking = true;
        Thread checker = new Thread(() -> {
            while (!connected && !closed) {
                for (InetSocketAddress address : remoteCandidates) send(address, CHECK, new byte[0]);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "webrtc-stub-check");
        checker.setDaemon(true);
        checker.start();
    }

    private void receive() {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!closed) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            byte[] body = Arrays.copyOfRange(buf, 1, packet.getLength());
            InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            switch (buf[0]) {
                case CHECK:
                    // only a side that holds both descriptions and a candidate answers
                    if (!ready()) break;
                    send(from, ANSWER, new byte[0]);
                    connect(from);
                    break;
                case ANSWER:
                    if (ready()) connect(from);
                    break;
                case DATA:
                    int nl = indexOf(body, (byte) '\n');
                    DataChannel channel = remoteChannels.get(new String(body, 0, nl, StandardCharsets.UTF_8));
                    if (channel != null) channel.receive(Arrays.copyOfRange(body, nl + 1, body.length));
                    break;
                case FRAME:
                    List<VideoTrack> tracks;
                    synchronized (remoteVideo) {
                        tracks = new ArrayList<>(remoteVideo);
                    }
                    for (VideoTrack track : tracks) track.deliver(new VideoFrame());
                    break;
                case BYE:
                    if (connected) observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                    break;
                default:
                    break;
            }
        }
    }

    private synchronized void connect(InetSocketAddress from) {
        if (connected) return;
        peer = from;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        // the first frame of each enabled local video track
        for (MediaStream stream : localStreams) {
            // WebRTC streams frames continuously, but here each enabled track yields a single
            // blank frame, sent once when the connection comes up.
            for (VideoTrack track : stream.videoTracks) if (track.enabled()) send(peer, FRAME, new byte[0]);
        }
    }

    boolean sendData(String label, byte[] data) {
        if (!connected || closed) return false;
        byte[] head = (label + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] body = Arrays.copyOf(head, head.length + data.length);
        System.arraycopy(data, 0, body, head.length, data.length);
        return send(peer, DATA, body);
    }

    private boolean send(InetSocketAddress to, byte kind, byte[] body) {
        byte[] packet = new byte[body.length + 1];
        packet[0] = kind;
        System.arraycopy(body, 0, packet, 1, body.length);
        try {
            socket.send(new DatagramPacket(packet, packet.length, to));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static int indexOf(byte[] bytes, byte b) {
        for (int i = 0; i < bytes.length; i++) if (bytes[i] == b) return i;
        return bytes.length;
    }
}
