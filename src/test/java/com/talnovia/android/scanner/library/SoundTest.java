/*
 * A Robolectric check that ScannerActivity.vibrate plays the chosen sound through Utility's static
 * player and vibrates for 200 ms. It also checks that the player returns to position 0 when the
 * clip ends.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.belvovel.android.ScannerActivity;
import com.belvovel.android.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    @Test
    public void vibratePlaysTheSoundWhichRewinds() {
        ScannerActivity a = Start.open(ScanTest.LINK).get();
        // Every media source is given a 400 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // The sound is a raw resource from Android's system resources, looked up by name.
        a.setSound(Resources.getSystem().getIdentifier("fallbackring", "raw", "android"));
        MediaPlayer player = ReflectionHelpers.getStaticField(Utility.class, "player");

        a.vibrate();
        assertTrue(player.isPlaying());
        assertEquals(200, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After 300 ms of the 400 ms clip, the position is 300.
        assertEquals(300, player.getCurrentPosition());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // At 400 ms the clip has ended, and the position has gone back to 0.
        assertEquals(0, player.getCurrentPosition());
    }
}
