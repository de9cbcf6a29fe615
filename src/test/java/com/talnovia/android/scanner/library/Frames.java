/*
 * Test helpers that build camera frames, feed them to a scanner, and restart decoding with licence
 * data made up by the test. show() takes the camera's one-shot callback out of the shadow,
 * delivers the frame, waits for the decoder thread's queue to drain, then runs the main looper.
 * Tests call licensed() before show() when they need decoding to run without a real licence check.
 */
package com.talnovia.android.scanner.library;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.talnovia.android.scanner.library.service.LicenseData;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test help: preview frames of the camera's 640x480 NV21 that hold a barcode upright on a phone
 * held upright (camera at 90 degrees), and a decoder that begins behind the licence check.
 */
final class Frames {

    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    static byte[] of(BarcodeFormat format, String text) throws Exception {
        // NV21 size: the 640x480 luma plane plus half as many chroma bytes, 460800 in all.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luma is set to white; chroma stays zero.
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) 0xFF);
        if (format != null) {
            // Data Matrix is asked for 160 wide, other formats for 440; the height asked for is
            // always 120.
            int size = format == BarcodeFormat.DATA_MATRIX ? 160 : 440;
            BitMatrix m = new MultiFormatWriter().encode(text, format, size, 120);
            // Centred in the upright 480-wide, 640-tall image: a 440-wide matrix gives left (480 -
            // 440) / 2 = 20.
            int left = (HEIGHT - m.getWidth()) / 2, top = (WIDTH - m.getHeight()) / 2;
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) {
                    // The upright image's row is the camera frame's column.
                    frame[(top + y) + (left + x) * WIDTH] = m.get(x, y) ? 0 : (byte) 0xFF;
                }
            }
        }
        return frame;
    }

    /**
     * The camera delivers a frame to its one-shot callback, clearing it, and the decoder thread and
     * the main thread answer.
     */
    static void show(BarcodeScanner scanner, byte[] frame) throws Exception {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // The shadow keeps the callback in a private field, so it is read and cleared by
        // reflection, as a one-shot callback is used once.
        Camera.PreviewCallback oneShot = ReflectionHelpers.getField(shadowOf(camera), "previewCallback");
        ReflectionHelpers.setField(shadowOf(camera), "previewCallback", null);
        oneShot.onPreviewFrame(frame, camera);
        DecoderThread t = ReflectionHelpers.getField(scanner, "decodeThread");
        if (t != null) {
            // An empty message through the decoder's queue: the frame has been handled behind it.
            final CountDownLatch done = new CountDownLatch(1);
            t.awaitHandler().post(done::countDown);
            done.await();
        }
        // Runs messages posted to the main thread, such as results and the next frame request.
        ShadowLooper.idleMainLooper();
    }

    static boolean frameRequested(BarcodeScanner scanner) {
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        // A frame counts as requested while the shadow holds a preview callback.
        return ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null;
    }

    /** Restarts decoding with a LicenseData of the test's own, as a valid licence would give. */
    static void licensed(BarcodeScanner scanner, int format) {
        // The old decoder is stopped before the new thread is installed.
        scanner.stopDecoding();
        LicenseData keys = new LicenseData() {
            public byte[] getHash() {
                // Fixed one-byte values, only to make the hash and signature non-null.
                return new byte[] {1};
            }

            public byte[] getSignature() {
                return new byte[] {2};
            }
        };
        DecoderThread t = new DecoderThread(scanner, keys, format);
        // Set by reflection so the scanner uses this thread as its decoder.
        ReflectionHelpers.setField(scanner, "decodeThread", t);
        t.start();
        scanner.startScanning();
    }
}
