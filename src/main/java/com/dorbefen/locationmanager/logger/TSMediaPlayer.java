/*
 * Plays a raw resource found by name in the app's own package.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

public class TSMediaPlayer {
    public static TSMediaPlayer getInstance() {
        return new TSMediaPlayer();
    }

    public void debug(Context context, String sound) {
        int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
        // getIdentifier gives 0 for an unknown name, which then plays nothing.
        if (id != 0) {
            MediaPlayer.create(context, id).start();
        }
    }
}
