/*
 * Support-library fragment that returns a full-size FrameLayout as its view and hosts a
 * BarcodeScanner in it. It builds a new scanner on every onResume and releases it on onPause, so a
 * scanner exists only while the fragment is resumed. Callback methods forward to the scanner when
 * one exists, and handleDecode and torchToggled do nothing unless overridden.
 */
package com.talnovia.android.scanner.library;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressWarnings({"unused", "EmptyMethod"})
public class ScannerFragment extends Fragment implements BarcodeScanner.BarcodeScannerCallback {

    private BarcodeScanner scanner;
    private FrameLayout container;

    @Override
    public void addLayout(int id) {
        if (scanner != null) {
            scanner.addLayout(id);
        }
    }

    @Override
    public void handleDecode(String code) {
    }

    @Override
    public boolean hasTorch() {
        return scanner != null ? scanner.hasTorchSupport() : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // The container is built on the activity's base context.
        this.container = new FrameLayout(getActivity().getBaseContext());
        this.container.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return this.container;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        scanner.release();
        scanner = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The activity itself is given to the scanner, which uses it for inflating layouts and
        // building its dialog.
        scanner = new BarcodeScanner(getActivity(), container, this);
        // Decoding for VIN and Data Matrix starts at once on each resume.
        scanner.startDecoding(Utility.FORMAT_VIN | Utility.FORMAT_DMTX);
    }

    @Override
    public void setSound(int id) {
        Utility.setSound(getActivity(), id);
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

    @Override
    public void torchToggled(boolean on) {
    }

    @Override
    public void vibrate() {
        Utility.vibrate(getActivity());
    }

}
