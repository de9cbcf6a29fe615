/*
 * Listener that resets a media player's position after it finishes playing.
 */
package com.talnovia.android.scanner.library;

import android.media.MediaPlayer;

/**
 * Rewinds the sound once it has played, so that the next vibrate plays it from the start.
 */
final class RewindOnCompletion implements MediaPlayer.OnCompletionListener {

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Moves back to position 0 without playing again.
        mp.seekTo(0);
    }

}
