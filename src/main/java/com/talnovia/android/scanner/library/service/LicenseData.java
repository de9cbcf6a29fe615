/*
 * Hash and signature bytes used to start the decoder, supplied by LicenseKeyChecker or by a test.
 */
package com.talnovia.android.scanner.library.service;

/**
 * What the decoder needs of a licence: both null until a valid licence has been seen.
 */
public interface LicenseData {

    byte[] getHash();

    byte[] getSignature();

}
