/*
 * Hosts the library scanner screen and routes each VIN, decoded from the camera or typed in
 * KeyActivity, to ResultActivity together with a callback URL. When the screen is launched by an
 * ACTION_VIEW link, the URI query supplies the callback and help addresses. It also initialises
 * the VINLookup singleton that ResultActivity reads. It closes itself once the result screen
 * reports a successful transmission.
 */
package com.belvovel.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belvovel.android.vin.VINLookup;

public class ScannerActivity extends com.talnovia.android.scanner.library.ScannerActivity {
    protected Button mHelpButton;
    protected Button mLightButton;
    private String mCallbackURL;
    private String mHelpURL;
    private String mCancelURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addLayout(R.layout.scanner);

        mHelpButton = findViewById(R.id.button_help);
        mLightButton = findViewById(R.id.button_light);

        // This must run before ResultActivity calls VINLookup.instance(); later calls do nothing
        // because init keeps the first instance.
        VINLookup.init(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        final String action = intent.getAction();
        // Without an ACTION_VIEW launch the callback stays null and the help button keeps its
        // layout visibility.
        if (Intent.ACTION_VIEW.equals(action)) {
            getParameters(intent.getData());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == ResultActivity.REQUEST_SHOW_RESULT && resultCode == RESULT_OK) {
            finish();
        } else if (requestCode == KeyActivity.REQUEST_SHOW_KEYBOARD && resultCode == RESULT_OK) {
            String result = data.getStringExtra(Intent.EXTRA_TEXT);
            showResult(result);
        }
    }


    protected void getParameters(Uri uri) {
        mCallbackURL = uri.getQueryParameter("callbackUrl");
        mHelpURL = uri.getQueryParameter("helpUrl");
        // An absent or empty helpUrl hides the help button, so helpClick cannot be reached with
        // that missing address.
        if (mHelpURL == null || mHelpURL.isEmpty()) {
            mHelpButton.setVisibility(View.INVISIBLE);
        }
        mCancelURL = uri.getQueryParameter("cancelUrl");
    }

    public void cancelClick(View v) {
        finish();
    }

    public void helpClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(mHelpURL));
        startActivity(i);
    }

    public void keyboardClick(View v) {
        Intent i = new Intent(getApplicationContext(), KeyActivity.class);
        startActivityForResult(i, KeyActivity.REQUEST_SHOW_KEYBOARD);
    }

    @Override
    public void handleDecode(String result) {
        stopScan();
        vibrate();
        showResult(result);
    }

    @Override
    public void torchToggled(boolean torchOn) {
        super.torchToggled(torchOn);
        if (torchOn) {
            mLightButton.setBackgroundResource(R.drawable.light_on);
        } else {
            mLightButton.setBackgroundResource(R.drawable.light_off);
        }
    }

    protected void showResult(String result) {
        Intent i = new Intent(getApplicationContext(), ResultActivity.class);
        i.putExtra(ResultActivity.EXTRA_VIN, result);
        i.putExtra(ResultActivity.EXTRA_CALLBACK, mCallbackURL);
        // The callback is forwarded as it is, null included, and is read in ResultActivity's
        // onResume.
        startActivityForResult(i, ResultActivity.REQUEST_SHOW_RESULT);
    }
}
