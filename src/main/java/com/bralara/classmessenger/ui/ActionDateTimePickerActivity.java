package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ActivitythAt brings up a date/time picker to select time
 */
public class ActionDateTimePickerActivity extends BaseActivity {
	private final String TAG = "ActionDateTimePickerActivity";
	private static final String[] DISPLAYED_MINS_15 = { "00", "15", "30","45" };

	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	int nextMinute = 0;
	int nextHour = 0;
	public int minuteInterval;
	int curHour = 0;
	int curMin = 0;
	String date_time_result ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		minuteInterval = 15;
		setContentView(R.layout.activity_action_datetime_picker);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionDateTimePickerActivity");
		customActionBar(R.layout.abs_save);
		int msgtype = (Integer) getIntent().getIntExtra("msgtype",-1);
		//check incoming intent
		if(getIntent().hasExtra("selected")){
			date_time_result = getIntent().getStringExtra("selected");
		}
		Log.d(TAG, "selected date time:" +date_time_result);
		// set a different icon depending on the message type
		if(msgtype == 6){
			ImageView icon = (ImageView) findViewById(R.id.icon);
			icon.setImageResource(R.drawable.actionsmenu_meetme);
		}
		if(msgtype == 5){
			ImageView icon = (ImageView) findViewById(R.id.icon);
			icon.setImageResource(R.drawable.actionsmenu_donate);
		}
		if(msgtype == 7){
			ImageView icon = (ImageView) findViewById(R.id.icon);
			icon.setImageResource(R.drawable.actionsmenu_volunteer);
		}
		mDatePicker = (DatePicker)findViewById(R.id.datePicker);
		mTimePicker = (TimePicker) findViewById(R.id.timePicker);
		// Days before today cannot be picked. A past time later today is caught on save instead.
		mDatePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
		//update the date & time picker widgets based on the incoming string if there is one already
		int min = 0;
		String[] timetoset;
		Date inputDate = HelpUtils.stringToDate(date_time_result);
		if(inputDate!=null){
			Log.d(TAG, inputDate.toString());
			// The saved string has the form written by getTime ("E MMM dd yyyy hh:mm a"). Split on
			// spaces, token 2 is the day, token 3 the year and token 4 "hh:mm". The month comes
			// from the parsed Date because it is already 0-based, as DatePicker expects.
			timetoset = date_time_result.split(" ");
			int year = Integer.valueOf(timetoset[3]);
			int dayofmonth = Integer.valueOf(timetoset[2]);
			int month = inputDate.getMonth();

			min = Integer.valueOf(timetoset[4].split(":")[1]);
			Log.d(TAG, year + ":" + month + ":" + dayofmonth + ":"+ min);
			mDatePicker.updateDate(year,month,dayofmonth);
			// getHours() is the 24-hour value, so the 12-hour text and its AM/PM marker are never
			// parsed.
			mTimePicker.setCurrentHour(inputDate.getHours());
			mTimePicker.setCurrentMinute(min);
			mTimePicker.setIs24HourView(false);		
		}
		//get the minutes spinner for the 15 minute interval change
		//then figure out the index for the minute value
		NumberPicker startMinSpiner = getMinuteSpinner(mTimePicker);
		if (startMinSpiner != null) {
			int value = 0;
			String[] minuteList = DISPLAYED_MINS_15;
			startMinSpiner.setMinValue(0);
			startMinSpiner.setMaxValue(minuteList.length - 1);
			startMinSpiner.setDisplayedValues(minuteList);
			// Only exact quarter values map to an index; any other minute falls back to index 0
			// ("00").
			if(min == 0)
				value = 0;
			if(min == 15)
				value = 1;
			if(min == 30)
				value = 2;
			if(min == 45)
				value = 3;
			startMinSpiner.setValue(value);
			Log.d(TAG, "current value:" + startMinSpiner.getValue());

		}

		// Snapshot of the starting hour and minute that the listener below compares against.
		curHour = mTimePicker.getCurrentHour();
		curMin = mTimePicker.getCurrentMinute();

		mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				Log.d(TAG, "hour change:" + hourOfDay);
				Log.d(TAG, "min change:" + minute);
				//when the minute changes we keep the previous hour,
				//and if only the hour changed, we take the new hour
				if(minute != curMin){
					curMin = minute;
					mTimePicker.setCurrentHour(curHour);
				}else if(hourOfDay!= curHour){ 
					curHour = hourOfDay;
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//get current value from the datepicker/timepicker and prepare to put into activity result
				int theyear = mDatePicker.getYear();
				int themonth = mDatePicker.getMonth();
				int themonthday = mDatePicker.getDayOfMonth();
				// With the quarter-hour spinner the minute value is an index, so index 3 * 15
				// gives 45.
				int theminute = getMinuteSpinner(mTimePicker) != null
						? (mTimePicker.getCurrentMinute())*minuteInterval
						: mTimePicker.getCurrentMinute();
				int thehour = mTimePicker.getCurrentHour();
				//get Date object of the selection, before saving, we want to validate if the 
				//selected time is after now
				Date incoming = getTimeAsDate(theminute,thehour,themonthday,themonth,theyear);
				// A time before now shows a toast and the activity stays open; only a future time
				// is returned.
				if(incoming.before(new Date())){
					HelpUtils.showToast("The time you selected has passed, please re-select", ActionDateTimePickerActivity.this);
				}else{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result",getTime(theminute,thehour,themonthday,themonth,theyear));
					setResult(RESULT_OK, returnIntent);
					finish();
				}

			}
		});     
		return true;
	}

	//return the formatted string of the corresponding date/time
	private String getTime(int minute, int hour, int day, int month, int year) {
		Date date;
		Calendar cal = Calendar.getInstance(); 

		// set the date on the calendar
		cal.set(Calendar.YEAR, year); 
		cal.set(Calendar.MONTH, month);   // or Calendar.JUNE if you prefer;
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		date = cal.getTime();

		SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd yyyy hh:mm a");

		return formatter.format(date);
	}

	//return the actual date object
	private Date getTimeAsDate(int minute, int hour, int day, int month, int year) {
		Date date;
		Calendar cal = Calendar.getInstance(); 
		// set the date on the calendar
		cal.set(Calendar.YEAR, year); 
		cal.set(Calendar.MONTH, month);   // or Calendar.JUNE if you prefer;
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		date = cal.getTime();

		return date;
	}


	// update time picker and date picker
	private void updateDisplay(TimePicker timePicker, int hourOfDay,
			int minute) {
		if (minute != nextMinute) {
			// keep the hour
			if (nextMinute == 0) { // next is 30
				nextMinute += 30;
			} else {
				nextMinute -= 30;
			}
		} else {
			nextHour = hourOfDay;
		}
		timePicker.setOnTimeChangedListener(NullTimeChangedListener);
		timePicker.setCurrentMinute(nextMinute);
		timePicker.setCurrentHour(nextHour);
		timePicker.setOnTimeChangedListener(StartTimeChangedListener);
	}
	//set listeners
	private TimePicker.OnTimeChangedListener StartTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			updateDisplay(view, hourOfDay, minute);
		}
	};
	//listener that ignores time changes
	private TimePicker.OnTimeChangedListener NullTimeChangedListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		}
	};

	//attempt to access the minute spinner in the time picker
	private NumberPicker getMinuteSpinner(TimePicker t) {
		// Resolves the "minute" id from the android package at runtime; returns null if this
		// TimePicker layout has no such view.
		return (NumberPicker) t.findViewById(Resources.getSystem()
				.getIdentifier("minute", "id", "android"));
	}

}
