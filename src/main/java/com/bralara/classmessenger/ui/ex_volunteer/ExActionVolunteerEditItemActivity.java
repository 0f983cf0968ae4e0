/*
 * Edits one volunteer item and returns it to the caller. The item either arrives from the
 * launching intent with its list position or is created fresh. onCreate fills the title, quantity,
 * stop-at-goal switch, date label and duration spinner from the item, and a tap on the date label
 * opens a date-and-time dialog that writes straight into the item's date. The Save and Cancel
 * buttons in the custom action bar are wired in onCreateOptionsMenu. Save copies the form into the
 * same item, validates it and returns it with the unchanged position under RESULT_OK, while Cancel
 * just closes.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

import android.app.Activity;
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
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ExActionVolunteerEditItemActivity extends BaseActivity {

    final private String TAG = "ExActionVolunteerEditItem";
    /**
     * The item being edited; the date dialog and Save both change this one object, which is what
     * gets sent back.
     */
    private VolunteerItem volunteerItem;
    /**
     * List index from the caller, -1 when none was given; it is returned untouched so the caller
     * can tell where the edited item belongs.
     */
    private int position;
    private EditText editTextTitle;
    private EditText editTextQuantity;
    private Switch switchStopAtGoal;
    private TextView textViewDate;
    private Spinner spinnerDuration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_ex_action_volunteer_edit_item);
        customActionBar(R.layout.abs_message_settings);

        volunteerItem = getIntent().getParcelableExtra("com.bralara.classmessenger.action_message_item");
        position = getIntent().getIntExtra("com.bralara.classmessenger.position", -1);

        editTextTitle = findViewById(R.id.editTextTitle);
        editTextQuantity = findViewById(R.id.editTextQuantity);
        switchStopAtGoal = findViewById(R.id.switchStopAtGoal);
        textViewDate = findViewById(R.id.textViewDate);
        spinnerDuration = findViewById(R.id.spinnerDuration);

        // Without an incoming item a new one is made and the text fields stay empty; its own field
        // values then drive the switch, date label and spinner below.
        if (volunteerItem == null)  {
            volunteerItem = new VolunteerItem();
        } else {
            editTextTitle.setText(volunteerItem.itemText);
            editTextQuantity.setText(volunteerItem.itemQuantity);
        }

        switchStopAtGoal.setChecked(volunteerItem.stopAfterGoal);

        // Runs after the item is settled, since the label is built from its date.
        updateVolunteerDateDisplay();

        // Looks up the stored duration in the same string array that backs the spinner. A value
        // not in the array gives -1 from indexOf and falls back to the first entry, as does an
        // empty duration.
        int spinnerPosition = 0;
        if (volunteerItem.itemDuration.length() > 0) {
            String[] spinnerSourceRaw = getResources().getStringArray(R.array.selection_volunteer_message_duration);
            ArrayList<String> spinnerSource = new ArrayList<>(Arrays.asList(spinnerSourceRaw));
            spinnerPosition = spinnerSource.indexOf(volunteerItem.itemDuration);
            if (spinnerPosition < 0) {
                spinnerPosition = 0;
            }
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.selection_volunteer_message_duration, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerDuration.setAdapter(adapter);
        // Passing false selects the entry without animation.
        spinnerDuration.setSelection(spinnerPosition, false);

        textViewDate.setOnClickListener(new View.OnClickListener() {
            // display the date and time picker for the volunteer date
            @Override
            public void onClick(View view) {
                LayoutInflater dialogLayoutInf = LayoutInflater.from(ExActionVolunteerEditItemActivity.this);
                View dialogLayout = dialogLayoutInf.inflate(R.layout.alert_date_time_picker, null);

                final DatePicker datePicker = dialogLayout.findViewById(R.id.datePicker);
                final TimePicker timicPicker = dialogLayout.findViewById(R.id.timePicker);

                // The minimum sits one second before the current instant, so days before today
                // cannot be chosen.
                datePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);

                // The pickers open on the item's current date, hour and minute, with the time
                // shown in 12-hour form.
                Calendar pickerDate = Calendar.getInstance();
                pickerDate.setTime(volunteerItem.itemDate);

                datePicker.updateDate(pickerDate.get(Calendar.YEAR), pickerDate.get(Calendar.MONTH), pickerDate.get(Calendar.DATE));
                timicPicker.setCurrentHour(pickerDate.get(Calendar.HOUR_OF_DAY));
                timicPicker.setCurrentMinute(pickerDate.get(Calendar.MINUTE));
                timicPicker.setIs24HourView(false);

                //user should not be able to enter times that are earlier than now.
                timicPicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker timicPicker, int hours, int minutes) {
                        // Runs on every hour or minute change and compares against the clock at
                        // that moment.
                        final Calendar currentDate = Calendar.getInstance();

                        int currentYear = currentDate.get(Calendar.YEAR);
                        int pickerYear = datePicker.getYear();

                        int currentMonth = currentDate.get(Calendar.MONTH);
                        int pickerMonth = datePicker.getMonth();

                        int currentDayOfMonth = currentDate.get(Calendar.DATE);
                        int pickerDayOfMonth = datePicker.getDayOfMonth();

                        // The time check applies only when the picked year, month and day are each
                        // no greater than today's; a time before now is then reset to the current
                        // hour and minute.
                        if ((pickerYear <= currentYear) && (pickerMonth <= currentMonth) && (pickerDayOfMonth <= currentDayOfMonth)) {
                            //check the time. The time must not be earlier than the current time
                            if (hours < currentDate.get(Calendar.HOUR_OF_DAY) || (hours == currentDate.get(Calendar.HOUR_OF_DAY) && minutes < currentDate.get(Calendar.MINUTE))) {
                                HelpUtils.showToast("The volunteer date and time must be at least 15 minutes after the current time", ExActionVolunteerEditItemActivity.this);
                                timicPicker.setCurrentHour(currentDate.get(Calendar.HOUR_OF_DAY));
                                timicPicker.setCurrentMinute(currentDate.get(Calendar.MINUTE));
                            }
                        }

                    }

                });

                AlertDialog.Builder dateTimeAlertDialog = new AlertDialog.Builder(ExActionVolunteerEditItemActivity.this);
                dateTimeAlertDialog.setView(dialogLayout);
                dateTimeAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // These are the final picker values, including any reset made by the time
                        // listener above.
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        int minute = timicPicker.getCurrentMinute();
                        int hour = timicPicker.getCurrentHour();

                        // Starts from the current instant and overwrites only year through minute,
                        // so seconds and milliseconds stay those of now.
                        Calendar startCal = Calendar.getInstance();
                        startCal.set(Calendar.YEAR, year);
                        startCal.set(Calendar.MONTH, month);
                        startCal.set(Calendar.DATE, day);
                        startCal.set(Calendar.HOUR_OF_DAY, hour);
                        startCal.set(Calendar.MINUTE, minute);

                        // A time in the current minute is still allowed, as in the time check above.
                        Calendar currentMinute = Calendar.getInstance();
                        currentMinute.set(Calendar.SECOND, 0);
                        currentMinute.set(Calendar.MILLISECOND, 0);
                        // Example: at 10:30:45 a pick of 10:30 today is compared with 10:30:00 and
                        // kept, while 10:29 is earlier, so the toast shows and the date becomes
                        // the current instant.
                        if (startCal.before(currentMinute)) {
                            HelpUtils.showToast("The volunteer date and time must be at least 15 minutes after the current time", ExActionVolunteerEditItemActivity.this);
                            startCal = Calendar.getInstance();
                        }

                        // Written into the item at once; it reaches the caller only if Save on
                        // this screen later succeeds.
                        volunteerItem.itemDate = startCal.getTime();

                        updateVolunteerDateDisplay();
                    }
                });

                // A null listener lets Cancel just close the dialog, leaving the item's date
                // unchanged.
                dateTimeAlertDialog.setNegativeButton("Cancel", null);
                dateTimeAlertDialog.show();
            }
        });
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cancel finishes without calling setResult, so the caller gets the default canceled
        // result and no item.
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                popView();
            }
        });


        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is copied into the item before any check, so a rejected Save still
                // leaves these values in the item; the form is read again on each tap.
                volunteerItem.itemText = editTextTitle.getText().toString().trim();
                volunteerItem.itemQuantity = editTextQuantity.getText().toString().trim();
                volunteerItem.stopAfterGoal = switchStopAtGoal.isChecked();
                volunteerItem.itemDuration = spinnerDuration.getSelectedItem().toString();

                // Checks run in order and stop at the first failure with one toast: empty title,
                // then a missing quantity while stop-at-goal is on, then a quantity that is not a
                // positive integer.
                if (volunteerItem.itemText.length() == 0) {
                    HelpUtils.showToast("Please enter a title for the Volunteer Position.", ExActionVolunteerEditItemActivity.this);
                } else if (volunteerItem.stopAfterGoal && !(volunteerItem.itemQuantity.length() > 0)) {
                    HelpUtils.showToast("If 'Stop once your goal is met' is on, you need to enter a quantity.", ExActionVolunteerEditItemActivity.this);
                } else {
                    // An empty quantity passes when stop-at-goal is off, but a filled one must
                    // parse. Example: "5" passes, "0" parses to 0 and fails, and "abc" or "2.5"
                    // throws and fails.
                    if (volunteerItem.itemQuantity.length() > 0) {
                        //check that the quantity is a positive number.
                        boolean isInteger = true;
                        int quantity = -1;
                        try {
                            quantity = Integer.parseInt(volunteerItem.itemQuantity);
                        } catch (Exception ex) {
                            isInteger = false;
                        }

                        if (!isInteger || quantity <= 0) {
                            HelpUtils.showToast("The number of volunteers must be a number greater than zero.", ExActionVolunteerEditItemActivity.this);
                            // Returning leaves the screen open so the number can be corrected.
                            return;
                        }
                    }

                    //send back the volunteer Item
                    Intent returnIntent = new Intent();
                    // Sent back under the same keys the item and position arrived with.
                    returnIntent.putExtra("com.bralara.classmessenger.action_message_item", volunteerItem);
                    returnIntent.putExtra("com.bralara.classmessenger.position", position);
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                    popView();
                }
            }
        });

        return true;
    }

    /**
     * Builds the label from the item's date: weekday, short month and day, then "@" and a 12-hour
     * time with AM/PM, in the default locale.
     */
    private void updateVolunteerDateDisplay() {
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
        String formattedDate = displayDateFormat.format(volunteerItem.itemDate);

        SimpleDateFormat displayTimeFormat = new SimpleDateFormat("h:mm a");
        String formattedTime = displayTimeFormat.format(volunteerItem.itemDate);

        textViewDate.setText(formattedDate + " @ " + formattedTime);
    }
}
