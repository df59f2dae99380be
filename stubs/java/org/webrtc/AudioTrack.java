// Stands in for WebRTC's audio track (org.webrtc): no sound; enabling it is all it does.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
