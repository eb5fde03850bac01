/*
 * Checks login, password reset, the portal start page and file upload against an HTTP server
 * started per test in a temporary folder. A login is set up through the main page's login button
 * and the three form fields; tests then click the form's buttons and check the app's dialogs, its
 * login state, the file it saves and the JavaScript it loads into the portal. Uploads are checked
 * by comparing the bytes that land in the folder's uploads directory with the files written into
 * the app. The server is stopped after each test.
 */
package de.alravik.smart.sqk;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 3, 4 and the upload of job 6, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

    /**
     * The folder's root is handed to the server, and uploaded files are read back from its uploads
     * subfolder.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;

    /**
     * Some tests start the server late or never, so a null server must be skipped.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Fills the form but does not press login, so each test chooses what to click next.
     */
    private MainActivity loginForm(String company, String user, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.main_btn_login).performClick();
        assertTrue(Ui.shows(activity, R.id.scroll_login));
        ((EditText) activity.findViewById(R.id.edit_company)).setText(company);
        ((EditText) activity.findViewById(R.id.edit_username)).setText(user);
        ((EditText) activity.findViewById(R.id.edit_password)).setText(password);
        return activity;
    }

    /**
     * The app drives the portal by loading javascript: URLs, so the last loaded URL shows what it
     * injected.
     */
    private static String lastUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void acceptedLoginIsSavedAndFilledIntoThePortal() throws Exception {
        server = Ui.server(temp.getRoot());
        MainActivity activity = loginForm("ACME", "driver", "secret");
        activity.findViewById(R.id.button_login).performClick();
        // After a good login the portal is expected to get a script filling firm and password,
        // with the exact values typed.
        Ui.until(() -> activity.user.loggedIn);
        Ui.until(() -> lastUrl(activity).startsWith("javascript:"));
        assertTrue(lastUrl(activity).contains("$('#TextFirm').val('ACME');$('#InputPassword').val('secret')"));
        // The login file is expected to hold four lines with firm, user and the save-password flag
        // "false" at indexes 1 to 3, so the password is not stored while the box is unchecked.
        List<String> saved = Files.readAllLines(new File(activity.getFilesDir(), "login").toPath());
        assertEquals("ACME", saved.get(1));
        assertEquals("driver", saved.get(2));
        assertEquals("false", saved.get(3));
        assertEquals(4, saved.size());

        ((CheckBox) activity.findViewById(R.id.check_save_pwd)).setChecked(true);
        activity.findViewById(R.id.button_login).performClick();
        Ui.until(() -> new File(activity.getFilesDir(), "login").length() > 0
                && activity.user.savePassword);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("ACME", ((EditText) again.findViewById(R.id.edit_company)).getText().toString());
        assertEquals("driver", ((EditText) again.findViewById(R.id.edit_username)).getText().toString());
        assertEquals("secret", ((EditText) again.findViewById(R.id.edit_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.check_save_pwd)).isChecked());
    }

    @Test
    public void refusedEmptyAndUnreachableLogins() throws Exception {
        // An empty password gives the login dialog without ever starting the network task, which
        // stays PENDING.
        MainActivity activity = loginForm("ACME", "driver", "");
        activity.findViewById(R.id.button_login).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_login_msg));
        assertEquals(AsyncTask.Status.PENDING, activity.loginForm.netTask.getStatus());

        ((EditText) activity.findViewById(R.id.edit_password)).setText("secret");
        activity.findViewById(R.id.button_login).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_connection_msg));

        // With the server up, a wrong password is refused with the error text naming the user, and
        // the login flag stays false.
        server = Ui.server(temp.getRoot());
        ((EditText) activity.findViewById(R.id.edit_password)).setText("wrong");
        activity.findViewById(R.id.button_login).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_login_error_msg, "driver"));
        assertFalse(activity.user.loggedIn);
    }

    @Test
    public void portalStartPageAfterLoginWelcomesTheUser() throws Exception {
        MainActivity activity = loginForm("ACME", "driver", "secret");
        // The user name is set directly because the welcome text is built from it; the finished
        // page is passed straight to the WebView client.
        activity.user.userName = "driver";
        Start.run(activity, "page http://localhost/quickcontrol/default.aspx");
        assertEquals(activity.getString(R.string.dlg_login_success_msg_new, "driver"), Ui.message());
        assertTrue(activity.user.loggedIn);
        assertTrue(Ui.shows(activity, R.id.scroll_main));
        // On the start page the portal's logout element is expected to be hidden by script.
        assertTrue(lastUrl(activity).contains("$('#spLogout').hide();"));
    }

    @Test
    public void passwordReset() throws Exception {
        server = Ui.server(temp.getRoot());
        MainActivity activity = loginForm("ACME", "driver", "");
        // The forgotten-password button swaps the password field for the mail field.
        activity.findViewById(R.id.button_pwd_forget).performClick();
        assertTrue(Ui.shows(activity, R.id.edit_enter_mail));
        assertFalse(Ui.shows(activity, R.id.edit_password));
        EditText mail = (EditText) activity.findViewById(R.id.edit_enter_mail);

        // An empty mail is rejected at once, without any server call, so the message is checked
        // without waiting.
        activity.findViewById(R.id.button_send_pwd).performClick();
        assertEquals(activity.getString(R.string.dlg_login_no_mail), Ui.message());
        mail.setText("driver@example.com");
        ((EditText) activity.findViewById(R.id.edit_username)).setText("");
        activity.findViewById(R.id.button_send_pwd).performClick();
        Start.idle(0);
        assertEquals(activity.getString(R.string.dlg_login_no_user), Ui.message());

        ((EditText) activity.findViewById(R.id.edit_username)).setText("driver");
        // With user and mail set the reset is expected to succeed; another mail for the same user
        // is refused.
        activity.findViewById(R.id.button_send_pwd).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_login_pwd_reset));
        mail.setText("someone@example.com");
        activity.findViewById(R.id.button_send_pwd).performClick();
        Ui.untilMessage(activity.getString(R.string.dlg_login_no_pwd_reset));

        // Pressing the button again switches back to the password field.
        activity.findViewById(R.id.button_pwd_forget).performClick();
        assertTrue(Ui.shows(activity, R.id.edit_password));
        assertFalse(Ui.shows(activity, R.id.edit_enter_mail));
    }

    @Test
    public void uploadStoresTheExactBytesOrFails() throws Exception {
        server = Ui.server(temp.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 70000 bytes of i*7 wrapped to a byte, e.g. index 40 gives 280, stored as 24; the file is
        // large and non-text, so a byte-exact copy is checked.
        byte[] data = new byte[70000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        Files.write(new File(activity.getFilesDir(), "v_file.dlb").toPath(), data);
        // The small file holds CRLF pairs and a "--", the separators of a multipart body, and must
        // still arrive unchanged.
        Files.write(new File(activity.getFilesDir(), "c_file.dlb").toPath(), "a\r\n\r\nb--".getBytes());
        // Credentials are set directly; syncFiles uploads the files found in the app's files
        // directory.
        activity.user.firm = "ACME";
        activity.user.userName = "driver";
        activity.user.password = "secret";
        activity.syncFiles();
        Ui.untilMessage(activity.getString(R.string.dlg_upload_ok));
        File uploads = new File(temp.getRoot(), "uploads");
        assertArrayEquals(data, Files.readAllBytes(new File(uploads, "v_file.dlb").toPath()));
        assertEquals("a\r\n\r\nb--", new String(Files.readAllBytes(new File(uploads, "c_file.dlb").toPath())));

        // The OK dialog is closed before each further upload.
        Start.run(activity, "dialog ok");
        // A wrong password must make the upload fail.
        activity.user.password = "wrong";
        activity.syncFiles();
        Ui.untilMessage(activity.getString(R.string.dlg_upload_failed));

        Start.run(activity, "dialog ok");
        // Firm, user and password with umlauts and ß must still upload successfully.
        activity.user.firm = "B\u00e4ckerei";
        activity.user.userName = "J\u00fcrgen";
        activity.user.password = "gr\u00fc\u00df";
        activity.syncFiles();
        Ui.untilMessage(activity.getString(R.string.dlg_upload_ok));
    }
}
