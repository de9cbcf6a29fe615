/*
 * Gives a FrameHandler its own thread and message loop, built from the scanner, licence data and
 * format given to the constructor. A count-down latch lets other threads wait until run() has made
 * the handler before they use it.
 */
package com.talnovia.android.scanner.library;

import android.os.Looper;

import com.talnovia.android.scanner.library.service.LicenseData;

import java.util.concurrent.CountDownLatch;

/**
 * A looper thread that runs one FrameHandler. It ends when the handler quits its looper.
 */
final class DecoderThread extends Thread {

    private final BarcodeScanner scanner;
    private final LicenseData keys;
    private final int format;
    /**
     * Counts down once, after the handler field is set, so a thread past await() sees the assigned
     * handler.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    private FrameHandler handler;

    DecoderThread(BarcodeScanner scanner, LicenseData keys, int format) {
        this.scanner = scanner;
        this.keys = keys;
        this.format = format;
    }

    @Override
    public void run() {
        // Prepares this thread's looper before the handler is made, so the handler belongs to this
        // thread's queue.
        Looper.prepare();

        handler = new FrameHandler(scanner, keys, format);

        ready.countDown();

        // Blocks here, processing messages, until the looper is quit.
        Looper.loop();
    }

    /**
     * Waits until run() has made the handler.
     */
    FrameHandler awaitHandler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, the flag is restored and the handler returned may still
            // be null.
            Thread.currentThread().interrupt();
        }

        return handler;
    }

}
