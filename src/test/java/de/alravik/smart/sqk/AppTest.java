/*
 * Runs MainActivity under Robolectric and checks, one scenario per test, behaviour that needs no
 * server login: start-up state, the login gate before the portal, the portal's slow-load and
 * console-error handling, portal downloads and their opening, orientation, brightness and timeout,
 * the about dialog, menu and back navigation, and the debug log. Each test gets a new activity
 * from the controller field and drives it through clicks, menu items, key events or the WebView
 * clients taken from the shadows. Work the app posts back is run by Start.idle before results are
 * checked.
 */
package de.alravik.smart.sqk;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 and 7 to 12: start, analyses, portal download, display, about, navigation, debug log. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit builds a new AppTest instance per test, so each test gets its own controller and
     * activity; setup() runs create, start and resume before a test touches the views.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    @Test
    public void startShowsTheMainPageAndDeletesLeftDlbFiles() throws Exception {
        // The leftover file is written before setup() so that start-up finds it; its extension is
        // upper case, and the last assertion expects it gone after start.
        File left = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old.DLB");
        Files.write(left.toPath(), new byte[] {1});
        MainActivity activity = controller.setup().get();

        // At start only the main page shows, and the test and clear buttons stay hidden outside
        // test mode.
        assertTrue(Ui.shows(activity, R.id.scroll_main));
        assertFalse(Ui.shows(activity, R.id.scroll_login));
        assertFalse(Ui.shows(activity, R.id.main_btn_test));
        assertFalse(Ui.shows(activity, R.id.main_btn_clear));
        // Before any stick is read, the serial-number field is expected to hold the APK version
        // text, checked only by its prefix.
        assertTrue(((TextView) activity.findViewById(R.id.SnrText)).getText().toString().startsWith("APK: 1.0 "));
        assertFalse(left.exists());

        // A long click on sync is expected to give the sync info toast, not start a sync.
        activity.findViewById(R.id.main_btn_sync).performLongClick();
        assertEquals(activity.getString(R.string.main_sync_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analysesNeedLoginThenReloadThePortal() {
        MainActivity activity = controller.setup().get();
        // Without a login the analyses button only raises the login alert, and the portal layout
        // stays hidden.
        activity.findViewById(R.id.main_btn_view).performClick();
        assertTrue(activity.mainPage.loginAlert.isShowing());
        assertFalse(Ui.shows(activity, R.id.webLayout));

        // Sets the login flag directly, so no server is needed for the logged-in branch.
        activity.user.loggedIn = true;
        WebView web = (WebView) activity.findViewById(R.id.webview);
        // The portal URL is already loaded at start-up, so a logged-in click is expected to reload
        // it once (count before plus one) rather than load it again.
        assertEquals(activity.getString(R.string.app_web_url), shadowOf(web).getLastLoadedUrl());
        int reloads = shadowOf(web).getReloadInvocations();
        activity.findViewById(R.id.main_btn_view).performClick();
        assertTrue(Ui.shows(activity, R.id.webLayout));
        assertFalse(Ui.shows(activity, R.id.scroll_main));
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void slowLoadAndConsoleErrorShowTheConnectionDialog() throws Exception {
        MainActivity activity = controller.setup().get();
        WebView web = (WebView) activity.findViewById(R.id.webview);
        // The chrome client is taken from the WebView's shadow, so the test can call its progress
        // and console callbacks as the WebView would.
        MyChromeClient chrome = (MyChromeClient) shadowOf(web).getWebChromeClient();
        String noConnection = activity.getString(R.string.dlg_connection_msg);

        // Progress timeline: 10 at about 0 s, 40 at about 2 s with no dialog yet, still 60 at
        // about 9 s; the test expects the connection dialog and the timeout flag only in this
        // later window, while progress never reached 100.
        chrome.onProgressChanged(web, 10);
        Start.idle(2);
        chrome.onProgressChanged(web, 40);
        Start.idle(0);
        assertEquals(null, Ui.message());
        Start.idle(7);
        chrome.onProgressChanged(web, 60);
        Start.idle(0);
        assertEquals(noConnection, Ui.message());
        assertTrue(activity.webPage.timeout);

        // The first dialog is dismissed so the check below sees only a dialog the console message
        // causes.
        ShadowDialog.getLatestDialog().dismiss();
        // A WARNING console message must not raise the dialog; an ERROR one must raise the same
        // connection dialog.
        chrome.onConsoleMessage(new ConsoleMessage("warning", "page", 1, ConsoleMessage.MessageLevel.WARNING));
        Start.idle(0);
        assertEquals(null, Ui.message());
        chrome.onConsoleMessage(new ConsoleMessage("failed", "page", 1, ConsoleMessage.MessageLevel.ERROR));
        Start.idle(0);
        assertEquals(noConnection, Ui.message());
    }

    @Test
    public void portalDownloadIsQueuedAndOpenedWhenComplete() throws Exception {
        MainActivity activity = controller.setup().get();
        String webUrl = activity.getString(R.string.app_web_url);
        // The portal session cookie, set for the portal URL, is expected to be copied into the
        // download request as its "cookie" header.
        CookieManager.getInstance().setCookie(webUrl, "session=42");
        WebView web = (WebView) activity.findViewById(R.id.webview);

        // The suggested file name carries a "../" prefix; the destination check below expects only
        // the bare name "Tour 51.xlsx" under Download/DAKO/SQK.
        shadowOf(web).getDownloadListener().onDownloadStart("http://localhost:48080/report?id=1", "TestAgent",
                "attachment; filename=\"../Tour 51.xlsx\"", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 100);

        // The shadow DownloadManager records queued requests, so exactly one request must exist
        // after the single download start.
        DownloadManager manager = (DownloadManager) activity.getSystemService(MainActivity.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadowManager = shadowOf(manager);
        assertEquals(1, shadowManager.getRequestCount());
        DownloadManager.Request request = shadowManager.getRequest(0);
        List<Pair<String, String>> headers = shadowOf(request).getRequestHeaders();
        assertTrue(headers.contains(Pair.create("cookie", "session=42")));
        assertTrue(headers.contains(Pair.create("User-Agent", "TestAgent")));
        String destination = shadowOf(request).getDestination().getPath();
        assertTrue(destination, destination.endsWith("/Download/DAKO/SQK/Tour 51.xlsx"));

        // A completion broadcast is expected to open a chooser titled with intent_file_open,
        // wrapping an ACTION_VIEW of the same path with the MIME type given at download start.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Start.idle(0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.intent_file_open), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", open.getType());
        assertEquals(destination, open.getData().getPath());
    }

    @Test
    public void orientationComesBackAfterPauseAndResume() {
        MainActivity activity = controller.setup().get();
        // The chosen orientation is reverse landscape; overwriting it while paused checks that
        // resume puts the user's choice back.
        shadowOf(activity).clickMenuItem(R.id.action_landscape_left);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        controller.pause();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        controller.resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void brightnessAndTimeoutApplyWhileResumedAndRestoreTheSystemsOnPause() {
        // System values before start: brightness 50, mode 1 (automatic), screen-off 30000 ms;
        // pause must restore exactly these.
        android.content.ContentResolver settings = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 50);
        Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        MainActivity activity = controller.setup().get();

        shadowOf(activity).clickMenuItem(R.id.action_battery_brightness);
        AlertDialog brightness = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) brightness.findViewById(R.id.battery_brightness_slider)).setProgress(200);
        assertEquals(200, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(0, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(200, activity.appSettings.screenBrightness);

        shadowOf(activity).clickMenuItem(R.id.action_battery_timeout);
        AlertDialog timeout = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) timeout.findViewById(R.id.button300s)).performClick();
        assertEquals(300000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals(300000, activity.appSettings.screenOffTimeout);

        // Pause puts back 50, mode 1 and 30000; resume applies 200 and 300000 again, so the app's
        // values hold only while it is in front.
        controller.pause();
        assertEquals(50, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(1, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        assertEquals(30000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        controller.resume();
        assertEquals(200, Settings.System.getInt(settings, Settings.System.SCREEN_BRIGHTNESS, -1));
        assertEquals(300000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    @Test
    public void aboutShowsTheBuildAndItsMailEntryOpensAChooser() {
        MainActivity activity = controller.setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertTrue(activity.aboutDlg.isShowing());
        // The build field reads "unknown" in this build.
        assertEquals("unknown", ((TextView) activity.aboutDlg.findViewById(R.id.about_build_edit)).getText().toString());

        // Tapping the mail entry closes the about dialog and opens a chooser around an ACTION_SEND
        // whose first recipient is the about_app_mail_edit string.
        activity.aboutDlg.findViewById(R.id.about_mail_edit).performClick();
        assertFalse(activity.aboutDlg.isShowing());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.about_app_mail_edit), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void homeOpensThePopupMenuAndBackReturnsToTheMainPage() {
        MainActivity activity = controller.setup().get();
        // The home item opens a popup menu, and that menu is expected to hold the about entry.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(shadowOf(ShadowPopupMenu.getLatestPopupMenu()).isShowing());
        assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_about));

        // Opens the login form, then switches to the forgotten-password mode showing the mail
        // field.
        shadowOf(activity).clickMenuItem(R.id.action_login);
        activity.findViewById(R.id.button_pwd_forget).performClick();
        assertTrue(Ui.shows(activity, R.id.edit_enter_mail));
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed (true) and only leaves the forgotten-password mode, bringing
        // back the login button; the second back leaves the login form for the main page.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(Ui.shows(activity, R.id.scroll_login));
        assertFalse(Ui.shows(activity, R.id.edit_enter_mail));
        assertTrue(Ui.shows(activity, R.id.button_login));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(Ui.shows(activity, R.id.scroll_main));
        assertFalse(Ui.shows(activity, R.id.scroll_login));
    }

    @Test
    public void debugLogKeepsItsFileAndTheLastEightLinesOnScreen() throws Exception {
        MainActivity activity = controller.setup().get();
        TextView debug = (TextView) activity.findViewById(R.id.DebugText);
        for (int i = 1; i <= 10; i++) {
            activity.appendDebug("line " + i + "\n");
        }
        File file = new File(activity.getFilesDir(), "debugdata");
        assertEquals(10, Files.readAllLines(file.toPath()).size());
        assertEquals("line 3\nline 4\nline 5\nline 6\nline 7\nline 8\nline 9\nline 10\n", debug.getText().toString());

        // The test button appends a "********" separator and the test-mode line on screen, but the
        // file is started over and then holds only that line.
        activity.findViewById(R.id.main_btn_test).performClick();
        assertTrue(debug.getText().toString().contains("line 10\n********\nwe are in the test mode\n"));
        assertEquals("we are in the test mode\n", new String(Files.readAllBytes(file.toPath())));
        // the prepare runs: with no stick plugged in it ends in the stick-connection dialog
        Ui.untilMessage(activity.getString(R.string.dlg_conn_stick_msg));

        // Clear empties the on-screen log.
        activity.findViewById(R.id.main_btn_clear).performClick();
        assertEquals("", debug.getText().toString());
    }
}
