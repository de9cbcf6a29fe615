/*
 * Shared constants: format bits that are ORed into a mask, message codes passed between the
 * scanner, decoder thread and result handler, and preview image formats. Also manages one
 * process-wide MediaPlayer for a sound that plays together with vibration.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;

public class Utility {

    /**
     * Each format is a distinct bit, so FORMAT_VIN | FORMAT_DMTX is 0x11.
     */
    public static final int FORMAT_VIN = 0x01;
    public static final int FORMAT_EAN = 0x02;
    public static final int FORMAT_CODE128 = 0x04;
    public static final int FORMAT_CODE39 = 0x08;
    public static final int FORMAT_DMTX = 0x10;

    public static final int MSG_PREVIEW_FRAME = 0;
    public static final int MSG_SCAN_SUCCESS = 1;
    public static final int MSG_SCAN_FAIL = 2;
    public static final int MSG_SCAN_STOP = 3;
    public static final int MSG_AUTO_FOCUS = 4;
    public static final int MSG_REQUEST_PREVIEW = 5;

    public final static Integer[] PreferredPreviewFormats = {
        ImageFormat.NV21,
        ImageFormat.YV12,
        ImageFormat.YUV_420_888
    };

    private static MediaPlayer player;

    private static MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }

        return player;
    }

    /**
     * First releases the current player, creating one just to release it if none exists. An id of
     * 0 leaves no player, so vibrate then plays nothing. An IOException while loading also leaves
     * no player.
     */
    public static void setSound(Context context, int id) {
        getPlayer().release();

        if (id == 0) {
            player = null;
        } else {
            player = new MediaPlayer();

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(new RewindOnCompletion());

            AssetFileDescriptor a =
                    context.getResources().openRawResourceFd(id);

            try {
                player.setDataSource(a.getFileDescriptor(), a.getStartOffset(), a.getLength());

                a.close();

                player.setVolume(1.0f, 1.0f);
                player.prepare();
            } catch (IOException e) {
                player = null;
            }
        }
    }

    /**
     * Plays the prepared sound if one is set, then vibrates for 200 ms.
     */
    public static void vibrate(Context context) {
        if (player != null) {
            player.start();
        }

        final Vibrator v =
            (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

        v.vibrate(200);
    }

}
