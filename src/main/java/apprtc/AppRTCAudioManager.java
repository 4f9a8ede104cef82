/*
 * Saves the device's audio mode, speakerphone and microphone mute in init, switches them for the
 * call, and puts the saved values back in close. The initialized flag makes repeated calls do
 * nothing, so each close undoes exactly one init.
 */
package apprtc;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

/**
 * Audio for the time of a call: takes the audio focus, switches to communication mode with the
 * speaker on (a video call is held away from the ear) and restores the previous state on close().
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    private final AudioManager audioManager;
    private final Runnable onStateChangeListener;
    /**
     * Guards the saved fields: a second init would otherwise overwrite them with the call's own
     * settings, and a close before any init would apply the defaults.
     */
    private boolean initialized = false;
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    /**
     * Focus changes are only logged; the call's audio is neither paused nor lowered.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "Audio focus change: " + focusChange);
                }
            };

    public static AppRTCAudioManager create(Context context, Runnable deviceStateChangeListener) {
        return new AppRTCAudioManager(context, deviceStateChangeListener);
    }

    private AppRTCAudioManager(Context context, Runnable deviceStateChangeListener) {
        this.onStateChangeListener = deviceStateChangeListener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void init() {
        if (initialized) {
            return;
        }
        // Saved before any change, so close brings back the state from before the call.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
        setMicrophoneMute(false);
        initialized = true;
        // The listener runs once, after the new audio state is in place.
        if (onStateChangeListener != null) {
            onStateChangeListener.run();
        }
    }

    public void close() {
        if (!initialized) {
            return;
        }
        // Restores in the reverse of init's order: speaker and mute first, then the mode, and the
        // focus is released last.
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        initialized = false;
    }

    public void setMicrophoneMute(boolean on) {
        // The platform is called only when the mute state really differs.
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }
}
