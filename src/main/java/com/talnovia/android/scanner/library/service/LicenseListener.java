/*
 * Callback that receives the outcome of a licence check.
 */
package com.talnovia.android.scanner.library.service;

/**
 * Hears, on the main thread, how a licence check ended and which LicenseData it was.
 */
public interface LicenseListener {

    void onLicenseResult(LicenseData source, LicenseStatus result);

}
