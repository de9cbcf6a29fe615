/*
 * Robolectric tests of the result screen. A decoded VIN shows with its year and make, and OK sends
 * it to the link's callback URL with a progress dialog, then closes both screens. A send that
 * fails keeps the screen open, a code too short for a VIN shows a zero year and an unknown make,
 * and Retry leaves the scanner running again.
 */
package com.belvovel.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {

    static final String VIN = "1HGCM82633A004352";

    @Test
    public void okSendsTheResultToTheCallbackAndCloses() throws Exception {
        BlockingQueue<String> calls = new ArrayBlockingQueue<>(1);
        // Port 0 lets the system pick a free port; the real one is read back when the callback URL
        // is built.
        HttpServer page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Stores the raw query of each request; the queue holds one, which is enough for a single
        // send.
        page.createContext("/cb", exchange -> {
            calls.add(exchange.getRequestURI().getRawQuery());
            // Length -1 sends a 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        page.start();
        try {
            String callback = "http://localhost:" + page.getAddress().getPort() + "/cb?id=7";
            // The callback URL, itself carrying id=7, is percent-encoded into the deep link's
            // callbackUrl parameter.
            ScannerActivity a = Start.open("belvovel://scan?callbackUrl=" + URLEncoder.encode(callback, "UTF-8")).get();
            a.handleDecode(VIN);
            ShadowActivity.IntentForResult shown = shadowOf(a).getNextStartedActivityForResult();
            ResultActivity r = Robolectric.buildActivity(ResultActivity.class, shown.intent).setup().get();
            assertEquals(VIN, ((TextView) r.findViewById(R.id.result_text)).getText().toString());
            assertEquals("2003 Honda", ((TextView) r.findViewById(R.id.result_description)).getText().toString());

            Start.tap(r, "OK");
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertEquals("Transmitting VIN...", shadowOf(progress).getMessage());
            // The callback's own query comes first, followed by vin, year and make. The poll waits
            // up to 10 seconds for the request to arrive.
            assertEquals("id=7&vin=" + VIN + "&year=2003&make=Honda", calls.poll(10, TimeUnit.SECONDS));
            // Finishing and dismissing the dialog are checked through Start.until rather than at
            // once.
            assertTrue(Start.until(r::isFinishing));
            assertTrue(Start.until(() -> !progress.isShowing()));

            // Passing the result back to the scanner makes the scanner finish too.
            shadowOf(a).receiveResult(shown.intent, shadowOf(r).getResultCode(), null);
            assertTrue(a.isFinishing());
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void aFailedSendKeepsTheResultOpen() throws Exception {
        // A callback on port 1, which this test expects the send to fail against.
        ScannerActivity a = Start.open("belvovel://scan?callbackUrl=http%3A%2F%2Flocalhost%3A1%2Fcb%3Fid%3D7").get();
        a.handleDecode(VIN);
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class,
            shadowOf(a).getNextStartedActivityForResult().intent).setup().get();

        Start.tap(r, "OK");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(Start.until(() -> !progress.isShowing()));
        // Gives any late finish time to appear before the check that the screen stayed open.
        Thread.sleep(200);
        assertFalse(r.isFinishing());
        // A failed send sets no OK result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(r).getResultCode());
    }

    @Test
    public void aCodeTooShortForAVinShowsWithoutYearOrMake() {
        ScannerActivity a = Start.open(ScannerActivityTest.LINK).get();
        // Three characters, far short of a 17-character VIN.
        a.handleDecode("A12");
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class,
            shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("A12", ((TextView) r.findViewById(R.id.result_text)).getText().toString());
        // The year shows as 0 and the make as Unknown Make.
        assertEquals("0 Unknown Make", ((TextView) r.findViewById(R.id.result_description)).getText().toString());
    }

    @Test
    public void retryGoesBackToScanning() {
        ActivityController<ScannerActivity> c = Start.open(ScannerActivityTest.LINK);
        ScannerActivity a = c.get();
        a.handleDecode(VIN);
        ShadowActivity.IntentForResult shown = shadowOf(a).getNextStartedActivityForResult();
        // The scanner is paused while the result screen is in front and resumed after Retry, as in
        // a real return.
        c.pause();
        ResultActivity r = Robolectric.buildActivity(ResultActivity.class, shown.intent).setup().get();

        Start.tap(r, "Retry");
        assertTrue(r.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(r).getResultCode());
        shadowOf(a).receiveResult(shown.intent, Activity.RESULT_CANCELED, null);
        c.resume();
        assertFalse(a.isFinishing());
        // After resume the scanner has a decoder thread again, which shows scanning restarted.
        assertNotNull(ReflectionHelpers.getField(ReflectionHelpers.getField(a, "scanner"), "decodeThread"));
    }
}
