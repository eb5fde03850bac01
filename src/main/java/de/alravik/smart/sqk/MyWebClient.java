/*
 * Reacts to page loads in the WebView by URL. When a load starts it clears the page's timeout
 * flag. When a load finishes, the login page triggers filling in the credentials, and the start
 * page tells the activity once per session that the web login succeeded, then hides the web
 * buttons. webPage.loggedIn is shared state that blocks repeated notices and is cleared whenever
 * the login page shows again.
 */
package de.alravik.smart.sqk;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyWebClient extends WebViewClient {

    MainActivity mainActivity = null;
    WebPage webPage = null;

    public MyWebClient(MainActivity _mainActivity, WebPage _webPage) {
        mainActivity = _mainActivity;
        webPage = _webPage;
    }

    @Override
    public void onScaleChanged(WebView webview, float oldScale, float newScale){
        super.onScaleChanged(webview,oldScale,newScale);
    }

    @Override
    public void onPageStarted(WebView webview, String url, Bitmap favicon){
        // Cleared on each load so a timeout from an earlier load does not carry over.
        webPage.timeout = false;
        super.onPageStarted(webview,url,favicon);
    }

    @Override
    public void onPageFinished(WebView webview, String url) {
        Log.i("Url: ", url);
        super.onPageFinished(webview, url);
        // login page: fill in credentials; start page after login: mark web session as logged in
        if (url.contains("login/login.aspx")) {
            // Seeing the login page again means the session ended, so the next start-page load
            // notifies again.
            webPage.loggedIn = false;
            mainActivity.fillInWebLogin();
        } else if (url.contains("quickcontrol/default.aspx")) {
            // Makes jsLoggedIn(true) run only on the first start-page load after login, not on
            // every reload.
            if (!webPage.loggedIn) {
                mainActivity.jsLoggedIn(true);
                webPage.loggedIn = true;
            }
            // Runs on every start-page load, not only the first.
            mainActivity.hideWebButtons();
        }
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Only logs the error; no dialog is shown and loading is not stopped here.
        Log.i("WebPage", "Error");
        Log.i("WebPage ErrCode", String.valueOf(errorCode));
        Log.i("WebPage ErrDesc", description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

}
