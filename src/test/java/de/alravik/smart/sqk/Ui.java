package de.alravik.smart.sqk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.SqkServer;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: waiting for the app's threads, and reading the screen. */
final class Ui {

    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 60_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out; dialog: " + message());
            }
            Start.idle(0.02);
        }
    }

    /** Waits until the alert dialog showing last has this message. */
    static void untilMessage(String message) throws InterruptedException {
        until(() -> message.equals(message()));
    }

    /** The message of the alert dialog showing last, or null. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /** The server stand-in on the port of app_default_url, with ACME;driver;secret and a non-ASCII account. */
    static HttpServer server(File folder) throws IOException {
        File accounts = new File(folder, "accounts.txt");
        Files.write(accounts.toPath(), ("ACME;driver;secret;driver@example.com\n"
                + "B\u00e4ckerei;J\u00fcrgen;gr\u00fc\u00df;j@example.com\n").getBytes(StandardCharsets.UTF_8));
        String url = RuntimeEnvironment.getApplication().getString(R.string.app_default_url);
        return SqkServer.start(Uri.parse(url).getPort(), accounts, new File(folder, "uploads"));
    }

    static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
