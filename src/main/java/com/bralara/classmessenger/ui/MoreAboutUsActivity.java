/*
 * Shows an about screen with the app's version line and three tappable texts that open support
 * mail, a Twitter profile and a terms page. onCreate fills the version line and wires the texts.
 * The action bar's home and back buttons both just finish the activity.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

public class MoreAboutUsActivity extends BaseActivity {
	
	private static final String TAG = MoreAboutUsActivity.class.getSimpleName();
	
	/**
	 * Package-private view references, each assigned once in onCreate.
	 */
	TextView text_support, text_twitter, text_tos, text_version;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of MoreAboutUsActivity");
		
		setContentView(R.layout.activity_more_aboutus);
		customActionBar(R.layout.abs_more);
		
		text_support = (TextView) findViewById(R.id.text_support);
		text_twitter = (TextView) findViewById(R.id.text_twitter);
		text_tos = (TextView) findViewById(R.id.text_tos);
		text_version = (TextView) findViewById(R.id.text_version);
		
		// The line reads as Version, then the version name, then the version code in parentheses,
		// all taken from HelpUtils.
		text_version.setText("Version "+ HelpUtils.getVersionName(this) +
				" ("+ HelpUtils.getVersionCode(this) +")");
		
		text_support.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpUtils.sendEmail(MoreAboutUsActivity.this, new String[]{ "support@app-vendor.example"},
						"Send mail...", " Class Messenger Support", "");
			}
		});
		
		text_twitter.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// ACTION_VIEW with an http URI lets whichever installed app handles that link open
				// it.
				Intent twitter = new Intent(Intent.ACTION_VIEW);
				twitter.setData(Uri.parse("http://twitter.com/#!/appvendor"));
				startActivity(twitter);
			}
		});
		
		text_tos.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent browse = new Intent(Intent.ACTION_VIEW);
				browse.setData(Uri.parse("http://www.app-vendor.example/tos"));
				startActivity(browse);
			}
		});
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Home and back behave the same: each only finishes this activity. They are wired here, so
		// they respond once the system has built the options menu.
		findViewById(R.id.homeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.backButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		return true;
	}
	
}
