/*
 * Start screen for adding a class. Two image buttons both open PreBuildJoinClassActivity, with the
 * is_build extra set to true for building a class and false for joining one, and each plays a
 * click sound first. When the screen is launched with the noclass extra, the home button is
 * disabled once the options menu is created.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

public class AddClassActivity extends BaseActivity {
    boolean noclass = false;

    private static final String TAG = AddClassActivity.class.getSimpleName();
            
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.log(Log.DEBUG, TAG, "onCreate of AddClassActivity");
		setContentView(R.layout.activity_addclass);
		customActionBar(R.layout.abs_addclass);

        getIntent().getIntExtra("com.bralara.classmessenger.member_type", 0);
		// noclass defaults to false, so home stays enabled when the extra is absent.
		noclass = getIntent().getBooleanExtra("noclass", false);

		View.OnClickListener createTeacherClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpUtils.playsound("smallclick.mp3", AddClassActivity.this);
				
				Intent in = new Intent(AddClassActivity.this, PreBuildJoinClassActivity.class);
				in.putExtra("com.bralara.classmessenger.is_build", true);
				startActivity(in);
				// pushView runs right after startActivity for both choices.
				pushView();				
			}
		};

		View.OnClickListener joinTeacherClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HelpUtils.playsound("smallclick.mp3", AddClassActivity.this);
				
				Intent in = new Intent(AddClassActivity.this, PreBuildJoinClassActivity.class);
				in.putExtra("com.bralara.classmessenger.is_build", false);
				startActivity(in);
				pushView();
			}
		};
		
		findViewById(R.id.imageViewTeacherBuildClass).setOnClickListener(createTeacherClick);
		findViewById(R.id.imageViewTeacherJoinClass).setOnClickListener(joinTeacherClick);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The home button is looked up here, after super.onCreateOptionsMenu, rather than in
		// onCreate.
		if (noclass) {
			findViewById(R.id.homeButton).setEnabled(false);
		}
				
		return true;
	}
}
