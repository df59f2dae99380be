// Stands in for WebRTC's audio source (org.webrtc): there is no microphone here.
package org.webrtc;

public class AudioSource {
}
