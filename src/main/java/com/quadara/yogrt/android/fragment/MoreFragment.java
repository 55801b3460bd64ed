/*
 * Shows a fixed web page in a full WebView with JavaScript enabled. Every link the page follows
 * opens inside this same view, so it works as a small in-app browser.
 */
package com.quadara.yogrt.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadara.yogrt.android.sdk.R;

public class MoreFragment extends Fragment {

    private WebView mWebView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.yoplay_fragment_more, container, false);
        String url = "https://www.sdkhost.example/games/carrunner/index.html";
        initView(mView, url);

        return mView;
    }

    private void initView(View view, String toUrl) {
        mWebView = (WebView) view.findViewById(R.id.webview_more);
        mWebView.loadUrl(toUrl);
        mWebView.setWebViewClient(new WebViewClient(){
            // Loading the URL and returning true keeps navigation in this WebView instead of
            // handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
    }

}
