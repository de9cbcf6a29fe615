/*
 * Robolectric tests of camera use. The scanner opens the first back-facing camera, else camera 0,
 * else none, and then has no SurfaceView. The preview starts in NV21 with orientation 90 and a
 * first frame requested. Autofocus repeats every 1500 ms, and a torch asked for while the preview
 * is busy is applied at the next autofocus tick.
 */
package com.talnovia.android.scanner.library;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belvovel.android.ScannerActivity;
import com.belvovel.android.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /**
     * Camera info with only the facing set; other fields keep their defaults.
     */
    private static Camera.CameraInfo facing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        return info;
    }

    private static Camera camera(ScannerActivity a) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "scanner"), "camera");
    }

    @Test
    public void firstBackFacingCameraElseCameraZeroElseNone() {
        // Camera 1 is the only back-facing one, so it is opened, though 0 comes first.
        ShadowCamera.addCameraInfo(0, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
        ShadowCamera.addCameraInfo(1, facing(Camera.CameraInfo.CAMERA_FACING_BACK));
        Robolectric.buildActivity(ScannerActivity.class).setup();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Replacing camera 1 with a front one leaves no back camera, so camera 0 is opened.
        ShadowCamera.addCameraInfo(1, facing(Camera.CameraInfo.CAMERA_FACING_FRONT));
        Robolectric.buildActivity(ScannerActivity.class).setup();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // With no cameras, camera stays null and the first child is not a preview surface.
        ShadowCamera.clearCameraInfo();
        ScannerActivity none = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        assertNull(camera(none));
        ViewGroup container = (ViewGroup) ((ViewGroup) none.findViewById(android.R.id.content)).getChildAt(0);
        assertFalse(container.getChildAt(0) instanceof SurfaceView);
    }

    @Test
    public void previewTurnedToTheDisplayAndAutofocusEvery1500ms() {
        ScannerActivity a = Start.open(ScanTest.LINK).get();
        Camera camera = camera(a);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(ImageFormat.NV21, camera.getParameters().getPreviewFormat());
        // surfaceChanged ends with MSG_REQUEST_PREVIEW, which leads to this first frame request.
        assertTrue(Frames.frameRequested((BarcodeScanner) ReflectionHelpers.getField(a, "scanner")));

        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // 1499 ms after the focus callback no new request exists; one more millisecond brings the
        // next at 1500.
        ShadowLooper.idleMainLooper(1499, TimeUnit.MILLISECONDS);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void torchWaitsWhileThePreviewIsBusy() {
        Start.phone();
        ScannerActivity a = Robolectric.buildActivity(ScannerActivity.class,
            new Intent(Intent.ACTION_VIEW, Uri.parse(ScanTest.LINK))).setup().get();
        Camera camera = camera(a);
        Camera.Parameters p = camera.getParameters();
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);

        // Called before the surface exists, while the preview is busy, so the torch stays off.
        a.toggleTorch(null);
        assertFalse(Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode()));

        ViewGroup container = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // Making the surface runs the preview callbacks, which clear busy.
        Start.makeSurface((SurfaceView) container.getChildAt(0));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The autofocus tick calls refreshTorch, which now applies the torch asked for earlier.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
    }
}
