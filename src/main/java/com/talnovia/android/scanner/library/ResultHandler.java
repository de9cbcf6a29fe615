/*
 * Turns messages from the decoder and the preview into calls on the scanner, on the main thread.
 * Each message's what selects one action; other values are ignored.
 */
package com.talnovia.android.scanner.library;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs on the main thread. Decoded codes go to the scanner, and a failed frame or a preview
 * request asks the camera for the next frame. MSG_AUTO_FOCUS keeps the autofocus cycle going.
 */
final class ResultHandler extends Handler {

    private final BarcodeScanner scanner;

    ResultHandler(BarcodeScanner scanner) {
        // Bound to the main looper whatever thread makes it, so scanner calls always happen on the
        // main thread.
        super(Looper.getMainLooper());

        this.scanner = scanner;
    }

    @Override
    public void handleMessage(Message m) {
        switch (m.what) {
            case Utility.MSG_SCAN_SUCCESS:
                // obj carries the code string, as DecodeTask posts it.
                scanner.onBarcodeDecoded((String)m.obj);

                break;
            case Utility.MSG_SCAN_FAIL:
            // A failed frame and a fresh preview both lead to one more frame request, keeping the
            // capture cycle going.
            case Utility.MSG_REQUEST_PREVIEW:
                scanner.requestPreviewFrame();

                break;
            case Utility.MSG_AUTO_FOCUS:
                // Each autofocus tick reapplies the torch state.
                scanner.refreshTorch();

                break;
        }
    }

}
