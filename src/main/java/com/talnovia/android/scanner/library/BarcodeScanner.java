/*
 * Runs a camera barcode scanner inside a host container view. The constructor starts a license
 * check, opens a back-facing camera and inserts a preview at the bottom of the container.
 * startDecoding spawns a DecoderThread. Each one-shot preview frame reaching onPreviewFrame is
 * posted to that thread's handler along with the preview size. Decoded text comes back through
 * onBarcodeDecoded, which stops decoding before handing the code to the callback. Torch and
 * autofocus share the autoFocusing and torchRequested flags, so a torch change asked for during a
 * busy preview is applied on a later refreshTorch.
 */
package com.talnovia.android.scanner.library;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnovia.android.scanner.library.service.LicenseData;
import com.talnovia.android.scanner.library.service.LicenseKeyChecker;
import com.talnovia.android.scanner.library.service.LicenseListener;
import com.talnovia.android.scanner.library.service.LicenseStatus;

import java.util.List;

public class BarcodeScanner implements Camera.AutoFocusCallback, Camera.PreviewCallback, LicenseListener {

    private final static String LOG_TAG = BarcodeScanner.class.getName();

    private final Context context;
    private final ViewGroup container;
    private final BarcodeScannerCallback callback;

    private BarcodePreview cameraPreview;
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private ResultHandler scannerHandler;

    private DecoderThread decodeThread;
    private boolean scanning;
    /**
     * Bit mask of Utility.FORMAT_* values given to each new DecoderThread; it starts as VIN plus
     * Data Matrix, and startDecoding replaces it only with a positive mask.
     */
    private int format;
    private boolean torchOn;
    /**
     * True from an autoFocus request until its onAutoFocus callback; while set, shouldTurnOnTorch
     * returns false so the torch is not toggled mid-focus.
     */
    private boolean autoFocusing;
    /**
     * Set by toggleTorch when the preview is busy, and cleared by toggleTorchMode once the change
     * is applied.
     */
    private boolean torchRequested;

    private final LicenseKeyChecker licenseChecker;

    public BarcodeScanner(Context context, ViewGroup container, BarcodeScannerCallback callback) {
        this.context = context;
        this.container = container;
        this.callback = callback;
        format = Utility.FORMAT_VIN | Utility.FORMAT_DMTX;
        torchOn = false;
        autoFocusing = false;
        torchRequested = false;

        licenseChecker = new LicenseKeyChecker(context, this);
        licenseChecker.check();

        // When opening fails the preview stays null, and requestFocus and onPreviewFrame then skip
        // their work.
        camera = tryOpenCamera();
        scannerHandler = new ResultHandler(this);

        if (camera != null) {
            cameraPreview = new BarcodePreview(context, this, camera, cameraInfo);
            // Index 0 keeps the preview beneath any layouts later added by addLayout.
            this.container.addView(cameraPreview, 0);
        } else {
            cameraPreview = null;
        }
    }

    /**
     * Picks the first camera whose facing is back. If none is found it opens camera 0 while
     * cameraInfo still describes the last camera checked. Example: two front cameras fail at i=0
     * and i=1, so at i=2 camera 0 is opened with camera 1's info. Before Gingerbread it opens the
     * default camera and this method does not set cameraInfo.
     */
    @TargetApi(android.os.Build.VERSION_CODES.GINGERBREAD)
    private Camera openCamera() {
        Camera c = null;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            cameraInfo = null;

            int count = Camera.getNumberOfCameras();

            // With no cameras it returns null, which the constructor treats as no camera.
            if (0 == count) {
                Log.e(LOG_TAG, context.getString(R.string.NoCameras));
                return c;
            }

            for (int i = 0; ; i+=1) {
                if (i >= count) {
                    Log.e(LOG_TAG, context.getString(R.string.NoBackFacingCamera));

                    c = Camera.open(0);

                    break;
                } else {
                    cameraInfo = new Camera.CameraInfo();

                    Camera.getCameraInfo(i, cameraInfo);

                    if (Camera.CameraInfo.CAMERA_FACING_BACK == cameraInfo.facing) {
                        c = Camera.open(i);

                        break;
                    }
                }
            }
        } else {
            Log.e(LOG_TAG, context.getString(R.string.LegacyCamera));

            c = Camera.open();
        }

