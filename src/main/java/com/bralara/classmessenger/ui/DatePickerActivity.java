/*
 * Lets the user pick a date no later than the present and returns it to the caller as a
 * "yyyy-MM-dd" string. onCreate caps the picker and can preload a "selectedDate" extra in that
 * same format. The save listener set in onCreateOptionsMenu reads the picker, formats it through
 * getTime and finishes with RESULT_OK.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatePickerActivity extends BaseActivity {

	private static final String TAG = "DatePickerActivity";
	private DatePicker mDatePicker;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
		setContentView(R.layout.activity_datepicker);
		customActionBar(R.layout.abs_save);
		
		try{
			mDatePicker = (DatePicker)findViewById(R.id.datePicker);
			// Subtracting one second from the current time caps the picker at today, so no future
			// day can be chosen.
			mDatePicker.setMaxDate(Calendar.getInstance().getTimeInMillis() - 1000);
			
			String dob = getIntent().getStringExtra("selectedDate");
			if (dob != null) { // if user chooses a DOB
				Log.d(TAG, "selected date:" + dob);
				// Three dash-separated numbers are expected. Fewer parts or non-numeric text throw
				// and are swallowed below, which leaves the picker on its default date.
				String timetoset[] = dob.split("-");
				int year = Integer.valueOf(timetoset[0]);
				// The text month is one-based but DatePicker months are zero-based, so "07"
				// becomes 6.
				int month = Integer.valueOf(timetoset[1]) - 1;
				int dayofmonth = Integer.valueOf(timetoset[2]);
				Log.d(TAG, year + ":" + month + ":" + dayofmonth);
				mDatePicker.updateDate(year, month, dayofmonth);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try{
					
					int year = mDatePicker.getYear();
					int month = mDatePicker.getMonth();
					int monthDay = mDatePicker.getDayOfMonth();
					String time = getTime(monthDay, month, year);
					
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result", time);
					setResult(RESULT_OK, returnIntent);
					finish();
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
		return true;
	}

	/**
	 * The month arrives zero-based, as Calendar.MONTH wants, and "MM" prints it one-based, so
	 * month 6 and day 15 come out as "-07-15" after the year.
	 */
	private String getTime(int day, int month, int year) {
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		Date date = cal.getTime();
		Format formatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = formatter.format(date);
		return dateString;
	}
	
}
