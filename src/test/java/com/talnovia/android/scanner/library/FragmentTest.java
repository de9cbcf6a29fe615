/*
 * Checks that ScannerFragment scans inside a plain FragmentActivity: a Code 39 VIN frame reaches
 * the fragment's handleDecode. On pause the fragment drops its scanner, empties its view and ends
 * the decoder thread started at resume.
 */
package com.talnovia.android.scanner.library;

import android.support.v4.app.FragmentActivity;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belvovel.android.Start;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class FragmentTest {

    /**
     * Subclass that records the last decoded code instead of acting on it.
     */
    public static class Host extends ScannerFragment {
        String code;

        @Override
        public void handleDecode(String code) {
            this.code = code;
        }
    }

    @Test
    public void scannerFragmentScansInAFragmentActivityAndReleasesOnPause() throws Exception {
        Start.phone();
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        Host f = new Host();
        // commitNow attaches the fragment at once, so its view and scanner exist on the next line.
        c.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        ViewGroup container = (ViewGroup) f.getView();
        // Creating the surface starts the preview, so frames are requested.
        Start.makeSurface((SurfaceView) container.getChildAt(0));
        BarcodeScanner scanner = ReflectionHelpers.getField(f, "scanner");
        // Kept so the test can later check that this thread has ended.
        DecoderThread fromResume = ReflectionHelpers.getField(scanner, "decodeThread");
        // Swaps in a decoder with test licence data for VIN and Data Matrix formats.
        Frames.licensed(scanner, Utility.FORMAT_VIN | Utility.FORMAT_DMTX);

        Frames.show(scanner, Frames.of(BarcodeFormat.CODE_39, ScanTest.VIN));
        assertEquals(ScanTest.VIN, f.code);

        c.pause();
        // Pause clears the scanner field and removes every child of the fragment's view.
        assertNull(ReflectionHelpers.getField(f, "scanner"));
        assertEquals(0, container.getChildCount());
        assertFalse(fromResume.isAlive());
    }
}
