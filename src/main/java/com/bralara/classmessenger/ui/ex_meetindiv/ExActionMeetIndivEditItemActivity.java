/*
 * Builds one meeting timeslot, or in autofill mode a run of back-to-back slots, and hands it back
 * to the calling screen as an activity result. The slot starts one hour after a new item's default
 * date, with seconds cleared. Tapping the date label opens a dialog with date and time pickers
 * that refuses times before the present. Save in the action bar checks the typed meeting length
 * before building the result: in edit mode one slot under the action_message_item extra, in
 * autofill mode a list under action_message_items, each slot starting one length after the
 * previous one. Cancel finishes without setting a result, so the caller sees RESULT_CANCELED.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ExActionMeetIndivEditItemActivity extends BaseActivity {
    private final String TAG = "ExActionVolunteerEditItem";

    /**
     * Read from the intent and false when absent. It decides whether the slot-count spinner is
     * shown and which result shape Save returns.
     */
    private boolean isAutofill;
    private EditText editTextDuration;
    private TextView textViewDate;
    private Spinner spinnerSlots;
    /**
     * Working slot: the date dialog updates its itemDate, and Save sets its itemDuration.
     */
    private MeetIndivItem meetIndivItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_ex_action_meet_indiv_edit_item);
        customActionBar(R.layout.abs_message_settings);

        isAutofill = getIntent().getBooleanExtra("com.bralara.classmessenger.autofill", false);

        editTextDuration = (EditText) findViewById(R.id.editTextDuration);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        TextView textViewSlots = (TextView) findViewById(R.id.textViewSlots);
        spinnerSlots = (Spinner) findViewById(R.id.spinnerSlots);
        TextView title = (TextView) findViewById(R.id.title);
        TextView description = (TextView) findViewById(R.id.textViewDescription);

        meetIndivItem = new MeetIndivItem();
        // Moves the default date forward one hour and clears seconds and milliseconds, so
        // 14:07:33.250 becomes 15:07:00.000.
        Calendar cal = Calendar.getInstance();
        cal.setTime(meetIndivItem.itemDate);
        cal.add(Calendar.HOUR_OF_DAY, 1);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        meetIndivItem.itemDate = cal.getTime();
        // The label shows the starting slot time before the user touches anything.
        updateMeetIndivDateDisplay();

        if (isAutofill) {
            title.setText(getResources().getString(R.string.title_activity_ex_action_meetindiv_autofill));
            description.setText("Choose a meeting length, number of slots, and the start time of the first meeting. " +
                "We'll automatically create all of them for you.");
            // Slot counts come from an array resource. Save parses the selected text as an
            // integer, so every entry must be a plain number.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.selection_meet_indiv_timeslots,
                    android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerSlots.setAdapter(adapter);
            // Select the first option by default
            spinnerSlots.setSelection(0, false);
        } else {
            title.setText(getResources().getString(R.string.title_activity_ex_action_meetindiv_edit));
            // In edit mode the spinner is hidden, and Save never reads it because it checks
            // isAutofill first.
            spinnerSlots.setVisibility(View.GONE);
            textViewSlots.setVisibility(View.GONE);
        }

        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(ExActionMeetIndivEditItemActivity.this);
                // Inflated with no parent because it becomes the dialog's content view.
                View alertDateTimePicker = inflater.inflate(R.layout.alert_date_time_picker, null);
                final DatePicker datePicker = (DatePicker) alertDateTimePicker.findViewById(R.id.datePicker);
                final TimePicker timePicker = (TimePicker) alertDateTimePicker.findViewById(R.id.timePicker);

                // Disable date before today
                datePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);

                // Seeds both pickers from the slot's current date and time, so reopening the
                // dialog starts where the user left off.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(meetIndivItem.itemDate);
                datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                // Shows the time in 12-hour form, matching the h:mm a label.
                timePicker.setIs24HourView(false);

                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        // Compares each date field with today using <= and then the hour and
                        // minute with the present. When all hold, the picker is reset to the
                        // current time. For example, with the date set to today and the time now
                        // 14:30, choosing 13:45 trips the hour test and resets the picker to
                        // 14:30.
                        Calendar rightNow = Calendar.getInstance();
                        if (datePicker.getYear() <= rightNow.get(Calendar.YEAR) &&
                                datePicker.getMonth() <= rightNow.get(Calendar.MONTH) &&
                                datePicker.getDayOfMonth() <= rightNow.get(Calendar.DAY_OF_MONTH) &&
                                ((hourOfDay < rightNow.get(Calendar.HOUR_OF_DAY)) ||
                                        (hourOfDay == rightNow.get(Calendar.HOUR_OF_DAY) && minute < rightNow.get(Calendar.MINUTE)))) {
                            HelpUtils.showToast("The meeting date and time must be at least 15 minutes after the current time",
                                    ExActionMeetIndivEditItemActivity.this);
                            timePicker.setCurrentHour(rightNow.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(rightNow.get(Calendar.MINUTE));
                        }
                    }
                });

                AlertDialog.Builder dateTimeAlertDialog = new AlertDialog.Builder(ExActionMeetIndivEditItemActivity.this);
                dateTimeAlertDialog.setView(alertDateTimePicker);
                dateTimeAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // DatePicker months are zero-based like Calendar's, so the values go
                        // straight into the Calendar without adjustment.
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        int minute = timePicker.getCurrentMinute();
                        int hour = timePicker.getCurrentHour();

                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        // The present is also truncated to the minute. If it is now 14:30:45 and
                        // the user picks 14:30, both become 14:30:00, which is not "before", so
                        // the pick is accepted.
                        Calendar rightNow = Calendar.getInstance();
                        rightNow.set(Calendar.SECOND, 0);
                        rightNow.set(Calendar.MILLISECOND, 0);
                        if (cal.before(rightNow)) {
                            HelpUtils.showToast("The meeting date and time must be at least 15 minutes after the current time",
                                    ExActionMeetIndivEditItemActivity.this);
                            // The dialog still closes, and the slot keeps its previous date.
                            return;
                        }
                        // Only an accepted pick reaches the slot and its label.
                        meetIndivItem.itemDate = cal.getTime();
                        updateMeetIndivDateDisplay();
                    }
                });
                dateTimeAlertDialog.setNegativeButton("Cancel", null);
                dateTimeAlertDialog.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Click Listener for Cancel Button
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                popView();
            }
        });

        // Click Listener for Save Button
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is stored before it is checked; a rejected value stays on the item
                // until the next Save overwrites it.
                meetIndivItem.itemDuration = editTextDuration.getText().toString().trim();
                if (meetIndivItem.itemDuration.length() == 0) {
                    HelpUtils.showToast("Please enter a Meeting Length", ExActionMeetIndivEditItemActivity.this);
                    return;
                } else {
                    if (meetIndivItem.itemDuration.length() > 0) {
                        boolean isInteger = false;
                        int itemQuantity = -1;
                        try {
                            // Non-numeric text throws and is swallowed, leaving isInteger false.
                            // "90" passes, while "4", "200" and "abc" are all rejected.
                            itemQuantity = Integer.parseInt(meetIndivItem.itemDuration);
                            isInteger = true;
                        } catch (Exception e) { }
                        if (!isInteger || itemQuantity < 5 || itemQuantity > 180) {
                            HelpUtils.showToast("The Meeting Length must be a number between 5 and 180",
                                    ExActionMeetIndivEditItemActivity.this);
                            return;
                        }
                    }
                }

                if (isAutofill) {
                    ArrayList<MeetIndivItem> meetIndivItems = new ArrayList<MeetIndivItem>();
                    // The number of slots comes from the spinner's selected text.
                    int numTimeslots = Integer.parseInt(spinnerSlots.getSelectedItem().toString().trim());
                    // Slot i starts at the first start plus length times i minutes. With a length
                    // of 30 and 3 slots from 15:00, the slots start at 15:00, 15:30 and 16:00.
                    // Each new item carries only the duration and date.
                    for (int i = 0; i < numTimeslots; i++) {
                        MeetIndivItem meetIndivItemToReturn = new MeetIndivItem();
                        meetIndivItemToReturn.itemDuration = meetIndivItem.itemDuration;
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(meetIndivItem.itemDate);
                        cal.add(Calendar.MINUTE, Integer.parseInt(meetIndivItem.itemDuration) * i);
                        meetIndivItemToReturn.itemDate = cal.getTime();
                        meetIndivItems.add(meetIndivItemToReturn);
                    }
                    Intent returnIntent = new Intent();
                    // The whole list is returned under the plural extra key, which differs from
                    // the single-slot key used in edit mode.
                    returnIntent.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    popView();
                } else {
                    Intent returnIntent = new Intent();
                    // Edit mode returns the single working slot under the same key the assign
                    // screen reads its slot from.
                    returnIntent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItem);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    popView();
                }
            }
        });

        return true;
    }

    /**
     * Rebuilds the label in the same weekday/month/day "@" 12-hour form the assign screen uses. It
     * is called after every accepted date change.
     */
    private void updateMeetIndivDateDisplay() {
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
        String dateString = displayDateFormat.format(meetIndivItem.itemDate);
        SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
        String timeString = displayDateFormat1.format(meetIndivItem.itemDate);
        textViewDate.setText(dateString + " @ " + timeString);
    }
}
