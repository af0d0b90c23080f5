/*
 * Robolectric tests for the main screen, each building MainActivity through create, start and
 * resume, then checking its buttons, the start counting in app_prefs, the rate and quit dialogs,
 * the menu and the new-app check. Tests share state through app_prefs (prefs and startedBefore)
 * and through Robolectric's records of the latest dialog and of started intents. Dialog clicks and
 * the new-app result reach the UI through the main looper, so helpers idle it before anything is
 * asserted. The new-app tests serve bytes from a loopback HTTP server at the port and path of the
 * app_newjson resource and join the checker's named thread first.
 */
package de.lanrotro.droneradar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Seconds since the epoch as int, the unit the app stores its start and check times in.
     */
    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    /** Stores this many earlier starts, the last new-app check given in seconds. */
    private static void startedBefore(int starts, int lastNewAppCheck) {
        // commit, not apply, so the values are written before the activity is built and reads
        // them.
        prefs().edit().putInt("appStartCounter", starts).putInt("appLastNewMsg", lastNewAppCheck).commit();
    }

    private static MainActivity start() {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Intent nextStarted(MainActivity activity) {
        // Each call takes one intent off the record, so successive calls see successive starts;
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a button of the latest dialog; the dialog handles it on the main looper. */
    private static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int borderColour(ImageView button) {
        // Samples the top row at the horizontal middle of the drawable's bitmap, where the border
        // lies; the cast needs a BitmapDrawable.
        return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(button.getDrawable().getIntrinsicWidth() / 2, 0);
    }

    @Test
    public void mainScreenDrawsItsButtonsAndEachOneStartsItsJob() {
        MainActivity activity = start();
        assertNotNull(((ImageView) activity.findViewById(R.id.ivTitle)).getDrawable());

        ImageView start = activity.findViewById(R.id.ivButtonStart);
        assertEquals(Color.parseColor("#00BCD4"), borderColour(start));
        // A press at (1, 1) redraws the border in the lighter colour, and the release restores it.
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(Color.parseColor("#B2EBF2"), borderColour(start));
        start.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(Color.parseColor("#00BCD4"), borderColour(start));

        int[] buttons = {R.id.ivButtonStart, R.id.ivButtonPreferences, R.id.ivButtonMoreApps, R.id.ivButtonAbout};
        Class<?>[] screens = {RadarActivity.class, PrefsActivity.class, MoreGamesActivity.class, AboutActivity.class};
        // buttons and screens pair by index, and each started intent is taken off the record
        // before the next click.
        for (int i = 0; i < buttons.length; i++) {
            ImageView button = activity.findViewById(buttons[i]);
            assertNotNull(button.getDrawable());
            button.performClick();
            assertEquals(screens[i].getName(), nextStarted(activity).getComponent().getClassName());
        }

        activity.findViewById(R.id.ivButtonRate).performClick();
        Intent rate = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=de.lanrotro.droneradar", rate.getDataString());

        activity.findViewById(R.id.ivButtonExit).performClick();
        // Exit doesn't finish at once; it shows the quit dialog with the more-apps question.
        assertEquals(activity.getString(R.string.dialog_quitapp_morequestion),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void eachStartIsCountedAndTheFirstStartTimeIsKept() {
        int before = now();
        start();
        // After the first start the counter is 1 and the first and last start times are one value
        // taken during start().
        assertEquals(1, prefs().getInt("appStartCounter", 0));
        int first = prefs().getInt("appStartFirst", 0);
        assertTrue(first >= before && first <= now());
        assertEquals(first, prefs().getInt("appStartLast", 0));

        // The first start time moves 100 s back so the test can see the next start leave it alone;
        // appLastNewMsg set to now keeps the new-app check from running.
        prefs().edit().putInt("appStartFirst", first - 100).putInt("appLastNewMsg", now()).commit();
        start();
        assertEquals(2, prefs().getInt("appStartCounter", 0));
        assertEquals(first - 100, prefs().getInt("appStartFirst", 0));
        assertTrue(prefs().getInt("appStartLast", 0) >= first);
    }

    @Test
    public void rateIsAskedOnTheTenthStartOnly() {
        // Eight earlier starts make this the ninth, with no dialog; the next start is the tenth
        // and asks. A check time of now keeps the new-app dialog away.
        startedBefore(8, now());
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        MainActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_ratemarket_question), shadowOf(dialog).getMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.app_marketlink), nextStarted(activity).getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void quitDialogOffersMoreAppsClosesOrStays() {
        MainActivity activity = start();
        // The back key opens the quit dialog, and its negative button keeps the activity running.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.quitApp();
        // The neutral button finishes without starting another screen.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));

        activity = start();
        activity.quitApp();
        // The positive button starts the more-apps screen with QuitApp set and finishes this one.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent moreApps = nextStarted(activity);
        assertEquals(MoreGamesActivity.class.getName(), moreApps.getComponent().getClassName());
        assertTrue(moreApps.getBooleanExtra("QuitApp", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuSharesMoreAppsAndRates() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_sharefriends);
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_app_subject), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.app_sharelink), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.menu_moreapps);
        assertEquals(MoreGamesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_rateapp);
        assertEquals(activity.getString(R.string.app_marketlink), nextStarted(activity).getDataString());
    }

    // NEW APP CHECK, against stubs/ served where app_newjson points

    /** Serves body on app_newjson's port while the check runs; null serves nothing there. */
    private static MainActivity startWithServer(byte[] body) throws Exception {
        URI url = URI.create(RuntimeEnvironment.getApplication().getString(R.string.app_newjson));
        HttpServer server = null;
        if (body != null) {
            // The server binds the loopback address on the resource's port and answers only its
            // path; a backlog of 0 lets the system choose.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
            server.createContext(url.getPath(), exchange -> {
                // The exact body length is announced before the bytes are written.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        try {
            MainActivity activity = start();
            // The checker's thread is found by name and joined for up to 10 s; when no check was
            // started no such thread exists and the loop passes at once.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("MyNewAppsChecker")) {
                    thread.join(10000);
                }
            }
            // Runs the posted showNewApp, so a dialog exists before the caller asserts.
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } finally {
            // Stopped even when start() throws, so the port is free for the next test.
            if (server != null) {
                server.stop(0);
            }
        }
    }

    private static byte[] stubAppList() throws Exception {
        // A path relative to the working directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/newapps.json"));
    }

    @Test
    public void newAppCheckNamesTheNewestAppAndStoresTheTime() throws Exception {
        // One earlier start and a check time of 0: the check runs and every app in the list is
        // newer than the last check.
        startedBefore(1, 0);
        int before = now();
        MainActivity activity = startWithServer(stubAppList());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the newest app of the list.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Stand-in App C"));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent open = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://details?id=example.standin.c", open.getDataString());
        assertTrue(prefs().getInt("appLastNewMsg", 0) >= before);
    }

    @Test
    public void newAppCheckFailsQuietly() throws Exception {
        startedBefore(1, 0);
        // With no server the connection fails; no dialog shows and appLastNewMsg keeps the 0
        // written above, and the -1 default tells that apart from a missing key.
        startWithServer(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, prefs().getInt("appLastNewMsg", -1));

        startedBefore(1, 0);
        // An HTML body fails to parse, with the same outcome as a failed connection.
        startWithServer("<html>not a list</html>".getBytes(StandardCharsets.UTF_8));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, prefs().getInt("appLastNewMsg", -1));
    }

    @Test
    public void newAppCheckRunsOnlyFromTheSecondStartOnceADayForAppsNotYetShown() throws Exception {
        // first start: no check
        startWithServer(stubAppList());
        // On a first start no check runs, so the key is still unset and reads as 0.
        assertEquals(0, prefs().getInt("appLastNewMsg", 0));

        // checked less than 24 h ago: no check
        int recently = now() - 23 * 60 * 60;
        startedBefore(1, recently);
        startWithServer(stubAppList());
        assertEquals(recently, prefs().getInt("appLastNewMsg", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // checked after the newest app was published: time stored, nothing shown
        startedBefore(1, 1780272000);
        startWithServer(stubAppList());
        // A check ran, so the stored time moved past the given one, but no app is newer than it.
        assertTrue(prefs().getInt("appLastNewMsg", 0) > 1780272000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
