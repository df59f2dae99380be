// Stands in for WebRTC's EGL context holder (org.webrtc): no GL here; it tracks that it was created, given a surface and released.
package org.webrtc;

public class EglBase {
    private boolean surface;
    private boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public void createDummyPbufferSurface() {
        if (released) throw new IllegalStateException("EglBase released");
        surface = true;
    }

    public boolean hasSurface() {
        return surface;
    }

    public void release() {
        surface = false;
        released = true;
    }
}
