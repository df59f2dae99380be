// Stands in for WebRTC's statistics report (org.webrtc): the stand-in engine gathers no statistics.
package org.webrtc;

public class StatsReport {
}
