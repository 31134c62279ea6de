/*
 * Static wrapper around the Samsung AudioClip class for a fixed set of MIDI tracks. Every call
 * first checks by reflection that the class exists and returns quietly if it doesn't; playTrack
 * and resume also do nothing in sound modes 0 and 1. playTrack only creates the clip for the
 * chosen file, replacing and stopping any earlier one, and marks it playing. resume starts it,
 * pause stops it but keeps it, and stop discards it. All state is static and shared.
 */
package unnamed;

import com.samsung.util.AudioClip;

public final class SoundPlayer {
    public static final String[] files = {"/1.mid", "/2.mid", "/3.mid", "/4.mid", "/5.mid", "/6.mid", "/7.mid"};
    public static AudioClip clip;
    public static boolean playing;
    /**
     * The default mode lets playTrack and resume act, since only modes 0 and 1 block them.
     */
    public static int soundMode = 2;

    public static final void setSoundMode(int cmode) {
        soundMode = cmode;
    }

    public static final int getSoundMode() {
        return soundMode;
    }

    public static final boolean isSupported() {
        try {
            Class.forName("com.samsung.util.AudioClip");
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static final void playTrack(int num) {
        if (!isSupported()) {
            return;
        }
        if (getSoundMode() == 0 || getSoundMode() == 1) {
            return;
        }
        // The track number wraps around the seven files, so 9 selects "/3.mid" under generalDir.
        String url = new StringBuffer().append(GameSettings.generalDir).append(files[num % files.length]).toString();
        if (url == null) {
            return;
        }
        try {
            if (clip != null) {
                clip.stop();
                clip = null;
            }
            clip = new AudioClip(3, url);
            playing = true;
        } catch (Exception e) {
        }
    }

    public static final void resume() {
        if (!isSupported()) {
            return;
        }
        if (getSoundMode() == 0 || getSoundMode() == 1) {
            return;
        }
        try {
            // pause leaves playing true, so resume can restart a paused clip; after stop the clip
            // is gone and resume does nothing.
            if (clip != null && playing) {
                clip.play(0, 5);
            }
        } catch (Exception e) {
        }
    }

    public static final void stop() {
        if (!isSupported()) {
            return;
        }
        try {
            if (clip != null) {
                clip.stop();
                clip = null;
                playing = false;
            }
        } catch (Exception e) {
        }
    }

    public static final synchronized void pause() {
        if (!isSupported()) {
            return;
        }
        try {
            if (clip != null) {
                clip.stop();
            }
        } catch (Exception e) {
        }
    }
}
