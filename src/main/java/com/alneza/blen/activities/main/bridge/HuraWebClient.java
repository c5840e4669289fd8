/*
 * WebViewClient that keeps the default loading behaviour and logs when each page starts and
 * finishes, plus the code and description of load errors.
 */
package com.alneza.blen.activities.main.bridge;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alneza.blen.utils.ILog;

public class HuraWebClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        ILog.d("onPageStarted : " + url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        ILog.d("onPageFinished : " + url);
    }

    /**
     * The default handling runs first; the error is then logged.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        ILog.d("onReceivedError : " + errorCode + ", Descriptoin : " + description);
    }
}
