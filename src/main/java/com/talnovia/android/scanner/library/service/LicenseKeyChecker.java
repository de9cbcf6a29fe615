/*
 * Runs one licence check per call to check(), on a new thread, and posts the status back to the
 * listener on the main thread. A valid answer stores the hash, the signature and the flag in
 * volatile fields, which the main thread reads later through the getters. Every failure, such as
 * missing meta-data, a network error or a bad answer, ends as Unknown and leaves the stored values
 * as they were.
 */
package com.talnovia.android.scanner.library.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the licence server, off the main thread, whether this app may scan. The server's address
 * and the app's key are meta-data of the app's manifest. The exchange is one GET of
 * server?package=...&key=...; the answer's first line is VALID or INVALID, and a valid answer
 * carries the hash and the signature (Base64) and the attribution flag (1 or 0) on the next three
 * lines. INVALID is a refusal; no answer, or any other, is Unknown.
 */
public class LicenseKeyChecker implements LicenseData {

    /**
     * The meta-data name under which the manifest gives the server address; KEY does the same for
     * the app's key.
     */
    public static final String SERVER = "com.talnovia.android.scanner.library.LicenseServer";
    public static final String KEY = "com.talnovia.android.scanner.library.LicenseKey";

    private final static String LOG_TAG = LicenseKeyChecker.class.getName();

    private final Context context;
    private final LicenseListener listener;

    /**
     * Written on the check thread and read elsewhere, so volatile makes a stored value visible to
     * other threads.
     */
    private volatile byte[] hash;
    private volatile byte[] signature;
    private volatile boolean flag;

    public LicenseKeyChecker(Context context, LicenseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public byte[] getHash() {
        return hash;
    }

    @Override
    public byte[] getSignature() {
        return signature;
    }

    public boolean isFlagSet() {
        return flag;
    }

    /**
     * The result reaches the listener later, on the main thread.
     */
    public void check() {
        // Made on the caller's thread but bound to the main looper, so the listener runs on the
        // main thread.
        final Handler main = new Handler(Looper.getMainLooper());

        new Thread() {
            public void run() {
                // Runs the network exchange on the new thread, never on the main thread.
                final LicenseStatus status = ask();

                main.post(new Runnable() {
                    public void run() {
                        listener.onLicenseResult(LicenseKeyChecker.this, status);
                    }
                });
            }
        }.start();
    }

    private LicenseStatus ask() {
        HttpURLConnection c = null;

        try {
            final String name = context.getPackageName();
            final Bundle meta = context.getPackageManager()
                .getApplicationInfo(name, PackageManager.GET_META_DATA).metaData;
            // A missing key is sent as an empty value.
            final String key = meta.getString(KEY, "");

            // If the server entry is missing, the string begins with "null", the URL fails and the
            // result is Unknown. Both values are URL-encoded so the query stays well formed.
            URL url = new URL(meta.getString(SERVER) + "?package=" + URLEncoder.encode(name, "UTF-8")
                + "&key=" + URLEncoder.encode(key, "UTF-8"));
            c = (HttpURLConnection) url.openConnection();

            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            // Only the first line decides the outcome; a null or any other text falls through to
            // Unknown.
            final String answer = r.readLine();

            if ("INVALID".equals(answer)) {
                return LicenseStatus.Invalid;
            } else if ("VALID".equals(answer)) {
                // Hash and signature are decoded before anything is stored, so a bad line leaves
                // the old values in place.
                final byte[] h = Base64.decode(r.readLine(), Base64.DEFAULT);
                final byte[] s = Base64.decode(r.readLine(), Base64.DEFAULT);
                final String f = r.readLine();

                // All three fields are stored only once the flag line exists; without it the
                // answer counts as Unknown.
                if (f != null) {
                    hash = h;
                    signature = s;
                    // Only the exact text "1" sets the flag; anything else clears it.
                    flag = "1".equals(f);

                    return LicenseStatus.Valid;
                }
            }
        } catch (Exception e) {
            // Logs any failure and falls through to Unknown.
            Log.e(LOG_TAG, "Licence check failed: " + e);
        } finally {
            if (c != null) {
                // Runs on every path, success or failure.
                c.disconnect();
            }
        }

        return LicenseStatus.Unknown;
    }

}
