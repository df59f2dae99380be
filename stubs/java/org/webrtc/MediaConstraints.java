// Stands in for WebRTC's media constraints (org.webrtc): the app passes none.
package org.webrtc;

public class MediaConstraints {
}
