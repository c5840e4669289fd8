/*
 * Shows a locale-specific agreement page in a WebView. onCreate reads the "mode" extra, getUrl
 * builds the address from a base URL, a language code and a document-type suffix, and the page
 * loads while a progress bar stays visible until MyWebViewClient reports that the page finished.
 */
package com.alneza.blen.activities.main.details;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.elvimex.helper.DefineHelper;
import com.alneza.blen.BLENActivity;
import com.alneza.blen.R;

import java.util.Locale;

public class UserAgreementDescActivity extends BLENActivity {

    private WebView webView;
    private ProgressBar webProgress;

    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.user_agreement_desc);
        webView = findViewById(R.id.webViewDesc);
        webView.setWebViewClient(new MyWebViewClient());
        webProgress = findViewById(R.id.webProgress);

        Intent intent = getIntent();
        // Any value other than 1 selects the privacy suffix in getUrl; a missing extra defaults to
        // 1, the terms page.
        int mode = intent.getIntExtra("mode", 1);

        String url = getUrl(mode);
        webView.loadUrl(url);
    }

    /**
     * Joins base, language code and type suffix with no separators, so the constants must carry
     * any slashes. Example: default language "ko" with mode 1 gives base + "ko" + the term suffix;
     * "zh" maps to "ch", and every other language falls back to "en".
     */
    private String getUrl(int mode) {
        String url = DefineHelper.AGREEMENT_BASE_URL;

        String locale = "en";
        Locale current = Locale.getDefault();

        String lan = current.getLanguage();
        if(lan.toLowerCase().contains("zh")) {
            locale = "ch";
        }
        else if(lan.toLowerCase().contains("ko")) {
            locale = "ko";
        }

        if(mode == 1) {
            url = url + locale + DefineHelper.AGREEMENT_TYPE_TERM;
        }
        else {
            url = url + locale + DefineHelper.AGREEMENT_TYPE_PRIVACY;
        }

        return url;
    }

    public void onClickedLeftButton(View view) {
        finish();
    }

    /**
     * Only hides the progress bar; if onPageFinished fires again for a later page, setting
     * INVISIBLE again changes nothing.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            webProgress.setVisibility(View.INVISIBLE);
        }
    }
}
