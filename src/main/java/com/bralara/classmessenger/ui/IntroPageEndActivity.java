/*
 * Shows the closing intro slide with no title bar, and its single button hands control back to the
 * existing IntroPageActivity with a slide-left animation.
 */
package com.bralara.classmessenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.bralara.classmessenger.R;

/**
 * Last intro slide. Its button clears the slides back to IntroPageActivity with "EXIT" set, which
 * then opens the login screen.
 */
public class IntroPageEndActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intropage_end);

		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), IntroPageActivity.class);
				// CLEAR_TOP finishes the slides stacked above IntroPageActivity, so that activity
				// receives the EXIT extra instead of a new copy being created.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

}
