/*
 * Runs the Data Matrix decode of one frame on an AsyncTask worker, then hands the outcome back on
 * the main thread. Only the first FrameData passed in is decoded, through that frame's own
 * handler.
 */
package com.talnovia.android.scanner.library;

import android.os.AsyncTask;
import android.os.Message;

/**
 * The Data Matrix pass, off the decoder thread. A code found is posted to the scanner's
 * ResultHandler, and the FrameHandler's decodeTask is cleared either way.
 */
final class DecodeTask extends AsyncTask<FrameData, Void, String> {

    private final FrameHandler handler;

    DecodeTask(FrameHandler handler) {
        this.handler = handler;
    }

    @Override
    protected String doInBackground(FrameData... frames) {
        final FrameData f = frames[0];

        // Returns null when nothing is found; onPostExecute treats null as no result.
        return f.handler.dmtxDecode(f.data, f.width, f.height);
    }

    @Override
    protected void onPostExecute(String code) {
        // Cleared first, before any result is sent, whether or not a code was found.
        handler.decodeTask = null;

        ResultHandler h = handler.scanner.getScannerHandler();

        // With no scanner handler, a found code is dropped.
        if (code != null && h != null) {
            Message.obtain(h, Utility.MSG_SCAN_SUCCESS, code).sendToTarget();
        }
    }

}
