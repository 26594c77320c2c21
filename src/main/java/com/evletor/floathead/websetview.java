package com.evletor.floathead;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The server page's settings for one device of a mode: ItmActivity stores MODE_TYPE and DEVICE,
 * and the page gets them through setDevice once it has loaded.
 */
public class websetview extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webview = new WebView(this);
        setContentView(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                SharedPreferences settings = getSharedPreferences("PREF_DATA", MODE_PRIVATE);
                view.loadUrl("javascript:setDevice(" + settings.getString("MODE_TYPE", "") + ", "
                        + settings.getString("DEVICE", "") + ")");
            }
        });
        webview.loadUrl(MenuActivity.info_url);
    }
}
