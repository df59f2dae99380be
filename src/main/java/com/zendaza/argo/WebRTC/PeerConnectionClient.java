/*
 * Owns one WebRTC peer connection at a time through a single shared instance. Callers set factory
 * options, then call createPeerConnectionFactory with params and events, then
 * createPeerConnection, and then drive the offer or answer, remote description and ICE candidates.
 * The two observers turn WebRTC callbacks into PeerConnectionEvents, reading the volatile events
 * field because they run on WebRTC's threads. close() tears everything down, including the
 * factory, so the next call must create the factory again before a new connection.
 */
package com.zendaza.argo.WebRTC;

import android.content.Context;

import com.zendaza.argo.Async.NatHelper;
import com.zendaza.argo.Utils.CustomLog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

/**
 * The call's WebRTC peer connection: local audio and video tracks, a data channel (gifts), and the
 * SDP and ICE steps that CallPagerFragment drives. One connection at a time; close() ends it and
 * reports onPeerConnectionClosed. Events may arrive on WebRTC's threads.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";
    /**
     * Created eagerly when the class loads; every caller shares this instance and its state.
     */
    private static final PeerConnectionClient instance = new PeerConnectionClient();

    private PeerConnectionFactory.Options options;
    private PeerConnectionFactory factory;
    private PeerConnectionParameters params;
    /**
     * Volatile because WebRTC threads read it while close() clears it; readers copy it to a local
     * before use.
     */
    private volatile PeerConnectionEvents events;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;
    private VideoTrack localVideoTrack;
    private AudioTrack remoteAudioTrack;
    /**
     * Kept apart from the track so a mute set before the remote stream arrives is applied when
     * onAddStream sees the track.
     */
    private boolean remoteAudioEnabled = true;
    private VideoSink remoteSink;

    /**
     * Copied field by field into DataChannel.Init by createPeerConnection.
     */
    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits, String protocol,
                                     boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * The call's settings. Only the video switch, the maximum video bitrate (kbps) and the data
     * channel apply here: the codec, capture and audio-processing settings configure a media
     * engine that this build does not have.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final int videoMaxBitrate;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing, int videoWidth,
                                        int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                                        boolean videoCodecHwAcceleration, boolean captureToTexture, int audioStartBitrate,
                                        String audioCodec, boolean noAudioProcessing, boolean aecDump,
                                        boolean saveInputAudioToFile, boolean useOpenSLES, boolean disableBuiltInAEC,
                                        boolean disableBuiltInAGC, boolean disableBuiltInNS, boolean enableLevelControl,
                                        boolean disableWebRtcAGCAndHPF, DataChannelParameters dataChannelParameters) {
            // Only these three settings are stored; every other constructor argument is discarded.
            this.videoCallEnabled = videoCallEnabled;
            this.videoMaxBitrate = videoMaxBitrate;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        /** bInvalidState: the connection cannot go on and the match should be dropped. */
        void onPeerConnectionError(String description, boolean bInvalidState);

        void onPeerConnectionCreated();

        void onShowChat(String name, String msg);

        void onShowIcon(int isOffer, String name, String msg);

        void onPrivateChat(int privateChatCount, String name);

        /** A gift the peer sent over the data channel. */
        void onRecieveGift(String name, int count);
    }

    /**
     * One observer serves offer, answer and remote description, so onSetSuccess fires for both
     * local and remote descriptions and does nothing.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // A description created after close() is dropped, not applied.
            if (peerConnection == null) return;
            // The created offer or answer becomes the local description and is handed on for
            // signaling in the same step.
            peerConnection.setLocalDescription(this, sdp);
            events.onLocalDescription(sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            // Reported with bInvalidState false, so the failure is not treated as a dead
            // connection.
            events.onPeerConnectionError("createSDP error: " + error, false);
        }
    };

    private final PeerConnection.Observer pcObserver = new PeerConnection.Observer() {
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Each local candidate is passed to NatHelper before it is reported for signaling.
            NatHelper.getInstance().addNatPortForward(candidate);
            events.onIceCandidate(candidate);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
            PeerConnectionEvents e = events;
            if (e == null) return;
            // Only CONNECTED reports onIceConnected; every other state reports onIceDisconnected.
            if (state == PeerConnection.IceConnectionState.CONNECTED) {
                e.onIceConnected();
            } else {
                e.onIceDisconnected();
            }
        }

        @Override
        public void onAddStream(MediaStream stream) {
            // Only the first audio track is kept, and it takes the current remoteAudioEnabled
            // setting.
            if (!stream.audioTracks.isEmpty()) {
                remoteAudioTrack = stream.audioTracks.get(0);
                remoteAudioTrack.setEnabled(remoteAudioEnabled);
            }
            // Remote video is attached only when createPeerConnection was given a sink.
            if (!stream.videoTracks.isEmpty() && remoteSink != null) {
                stream.videoTracks.get(0).addSink(remoteSink);
            }
        }

        @Override
        public void onDataChannel(DataChannel channel) {
            // Incoming gifts are read only from channels the peer opens; the local dataChannel is
            // used for sending.
            channel.registerObserver(buffer -> {
                // Copies the remaining bytes out of the buffer before decoding them as UTF-8 JSON.
                byte[] bytes = new byte[buffer.data.remaining()];
                buffer.data.get(bytes);
                PeerConnectionEvents e = events;
                try {
                    JSONObject message = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                    // Only messages whose type is "gift" are handled; other types are ignored, and
                    // malformed JSON or missing fields are logged.
                    if (e != null && "gift".equals(message.optString("type"))) {
                        e.onRecieveGift(message.getString("name"), message.getInt("count"));
                    }
                } catch (JSONException ex) {
                    CustomLog.e(TAG, "bad data channel message");
                }
            });
        }
    };

    public static PeerConnectionClient getInstance() {
        return instance;
    }

    public void setPeerConnectionFactoryOptions(PeerConnectionFactory.Options options) {
        // Must be set before createPeerConnectionFactory, which reads it when building the
        // factory.
        this.options = options;
    }

    public void createPeerConnectionFactory(Context context, EglBase eglBase, PeerConnectionParameters params,
                                            PeerConnectionEvents events) {
        // Stores the params and events that createPeerConnection and the observers read later, so
        // this must run first.
        this.params = params;
        this.events = events;
        factory = PeerConnectionFactory.builder().setOptions(options).createPeerConnectionFactory();
    }

    /** The connection with the local tracks and data channel; the peer's video goes to remoteSink. */
    public void createPeerConnection(VideoSink remoteSink) {
        // Without a factory it only logs, and onPeerConnectionCreated is not called.
        if (factory == null) {
            CustomLog.e(TAG, "createPeerConnection: no factory");
            return;
        }
        this.remoteSink = remoteSink;
        // Reset per connection, so a mute from an earlier call does not carry over.
        remoteAudioEnabled = true;
        // The configuration has no STUN or TURN servers.
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), pcObserver);
        MediaStream stream = factory.createLocalMediaStream("ARGO");
        stream.addTrack(factory.createAudioTrack("ARGOa0", factory.createAudioSource(new MediaConstraints())));
        // A local video track is added only for video calls; createVideoSource(false) is a
        // non-screencast source.
        if (params.videoCallEnabled) {
            localVideoTrack = factory.createVideoTrack("ARGOv0", factory.createVideoSource(false));
            stream.addTrack(localVideoTrack);
        }
        peerConnection.addStream(stream);
        DataChannelParameters d = params.dataChannelParameters;
        // A data channel is opened only when params carry data channel settings; otherwise
        // sendGift does nothing.
        if (d != null) {
            DataChannel.Init init = new DataChannel.Init();
            init.ordered = d.ordered;
            init.maxRetransmitTimeMs = d.maxRetransmitTimeMs;
            init.maxRetransmits = d.maxRetransmits;
            init.protocol = d.protocol;
            init.negotiated = d.negotiated;
            init.id = d.id;
            dataChannel = peerConnection.createDataChannel("ARGO data", init);
        }
        // Called synchronously on the caller's thread once the connection, stream and data channel
        // exist.
        events.onPeerConnectionCreated();
    }

    public void createOffer() {
        // Like the other SDP and ICE calls here, this does nothing when no connection exists.
        if (peerConnection != null) peerConnection.createOffer(sdpObserver, new MediaConstraints());
    }

    public void createAnswer() {
        if (peerConnection != null) peerConnection.createAnswer(sdpObserver, new MediaConstraints());
    }

    public void setRemoteDescription(SessionDescription sdp) {
        if (peerConnection != null) peerConnection.setRemoteDescription(sdpObserver, sdp);
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        if (peerConnection != null) peerConnection.addIceCandidate(candidate);
    }

    public void removeRemoteIceCandidates(IceCandidate[] candidates) {
        if (peerConnection != null) peerConnection.removeIceCandidates(candidates);
    }

    public void setVideoMaxBitrate(Integer maxBitrateKbps) {
        // Converts kbps to bps, so 1700 becomes 1,700,000; the null minimum and current values
        // leave those unchanged.
        if (peerConnection != null) peerConnection.setBitrate(null, null, maxBitrateKbps * 1000);
    }

    public void setRemoteAudioEnabled(boolean enable) {
        remoteAudioEnabled = enable;
        // The setting is remembered even when no remote track has arrived yet.
        if (remoteAudioTrack != null) remoteAudioTrack.setEnabled(enable);
    }

    /** The camera stops: the local video track sends no more frames. */
    public void stopVideoSource() {
        // The track stays in the stream but stops sending frames.
        if (localVideoTrack != null) localVideoTrack.setEnabled(false);
    }

    /** Sends a gift (use code and token amount) to the peer over the data channel. */
    public void sendGift(String code, String amount) {
        // Without a data channel the gift is dropped without notice.
        if (dataChannel == null) return;
        try {
            // amount must be decimal integer text, so ("X", "30") sends
            // {"type":"gift","name":"X","count":30}.
            JSONObject message = new JSONObject().put("type", "gift").put("name", code).put("count", Integer.parseInt(amount));
            // binary false sends a text frame, which the receiving side decodes as UTF-8.
            dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(message.toString().getBytes(StandardCharsets.UTF_8)), false));
        } catch (JSONException e) {
            CustomLog.e(TAG, "sendGift: " + e);
        }
    }

    public void close() {
        if (peerConnection != null) peerConnection.close();
        peerConnection = null;
        dataChannel = null;
        localVideoTrack = null;
        remoteAudioTrack = null;
        remoteSink = null;
        // Dropping the factory means createPeerConnectionFactory must run again before the next
        // createPeerConnection.
        factory = null;
        NatHelper.getInstance().closeInternal();
        PeerConnectionEvents e = events;
        // Clearing events before the callback means a second close() reports nothing more.
        events = null;
        if (e != null) e.onPeerConnectionClosed();
    }
}
