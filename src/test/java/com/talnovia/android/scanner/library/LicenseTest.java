/*
 * Robolectric checks on the licence check and what the scanner does with its result. Two tests
 * start the local licence server from Start and stop it in a finally block, so its port is
 * released even when an assertion fails. The checker's result arrives after the call that asks for
 * it, so each test polls with Start.until instead of asserting at once. The tests cover a refused
 * licence blocking decoding, the statuses reported while the server is up and after it stops, and
 * a result whose source is not the scanner's own checker.
 */
package com.talnovia.android.scanner.library;

import android.app.AlertDialog;
import android.hardware.Camera;

import com.belvovel.android.ScannerActivity;
import com.belvovel.android.Start;
import com.google.zxing.BarcodeFormat;
import com.sun.net.httpserver.HttpServer;
import com.talnovia.android.scanner.library.service.LicenseData;
import com.talnovia.android.scanner.library.service.LicenseKeyChecker;
import com.talnovia.android.scanner.library.service.LicenseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void refusedLicenceShowsScanningUnavailableAndDecodesNothing() throws Exception {
        HttpServer server = Start.startLicenseServer();
        try {
            ScannerActivity a = Start.open(ScanTest.LINK).get();
            // The dialog only appears once the licence result comes back, so the test waits for it
            // instead of reading it at once.
            assertTrue(Start.until(() -> ShadowDialog.getLatestDialog() != null));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Scanning unavailable", shadowOf(d).getMessage());
            assertEquals("Okay", d.getButton(AlertDialog.BUTTON_POSITIVE).getText());

            // scanner is a private field read by reflection. Renaming it breaks this test at run
            // time, not at compile time.
            BarcodeScanner scanner = ReflectionHelpers.getField(a, "scanner");
            Frames.show(scanner, Frames.of(BarcodeFormat.CODE_39, ScanTest.VIN));
            // A valid Code 39 frame of the VIN starts no activity, so a refused licence stops
            // decoding entirely.
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            // A delay of zero closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void refusedIsInvalidAndUnreachableIsUnknown() throws Exception {
        List<LicenseStatus> results = new ArrayList<>();
        // The listener records each status in arrival order; the source argument is ignored here.
        LicenseKeyChecker checker = new LicenseKeyChecker(RuntimeEnvironment.getApplication(),
            (source, status) -> results.add(status));

        HttpServer server = Start.startLicenseServer();
        try {
            checker.check();
            assertTrue(Start.until(() -> results.size() == 1));
        } finally {
            server.stop(0);
        }
        // This second check runs after the server has stopped, so it cannot connect. Its status is
        // expected to be Unknown, not Invalid.
        checker.check();
        assertTrue(Start.until(() -> results.size() == 2));

        assertEquals(LicenseStatus.Invalid, results.get(0));
        assertEquals(LicenseStatus.Unknown, results.get(1));
        // Neither a refusal nor a failed connection leaves a hash or signature on the checker.
        assertNull(checker.getHash());
        assertNull(checker.getSignature());
    }

    @Test
    public void resultFromAnotherSourceIsIgnored() throws Exception {
        ScannerActivity a = Start.open(ScanTest.LINK).get();
        assertTrue(Start.until(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog own = (AlertDialog) ShadowDialog.getLatestDialog();
        BarcodeScanner scanner = ReflectionHelpers.getField(a, "scanner");

        // The result is passed in with an anonymous LicenseData, which is not the scanner's own
        // checker, so it counts as coming from another source.
        scanner.onLicenseResult(new LicenseData() {
            public byte[] getHash() {
                return null;
            }

            public byte[] getSignature() {
                return null;
            }
        }, LicenseStatus.Invalid);
        // The scanner's own dialog is still the latest one, so this Invalid status from another
        // source opened no new dialog.
        assertSame(own, ShadowDialog.getLatestDialog());
    }
}
