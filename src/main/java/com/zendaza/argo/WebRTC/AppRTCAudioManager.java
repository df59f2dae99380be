/*
 * Sets up call audio in start() and restores it in stop(), which must follow a start on the same
 * instance. start() records the current mode and speakerphone state in two fields, takes transient
 * focus for voice-call audio and switches to communication mode. A plugged-in wired headset is
 * chosen over the speaker, and the choice with the available devices goes back once to the caller.
 */
package com.zendaza.argo.WebRTC;

import android.content.Context;
import android.media.AudioManager;

import java.util.EnumSet;
import java.util.Set;

/**
 * The call's audio routing: while started, the device is in communication mode with audio focus,
 * playing through a wired headset when one is plugged in, else through the speaker. stop() puts
 * back what start() found.
 */
public class AppRTCAudioManager {

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * Saved by start(); before any start these keep their Java defaults, so stop() would restore
     * mode 0 and speaker off.
     */
    private int savedAudioMode;
    private boolean savedSpeakerphoneOn;

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) {
        // Holding the application context keeps the manager from keeping an Activity alive.
        return new AppRTCAudioManager(context.getApplicationContext());
    }

    public void start(AudioManagerEvents events) {
        // Captured before anything is changed, so stop() can put back exactly what start() found.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The speaker is always available; the headset is added only when one is plugged in.
        Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE);
        if (audioManager.isWiredHeadsetOn()) available.add(AudioDevice.WIRED_HEADSET);
        AudioDevice selected = available.contains(AudioDevice.WIRED_HEADSET) ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        audioManager.setSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);
        events.onAudioDeviceChanged(selected, available);
    }

    public void stop() {
        audioManager.setSpeakerphoneOn(savedSpeakerphoneOn);
        audioManager.setMode(savedAudioMode);
        // Passing null matches the null listener used in requestAudioFocus.
        audioManager.abandonAudioFocus(null);
    }
}
