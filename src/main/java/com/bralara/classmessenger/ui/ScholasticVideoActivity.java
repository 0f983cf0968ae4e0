/*
 * Plays web content, video in particular, in a WebView with JavaScript, plugins and zoom enabled,
 * loading the URL from the "url" extra. Its WebChromeClient handles fullscreen requests from the
 * page. When a request arrives, it hides the normal layout and makes a black FrameLayout holding
 * the page's view the whole activity content. When the page leaves fullscreen, it puts the
 * original layout back. mCustomView is non-null exactly while fullscreen is showing.
 */
package com.bralara.classmessenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

public class ScholasticVideoActivity extends BaseActivity {

    WebView webView;
    private RelativeLayout mContentView;
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private MyWebChromeClient mWebChromeClient = null;
    private final static String TAG = "ScholasticVideoActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticVideoActivity");
        setContentView(R.layout.activity_scholastic_webview);

        webView = (WebView) findViewById(R.id.webView);
        webView.setVisibility(View.VISIBLE);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Enable plugins
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Allow zoom
        webView.getSettings().setSupportZoom(true);
        // The intent must carry extras holding "url"; the page starts loading only after the
        // chrome client is attached, so fullscreen requests can be handled from the start.
        String url = getIntent().getExtras().getString("url");

        mWebChromeClient = new MyWebChromeClient();
        webView.setWebChromeClient(mWebChromeClient);
        webView.loadUrl(url);



    }

    private class MyWebChromeClient extends WebChromeClient {
        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {

            // Only one fullscreen view is allowed at a time; a second request is declined by
            // telling its callback right away that it is hidden.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            // The main layout is remembered here so onHideCustomView can restore it after
            // setContentView has replaced it.
            mContentView = (RelativeLayout) findViewById(R.id.mainLayout);
            mContentView.setVisibility(View.GONE);
            mCustomViewContainer = new FrameLayout(ScholasticVideoActivity.this);
            mCustomViewContainer.setLayoutParams(LayoutParameters);
            mCustomViewContainer.setBackgroundResource(android.R.color.black);
            view.setLayoutParams(LayoutParameters);
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            // Replaces the whole activity content with the fullscreen container.
            setContentView(mCustomViewContainer);

        }

        @Override
        public void onHideCustomView() {
            // Ignores hide calls when no fullscreen view is showing, which also keeps the fields
            // below from being used before they are set.
            if (mCustomView == null)
                return;
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView the fullscreen view is gone, then reattaches the saved layout as
            // the activity content.
            mCustomViewCallback.onCustomViewHidden();
            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
        }
    }

}
