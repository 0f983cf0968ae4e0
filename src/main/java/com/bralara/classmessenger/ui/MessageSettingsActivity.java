/*
 * Edits a message's schedule and repeat options and returns them to the caller. onCreate seeds
 * four fields from defaults or an incoming MessageSettings extra and shows them. Tapping a value
 * opens MessageSettingsDetailActivity with the setting type as the request code, and
 * onActivityResult writes the picked value back into the matching field and label. The schedule
 * switch drives toggleMessageSettings, which fades the setting rows in or out and flips
 * settingsEnabled. Save packs the current fields into a MessageSettings result under the same
 * extra key that was read in, while cancel finishes without setting a result.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.MessageSettings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MessageSettingsActivity extends BaseActivity {
	
	private static final String TAG = MessageSettingsActivity.class.getSimpleName();
	
	/**
	 * These hold the values shown on screen: they start as defaults, may all be replaced from the
	 * incoming extra, and are updated from detail results before save copies them out.
	 */
	private boolean settingsEnabled;
	/**
	 * Epoch millis fifteen minutes after onCreate ran; it is computed once, so the earliest
	 * schedule passed to the detail screen does not advance while this screen stays open.
	 */
	private long minimumDate;
	private String scheduledSetting;
	private String repeatSetting;
	private String repeatStopSetting;
	
	/**
	 * When false, the repeat rows are never made visible, and the description and label switch to
	 * scheduling-only wording.
	 */
	private boolean showRepeatSettings;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of MessageSettingsActivity");
		
		setContentView(R.layout.activity_message_settings);
		customActionBar(R.layout.abs_message_settings);
		
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, 15); // Increase current time by 15 minutes
		Date date = cal.getTime();
		
		// This is the same pattern the detail screen uses when it returns a picked date, so
		// default and picked values read alike.
		SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd yyyy hh:mm a");
		String currentDate = formatter.format(date);
		
		minimumDate = cal.getTimeInMillis();
		
		settingsEnabled = false;
		// The default schedule is the same moment stored in minimumDate, so it already meets the
		// detail screen's fifteen-minute floor.
		scheduledSetting = currentDate;
		repeatSetting = "Never";
		repeatStopSetting = "2 times";
		
		showRepeatSettings = true;
		// Defaults to true when the caller sends no flag.
		showRepeatSettings = getIntent().getBooleanExtra("com.bralara.classmessenger.message_setting_show_repeat", true);
		
		MessageSettings messageSettings = getIntent().getParcelableExtra("com.bralara.classmessenger.message_settings");
		
		// A present extra replaces all four defaults at once, not field by field.
		if (messageSettings != null) {
			settingsEnabled = messageSettings.settingsEnabled;
			scheduledSetting = messageSettings.scheduledDate;
			repeatSetting = messageSettings.repeat;
			repeatStopSetting = messageSettings.repeatStop;
		}
		
		// The switch is checked here, before its listener is attached below, so
		// toggleMessageSettings does not run and settingsEnabled stays true; the rows are shown
		// directly instead.
		if (settingsEnabled) {
			Switch scheduleRepeatSwitch = (Switch) findViewById(R.id.scheduleRepeatSwitch);
			scheduleRepeatSwitch.setChecked(true);
			displayMessageSettings();
		}
		
		// The stop label is filled even while its row is hidden, because setRepeatSetting only
		// sets the repeat text and toggles the stop row's visibility.
		TextView repeatStopSettingText = (TextView) findViewById(R.id.repeatStopSetting);
		repeatStopSettingText.setText(repeatStopSetting);
		
		if (!showRepeatSettings) {
			TextView messageSettingsText = (TextView) findViewById(R.id.messageSettingsDescription);
			messageSettingsText.setText(R.string.message_settings_description_no_repeat);
			
			TextView scheduleRepeatLabel = (TextView) findViewById(R.id.scheduleRepeatLabel);
			scheduleRepeatLabel.setText("Scheduling");
		}
		
		TextView scheduledSettingText = (TextView) findViewById(R.id.scheduledSetting);
		scheduledSettingText.setText(scheduledSetting);
		
		// Setup schedule/repeat switch and setting detail links (1 = date, 2 = repeat, 3 = repeat stop)
		((Switch) findViewById(R.id.scheduleRepeatSwitch)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				// isChecked is ignored; the direction comes from settingsEnabled, which must
				// mirror the switch state.
				toggleMessageSettings();
			}
		});
		
		// Each value view opens the detail screen with its type code, and the same code comes back
		// as the request code in onActivityResult.
		findViewById(R.id.scheduledSetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSettingsDetail(1);
			}
		});
		
		findViewById(R.id.repeatSetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSettingsDetail(2);
			}
		});
		
		findViewById(R.id.repeatStopSetting).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				showSettingsDetail(3);
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The save and cancel views are looked up and wired here, so they respond only after the
		// system has built the options menu.
		findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// No result is set, so the caller receives RESULT_CANCELED.
				finish();
				popView();
			}
		});
		
		findViewById(R.id.saveButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Set the result of the activity
				MessageSettings settings = new MessageSettings(scheduledSetting,
						repeatSetting, repeatStopSetting, settingsEnabled);
				
				// The result uses the same extra key that onCreate reads, so a caller can pass it
				// straight back in to edit it again.
				Intent returnIntent = new Intent();
				returnIntent.putExtra("com.bralara.classmessenger.message_settings", settings);
				setResult(RESULT_OK, returnIntent);
				finish();
				popView();
			}
		});
		
		return true;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The detail screen sets RESULT_OK only together with a data intent, so data is read only
		// in this branch; a cancelled detail screen leaves the field unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				scheduledSetting = data.getStringExtra("com.bralara.classmessenger.message_setting_scheduled");
				TextView scheduledSettingText = (TextView) findViewById(R.id.scheduledSetting);
				scheduledSettingText.setText(scheduledSetting);
			} else if (requestCode == 2) {
				repeatSetting = data.getStringExtra("com.bralara.classmessenger.message_setting_repeat");
				// This also shows or hides the stop row; for example, picking Never hides it.
				setRepeatSetting();
			} else if (requestCode == 3) {
				repeatStopSetting = data.getStringExtra("com.bralara.classmessenger.message_setting_repeat_stop");
				TextView repeatStopSettingText = (TextView) findViewById(R.id.repeatStopSetting);
				repeatStopSettingText.setText(repeatStopSetting);
			}
		}
	}
	
	/**
	 * Only the value for the chosen type is sent; type 1 also carries minimumDate so the detail
	 * screen can reject earlier times.
	 */
	private void showSettingsDetail(final int setting) {
		Intent intent = new Intent(this, MessageSettingsDetailActivity.class);
		
		// Pass intent extras
		intent.putExtra("com.bralara.classmessenger.message_setting_type", setting);
		
		if (setting == 1) {
			intent.putExtra("com.bralara.classmessenger.message_setting_scheduled", scheduledSetting);
			intent.putExtra("com.bralara.classmessenger.message_setting_minimum_date", minimumDate);
		} else if (setting == 2) {
			intent.putExtra("com.bralara.classmessenger.message_setting_repeat", repeatSetting);
		} else if (setting == 3) {
			intent.putExtra("com.bralara.classmessenger.message_setting_repeat_stop", repeatStopSetting);
		}
		
		startActivityForResult(intent, setting);
		pushView();
	}
	
	private void setRepeatSetting() {
		TextView repeatSettingText = (TextView) findViewById(R.id.repeatSetting);
		repeatSettingText.setText(repeatSetting);
		
		LinearLayout repeatSettingStopContainer = (LinearLayout) findViewById(R.id.repeatSettingStopContainer);
		
		// Only the exact string Never hides the stop row; any other repeat value shows it.
		if (repeatSetting.equals("Never")) {
			repeatSettingStopContainer.setVisibility(View.GONE);
		} else {
			repeatSettingStopContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * This branches on the old value of settingsEnabled before flipping it at the end: true fades
	 * the rows out, false fades them in.
	 */
	private void toggleMessageSettings() {
		if (settingsEnabled) {
			LinearLayout sendSettingContainer = (LinearLayout) findViewById(R.id.sendSettingContainer);
			LinearLayout repeatSettingContainer = (LinearLayout) findViewById(R.id.repeatSettingContainer);
			LinearLayout repeatSettingStopContainer = (LinearLayout) findViewById(R.id.repeatSettingStopContainer);
			
			// The stop row is faded out as well, and each fade-out hides its view only when the
			// 300 ms animation ends.
			sendSettingContainer.startAnimation(getFadeOutAnimation(sendSettingContainer));
			repeatSettingContainer.startAnimation(getFadeOutAnimation(repeatSettingContainer));
			repeatSettingStopContainer.startAnimation(getFadeOutAnimation(repeatSettingStopContainer));
		} else {
			displayMessageSettings();
		}
		
		// Toggle setting enabled boolean
		settingsEnabled =! settingsEnabled;
	}
	
	/**
	 * The send row is always shown; the repeat rows appear only when showRepeatSettings is true,
	 * and setRepeatSetting then decides the stop row from the repeat value.
	 */
	private void displayMessageSettings() {
		LinearLayout sendSettingContainer = (LinearLayout) findViewById(R.id.sendSettingContainer);
		LinearLayout repeatSettingContainer = (LinearLayout) findViewById(R.id.repeatSettingContainer);
		
		// Visibility is set before the fade starts so that the animation runs on a drawn view.
		sendSettingContainer.setVisibility(View.VISIBLE);
		sendSettingContainer.startAnimation(getFadeInAnimation(sendSettingContainer));
		
		if (showRepeatSettings) {
			repeatSettingContainer.setVisibility(View.VISIBLE);
			repeatSettingContainer.startAnimation(getFadeInAnimation(repeatSettingContainer));
			setRepeatSetting();
		}
	}
	
	private Animation getFadeOutAnimation(final View animationView) {
		Animation fadeOut = new AlphaAnimation(1, 0); // Change alpha from
																									// fully visible to invisible
		fadeOut.setDuration(300); // duration in milliseconds
		
		fadeOut.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) { }
			
			@Override
			public void onAnimationRepeat(final Animation animation) { }
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				// Hiding at the end rather than the start keeps the row visible while it fades.
				animationView.setVisibility(View.GONE);
			}
		});
		
		return fadeOut;
	}
	
	private Animation getFadeInAnimation(final View animationView) {
		Animation fadeIn = new AlphaAnimation(0, 1); // Change alpha from
																								// invisible to visible
		fadeIn.setDuration(300); // duration in milliseconds
		
		fadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) { }
			
			@Override
			public void onAnimationRepeat(final Animation animation) { }
			
			@Override
			public void onAnimationEnd(final Animation animation) {
				// Leaves the view fully opaque once the fade-in completes.
				animationView.setAlpha(1);
			}
		});
		
		return fadeIn;
	}
}
