/*
 * Robolectric tests for MainActivity and the About screen it opens. They cover the saved address
 * filled in at start, the permission request, and sending a pin switch over HTTP to the EspBoard
 * script (run as its own process) or to an in-process HttpServer. They also cover how replies and
 * errors reach the response view, and the menu. All tests share the "HTTP_HELPER_PREFS"
 * preferences. Each send needs the activity started and its pin 11 button enabled first, which
 * startEnabled waits for.
 */
package com.quanetix.espwificontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs the main looper until the condition holds, for 10 s at most. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once; otherwise it is polled every 50 ms.
        for (long deadline = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not reached in 10 s");
            }
            // Idling runs whatever is queued on the main looper, so work the activity posts to the
            // main thread can take effect between polls.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The tests read PREF_IP and PREF_PORT from this file to check what a send saved, and seed it
     * before a start.
     */
    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("HTTP_HELPER_PREFS", Context.MODE_PRIVATE);
    }

    private static MainActivity startEnabled() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button is disabled right after setup, as the first test asserts, so sending before
        // it is enabled would click a disabled view.
        waitUntil(activity.findViewById(R.id.buttonPin11)::isEnabled);
        return activity;
    }

    /** Types IP, port and pin 11 and taps the switch button. */
    private static TextView send(MainActivity activity, String ipAddress, String portNumber) {
        ((EditText) activity.findViewById(R.id.main_ip_address_tx_id)).setText(ipAddress);
        ((EditText) activity.findViewById(R.id.main_port_number_tx_id)).setText(portNumber);
        ((EditText) activity.findViewById(R.id.main_pin_tx_id)).setText("11");
        activity.findViewById(R.id.buttonPin11).performClick();
        return activity.findViewById(R.id.main_response_view_id);
    }

    @Test
    public void startFillsSavedAddressAsksPermissionsUntilGrantedAndEnablesButton() throws Exception {
        // The values are written before the activity is built, so its startup can find them and
        // fill the two fields.
        preferences().edit().putString(MainActivity.PREF_IP, "10.1.2.3").putString(MainActivity.PREF_PORT, "80").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("10.1.2.3", ((EditText) activity.findViewById(R.id.main_ip_address_tx_id)).getText().toString());
        assertEquals("80", ((EditText) activity.findViewById(R.id.main_port_number_tx_id)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        // A single request with code 1 asks for six permissions at once.
        assertEquals(6, request.requestedPermissions.length);
        assertFalse(activity.findViewById(R.id.buttonPin11).isEnabled());
        // The button becomes enabled even though none of the permissions was granted.
        waitUntil(activity.findViewById(R.id.buttonPin11)::isEnabled);

        // Once every requested permission is granted, a fresh activity makes no request at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void sendShowsTheBoardsFirstReplyLineThenEnablesTheButtonAgain() throws Exception {
        // Port "0" lets the script take a free port, and merging stderr into stdout makes the
        // first line read below the script's "listening" line.
        Process board = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EspBoard.java", "0")
                .redirectErrorStream(true).start();
        try {
            String listening = new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
            // Everything after the last colon is the port, e.g. "...127.0.0.1:54321" gives
            // "54321".
            String port = listening.substring(listening.lastIndexOf(':') + 1);
            MainActivity activity = startEnabled();
            View button = activity.findViewById(R.id.buttonPin11);
            View progressBar = activity.findViewById(R.id.main_progress_bar_id);

            TextView reply = send(activity, "127.0.0.1", port);
            // While the request is in flight the button stays disabled and the progress bar shows.
            assertFalse(button.isEnabled());
            assertEquals(View.VISIBLE, progressBar.getVisibility());
            waitUntil(() -> reply.length() > 0);
            // The script's first switch of pin 11 turns it on; its reply ends in a newline that is
            // not shown, so only the first line appears.
            assertEquals("Pin 11 is ON", reply.getText().toString());
            // The IP and port used for the send are saved.
            assertEquals("127.0.0.1", preferences().getString(MainActivity.PREF_IP, null));
            assertEquals(port, preferences().getString(MainActivity.PREF_PORT, null));
            waitUntil(button::isEnabled);
            assertEquals(View.GONE, progressBar.getVisibility());
        } finally {
            // Destroying in finally stops the script process even when an assertion fails.
            board.destroy();
        }
    }

    @Test
    public void emptyIpPortOrReplyShowNothingAndFailuresShowTheError() throws Exception {
        HttpServer emptyReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends status 200 with no body, giving an empty reply.
        emptyReply.createContext("/", exchange -> exchange.sendResponseHeaders(200, -1));
        emptyReply.start();
        MainActivity activity = startEnabled();
        View button = activity.findViewById(R.id.buttonPin11);

        // Each row is {IP, port, expected text}: an empty IP, empty port or empty body leaves the
        // view empty, port 0 is refused, and port 99999 fails with the range message.
        for (String[] sent : new String[][] {{"", "80", ""}, {"127.0.0.1", "", ""},
                {"127.0.0.1", String.valueOf(emptyReply.getAddress().getPort()), ""},
                {"127.0.0.1", "0", "Connection refused"}, {"127.0.0.1", "99999", "port out of range:99999"}}) {
            TextView reply = send(activity, sent[0], sent[1]);
            // The button coming back on marks the end of each attempt, so the text is final when
            // compared.
            waitUntil(button::isEnabled);
            assertEquals(sent[2], reply.getText().toString());
        }
        emptyReply.stop(0);
    }

    @Test
    public void aboutItemOpensAboutScreenAndOtherItemsGoToDefaultHandling() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Clearing here means only an activity started by a menu selection is seen below.
        shadowOf(activity).clearNextStartedActivities();

        // An item the activity does not handle returns false and starts nothing.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.main_menu_about_btn_id)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), started.getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        // The About layout's text is the first child of the content view, and it must show the
        // about_text string.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(about.getString(R.string.about_text), text.getText().toString());
    }
}
