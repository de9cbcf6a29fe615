/*
 * Draws a pulsing horizontal laser line broken by a square bracket reticle with a small cross at
 * its centre, as an aiming overlay. Each draw advances the inherited alpha cycle and schedules a
 * full redraw 200 ms later.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class DataMatrixLaserView extends ViewfinderView {

    public DataMatrixLaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame == null) return;

        paint.setColor(laserColor);
        paint.setAlpha(ALPHA_CYCLE[alphaIndex]);
        paint.setStrokeWidth(2.0f);

        alphaIndex = (alphaIndex + 1) % ALPHA_CYCLE.length;

        // Vertical centre of the frame, moved up by the action bar height because frame is built
        // from display coordinates.
        final int offset = frame.height() / 2 + frame.top - getActionBarHeight();

        final int cL = frame.left + frame.width() / 2;
        // Example: a 1080 px wide frame gives q=67, h=33, e=16. The line stops 67 px either side
        // of centre, each bracket arm is 34 px long, and the cross extends 16 px each way.
        final int q = frame.width() / 16;
        final int h = q / 2;
        final int e = h / 2;

        canvas.drawLine(frame.left, offset, cL - q, offset, paint);
        canvas.drawLine(cL + q, offset, frame.right, offset, paint);

        canvas.drawLine(cL - q, offset - h, cL - q, offset - q, paint);
        canvas.drawLine(cL - q, offset + h, cL - q, offset + q, paint);
        canvas.drawLine(cL - q, offset - q, cL - h, offset - q, paint);
        canvas.drawLine(cL - q, offset + q, cL - h, offset + q, paint);

        canvas.drawLine(cL + q, offset - q, cL + q, offset - h, paint);
        canvas.drawLine(cL + q, offset + h, cL + q, offset + q, paint);
        canvas.drawLine(cL + h, offset - q, cL + q, offset - q, paint);
        canvas.drawLine(cL + h, offset + q, cL + q, offset + q, paint);

        canvas.drawLine(cL, offset - e, cL, offset + e, paint);
        canvas.drawLine(cL - e, offset, cL + e, offset, paint);

        postInvalidateDelayed(200, 0, 0, width - 1, height - 1);
    }

}
