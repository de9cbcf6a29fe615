/*
 * Robolectric checks on the scan path, from a camera frame to the result screen. Each test opens
 * the scanner from LINK, reaches its private scanner by reflection, and sets the licensed formats
 * with Frames.licensed. It then feeds synthetic frames with Frames.show and reads the intents the
 * activity started. VIN and LINK are package-private so the other tests in this package share
 * them. The last two tests post success messages straight to the scanner's handler and drive the
 * decoder thread through startDecoding and pause.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Vibrator;

import com.belvovel.android.ResultActivity;
import com.belvovel.android.ScannerActivity;
import com.belvovel.android.Start;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Seventeen characters. The same text is encoded as both Code 39 and Data Matrix below.
     */
    static final String VIN = "1HGCM82633A004352";
    static final String LINK = "belvovel://scan?callbackUrl=http%3A%2F%2Flocalhost%2Fcb%3Fid%3D7";

    @Test
    public void vinBarcodeBeforeTheBackCameraOpensTheResult() throws Exception {
        ScannerActivity a = Start.open(LINK).get();
        BarcodeScanner scanner = ReflectionHelpers.getField(a, "scanner");
        // The two format flags are ORed into one mask, so both VIN and Data Matrix are licensed.
        Frames.licensed(scanner, Utility.FORMAT_VIN | Utility.FORMAT_DMTX);

        Frames.show(scanner, Frames.of(BarcodeFormat.CODE_39, VIN));

        // getNextStartedActivity removes the intent from the shadow's queue; a later call returns
        // the next one, or null.
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(VIN, result.getStringExtra(ResultActivity.EXTRA_VIN));
        assertEquals("http://localhost/cb?id=7", result.getStringExtra(ResultActivity.EXTRA_CALLBACK));
        // The scan also vibrates the phone for 200 ms.
        assertEquals(200, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void dataMatrixIsReadOnTheThirdFrame() throws Exception {
        ScannerActivity a = Start.open(LINK).get();
        BarcodeScanner scanner = ReflectionHelpers.getField(a, "scanner");
        Frames.licensed(scanner, Utility.FORMAT_VIN | Utility.FORMAT_DMTX);
        byte[] frame = Frames.of(BarcodeFormat.DATA_MATRIX, VIN);

        Frames.show(scanner, frame);
        Frames.show(scanner, frame);
        // Two identical Data Matrix frames give no result yet.
        assertNull(shadowOf(a).getNextStartedActivity());

        Frames.show(scanner, frame);
        // The third frame's result may arrive after show returns, so the test polls.
        // peekNextStartedActivity leaves the intent queued, so the next line can still take it.
        Start.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(VIN, shadowOf(a).getNextStartedActivity().getStringExtra(ResultActivity.EXTRA_VIN));
    }

    @Test
    public void frameWithNothingAsksForTheNextOne() throws Exception {
        ScannerActivity a = Start.open(LINK).get();
        BarcodeScanner scanner = ReflectionHelpers.getField(a, "scanner");
        Frames.licensed(scanner, Utility.FORMAT_VIN | Utility.FORMAT_DMTX);

        // A frame with no format and no text holds no barcode.
        Frames.show(scanner, Frames.of(null, null));
        // An empty frame leads the scanner to request another frame, without starting any
        // activity.
        assertTrue(Frames.frameRequested(scanner));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void eachResultIsHandedOnce() {
        ScannerActivity a = Start.open(LINK).get();
        BarcodeScanner scanner = ReflectionHelpers.getField(a, "scanner");

        Message.obtain(scanner.getScannerHandler(), Utility.MSG_SCAN_SUCCESS, VIN).sendToTarget();
        Message.obtain(scanner.getScannerHandler(), Utility.MSG_SCAN_SUCCESS, VIN).sendToTarget();
        // Both posted messages run here. Only one result intent may follow, so the second success
        // is dropped.
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(a).getNextStartedActivity());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void oneDecoderThreadAtATimeStoppedOnPause() {
        ActivityController<ScannerActivity> c = Start.open(LINK);
        BarcodeScanner scanner = ReflectionHelpers.getField(c.get(), "scanner");
        DecoderThread first = ReflectionHelpers.getField(scanner, "decodeThread");

        // Format 0 leaves the running decoder thread in place.
        scanner.startDecoding(0);
        assertSame(first, ReflectionHelpers.getField(scanner, "decodeThread"));

        scanner.startDecoding(Utility.FORMAT_EAN);
        // The old thread is already dead when startDecoding returns, so at most one decoder thread
        // runs.
        assertFalse(first.isAlive());
        DecoderThread second = ReflectionHelpers.getField(scanner, "decodeThread");
        assertTrue(second.isAlive());

        c.pause();
        // Pausing the activity stops the current decoder thread.
        assertFalse(second.isAlive());
    }
}
