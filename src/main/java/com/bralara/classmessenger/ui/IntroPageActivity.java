/*
 * Entry screen of the intro. Next opens the first picture page at index 0, and Skip closes this
 * screen. When started with the "EXIT" extra set to true, it opens the login screen straight away
 * and finishes, after its listeners are already wired.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.ui.auth.LoginActivity;

public class IntroPageActivity extends BaseActivity {

	private Button nextButton;
	private Button skipButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intropage);

		nextButton = (Button) findViewById(R.id.nextButton);
		skipButton = (Button) findViewById(R.id.skipButton);

		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Intent intent = new Intent(getApplicationContext(), IntroPage2Activity.class);
				// IntroPage2Activity uses this index to pick its image, and 0 is its first
				// picture.
				intent.putExtra("index", 0);
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});

		findViewById(R.id.skipButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// start a new activity when 'EXIT' is set to be true;
		boolean exit = getIntent().getBooleanExtra("EXIT", false);
		// The check runs after the layout is set, so the layout is still built even when the
		// screen closes at once.
		if (exit) {
			Intent i = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(i);
			// Finishing removes this screen from the back stack, so going back from login does not
			// return here.
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.intro_page, menu);
		return true;
	}

}
