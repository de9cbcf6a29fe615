/*
 * Robolectric checks on how the scanner's laser overlays draw and animate, with no screen behind
 * them. Each test finds the laser view by its position in the view tree and draws it onto a bare
 * Canvas, whose shadow records every line and rect drawn. The assertions then read those records,
 * and main-looper time is advanced by exact milliseconds to follow the pulse.
 */
package com.talnovia.android.scanner.library;

import android.graphics.Canvas;
import android.view.ViewGroup;

import com.belvovel.android.KeyActivity;
import com.belvovel.android.ScannerActivity;
import com.belvovel.android.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaserTest {

    @Test
    public void dataMatrixLaserDrawsAboutTheCentreAndPulsesEvery200ms() {
        ScannerActivity a = Start.open(ScanTest.LINK).get();
        ViewGroup container = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The laser is reached by child index: the content's first child, then that child's second
        // child, then its first child. If the layout is reordered, this cast throws
        // ClassCastException.
        DataMatrixLaserView laser = (DataMatrixLaserView) ((ViewGroup) container.getChildAt(1)).getChildAt(0);
        int centreY = laser.frame.centerY();

        Canvas canvas = new Canvas();
        // The canvas has no bitmap behind it; its shadow only records the calls, so index 0 below
        // is the first line of this draw.
        laser.draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent left = shadowOf(canvas).getDrawnLine(0);
        assertEquals(12, shadowOf(canvas).getLinePaintHistoryCount());
        assertEquals(centreY, left.startY, 0);
        // The first line ends left of centre by a sixteenth of the frame's width. For a frame 640
        // wide, stopX is centerX minus 40.
        assertEquals(laser.frame.centerX() - laser.frame.width() / 16, left.stopX, 0);

        // Drawing leaves the view clean; its next pulse marks it dirty 200 ms later.
        ShadowLooper.idleMainLooper(199, TimeUnit.MILLISECONDS);
        // Splitting the wait into 199 ms and then 1 ms pins the pulse to exactly 200 ms: an
        // earlier pulse fails here, and a later one fails the next check.
        assertFalse(laser.isDirty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(laser.isDirty());
        laser.draw(canvas);
        // The second draw appends to the same history, so index 12 is the first line of this
        // second pass, drawn after the pulse.
        assertEquals(0x40, shadowOf(canvas).getDrawnLine(12).paint.getAlpha());
    }

    @Test
    public void laserUnderAnActionBarDrawsBelowIt() {
        KeyActivity k = Robolectric.buildActivity(KeyActivity.class).setup().get();
        // The AttributeSet is null. The view is added under the activity's content, so it sits
        // below the action bar.
        LaserView laser = new LaserView(k, null);
        ((ViewGroup) k.findViewById(android.R.id.content)).addView(laser);
        int bar = k.getActionBar().getHeight();
        // A zero-height bar would make the offset check below pass for the wrong reason, so a real
        // height is required first.
        assertTrue(bar > 0);

        Canvas canvas = new Canvas();
        laser.draw(canvas);
        assertEquals(4, shadowOf(canvas).getRectPaintHistoryCount());
        // The first rect's top sits the bar's height plus one above the frame's centre. With
        // centerY 600 and a bar of 84, top is 515.
        assertEquals(laser.frame.centerY() - bar - 1, shadowOf(canvas).getDrawnRect(0).top, 0);
    }
}
