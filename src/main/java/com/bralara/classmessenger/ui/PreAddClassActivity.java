/*
 * Reads the noclass flag once in onCreate and keeps it in a field that both button handlers and
 * the options menu read. Either button calls startAddClass with a different member-type constant,
 * so the two paths differ only in that value. The flag goes unchanged to AddClassActivity and,
 * when set, disables the home button.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;

/**
 * Lets an adult choose the age category of the new class (members under 13 or not), then opens
 * AddClassActivity with it as the member type and passes "noclass" on.
 */
public class PreAddClassActivity extends BaseActivity {
	/**
	 * Stays false when the caller sends no noclass extra.
	 */
	boolean noclass = false;

	private static final String TAG = PreAddClassActivity.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.log(Log.DEBUG, TAG, "onCreate of PreAddClassActivity");
		setContentView(R.layout.activity_pre_add_class);
		customActionBar(R.layout.abs_addclass);

		noclass = getIntent().getBooleanExtra("noclass", false);

		findViewById(R.id.buttonStudentClass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddClass(Constants.TPSUserTypeStudent);
			}
		});
		findViewById(R.id.buttonAdultClass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startAddClass(Constants.TPSUserTypeParentContact);
			}
		});
	}

	/**
	 * Shared by both buttons; the extras set here are all the data AddClassActivity gets from this
	 * screen.
	 */
	private void startAddClass(int memberType) {
		Intent in = new Intent(PreAddClassActivity.this, AddClassActivity.class);
		in.putExtra(Constants.intentExtraKeyMemberType, memberType);
		in.putExtra("noclass", noclass);
		startActivity(in);
		pushView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// With noclass set, the homeButton view is disabled each time the options menu is built;
		// otherwise it keeps its default state.
		if (noclass) {
			findViewById(R.id.homeButton).setEnabled(false);
		}

		return true;
	}
}
