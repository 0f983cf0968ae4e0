package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.SharedPreferenceManager;

/**
 * Shown when the user belongs to no class. It offers adding or joining a class, or logging out.
 */
public class NoClassActivity extends BaseActivity {
	private static final String TAG = "NoClassActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of NoClassActivity");
		
		setContentView(R.layout.activity_noclass);
		customActionBar(R.layout.abs_class);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		/*** LISTENERS ***/

		View.OnClickListener addButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                SharedPreferenceManager pref = new SharedPreferenceManager(NoClassActivity.this);
                String userAgeCategory = pref.getPref("userAgeCategory");
                //If user does not have age category or they're adult go to PreAddClass
                //So that they can choose the class age category for the new class
                //Else the user is a student so they can only join classes
                if(null == userAgeCategory || userAgeCategory.toLowerCase().equals("adult")){
                    Intent myIntent = new Intent(NoClassActivity.this, PreAddClassActivity.class);
                    startActivity(myIntent);
                }
                else {
                    Intent myIntent = new Intent(NoClassActivity.this, JoinClassActivity.class);
                    startActivity(myIntent);
                }
			}
		};
		findViewById(R.id.addButton).setOnClickListener(addButtonClickListener);

		View.OnClickListener logoutButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// logOut is called before finish, so it still runs while this activity is alive.
				logOut();
				finish();
			}
		};
		findViewById(R.id.logoutButton).setOnClickListener(logoutButtonClickListener);

		return true;
	}
}
