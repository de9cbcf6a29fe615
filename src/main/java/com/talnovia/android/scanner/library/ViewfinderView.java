/*
 * Base overlay view for the laser views. It measures the display once at construction and derives
 * a centred, full-width scan frame from it. It also supplies the paint, the laser colour, the
 * alpha pulse table and an action bar height helper. Subclasses draw in onDraw, subtracting that
 * height from the frame's display-based coordinates.
 */
package com.talnovia.android.scanner.library;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

class ViewfinderView extends View {

    /**
     * Eight-step pulse that rises from transparent to opaque and back; subclasses advance
     * alphaIndex one step per draw.
     */
    protected final static int[] ALPHA_CYCLE = {
        0x00, 0x40, 0x80, 0xC0, 0xFF, 0xC0, 0x80, 0x40
    };

    protected final Context context;
    protected final WindowManager windowManager;
    protected final Paint paint;
    protected final Rect frame;

    protected int width;
    protected int height;
    protected int alphaIndex;

    protected final int overlayColor = 0x60000000;
    protected final int laserColor = 0xFFFF0015;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        windowManager =
            (WindowManager)context.getSystemService(Activity.WINDOW_SERVICE);

        Point s = new Point();

        readDisplaySize(s);

        width = s.x;
        height = s.y;

        // The frame is a quarter of the width tall. Example on 1080x1920: vertical = 960 - 135 =
        // 825, so the frame spans y 825 to 1095, a 270 px band.
        int vertical = height / 2 - width / 8;

        frame = new Rect(0, vertical, width, height - vertical);

        paint = new Paint();
    }

    @SuppressWarnings("deprecation")
    private void readDisplaySize(Point s) {
        Display d = windowManager.getDefaultDisplay();

        // getSize is used from API 13; older builds use the deprecated width and height getters.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            d.getSize(s);
        } else {
            s.set(d.getWidth(), d.getHeight());
        }
    }

    private int getActionBarHeightFromTheme() {
        int h = 0;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            final TypedValue t = new TypedValue();

            // If the theme lacks actionBarSize, resolveAttribute returns false and the height
            // stays 0.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, t, true)) {
                h = TypedValue.complexToDimensionPixelSize(t.data,
                                        getResources().getDisplayMetrics());
            }
        }

        return h;
    }

    /**
     * Tries the framework action bar first. If the context is not an Activity, the call throws, or
     * no bar is present, it falls back to the support action bar. A framework bar counts only when
     * it is showing or the build is older than Honeycomb. The result is 0 when no bar applies.
     */
    @TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
    protected int getActionBarHeight() {
        android.app.ActionBar a;
        int h = 0;

        try {
            a = ((Activity)context).getActionBar();
        } catch (Exception e) {
            a = null;
        }

        if (a == null) {
            h = getSupportActionBarHeight();
        } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB || a.isShowing()) {
            h = getActionBarHeightFromTheme();
        }

        return h;
    }

    /**
     * Returns the theme height only when the context is an AppCompatActivity with a showing
     * support action bar; a failed cast or a missing bar gives 0.
     */
    protected int getSupportActionBarHeight() {
        android.support.v7.app.ActionBar a;
        int h = 0;

        try {
            a = ((android.support.v7.app.AppCompatActivity)context).getSupportActionBar();
        } catch (Exception e) {
            a = null;
        }

        if (a != null) {
            if (a.isShowing()) {
                h = getActionBarHeightFromTheme();
            }
        }

        return h;
    }

}
