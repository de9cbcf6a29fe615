/*
 * Robolectric tests of the scanner screen opened from its deep link. They check that the link
 * resolves to ScannerActivity and check its views. Help opens the link's help URL, Cancel closes
 * the screen, and Light switches the camera torch and the button image.
 */
package com.belvovel.android;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /**
     * Carries percent-encoded callback, help and cancel URLs; other tests reuse it.
     */
    static final String LINK = "belvovel://scan?callbackUrl=http%3A%2F%2Flocalhost%2Fcb%3Fid%3D7"
        + "&helpUrl=http%3A%2F%2Flocalhost%2Fhelp&cancelUrl=http%3A%2F%2Flocalhost%2Fcancel";

    @Test
    public void linkOpensTheScannerScreen() {
        // Browsable view intent, the kind a browser link produces, used to check that the manifest
        // routes the link here.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(ScannerActivity.class.getName(), r.activityInfo.name);

        ScannerActivity a = Start.open(LINK).get();
        // The first child of the content view holds the preview, then a layout whose first child
        // is the laser view.
        ViewGroup container = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("BarcodePreview", container.getChildAt(0).getClass().getSimpleName());
        ViewGroup layout = (ViewGroup) container.getChildAt(1);
        assertEquals("DataMatrixLaserView", layout.getChildAt(0).getClass().getSimpleName());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_help).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_light).getVisibility());
        // Returns true only if a Keyboard control was found and tapped.
        assertTrue(Start.tap(a, "Keyboard"));

        // With no helpUrl in the link, the help button is made invisible.
        ScannerActivity noHelp = Start.open("belvovel://scan?callbackUrl=http%3A%2F%2Flocalhost%2Fcb%3Fid%3D7").get();
        assertEquals(View.INVISIBLE, noHelp.findViewById(R.id.button_help).getVisibility());
    }

    @Test
    public void helpOpensTheHelpUrlAndCancelCloses() {
        ScannerActivity a = Start.open(LINK).get();

        Start.tap(a, "Help");
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals("http://localhost/help", help.getDataString());

        Start.tap(a, "Cancel");
        assertTrue(a.isFinishing());
    }

    @Test
    public void lightTogglesTheTorchAndItsButton() {
        ScannerActivity a = Start.open(LINK).get();
        // Reads the scanner's camera by reflection to set up and inspect its parameters.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "scanner"), "camera");
        Camera.Parameters p = camera.getParameters();
        // Without torch among the supported flash modes, the Light tap would have no mode to
        // switch to.
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(p);
        View light = a.findViewById(R.id.button_light);

        Start.tap(a, "Light");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.light_on, shadowOf(light.getBackground()).getCreatedFromResId());

        // A second tap turns the torch off and puts the off image back.
        Start.tap(a, "Light");
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.light_off, shadowOf(light.getBackground()).getCreatedFromResId());
    }
}
