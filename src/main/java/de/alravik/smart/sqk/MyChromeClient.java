/*
 * Watches a WebView's load progress and console output and reports failures through the activity's
 * connection dialog. A timer starts at the first progress callback after a reset and is cleared
 * when progress reaches 100 or the timeout fires. If more than 8 whole seconds pass while progress
 * is below 100, loading stops and webPage.timeout is set. A console message at error level
 * likewise opens the dialog and stops loading.
 */
package de.alravik.smart.sqk;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyChromeClient extends WebChromeClient {

    /**
     * Start of the current load in epoch seconds; meaningful only while timeoutSet is true.
     */
    private long seconds = 0;
    public boolean timeoutSet = false;
    MainActivity mainActivity = null;
    WebView webView = null;
    WebPage webPage = null;

    public MyChromeClient(MainActivity _mainActivity, WebView _webView, WebPage _webPage) {
        mainActivity = _mainActivity;
        webView = _webView;
        webPage = _webPage;
        timeoutSet = false;
    }

    /**
     * Clears the timer so the next progress callback starts a new one.
     */
    public void resetTimeoutSet() {
        timeoutSet = false;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        if (level == ConsoleMessage.MessageLevel.ERROR) {
            mainActivity.showConnectionDlg();
            webView.stopLoading();
        }
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int progress)
    {
        if (!timeoutSet) {
            timeoutSet = true;
            seconds = System.currentTimeMillis() / 1000;
        }
        // Seconds are truncated first: a start at 10.9 s and a callback at 19.2 s give 19 − 10 =
        // 9, which exceeds 8 though only 8.3 s passed.
        final long currentSeconds = System.currentTimeMillis() / 1000 - seconds;
        if(progress < 100){
            // Checked only when a progress callback arrives; a load that stops reporting progress
            // is never timed out here.
            if (currentSeconds > 8) { // Timeout when loading longer than 8 sec
                Log.i("WebView", "Stopped loading .. timeout");
                view.stopLoading();
                webPage.timeout = true;
                mainActivity.showConnectionDlg();
                // Cleared so the next load gets a fresh timer.
                timeoutSet = false;
            }
        } else {
            timeoutSet = false;
        }
        super.onProgressChanged(view, progress);
    }

}
