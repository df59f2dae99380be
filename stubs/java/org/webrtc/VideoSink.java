// Stands in for WebRTC's video sink (org.webrtc): where a track hands its frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
