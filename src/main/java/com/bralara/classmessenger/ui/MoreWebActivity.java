/*
 * Shows a web page inside a WebView with JavaScript enabled, and picks the address from the
 * "section" intent extra. Through the BaseActivity helpers, a progress indicator appears when each
 * page starts loading and is dismissed when it finishes. The home and back buttons both close the
 * screen.
 */
package com.bralara.classmessenger.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

public class MoreWebActivity extends BaseActivity {
    private static final String TAG = "MoreWebActivity";
    private WebView webView;
    private String baseURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MoreWebActivity");
        setContentView(R.layout.activity_more_web);
        customActionBar(R.layout.abs_more);

        this.baseURL = "http://www.portal.example/";
        Bundle extras = getIntent().getExtras();
        // The "section" extra is read without a null check, so callers must start this screen with
        // extras that contain it.
        String section = extras.getString("section");

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true); // enable javascript

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                MoreWebActivity.this.dismissProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MoreWebActivity.this.showProgress("Loading...");
            }

        });

        // The "scholastic" section loads the full address given in the "url" extra and hides the
        // header. Any other section is lowercased and appended to baseURL, so "Help" loads baseURL
        // + "help".
        if (section.equals("scholastic")) {
            TextView header = (TextView) findViewById(R.id.header);
            header.setVisibility(View.GONE);

            String url = extras.getString("url");
            webView.loadUrl(url);
        } else {
            webView.loadUrl(this.baseURL + section.toLowerCase());
        }

        // The header text is set for every section, including "scholastic", where the header was
        // just hidden.
        TextView header = (TextView) findViewById(R.id.header);
        header.setText(section);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Set up home button click event
        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreWebActivity.this.finish();
            }
        });

        // Set up back button click event
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoreWebActivity.this.finish();
            }
        });
        return true;
    }

}
