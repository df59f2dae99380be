// Stands in for WebRTC's video source (org.webrtc): there is no camera here.
package org.webrtc;

public class VideoSource {
}
