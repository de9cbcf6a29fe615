/*
 * Carries one preview frame's bytes and size, together with the FrameHandler that owns the
 * decoder, from the decoder thread to a DecodeTask.
 */
package com.talnovia.android.scanner.library;

/**
 * One frame handed to a DecodeTask.
 */
final class FrameData {

    /**
     * DecodeTask calls dmtxDecode on this handler with data, width and height.
     */
    final FrameHandler handler;
    final byte[] data;
    final int width;
    final int height;
    final int format;

    FrameData(FrameHandler handler, byte[] data, int width, int height, int format) {
        this.handler = handler;
        this.data = data;
        this.width = width;
        this.height = height;
        this.format = format;
    }

}
