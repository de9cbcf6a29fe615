/*
 * Activity base that fills its content with a FrameLayout and hosts a BarcodeScanner there,
 * forwarding callback requests whenever a scanner exists. The scanner is created in onCreate,
 * released and dropped in onPause, and recreated in onResume if missing. onResume restarts
 * decoding for VIN and Data Matrix, and subclasses supply handleDecode to receive the decoded
 * text.
 */
package com.talnovia.android.scanner.library;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

@SuppressWarnings("unused")
public abstract class ScannerActivity extends Activity implements BarcodeScanner.BarcodeScannerCallback {

    private BarcodeScanner scanner;
    private FrameLayout container;

    /**
     * Accepts a key and does nothing with it.
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public void setSDKKey(String appKey) {
    }

    @Override
    public void addLayout(int id) {
        if (scanner != null) {
            scanner.addLayout(id);
        }
    }

    public abstract void handleDecode(String code);

    @Override
    public boolean hasTorch() {
        return scanner != null ? scanner.hasTorchSupport() : false;
    }

    @Override
    protected void onCreate(Bundle data) {
        super.onCreate(data);

        container = new FrameLayout(this);
        container.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(container);

        // On first start, onResume then finds this scanner and only restarts decoding.
        scanner = new BarcodeScanner(this, container, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dropping the scanner here makes the next onResume build a fresh one with a newly opened
        // camera.
        scanner.release();
        scanner = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (scanner == null) {
            scanner = new BarcodeScanner(this, container, this);
        }

        // startDecoding stops any running decoder before starting a new one.
        setFormat(Utility.FORMAT_VIN | Utility.FORMAT_DMTX);
    }

    public void setFormat(int format) {
        if (scanner != null) {
            scanner.startDecoding(format);
        }
    }

    @Override
    public void setSound(int id) {
        Utility.setSound(this, id);
    }

    @Override
    public void startScan() {
        if (scanner != null) {
            scanner.startScanning();
        }
    }

    @Override
    public void stopScan() {
        if (scanner != null) {
            scanner.stopDecoding();
        }
    }

    @Override
    public void toggleTorch(View view) {
        if (scanner != null) {
            scanner.toggleTorch();
        }
    }

    /**
     * Empty by default; subclasses can override it to react to torch changes.
     */
    @Override
    public void torchToggled(boolean on) {
    }

    @Override
    public void vibrate() {
        Utility.vibrate(this);
    }

}
