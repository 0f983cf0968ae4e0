package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;

import java.util.ArrayList;

public class ScholasticMessageListViewActivity extends BaseActivity {
	protected final static String TAG = "ScholasticMessageListViewActivity";

	MessageListAdapter customAdapter;
	ArrayList<Message> myList;
	protected int msgType;
	protected ListView listView;
	protected WebView webView;

	protected TextView headerTitle;
	protected ImageView header_icon;

	protected Boolean isTeacher;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticMessageListViewActivity");
		setContentView(R.layout.activity_scholastic_listview);
		customActionBar(R.layout.abs_message);
		headerTitle = (TextView) findViewById(R.id.header_title);
		header_icon = (ImageView) findViewById(R.id.header_icon);

		listView = (ListView) findViewById(R.id.listView);
		webView = (WebView) findViewById(R.id.webView);
		webView.setVisibility(View.GONE);

		msgType = -1;
		// member type 1 is a teacher
		isTeacher = ApplicationController.getCurClass().membertype.equals(String.valueOf(1));
		Bundle extras = getIntent().getExtras();
		msgType = extras.getInt("msgType");
		String title = extras.getString("headerTitle");
		if (title != null) {
			headerTitle.setText(title);
		}
		if (msgType == 10) {
			header_icon.setImageResource(R.drawable.library_icon_app);
		}
		if (msgType == 9) {
			header_icon.setImageResource(R.drawable.scholastic_icon_app);
		}

		myList = new ArrayList<Message>();
		customAdapter = new MessageListAdapter(this, R.layout.listrow_message, myList, msgType);


		listView.setAdapter(customAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (msgType== 10) {
					Log.d(TAG,"this is a resource message");
				} else {
					Intent intent = new Intent(getBaseContext(), ScholasticREDMessageActivity.class);
					intent.putExtra("msgType",msgType);
					startActivity(intent);
					pushView();
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		webView.onPause();
	}

	public void onResume() {
		super.onResume();
		webView.onResume();
		try {
			Log.d(TAG, "Msg type:" + msgType);
			final CMNetworking cmn = new CMNetworking(this);
			cmn.getAllMessagesForClassMemberByType(ApplicationController.getCurClass().classmemberid, String.valueOf(msgType), "0", "100",
					new Response.Listener<Object[]>() {
						@Override
						public void onResponse(Object[] rawResponse) {
							Message[] response = (Message[])rawResponse;
							myList.clear();
							for (int i = 0; i < response.length; i++) {
								Message msg = response[i];
								myList.add(msg);
								Log.d(TAG, "RED event msg:" + msg.toString());
							}

							if (myList.isEmpty()) {
								webView.setVisibility(View.VISIBLE);
								webView.getSettings().setJavaScriptEnabled(true); // enable javascript
								webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
								webView.getSettings().setPluginState(WebSettings.PluginState.ON);
								webView.getSettings().setSupportZoom(true);
								webView.setWebViewClient(new WebViewClient() {
									@Override
									public void onPageFinished(WebView view, String url) {
										dismissProgress();
									}

									@Override
									public void onPageStarted(WebView view, String url, Bitmap favicon) {
										showProgress("Loading...");
									}

									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url) {
										view.loadUrl(url);
										return true;
									}

									@Override
									public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
										handler.cancel();
										Log.d(TAG, error.toString());
									}     
								});

								webView.setWebChromeClient(new WebChromeClient());
								showNewMsg(true);
							} else {
								webView.setVisibility(View.GONE);
							}


							if (ApplicationController.progress != null) {
								ApplicationController.progress.dismiss();
							}
							if (customAdapter != null) {
								customAdapter.notifyDataSetChanged();
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d(TAG, "error from get RED EVENT msg" + error.getMessage());
							if (ApplicationController.progress != null) {
								ApplicationController.progress.dismiss();
							}
						}
					});
			ApplicationController.progress = new ProgressDialog(ScholasticMessageListViewActivity.this);
			ApplicationController.progress.setMessage("Fetching Messages...");
			ApplicationController.progress.setCancelable(false);
			ApplicationController.progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "dialog cancled");
					if (cmn.getCurrentRequest() != null) {
						cmn.getCurrentRequest().cancel();
					}
					dialog.dismiss();
				}
			});
			ApplicationController.progress.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		findViewById(R.id.msgButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), ScholasticREDNewEventActivity.class);
				intent.putExtra("msgType",msgType);
				startActivity(intent);
			}
		});
		return true;
	}

	protected void showNewMsg(Boolean bshow) {
		if (bshow) {
			webView.setVisibility(View.VISIBLE);
			if (msgType == 9) {
				headerTitle.setText("Read Every Day");
				if (isTeacher) {
					webView.loadUrl("http://www.campusnotes.example/readeverydayt");
				} else {
					webView.loadUrl("http://www.campusnotes.example/readeverydayc");
				}
			} else if (msgType == 10) {
				headerTitle.setText("Resources");
				if (isTeacher) {
					webView.loadUrl("http://www.campusnotes.example/scholasticrest");
				} else {
					webView.loadUrl("http://www.campusnotes.example/scholasticresc");
				}
			} 
		} 
	}
}
