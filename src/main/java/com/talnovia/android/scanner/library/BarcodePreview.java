/*
 * Shows the camera preview on this view's surface and keeps the camera set for the display. The
 * surface callbacks drive everything: creation binds the camera to the holder, each size change
 * restarts the preview with new parameters and orientation, and destruction releases the camera.
 * The busy flag, the display orientation and the preview size are the state the scanner reads back
 * between these callbacks. After each restart, the scanner's ResultHandler gets
 * MSG_REQUEST_PREVIEW so that frames start flowing.
 */
package com.talnovia.android.scanner.library;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The camera preview surface. Once the surface has its size, the preview starts in the first of
 * Utility.PreferredPreviewFormats that the camera supports, turned to the display, and the first
 * frame is asked for. The camera is released with the surface.
 */
final class BarcodePreview extends SurfaceView implements SurfaceHolder.Callback {

    private final BarcodeScanner scanner;
    private final Camera camera;
    private final Camera.CameraInfo cameraInfo;

    /**
     * True from construction until surfaceChanged has restarted the preview, and true again while
     * it restarts or after the surface is gone.
     */
    private boolean busy;
    private int displayOrientation;
    /**
     * Null until the first surfaceChanged, then whatever size the camera reports after the
     * parameters are applied.
     */
    private Camera.Size previewSize;

    BarcodePreview(Context context, BarcodeScanner scanner, Camera camera, Camera.CameraInfo cameraInfo) {
        super(context);

        this.scanner = scanner;
        this.camera = camera;
        this.cameraInfo = cameraInfo;

        // Busy until the preview runs.
        busy = true;

        // Registers this view for the surface callbacks; without it the preview never starts.
        getHolder().addCallback(this);
    }

    /**
     * Auto focus counts only if the camera lists FOCUS_MODE_AUTO; a null list counts as no
     * support.
     */
    boolean supportsAutoFocus() {
        final List<String> modes = camera.getParameters().getSupportedFocusModes();

        return modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
    }

    boolean isBusy() {
        return busy;
    }

    int getDisplayOrientation() {
        return displayOrientation;
    }

    Camera.Size getPreviewSize() {
        return previewSize;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failure here is printed, and surfaceChanged still goes on to start the preview.
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        busy = true;

        // The preview is stopped before the parameters and orientation change, and restarted only
        // after both are set.
        camera.stopPreview();

        Camera.Parameters p = camera.getParameters();
        final List<Integer> formats = p.getSupportedPreviewFormats();

        // Takes the first preferred format in list order that the camera supports; if none match,
        // the camera keeps its current format.
        for (Integer f : Utility.PreferredPreviewFormats) {
            if (formats.contains(f)) {
                p.setPreviewFormat(f);

                break;
            }
        }

        camera.setParameters(p);

        // The camera's mounting angle less the display's rotation; a front camera is mirrored.
        final int degrees = 90 * ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getRotation();

        // Front example: mounting 270 with display rotation 0 gives (360 - 270 % 360) % 360 = 90.
        if (Camera.CameraInfo.CAMERA_FACING_FRONT == cameraInfo.facing) {
            displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {
            // Back example: mounting 90 at rotation 0 gives (90 - 0 + 360) % 360 = 90; at rotation
            // 1 (90 degrees) it gives 0. Adding 360 keeps the result from going negative.
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }

        camera.setDisplayOrientation(displayOrientation);

        // Read again after setParameters, so it holds the size the camera actually uses.
        previewSize = camera.getParameters().getPreviewSize();

        camera.startPreview();

        busy = false;

        // This message leads ResultHandler to ask the scanner for the next preview frame.
        scanner.getScannerHandler().sendEmptyMessage(Utility.MSG_REQUEST_PREVIEW);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        busy = true;

        // The preview is stopped before release, and busy is set first, so nothing treats the
        // camera as usable from here on.
        camera.stopPreview();
        camera.release();
    }

}
