// Stands in for WebRTC's peer connection factory (org.webrtc): makes the stand-in peer connections, streams and tracks.
package org.webrtc;

public class PeerConnectionFactory {
    public static class Options {
        /** Adapter types to leave out of ICE (bit 16: loopback, the only adapter the stand-in uses). */
        public int networkIgnoreMask;
    }

    public static class Builder {
        private Options options = new Options();

        public Builder setOptions(Options options) {
            if (options != null) this.options = options;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(options);
        }
    }

    final Options options;

    private PeerConnectionFactory(Options options) {
        this.options = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
        return new PeerConnection(this, observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }
}
