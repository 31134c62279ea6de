// Stand-in for the phone maker's sound API (com.samsung.util); not the maker's code. There is no
// sound device here: the clip checks its resource and keeps whether it is playing.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private boolean playing;

    public AudioClip(int type, String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null)
            throw new IOException("no sound resource " + path);
        in.close();
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
