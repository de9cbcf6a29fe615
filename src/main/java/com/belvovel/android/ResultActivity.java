/*
 * Shows a VIN with the year and make decoded from it, and on confirmation sends those three values
 * to a callback URL. The VIN and callback arrive as intent extras that are read again on every
 * resume. Decoding uses the VINLookup singleton, which must already have been initialised. OK runs
 * the HTTP request on a background thread behind a non-cancelable progress dialog and finishes
 * with RESULT_OK on success, while Retry finishes with RESULT_CANCELED.
 */
package com.belvovel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.belvovel.android.vin.VINLookup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ResultActivity extends Activity {

    private static final int COPIED_DISPLAY_TIME = 2000;
    protected TextView mResultText;
    protected TextView mResultDescription;
    /**
     * The scanner matches this request code in its onActivityResult, and a RESULT_OK reply there
     * closes the scanner as well.
     */
    public static final int REQUEST_SHOW_RESULT = 2;
    public static final String EXTRA_VIN = "com.belvovel.android.EXTRA_VIN";
    public static final String EXTRA_CALLBACK = "com.belvovel.android.EXTRA_CALLBACK";
    protected String vin;
    protected String mCallbackURL;
    protected VINLookup.VINDetail mVinDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result);

        mResultText = findViewById(R.id.result_text);
        mResultDescription = findViewById(R.id.result_description);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent i = getIntent();
        if (i != null) {
            vin = i.getStringExtra(EXTRA_VIN);
            mCallbackURL = i.getStringExtra(EXTRA_CALLBACK);
            // A VIN of nine characters or fewer comes back with year "0" and "Unknown Make".
            mVinDetail = VINLookup.instance().lookup(vin);
            mResultText.setText(vin);
            mResultDescription.setText(mVinDetail.year + " " + mVinDetail.make);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void clickOk(View v) {
        final ProgressDialog progress = new ProgressDialog(this, R.style.ProgressDialog);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        progress.setMessage("Transmitting VIN...");
        progress.show();
        (new Thread() {
            public void run() {
                // On failure the exception is only logged and the activity stays open, so OK can
                // be pressed again; the dialog is dismissed either way.
                try {
                    transmitVIN(mVinDetail.vin, mVinDetail.make, mVinDetail.year, mCallbackURL);
                    setResult(Activity.RESULT_OK);
                    finish();
                } catch (Exception e) {
                    Log.e("belvovel", "Caught exception: " + e);
                }
                progress.dismiss();
            }
        }).start();
    }

    public void clickRetry(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected static void transmitVIN(String vin, String make, String year, String callback) throws IOException {
        HttpURLConnection c = null;
        try {
            try {
                // Parameters are appended with '&', so the callback must already carry a query
                // string; each value is URL-encoded as UTF-8.
                URL url = new URL(callback + "&vin=" + URLEncoder.encode(vin, "UTF-8")
                        + "&year=" + URLEncoder.encode(year, "UTF-8")
                        + "&make=" + URLEncoder.encode(make, "UTF-8"));
                c = (HttpURLConnection) url.openConnection();
                // Opening the input stream is what sends the GET request and makes an error status
                // throw; the response body itself is never read.
                new BufferedInputStream(c.getInputStream());
            } catch (Exception e) {
                Log.i("belvovel", "Caught exception: " + e);
                throw e;
            }
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
