// Stands in for WebRTC's video frame (org.webrtc): the stand-in engine has no pixels, so every frame is blank.
package org.webrtc;

public class VideoFrame {
}
