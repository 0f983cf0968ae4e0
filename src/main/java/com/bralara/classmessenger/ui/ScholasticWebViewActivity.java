/*
 * Shows a URL from the "url" extra in a WebView, choosing one of three ways to load it. URLs with
 * an office, text or PDF extension are prefixed with the media directory and opened through an
 * online document viewer. Paths containing "saved_images" are drawn as a local image inside
 * generated HTML, with the screen orientation following the image's shape. Any other URL is loaded
 * directly. The activity finishes as soon as it stops, so each display lasts only while it is in
 * the foreground.
 */
package com.bralara.classmessenger.ui;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.R;

public class ScholasticWebViewActivity extends BaseActivity {

    private WebView webView;
    private String url;
    private final static String TAG = "ScholasticWebViewActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticWebViewActivity");
        setContentView(R.layout.activity_scholastic_webview);
        customActionBar(R.layout.abs_normal);

        url = getIntent().getExtras().getString("url");

        // The extension test uses contains, so it matches anywhere in the string, and ".doc" also
        // matches ".docx". For example, "report.pdf?v=2" is treated as a document.
        if (url.contains(".pdf")||url.contains(".PDF")||url.contains(".docx")
                ||url.contains(".pptx")||url.contains(".xlsx")||url.contains(".xls")||url.contains(".ppt")
                ||url.contains(".doc")||url.contains(".csv")||url.contains(".txt")) {
            // The prefixed URL still contains its extension, so the same test further down sends
            // it to the document viewer.
            url = Config.kAPIMediaDir() + url;
        }

        Log.d(TAG, "url:" + url);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Each page load shows a progress dialog when it starts and dismisses it when it
                // finishes, including loads started by clicked links.
                dismissProgress();
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress("Loading...");
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of handing off to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {
                handler.cancel(); // Refuse pages with invalid SSL certificates
                Log.d(TAG, error.toString());
            }
        });

        if (url.contains(".pdf")||url.contains(".PDF")||url.contains(".docx")
                ||url.contains(".pptx")||url.contains(".xlsx")||url.contains(".xls")||url.contains(".ppt")
                ||url.contains(".doc")||url.contains(".csv")||url.contains(".txt")) {
            Log.d(TAG, "url for loading:" + url);
            webView.loadUrl("http://docs.google.com/gview?embedded=false&url=" + url);
        }
        else if(url.contains("saved_images")){
            // The file URL is HTML-escaped because it is placed inside the img src attribute of
            // the generated page.
            String imgPath = TextUtils.htmlEncode("file:///"+url);
            String htmlString =null;
            int height = getWindowManager().getDefaultDisplay().getHeight();
            int width = getWindowManager().getDefaultDisplay().getWidth();
            Bitmap myBitmap = BitmapFactory.decodeFile(url);
            // A wider-than-tall image forces landscape and is sized to the display height measured
            // before rotating; otherwise portrait is forced and the display width is used. An
            // image that cannot be decoded also takes the portrait branch.
            if (myBitmap != null && myBitmap.getWidth()>myBitmap.getHeight()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                htmlString  = "<html><head></head><body><img width=\""+height+"\" src=\""+ imgPath + "\" /></body></html>";
            }
            else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                htmlString  = "<html><head></head><body><img width=\""+width+"\" src=\""+ imgPath + "\" /></body></html>";

            }
            webView.loadDataWithBaseURL("", htmlString, "text/html", "utf-8", "");
        }
        else {
            Log.d(TAG, "url is:" + url);
            // Starts fully zoomed out, and with overview mode and a wide viewport enabled, the
            // page fits the screen.
            webView.setInitialScale(1);
            webView.loadUrl(url);
        }

        ImageButton moreButton = (ImageButton) findViewById(R.id.moreButton);
        moreButton.setVisibility(View.GONE);

    }

    @Override
    public void onStop(){
        super.onStop();
        // Finishing in onStop means that leaving the screen, for example by pressing Home, closes
        // the viewer instead of keeping it in the back stack.
        this.finish();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Turns off built-in zoom controls and hides the WebView as the activity is torn down.
        webView.getSettings().setBuiltInZoomControls(false);
        webView.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Adds no menu items of its own and returns true so the base class's menu is still shown.
        super.onCreateOptionsMenu(menu);
        return true;
    }

}
