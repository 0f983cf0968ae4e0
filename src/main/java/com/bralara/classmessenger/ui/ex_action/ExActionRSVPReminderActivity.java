/*
 * Edits one part of an RSVP reminder, chosen by the rsvp_reminder_type extra: type 2 shows a
 * spinner of "how often" choices, and type 1 shows a time picker. The RSVPSettings object from the
 * intent is changed in place and returned with RESULT_OK under the same key. The spinner path
 * returns as soon as an item is picked. The time path returns only when Save is pressed, and
 * onCreateOptionsMenu wires that button, or the back button for type 2, to match the action bar
 * that onCreate chose.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ExActionRSVPReminderActivity extends BaseActivity implements
        AdapterView.OnItemSelectedListener {
    private final String TAG = "ExActionRSVPReminderActivity";

    /**
     * Assigned only for type 1, where the Save handler reads the chosen hour and minute from it.
     */
    private TimePicker remindTime;
    private RSVPSettings rsvpSettings;
    /**
     * Set once in onCreate and read again in onCreateOptionsMenu, so both methods pick the same
     * branch.
     */
    private int rsvpReminderType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_ex_action_rsvp_reminder);

        rsvpSettings = getIntent().getParcelableExtra("com.bralara.classmessenger.rsvp_settings");

        String title = "";

        // 1 = what time of day, 2 = how often
        rsvpReminderType = getIntent().getIntExtra("com.bralara.classmessenger.rsvp_reminder_type", 1);

        if (rsvpReminderType == 2) {
            customActionBar(R.layout.abs_more);
            title = getResources().getString(R.string.title_activity_ex_action_rsvp_reminder_how);
            // turn off time of day
            TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
            timePicker.setVisibility(View.GONE);
            // show spinner list
            int selectedIndex = 0;
            // With no saved choice, index 0 keeps the first option of the list selected.
            if (rsvpSettings.remindDay != null) {
                // find index of rsvpSettings.remindDay in list
                String[] spinnerSourceRaw = getResources().getStringArray(R.array.selection_rsvp_reminder_day);
                List<String> spinnerSource = new ArrayList<>(Arrays.asList(spinnerSourceRaw));
                // The same string-array resource feeds the adapter below, so a list index is also
                // a spinner position.
                selectedIndex = spinnerSource.indexOf(rsvpSettings.remindDay);
            }
            Spinner spinner = (Spinner) findViewById(R.id.spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.selection_rsvp_reminder_day,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            // The selection is set before the listener is attached, so restoring the saved choice
            // is not treated as a user pick.
            spinner.setSelection(selectedIndex, false);
            spinner.setOnItemSelectedListener(this);
        } else if (rsvpReminderType == 1) {
            customActionBar(R.layout.abs_message_settings);
            title = getResources().getString(R.string.title_activity_ex_action_rsvp_reminder_what);
            // turn off spinner
            findViewById(R.id.spinner).setVisibility(View.GONE);
            // show time picker
            remindTime = (TimePicker) findViewById(R.id.timePicker);
            // set to saved time
            if (rsvpSettings.remindTime != null) {
                // Only hour and minute are read; HOUR_OF_DAY is 0–23, as setCurrentHour expects,
                // so 2:05 PM sets 14 and 5.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(rsvpSettings.remindTime);
                remindTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                remindTime.setCurrentMinute(calendar.get(Calendar.MINUTE));
                remindTime.setIs24HourView(false);
            }
        }

        ((TextView)findViewById(R.id.title)).setText(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (rsvpReminderType == 2) {
            findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    popView();
                }
            });
        } else if (rsvpReminderType == 1) {
            findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    popView();
                }
            });

            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without an RSVPDate the calendar stays on today, so the reminder falls on
                    // the current day.
                    Calendar RSVPDateCalendar = Calendar.getInstance();

                    if (rsvpSettings.RSVPDate != null) {
                        RSVPDateCalendar.setTime(rsvpSettings.RSVPDate);
                    }

                    // The calendar starts at now, so seconds and milliseconds come from the clock;
                    // the date comes from RSVPDate and the hour and minute from the picker. For
                    // example, an RSVP day with 14:30 picked gives that day at 14:30.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, RSVPDateCalendar.get(Calendar.YEAR));
                    cal.set(Calendar.MONTH, RSVPDateCalendar.get(Calendar.MONTH));
                    cal.set(Calendar.DAY_OF_MONTH, RSVPDateCalendar.get(Calendar.DAY_OF_MONTH));
                    cal.set(Calendar.HOUR_OF_DAY, remindTime.getCurrentHour());
                    cal.set(Calendar.MINUTE, remindTime.getCurrentMinute());

                    rsvpSettings.remindTime = cal.getTime();

                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    popView();
                }
            });
        }

        return true;
    }

    /* 'How often?' options */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Picking an item saves it and closes the screen at once, so this editor needs no Save
        // button.
        String selectedItem = (String) parent.getItemAtPosition(pos);
        rsvpSettings.remindDay = selectedItem;
        Intent returnIntent = new Intent();
		returnIntent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
		setResult(RESULT_OK, returnIntent);
		finish();
		popView();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
