/*
 * Sets up the activity's WebView for the app's web page: JavaScript and zoom controls on, no
 * cache, no saved form data. It installs a chrome client, a download listener given the page URL
 * and a web client, then loads the URL from the app_web_url resource; the constructor needs the
 * layout with the webview view already in place.
 */
package de.alravik.smart.sqk;

import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;

public class WebPage {
    public float webviewScale = 0;
    public MainActivity mainActivity = null;
    boolean loggedIn = false;

    private String webUrl = null;
    public boolean timeout = false;    
    MyChromeClient myWebChromeClient = null;
    private WebView webView;
    
    public WebPage(MainActivity _mainActivity) {
        mainActivity = _mainActivity;

        webUrl = this.mainActivity.getString(R.string.app_web_url);
        webView = (WebView) mainActivity.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setSaveFormData(false);

        myWebChromeClient = new MyChromeClient(mainActivity, webView, this);
        // resetTimeoutSet runs on this same chrome client before the first load here and again in
        // reload, so every load is preceded by it.
        myWebChromeClient.resetTimeoutSet();
        webView.setWebChromeClient(myWebChromeClient);

        // set listener
        webView.setDownloadListener(new MyDownloadListener(mainActivity, webUrl));
        webView.setWebViewClient(new MyWebClient(mainActivity, this));
        webView.loadUrl(webUrl);
    }

    public void reload() {
        myWebChromeClient.resetTimeoutSet();
        webView.reload();
    }

    public void getHeader(Map<String, String> header, String urlString) {
    }
}
