/*
 * Shows one of six intro images, one per activity instance. The page comes from the "index" extra.
 * Next starts a fresh instance with the index plus one, so pages stack, and after the sixth image
 * it opens IntroPageEndActivity instead.
 */
package com.bralara.classmessenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.bralara.classmessenger.R;

public class IntroPage2Activity extends Activity {

	private static final String TAG = "IntroPage2Activity";
	private ImageView imageView;
	private Integer[] imgID = {
		R.drawable.intro_0001,
		R.drawable.intro_0002,
		R.drawable.intro_0003,
		R.drawable.intro_0004,
		R.drawable.intro_0005,
		R.drawable.intro_0006
	};
	private int currentIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_intropage2);
		
		imageView = (ImageView) findViewById(R.id.imageView);
		
		Intent i = getIntent();
		// The extra is required: getExtras returns null when there are none, and an index outside
		// 0 to 5 makes the array lookup throw.
		currentIndex = i.getExtras().getInt("index");
		
		imageView.setImageResource(imgID[currentIndex]);
		
		findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// With six images the last index is 5, so pressing Next there ends the sequence.
				if (currentIndex >= imgID.length - 1) {
					// last image reached: show the end page
					Intent intent = new Intent(getApplicationContext(), IntroPageEndActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				} else {
					Intent intent = new Intent(getApplicationContext(), IntroPage2Activity.class);
					intent.putExtra("index", currentIndex + 1);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so no menu items appear.
		return true;
	}
	
}
