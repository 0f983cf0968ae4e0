package com.bralara.classmessenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

public class ScholasticNewResourceActivity extends BaseActivity {
	private static final String TAG = "ScholasticNew ResourceActivity";



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticNew ResourceActivity");
		setContentView(R.layout.activity_scholastic_newresource);
		customActionBar(R.layout.abs_addmessage);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		return true;
	}



}
