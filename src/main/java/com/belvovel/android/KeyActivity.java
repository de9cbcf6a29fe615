/*
 * Lets the user type a VIN and returns it to the activity that started this screen. OK returns the
 * text under Intent.EXTRA_TEXT with RESULT_OK only when it passes the VIN check, and Cancel
 * returns RESULT_CANCELED with no data.
 */
package com.belvovel.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belvovel.android.vin.VINLookup;

public class KeyActivity extends Activity {
    public static final int REQUEST_SHOW_KEYBOARD = 3;
    private EditText vin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.key_vin);
        vin = findViewById(R.id.key_vin);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void okClick(View v) {
        String vinString = vin.getText().toString();
        // The check demands exactly 17 upper-case characters, so untrimmed or lowercase input
        // fails and only the toast appears.
        if (VINLookup.checkVIN(vinString)) {
            Intent i = new Intent();
            i.putExtra(Intent.EXTRA_TEXT, vinString);
            setResult(Activity.RESULT_OK, i);
            finish();
        } else {
            invalidVIN();
        }
    }

    public void cancelClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    protected void invalidVIN() {
        Toast.makeText(this, R.string.invalid_vin_message, Toast.LENGTH_SHORT).show();

    }
}
