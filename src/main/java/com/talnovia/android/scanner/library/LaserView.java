/*
 * Draws a pulsing laser line across the middle of the viewfinder frame with a short vertical tick
 * at its centre, redrawing every 200 ms to step through the shared alpha cycle.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class LaserView extends ViewfinderView {

    public LaserView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame == null) return;

        paint.setColor(laserColor);
        paint.setAlpha(ALPHA_CYCLE[alphaIndex]);

        alphaIndex = (alphaIndex + 1) % ALPHA_CYCLE.length;

        final int offset = frame.height() / 2 + frame.top - getActionBarHeight();
        final int cL = frame.width() / 2;

        // Bars are placed at fractions of the display width. Example at width 1080: bars run up to
        // 504, from 522 to 557, and from 576 onward, and the tick spans 17 px either side of the
        // line.
        canvas.drawRect(frame.left, offset - 1, width * 7 / 15,
            offset + 1, paint);
        canvas.drawRect(width * 15 / 31, offset - 1, width * 16 / 31,
            offset + 1, paint);
        canvas.drawRect(width * 8 / 15, offset - 1, frame.right,
            offset + 1, paint);
        canvas.drawRect(cL - 1, offset - width / 62,
            cL + 1, offset + width / 62, paint);

        postInvalidateDelayed(200, 0, 0, width - 1, height - 1);
    }

}
