/*
 * Decodes camera preview frames with native code on the decoder thread's looper. A
 * MSG_PREVIEW_FRAME is transposed first when the display is turned 90 or 270 degrees. It is then
 * decoded with the license hash and signature and answered with MSG_SCAN_SUCCESS or MSG_SCAN_FAIL
 * on the scanner's ResultHandler. On every third failed frame with the Data Matrix bit set, a
 * DecodeTask is also started if none is held. MSG_SCAN_STOP quits the looper so the thread can be
 * joined.
 */
package com.talnovia.android.scanner.library;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talnovia.android.scanner.library.service.LicenseData;

final class FrameHandler extends Handler {

    private final static String TAG = FrameHandler.class.getName();

    static {
        // Runs once when the class initialises, before any native method can be called.
        System.loadLibrary("decode");
    }

    final BarcodeScanner scanner;
    final LicenseData keys;
    private final int format;
    /**
     * Steps 1, 2, 0 on successive frames; only frames where it reaches 0 may start a Data Matrix
     * attempt.
     */
    private int frameCounter;

    /**
     * startDmtxDecode creates a task only while this is null.
     */
    DecodeTask decodeTask;

    FrameHandler(BarcodeScanner scanner, LicenseData keys, int format) {
        this.scanner = scanner;
        this.keys = keys;
        this.format = format;

        frameCounter = 0;
    }

    final native String decode(byte[] data, byte[] key, byte[] sig, int width, int height, int format);
    final native String dmtxDecode(byte[] data, int width, int height);

    // Transposes the frame so that rows become columns
    private byte[] rotateFrame(byte[] data, int width, int height) {
        // Only the first width*height bytes are moved and the rest of the array stays zero.
        // Example with width 4 and height 2: pixel x=1,y=0 at index 1 moves to 1*2+0=2.
        byte[] r = new byte[data.length];

        for (int y = 0; y < height; y+=1) {
            for (int x = 0; x < width; x+=1) {
                r[x * height + y] = data[x + y * width];
            }
        }

        return r;
    }

    private void decodeFrame(byte[] data, int width, int height) {
        String code = null;

        // Pre-increment then modulo, so 0 becomes 1, 1 becomes 2 and 2 becomes 0.
        frameCounter = (++frameCounter) % 3;

        ResultHandler h = scanner.getScannerHandler();

        if (h != null) {
            // Without both a hash and a signature no decode is attempted and a failure is
            // reported.
            if (keys.getHash() != null && keys.getSignature() != null) {
                code =
                    decode(data, keys.getHash(), keys.getSignature(),
                        width, height, format);

                if (frameCounter == 0 && code == null &&
                    (format & Utility.FORMAT_DMTX) != 0) {
                    startDmtxDecode(data, width, height);
                }
            }

            Message m;

            // One reply is sent per frame whenever a ResultHandler exists.
            if (code != null) {
                m = Message.obtain(h, Utility.MSG_SCAN_SUCCESS, code);
            } else {
                m = Message.obtain(h, Utility.MSG_SCAN_FAIL, null);
            }

            m.sendToTarget();
        }
    }

    private void startDmtxDecode(byte[] data, int width, int height) {
        if (decodeTask == null) {
            FrameData f = new FrameData(this, data, width, height,
                Utility.FORMAT_DMTX);

            decodeTask = new DecodeTask(this);

            decodeTask.execute(f);
        }
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case Utility.MSG_PREVIEW_FRAME:
                // At 90 or 270 degrees the frame is transposed and width and height are swapped
                // for the decoder.
                if (scanner.getRotation() % 180 == 0) {
                    decodeFrame((byte[])m.obj, m.arg1, m.arg2);
                } else {
                    byte[] rotated = rotateFrame((byte[])m.obj, m.arg1, m.arg2);

                    decodeFrame(rotated, m.arg2, m.arg1);
                }

                break;
            case Utility.MSG_SCAN_STOP:
                Looper.myLooper().quit();

                break;
        }
    }

}
