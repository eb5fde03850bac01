/*
 * Starts MainActivity as the launcher would and steps it through a script read from the sqk.do
 * system property, printing the visible screen after the start and after every step. run turns one
 * step into a click, key, menu, dialog, page or wait action; idle runs the main looper for a span
 * of time, letting the app's background threads post their results. Other tests reuse run and
 * idle. print walks the visible pages and lists text views, buttons and progress bars, then the
 * showing dialog and the latest toast.
 */
package de.alravik.smart.sqk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity in Robolectric as the launcher intent does and prints what the
 * screen shows. -Dsqk.do takes steps separated by ';', run in order, the screen printed after each:
 * click ID, long ID, type ID TEXT, menu ID, back, dialog yes|no|ok, page URL (the portal finished
 * loading URL), wait SECONDS (lets the app's threads work).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        print(activity, "start");
        // With no property the script is empty, so only the start screen is printed; empty pieces,
        // e.g. after a trailing ';', are skipped.
        String steps = System.getProperty("sqk.do", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                run(activity, step);
                print(activity, step);
            }
        }
        // Ending the activity lifecycle lets the app run its pause and stop handling before the
        // test ends.
        controller.pause().stop().destroy();
    }

    static void run(MainActivity activity, String step) throws InterruptedException {
        // A limit of 3 keeps the rest of the step in word[2], so "type edit_company ACME Ltd"
        // types "ACME Ltd"; "type ID" alone types an empty string.
        String[] word = step.split(" ", 3);
        switch (word[0]) {
            case "click": view(activity, word[1]).performClick(); break;
            case "long": view(activity, word[1]).performLongClick(); break;
            case "type": ((EditText) view(activity, word[1])).setText(word.length > 2 ? word[2] : ""); break;
            case "menu": shadowOf(activity).clickMenuItem(id(activity, word[1])); break;
            case "back": activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); break;
            case "dialog":
                // Any word other than "no" picks the positive button, so "yes" and "ok" both press
                // it.
                int which = word[1].equals("no") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE;
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
                break;
            case "page":
                WebView web = (WebView) activity.findViewById(R.id.webview);
                // Calls the WebView client's onPageFinished directly, as if the portal had
                // finished loading that URL.
                shadowOf(web).getWebViewClient().onPageFinished(web, word[1]);
                break;
            case "wait": idle(Double.parseDouble(word[1])); break;
            default: throw new IllegalArgumentException("unknown step: " + step);
        }
        // Each step is followed by 0.2 s of looper work so its immediate effects are on screen
        // before printing.
        idle(0.2);
    }

    /** Runs what the app's threads posted to the main looper, for the given seconds. */
    static void idle(double seconds) throws InterruptedException {
        // The do-while idles at least once even for 0 seconds, each pass sleeping 20 ms to give
        // the app's threads time; 2 seconds is about 100 passes.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        } while (System.nanoTime() < end);
        // One more idle after the deadline runs what was posted during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    static int id(MainActivity activity, String name) {
        // Maps a view ID name to its resource id; getIdentifier gives 0 for an unknown name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    static View view(MainActivity activity, String name) {
        return activity.findViewById(id(activity, name));
    }

    static void print(MainActivity activity, String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        // Only the four page containers are checked; each visible one gets a heading and its view
        // list.
        for (String page : new String[] {"scroll_main", "scroll_login", "scroll_stick_dl", "webLayout"}) {
            if (view(activity, page).getVisibility() == View.VISIBLE) {
                out.append("page: ").append(page).append('\n');
                list(view(activity, page), out);
            }
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Only the latest dialog is reported, and only while it shows; AlertDialogs add their
            // message after a bar.
            out.append("dialog: ").append(shadowOf(dialog).getTitle());
            if (dialog instanceof AlertDialog) {
                out.append(" | ").append(shadowOf((AlertDialog) dialog).getMessage());
            }
            out.append('\n');
        }
        // The latest toast in the run is printed whenever one exists, so one toast may show again
        // in later steps.
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(out);
    }

    private static void list(View view, StringBuilder out) {
        // An invisible view hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                list(group.getChildAt(i), out);
            }
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            String name = view.getResources().getResourceEntryName(view.getId());
            out.append("  ").append(name).append(view instanceof Button ? " [" : ": ")
                    .append(((TextView) view).getText()).append(view instanceof Button ? "]" : "")
                    .append(view.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof android.widget.ProgressBar) {
            out.append("  progress: ").append(((android.widget.ProgressBar) view).getProgress()).append('\n');
        }
    }
}
