/*
 * Shows an editor for a single message setting, chosen by an integer type extra: type 1 shows date
 * and time pickers, and types 2 and 3 show a spinner over a string-array resource. Type 1 returns
 * a formatted date string only when Done is pressed and validateSetDateAndTime accepts the pickers
 * against minDate. Types 2 and 3 return the chosen item as soon as the spinner reports a
 * selection. Each result goes back under the same extra key the caller used to send the current
 * value.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class MessageSettingsDetailActivity extends BaseActivity implements OnItemSelectedListener {
	
	private static final String TAG = "MessageSettingDetailAct";
	
	/**
	 * Set once in onCreate and read by the Done handler and onItemSelected to choose the result
	 * key.
	 */
	private int messageSettingType;
	/**
	 * Earliest allowed schedule in epoch millis; only validateSetDateAndTime reads it.
	 */
	private long minDate;
	/**
	 * Set only for type 1; the picker fields stay null for the spinner types.
	 */
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of MessageSettingDetailAct");
		
		setContentView(R.layout.activity_message_settings_detail);
		customActionBar(R.layout.abs_message_settings_detail);
		
		String title = "";
		
		// Setting type: 1 = scheduled date, 2 = repeat, 3 = repeat stop
		messageSettingType = getIntent().getIntExtra("com.bralara.classmessenger.message_setting_type", 1);
		
		if (messageSettingType == 1) {
			title = "Select scheduled date and time";
			
			findViewById(R.id.spinner).setVisibility(View.GONE);
			
			datePicker = (DatePicker) findViewById(R.id.datePicker);
			timePicker = (TimePicker) findViewById(R.id.timePicker);
			
			// The fallback of 900000 ms equals fifteen minutes past now, which matches the floor
			// the caller computes. The picker's own minimum below only blocks earlier days, and
			// the fifteen-minute floor within a day is enforced by validateSetDateAndTime.
			minDate = getIntent().getLongExtra("com.bralara.classmessenger.message_setting_minimum_date",
					Calendar.getInstance().getTimeInMillis() + 900000L);
			
			// Disable past dates
			datePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
			
			// If HelpUtils.stringToDate yields null, the pickers keep their defaults and no
			// time-change listener is installed, so the time is checked only when Done is pressed.
			String selectedDate = getIntent().getStringExtra("com.bralara.classmessenger.message_setting_scheduled");
			Date inputDate = HelpUtils.stringToDate(selectedDate);
			
			if (inputDate != null) {
				Calendar chosenDate = Calendar.getInstance();
				chosenDate.setTime(inputDate);
				datePicker.updateDate(chosenDate.get(Calendar.YEAR), chosenDate.get(Calendar.MONTH), chosenDate.get(Calendar.DATE));
				// The Calendar supplies a 24-hour value, while setIs24HourView(false) only changes
				// how the picker displays it.
				timePicker.setCurrentHour(chosenDate.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(chosenDate.get(Calendar.MINUTE));
				timePicker.setIs24HourView(false);
				
				// Every time change is validated at once, so an early time snaps back to minDate
				// while the user scrolls.
				timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
					@Override
					public void onTimeChanged(final TimePicker timePicker, final int hourOfDay, final int minute) {
						validateSetDateAndTime(hourOfDay, minute);
					}
				});
			}
		}
		else if (messageSettingType == 2
				|| messageSettingType == 3) {
			// Types 2 and 3 differ only in title, extra key and array resource; the rest of the
			// spinner setup is shared.
			String selection = null;
			int selectionResource;
			String settingExtra;
			
			if (messageSettingType == 2) {
				title = "Select repeat setting";
				settingExtra = "com.bralara.classmessenger.message_setting_repeat";
				selectionResource = R.array.selection_message_settings_repeat;
			} else {
				title = "Select stop after setting";
				settingExtra = "com.bralara.classmessenger.message_setting_repeat_stop";
				selectionResource = R.array.selection_message_settings_repeat_stop;
			}
			
			findViewById(R.id.datePicker).setVisibility(View.GONE);
			findViewById(R.id.timePicker).setVisibility(View.GONE);
			
			selection = getIntent().getStringExtra(settingExtra);
			
			// The first item is used when no current value was sent.
			int selectionIndex = 0;
			
			if (selection != null) {
				String[] selectionArray = getResources().getStringArray(selectionResource);
				ArrayList<String> selectionList = new ArrayList<String>(Arrays.asList(selectionArray));
				selectionIndex = selectionList.indexOf(selection);
			}
			
			Spinner spinner = (Spinner) findViewById(R.id.spinner);
			
			// Create an ArrayAdapter using the string array and a default spinner layout
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, selectionResource,
					android.R.layout.simple_spinner_item);
			
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// Apply the adapter to the spinner
			spinner.setAdapter(adapter);
			spinner.setSelection(selectionIndex, false);
			// This activity is the listener, and onItemSelected closes the screen with the picked
			// item.
			spinner.setOnItemSelectedListener(this);
		}
		
		final TextView title2 = (TextView) findViewById(R.id.title);
		title2.setText(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Done is wired here, so it responds only after the system builds the options menu.
		findViewById(R.id.doneButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Type 1 returns only through this button; types 2 and 3 end here with no result,
				// so the caller gets RESULT_CANCELED and keeps its value.
				if (messageSettingType == 1) {
					// A failed check resets the pickers to minDate and keeps the screen open.
					boolean success = validateSetDateAndTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
					if (success) {
						int year = datePicker.getYear();
						int month = datePicker.getMonth();
						int day = datePicker.getDayOfMonth();
						int minute = timePicker.getCurrentMinute();
						int hour = timePicker.getCurrentHour();
						
						// Seconds and milliseconds are left from the current time, but the pattern
						// below drops them.
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.YEAR, year);
						cal.set(Calendar.MONTH, month);
						cal.set(Calendar.DATE, day);
						cal.set(Calendar.HOUR_OF_DAY, hour);
						cal.set(Calendar.MINUTE, minute);
						
						Date date = cal.getTime();
						
						// This matches the pattern the caller uses for its default value.
						SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd yyyy hh:mm a");
						String dateString = formatter.format(date);
						
						// Set result of activity
						Intent returnIntent = new Intent();
						returnIntent.putExtra("com.bralara.classmessenger.message_setting_scheduled", dateString);
						setResult(RESULT_OK, returnIntent);
						finish();
						popView();
					}
				} else {
					// Setting is handled by Spinner
					finish();
					popView();
				}
			}
		});
		
		return true;
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		// An item was selected. You can retrieve the selected item using
		// parent.getItemAtPosition(pos)
		String selection = (String) parent.getItemAtPosition(pos);
		
		// Any selection callback returns its item at once and closes the screen, with no
		// comparison against the value that was passed in.
		if (messageSettingType == 2) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("com.bralara.classmessenger.message_setting_repeat", selection);
			setResult(RESULT_OK, returnIntent);
			finish();
			popView();
		} else if (messageSettingType == 3) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("com.bralara.classmessenger.message_setting_repeat_stop", selection);
			setResult(RESULT_OK, returnIntent);
			finish();
			popView();
		}
	}
	
	/**
	 * Nothing is returned when the selection clears, and the screen stays open.
	 */
	@Override
	public void onNothingSelected(final AdapterView<?> parent) { }
	
	/**
	 * The time is checked only when the picked date is no later than minDate's date, and an earlier
	 * date always fails. Both sources use 0-based months. For example, with minDate 10:15 that day,
	 * a pick of 10:10 shows a toast, resets to 10:15 and returns false.
	 */
	private boolean validateSetDateAndTime(final int hourOfDay, final int minute) {
		boolean success = true;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(minDate);
		
		// Each day is encoded as year*10000 + month*100 + day; months stay below 12 and days below
		// 32, so integer order matches calendar order. For example, month 2, day 5 of year Y gives
		// Y*10000 + 205.
		int pickedDay = datePicker.getYear() * 10000 + datePicker.getMonth() * 100 + datePicker.getDayOfMonth();
		int minDay = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DATE);
		
		// A later day passes without any time check.
		if (pickedDay <= minDay) {
			if (pickedDay < minDay || hourOfDay < cal.get(Calendar.HOUR_OF_DAY) ||
					(hourOfDay == cal.get(Calendar.HOUR_OF_DAY)
						&& minute < cal.get(Calendar.MINUTE))) {
				HelpUtils.showToast("The scheduled time must be at least 15 minutes after the current time", this);
				
				// Reset date and time
				datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
				timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
				success = false;
			}
		}
		
		return success;
	}
}
