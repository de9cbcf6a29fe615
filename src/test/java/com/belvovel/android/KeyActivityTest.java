/*
 * Robolectric tests of manual VIN entry: a typed VIN that fails validation leaves the entry screen
 * open with a toast, and a valid one returns to the scanner, which opens the result screen for it.
 * Cancel returns RESULT_CANCELED.
 */
package com.belvovel.android;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeyActivityTest {

    @Test
    public void typedVinOpensTheResultAndAWrongOneStays() {
        // Opens the scanner from a deep link and taps Keyboard, which starts KeyActivity for a
        // result.
        ScannerActivity a = Start.open(ScannerActivityTest.LINK).get();
        Start.tap(a, "Keyboard");
        ShadowActivity.IntentForResult keyboard = shadowOf(a).getNextStartedActivityForResult();
        KeyActivity k = Robolectric.buildActivity(KeyActivity.class, keyboard.intent).setup().get();
        EditText vin = k.findViewById(R.id.key_vin);

        // Differs from the valid VIN below only in the ninth character, so only that character
        // makes it fail.
        vin.setText("1HGCM82643A004352");
        Start.tap(k, "OK");
        // The error appears as a toast and the activity stays open.
        assertEquals(k.getString(R.string.invalid_vin_message), ShadowToast.getTextOfLatestToast());
        assertFalse(k.isFinishing());

        vin.setText("1HGCM82633A004352");
        Start.tap(k, "OK");
        assertTrue(k.isFinishing());
        // Passes the entry screen's result back to the scanner by hand, as the system would.
        shadowOf(a).receiveResult(keyboard.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
        assertEquals("1HGCM82633A004352",
            shadowOf(a).getNextStartedActivity().getStringExtra(ResultActivity.EXTRA_VIN));
    }

    @Test
    public void cancelGoesBack() {
        // Started without an intent; Cancel still finishes it with RESULT_CANCELED.
        KeyActivity k = Robolectric.buildActivity(KeyActivity.class).setup().get();
        Start.tap(k, "Cancel");
        assertTrue(k.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(k).getResultCode());
    }
}
