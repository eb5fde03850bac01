/*
 * Hands WebView download requests to the system DownloadManager. It takes a file name from the
 * Content-Disposition header and copies the cookies stored for webUrl and the user agent onto the
 * request, so the server sees the same session as the page. The file goes to a fixed subfolder of
 * the public Downloads directory. After enqueueing, it stores the name and MIME type on the
 * activity while the download continues in the background.
 */
package de.alravik.smart.sqk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

public class MyDownloadListener implements DownloadListener {

    static final String DOWNLOAD_FOLDER = "DAKO/SQK/";

    MainActivity mainActivity = null;
    String webUrl = "";

    public MyDownloadListener(MainActivity _mainActivity, String _webUrl) {
        mainActivity = _mainActivity;
        webUrl = _webUrl;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        String fileName = "";

        // example contentdisposition: attachment;filename=semesterauskunft.pdf
        if (contentDisposition == null || contentDisposition.length() == 0)
            fileName = "unknownFile";
        else {
            // Takes the value of filename=, up to a following ';', without its quotes.
            String[] urlSplit = contentDisposition.split("filename=");
            // Example: attachment; filename="a/b.pdf"; size=3 keeps "a/b.pdf" before the next ';',
            // drops the quotes and reduces to b.pdf. Without filename= the whole header is the
            // last part, so the text before its first ';' becomes the name.
            fileName = baseName(urlSplit[urlSplit.length - 1].split(";", -1)[0].replace("\"", ""));
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setDescription(Uri.parse(url).getHost());
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(webUrl);
        request.addRequestHeader("cookie", cookie);
        request.addRequestHeader("User-Agent", userAgent);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        String filePath = AppGlobal.getExternalAppPath();
        // Since Android 10 a public destination must be a standard directory: the app's folder
        // lies in Downloads.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, DOWNLOAD_FOLDER + fileName);
        DownloadManager dm = (DownloadManager)mainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);

        // Set as soon as the request is queued, before the download has finished.
        mainActivity.downloadedFile = fileName;
        mainActivity.downloadedMime = mimeType;
    }

    private static String baseName(String name) {
        // Keeps only the text after the last '/' or '\', so the name cannot point into another
        // directory; with neither present the index is −1 + 1 = 0 and the whole name stays.
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        // An empty name, "." or ".." would name the folder or its parent, so the fixed fallback is
        // used.
        if (base.length() == 0 || base.equals(".") || base.equals(".."))
            return "unknownFile";
        return base;
    }
}
