package com.belvovel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.talnovia.android.scanner.library.service.LicenseKeyChecker;
import com.talnovia.android.scanner.library.service.LicenseServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's part and no more. Under Robolectric it brings up the licence server
 * stand-in, opens ScannerActivity from the link given, as Android would (the link's VIEW intent, a
 * back-facing camera, the preview surface made), and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("belvovel.link", args[0]);
        for (Failure f : JUnitCore.runClasses(Start.class).getFailures()) {
            System.out.println(f.getTrace());
            System.exit(1);
        }
        // The scanner's decoder thread still runs, as on a phone.
        System.exit(0);
    }

    @Test
    public void start() throws Exception {
        HttpServer server = startLicenseServer();
        try {
            Activity a = open(System.getProperty("belvovel.link")).get();
            until(() -> ShadowDialog.getLatestDialog() != null);
            System.out.println("Screen of " + a.getClass().getName() + ":");
            print(a.getWindow().getDecorView());
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                System.out.println("Dialog: " + shadowOf(d).getMessage() + " [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
            }
        } finally {
            server.stop(0);
        }
    }

    /** The licence server stand-in, at the address in the app's manifest. */
    public static HttpServer startLicenseServer() throws Exception {
        return LicenseServer.start(RuntimeEnvironment.getApplication().getPackageManager()
            .getApplicationInfo("com.belvovel.android", PackageManager.GET_META_DATA).metaData
            .getString(LicenseKeyChecker.SERVER));
    }

    /** Opens the scanner from a link on a phone, its preview surface made. */
    public static ActivityController<ScannerActivity> open(String link) {
        phone();
        ActivityController<ScannerActivity> c = Robolectric.buildActivity(ScannerActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        ViewGroup content = c.get().findViewById(android.R.id.content);
        makeSurface((SurfaceView) ((ViewGroup) content.getChildAt(0)).getChildAt(0));
        return c;
    }

    /**
     * A phone with one back-facing camera, mounted at 90 degrees.
     */
    public static void phone() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    /** What a phone's window does for a preview: the surface is made and given its size. */
    public static void makeSurface(SurfaceView preview) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 1080, 1920);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return condition.getAsBoolean();
    }

    /** The user's tap on the visible button that shows the text. */
    public static boolean tap(Activity a, String text) {
        for (View v : shown(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
                return v.performClick();
            }
        }
        return false;
    }

    /** The visible views that a person sees, in layout order. */
    private static List<View> shown(View v, List<View> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                shown(((ViewGroup) v).getChildAt(i), out);
            }
        } else {
            out.add(v);
        }
        return out;
    }

    private static void print(View root) {
        for (View v : shown(root, new ArrayList<>())) {
            if (v instanceof Button) {
                System.out.println("[" + ((Button) v).getText() + "]");
            } else if (v instanceof TextView) {
                System.out.println(((TextView) v).getText());
            } else {
                System.out.println("(" + v.getClass().getSimpleName() + ")");
            }
        }
    }
}