        return c;
    }

    private void showScanningUnavailableDialog() {
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.ScanningUnavailable)
            .setPositiveButton(R.string.Okay, null).show();
    }

    /**
     * Only when the checker's flag is set, adds a full-size overlay holding a small link label in
     * the bottom-left corner. bringToFront makes it draw above the preview and any added layouts.
     */
    private void addAttribution() {
        if (licenseChecker.isFlagSet()) {
            RelativeLayout l = new RelativeLayout(context);

            RelativeLayout.LayoutParams p =
                new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            container.addView(l, p);

            TextView t = new TextView(context);

            t.setText(Html.fromHtml("VIN scanning by <a href=\"http://vinscanner.example/\">vinscanner.example</a>"));
            t.setTextSize(12);
            // Opaque ARGB colour for the link text.
            t.setLinkTextColor(0xFF00A7A0);
            // Makes the anchor in the HTML text respond to taps.
            t.setMovementMethod(LinkMovementMethod.getInstance());

            RelativeLayout.LayoutParams q =
                new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            q.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            q.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            q.setMargins(5, 0 ,0, 5);

            l.addView(t, q);

            l.bringToFront();
        }
    }

    /**
     * A torch toggle is applied here only if one was deferred, no autofocus is in flight and the
     * camera supports torch mode.
     */
    private boolean shouldTurnOnTorch() {
        return hasTorchSupport() && !autoFocusing && torchRequested;
    }

    /**
     * Flips torchOn, writes the matching flash mode and reports the new state. The focus request
     * at the end runs even when there is no camera or no torch support.
     */
    private void toggleTorchMode() {
        if (camera != null && hasTorchSupport()) {
            torchRequested = false;

            Camera.Parameters p = camera.getParameters();

            torchOn = !torchOn;

            if (torchOn) {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else {
                p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            camera.setParameters(p);

            callback.torchToggled(torchOn);
        }

        requestFocus();
    }

    /**
     * Without autofocus support it calls onAutoFocus directly, so a MSG_AUTO_FOCUS message is
     * still scheduled either way.
     */
    private void requestFocus() {
        if (cameraPreview != null) {
            if (cameraPreview.supportsAutoFocus()) {
                autoFocusing = true;

                camera.autoFocus(this);
            } else {
                onAutoFocus(false, camera);
            }
        }
    }

    public ResultHandler getScannerHandler() {
        return scannerHandler;
    }

    public void addLayout(int id) {
        View v = LayoutInflater.from(context).inflate(id, null);

        container.addView(v);

        addAttribution();
    }

    @Override
    public void onLicenseResult(LicenseData source, LicenseStatus result) {
        if (source == licenseChecker) {
            if (result == LicenseStatus.Invalid ||
                result == LicenseStatus.Unknown) {
                showScanningUnavailableDialog();
            }

            addAttribution();
        }
    }

    /**
     * stopDecoding clears scanning first, so any later result for the same session is dropped and
     * the callback receives one code.
     */
    public void onBarcodeDecoded(String code) {
        if (scanning) {
            stopDecoding();

            callback.handleDecode(code);
        }
    }

    /**
     * FrameHandler tests this value modulo 180 to decide whether frames must be transposed before
     * decoding.
     */
    public int getRotation() {
        return cameraPreview.getDisplayOrientation();
    }

    /**
     * Non-positive masks are ignored. Otherwise any running thread is stopped and joined before
     * the new one is created, so only one decoder thread is referenced at a time.
     */
    public void startDecoding(int newFormat) {
        if (newFormat > 0) {
            stopDecoding();

            format = newFormat;

            decodeThread = new DecoderThread(this, licenseChecker, format);

            decodeThread.start();

            startScanning();
        }
    }

    /**
     * Any exception from opening is printed and turned into null, so callers need only a null
     * check.
     */
    public Camera tryOpenCamera() {
        Camera c;

        try {
            c = openCamera();
        } catch (Exception e) {
            e.printStackTrace();

            c = null;
        }

        return c;
    }

    /**
     * Detaches the preview, stops and joins the decoder thread, and clears the camera and preview
     * references.
     */
    public void release() {
        container.removeView(cameraPreview);

        stopDecoding();

        camera = null;
        cameraPreview = null;
    }

    /**
     * scanning is set first because requestPreviewFrame does nothing while it is false. With no
     * decoder thread, startDecoding creates one and calls back here, and that nested call then
     * finds the thread and requests a frame.
     */
    public void startScanning() {
        scanning = true;

        refreshTorch();

        if (decodeThread == null) {
            startDecoding(format);
        } else {
            requestPreviewFrame();
        }
    }

    public void toggleTorch() {
        // While the preview is busy the torch change is deferred to refreshTorch()
        if (cameraPreview.isBusy()) {
            torchRequested = true;
        } else {
            toggleTorchMode();
        }
    }

    /**
     * Either applies a deferred torch toggle, which itself requests focus, or only requests focus,
     * so one focus request is issued per call.
     */
    public void refreshTorch() {
        if (shouldTurnOnTorch()) {
            toggleTorchMode();
        } else {
            requestFocus();
        }
    }

    /**
     * True only when the camera lists FLASH_MODE_TORCH among its supported flash modes; a null
     * list counts as no torch.
     */
    public boolean hasTorchSupport() {
        boolean r = false;

        if (camera != null) {
            final List<String> flashModes =
                camera.getParameters().getSupportedFlashModes();

            if (flashModes != null) {
                r = flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
            }
        }

        return r;
    }

    /**
     * Clears scanning, then posts MSG_SCAN_STOP so the thread's looper quits, and blocks until the
     * thread ends. If the join is interrupted, decodeThread keeps its reference and the next call
     * repeats the stop.
     */
    public void stopDecoding() {
        scanning = false;

        if (decodeThread != null) {
            final Handler h =
                decodeThread.awaitHandler();

            Message.obtain(h, Utility.MSG_SCAN_STOP).sendToTarget();

            try {
                decodeThread.join();
                decodeThread = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A one-shot callback delivers a single frame to onPreviewFrame, so another request is needed
     * for each further frame. Camera runtime errors are printed and ignored.
     */
    public void requestPreviewFrame() {
        if (camera != null && scanning) {
            try {
                camera.setOneShotPreviewCallback(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /// Camera.AutoFocusCallback

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Whatever the focus outcome, the flag is cleared and MSG_AUTO_FOCUS is scheduled on the
        // result handler 1500 ms later.
        autoFocusing = false;

        final Message m =
            scannerHandler.obtainMessage(Utility.MSG_AUTO_FOCUS);

        scannerHandler.sendMessageDelayed(m, 1500);
    }

    /// Camera.PreviewCallback

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The preview width and height travel in arg1 and arg2, with the frame array passed as
        // obj; awaitHandler is called to get the thread's handler before posting.
        if (decodeThread != null && cameraPreview != null) {
            final Handler h =
                decodeThread.awaitHandler();

            final Camera.Size s =
                cameraPreview.getPreviewSize();

            Message.obtain(h, Utility.MSG_PREVIEW_FRAME, s.width, s.height, data)
                .sendToTarget();
        }
    }

    /**
     * Hooks a host implements; ScannerActivity and ScannerFragment forward most of them back to
     * their scanner.
     */
    public interface BarcodeScannerCallback {
        public void addLayout(int id);
        public void handleDecode(String code);
        public boolean hasTorch();
        public void setSound(int id);
        public void startScan();
        public void stopScan();
        public void toggleTorch(View view);
        public void torchToggled(boolean on);
        public void vibrate();
    }

}
