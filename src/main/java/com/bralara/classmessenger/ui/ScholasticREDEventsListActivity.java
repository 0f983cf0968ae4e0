/*
 * Shows the current class member's events in a list that is fetched again each time the activity
 * resumes, and shows an embedded web page instead when the list comes back empty. onCreate either
 * forwards straight to the message screen when the class has exactly one member, or sets up the
 * list, its adapter and a swipe listener. onResume then requests the events under a progress
 * dialog kept in a static field on ApplicationController, refills myList in place, and either
 * refreshes the adapter or configures and loads the web view. Deletion runs through
 * showWarningDialog and removeItemAt, which calls onResume again to refetch. Video requests from
 * the page go to an external player, and returning from it reloads the page.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.REDEventListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMEvent;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.List;

public class ScholasticREDEventsListActivity extends BaseActivity {
    /**
     * Request code given to startActivityForResult for the external video player and matched in
     * onActivityResult.
     */
    static final int YOURTUBE_REQUEST = 1;
    protected ListView listView;
    protected REDEventListAdapter customAdapter;
    /**
     * Backing list shared by reference with the adapter; it is cleared and refilled in place so
     * the adapter sees new data after notifyDataSetChanged.
     */
    protected ArrayList<CMEvent> myList;
    /**
     * Read from the "msgType" extra and left at 0 when there are no extras; in this code it is
     * only logged.
     */
    protected int msgType;
    WebView webView ;
    /**
     * Full-screen custom view state, read by onBackPressed and onHideCustomView; onHideCustomView
     * returns at once while mCustomView is null.
     */
    private FrameLayout mCustomViewContainer;
    /**
     * Created and attached only when the empty-list web page is loaded; onBackPressed calls it
     * whenever mCustomViewContainer is non-null.
     */
    private MyWebChromeClient mWebChromeClient = null;

    private View mCustomView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private RelativeLayout mContentView;


    private static final String TAG = "ScholasticREDEventsListActivity";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticREDEventsListActivity");

        setContentView(R.layout.activity_scholastic_redeventslist);

        customActionBar(R.layout.abs_message);


        // With exactly one member in the current class, the message screen opens with msg_type 0
        // and this activity finishes, so none of the list setup below runs.
        if(ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMembers().size() == 1 ){
            Intent intent = new Intent(getBaseContext(), MessageActivity.class);
            intent.putExtra("msg_type", 0);
            intent.putExtra("isfromlog", true);

            startActivity(intent);
            finish();
        } else {
            listView = (ListView)findViewById(R.id.listView);
            webView = (WebView)findViewById(R.id.webView);
            // Kept hidden until a fetch returns no events.
            webView.setVisibility(View.GONE);


            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                msgType = extras.getInt("msgType");
            }

            myList = new ArrayList<CMEvent>();
            customAdapter = new REDEventListAdapter(ScholasticREDEventsListActivity.this, R.layout.listrow_message, myList);

            listView.setAdapter(customAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position,
                                        long arg) {

                    //open the selected event
                    Intent intent = new Intent(getBaseContext(), ScholasticREDEventActivity.class);
                    // The click position indexes myList directly, because the adapter's rows map
                    // one to one onto that list.
                    intent.putExtra("eventid", myList.get(position).eventid);
                    startActivity(intent);
                    pushView();
                }
            });

            SwipeDismissListViewTouchListener touchListener =
                    new SwipeDismissListViewTouchListener(
                            listView,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    // Every row may be swiped.
                                    return true;
                                }


                                @Override
                                public void onDismissSingle(ListView listView, View view, int position) {
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {

                                    // Each swiped position toggles the adapter's selection and
                                    // removes nothing: swiping the selected row 3 sets
                                    // selectedIndex to -1, while swiping row 3 when row 5 is
                                    // selected makes 3 the selection. With several positions, the
                                    // last one processed decides the result.
                                    for (int position : reverseSortedPositions) {
                                        if(customAdapter.selectedIndex == position){
                                            customAdapter.selectedIndex = -1;
                                        } else {
                                            customAdapter.selectedIndex = position;
                                        }
                                        customAdapter.notifyDataSetChanged();

                                    }


                                }
                            });
            listView.setOnTouchListener(touchListener);

            listView.setOnScrollListener(touchListener.makeScrollListener());
        }


    }
    @Override
    public void onStop(){
        super.onStop();
        // Pairs with webView.onResume in onResume, so the web view is paused whenever the activity
        // stops.
        webView.onPause();
        Log.d(TAG, "webview paused");

    }
    @Override
    public void onResume() {
        super.onResume();

        webView.onResume();

        // On a failed fetch this only logs and dismisses the shared dialog; myList keeps its
        // previous contents.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "error from get RED EVENT msg"+error.getMessage());
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }

            }
        };
        try {

            Log.d(TAG, "Msg type:" + msgType);
            final CMNetworking cmn = new CMNetworking(ScholasticREDEventsListActivity.this);
            // Clears any swipe selection before the list is refetched.
            customAdapter.selectedIndex = -1;


            // The callback receives an Object[] that is cast to CMEvent[]; the strings "0" and
            // "100" are passed unchanged as the request's fixed arguments.
            cmn.getAllREDEventsForClassMember(ApplicationController.getCurClass().classmemberid, "0", "100",
                    new Response.Listener<Object[]>() {
                        @Override
                        public void onResponse(Object[] rawResponse) {

                            // If the array is not a CMEvent[], this cast throws ClassCastException
                            // inside the callback.
                            CMEvent[] response = (CMEvent[]) rawResponse;

                            // Cleared rather than replaced, so the adapter's reference to the same
                            // list stays valid.
                            myList.clear();
                            for(int i =0; i < response.length; i++){
                                CMEvent msg = response[i];
                                myList.add(msg);
                                Log.d(TAG, "RED event msg:" + msg.toString());
                            }

                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            // myList is never null here, so only an empty result switches to the
                            // web view.
                            if(myList == null || myList.isEmpty()) {
                                if(webView != null && webView.getSettings() != null){

                                    webView.setVisibility(View.VISIBLE);
                                    // The cache is cleared on every empty fetch, so the page is
                                    // loaded fresh each time.
                                    webView.clearCache(true);
                                    webView.getSettings().setJavaScriptEnabled(true); // enable javascript


                                    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                                    webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                                    webView.getSettings().setSupportZoom(true);
                                    // The client shows the progress dialog when a page starts and
                                    // dismisses it when the page finishes; returning false from
                                    // shouldOverrideUrlLoading keeps link navigation inside this
                                    // web view.
                                    webView.setWebViewClient(new WebViewClient() {

                                        public void onPageFinished(WebView view, String url) {
                                            dismissProgress();
                                        }

                                        @Override
                                        public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                            showProgress("Loading...");
                                        }

                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            return false; // let the WebView load it
                                        }

                                        @Override
                                        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
                                            // A certificate error cancels the load instead of
                                            // proceeding, and the error is only logged.
                                            handler.cancel() ;
                                            Log.d(TAG, error.toString());
                                        }

                                    });
                                    // With no current member, no URL is loaded, so the web view is
                                    // visible but empty.
                                    if (ApplicationController.getCurClassMember() != null) {
                                        String demo_url = "";
                                        // membertype is compared as the exact string "1" to choose
                                        // the first page; any other value, including a null-free
                                        // "01", gets the second page.
                                        if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) { //privte teacher 1
                                            demo_url = "https://www.messaging-portal.example/readeverydayt";
                                        } else {
                                            demo_url = "https://www-dev.messaging-portal.example/readeverydayc";
                                        }


                                        // The chrome client is attached so that full-screen video
                                        // requests from the page reach onShowCustomView.
                                        mWebChromeClient = new MyWebChromeClient();
                                        webView.setWebChromeClient(mWebChromeClient);
                                        webView.loadUrl(demo_url);

                                    }
                                }

                            } else {
                                // A non-empty result hides the web view and redraws the list from
                                // the refilled myList.
                                Log.d(TAG, "webview gone");
                                webView.setVisibility(View.GONE);
                                if(customAdapter!=null){
                                    customAdapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }, error);



            //progerss bar
            ApplicationController.progress = new ProgressDialog(ScholasticREDEventsListActivity.this);
            // The dialog is stored in the shared static field so that both callbacks above can
            // dismiss it; it is not cancellable by back press, only by its Cancel button.
            ApplicationController.progress.setMessage("Fetching Messages...");
            ApplicationController.progress.setCancelable(false);
            ApplicationController.progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "dialog cancled");
                            // Cancel aborts the in-flight request if there is one; Volley delivers
                            // no callback for a cancelled request, so the list stays as it was.
                            if (cmn.getCurrentRequest() != null) {
                                cmn.getCurrentRequest().cancel();
                            }
                            dialog.dismiss();
                        }
                    });
            ApplicationController.progress.show();


        } catch(Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The button is looked up in the custom action bar layout by id rather than added as a
        // menu item; returning true still lets the menu show.
        final View msgButton = findViewById(R.id.msgButton);
        msgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 Intent intent = new Intent(getBaseContext(), ScholasticREDNewEventActivity.class);
                 startActivity(intent);
            }
        });


        return true;
    }
    /**
     * YES deletes the myList entry at currentIndex through removeItemAt; NO clears the adapter's
     * selection, redraws the list and closes the dialog.
     */
    public void showWarningDialog(final REDEventListAdapter customAdapter, final List<CMEvent> items, final int currentIndex){

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Delete Event Message...");
        alertDialog.setMessage("Are you sure you want to remove this event message ?");
        final int index = currentIndex;

        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                removeItemAt(myList, index);

            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                customAdapter.selectedIndex = -1;
                customAdapter.notifyDataSetChanged();

                dialog.cancel();

            }
        });
        alertDialog.show();
    }
    /**
     * index must be within the bounds of items, or get throws IndexOutOfBoundsException before any
     * request is sent. The list is not edited locally: on success onResume is called directly,
     * which refetches and shows a new progress dialog, and on failure the shared dialog is
     * dismissed and an offline alert is shown.
     */
    protected void removeItemAt( List<CMEvent> items, int index){

        Log.d(TAG, "removing the event");
        final CMNetworking cmn = new CMNetworking(ScholasticREDEventsListActivity.this);
        cmn.removeREDEvent( items.get(index).eventid,
                new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object response) {
                        Log.d(TAG, "remove event:"+response.toString());
                        onResume();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "error from remove event"+error.getMessage());
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        HelpUtils.showOfflineErrorAlertDialog("Cannot delete event due to network problem", ScholasticREDEventsListActivity.this);
                    }
                });



    }

    @Override
    public void onBackPressed() {
        // Back closes a custom view first, then steps back through the web view's history, and
        // only then leaves the activity.
        if ( mCustomViewContainer != null )
            mWebChromeClient.onHideCustomView();
        else if (webView != null && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    private class MyWebChromeClient extends WebChromeClient {

        FrameLayout.LayoutParams LayoutParameters = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second request while a custom view exists is refused by telling the callback the
            // view is already hidden.
            if (mCustomView != null)
            {
                callback.onCustomViewHidden();
                return;
            }
            else
            {
                // Instead of showing the view in place, this opens the video id through the
                // vnd.youtube URI scheme in an external app, full screen, and waits for a result.
                String videoId = "";
                if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) { //privte teacher 1
                    videoId = "uQ4pVvvUpxQ";
                } else {
                    videoId = "uQ4pVvvUpxQ";
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
                intent.putExtra("VIDEO_ID", videoId);
                intent.putExtra("force_fullscreen", true);
                startActivityForResult(intent, YOURTUBE_REQUEST);
            }
        }

        @Override
        public void onHideCustomView()
        {
            if (mCustomView == null)
                return;

            // The custom view is detached before the callback is notified, and then the saved
            // content view is made visible and set again as the layout.
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeView(mCustomView);
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            mCustomViewCallback.onCustomViewHidden();

            mContentView.setVisibility(View.VISIBLE);
            setContentView(mContentView);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the YouTube player
        if(requestCode==YOURTUBE_REQUEST) {
            Log.d(TAG, "get back from youtube");

            webView.onResume();
            // resultCode is ignored, so any return from the player resumes the web view and
            // reloads the page.
            webView.reload();
        }
    }
}
