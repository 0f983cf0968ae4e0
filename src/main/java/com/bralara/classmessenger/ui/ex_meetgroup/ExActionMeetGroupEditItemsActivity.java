/*
 * Lets the user change a group meeting request's start time and duration, in one of two modes
 * chosen by an intent flag. In the draft mode, Save hands the new date and duration label back to
 * the caller as result extras. In the sent-message mode, the message body is also editable, and
 * Save posts the body and a JSON "actionsettings" object to the server through CMNetworking. It
 * then returns a "cancel_action_message" flag of false on success, while the Delete button returns
 * true for that flag without contacting the server. The meetGroupDate field is shared state: the
 * date/time dialog replaces it, updateMeetGroupDateDisplay renders it, and Save sends or returns
 * it.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class allows the user to edit the content for a group meeting request message (date and duration) and update servers.
 */
public class ExActionMeetGroupEditItemsActivity extends BaseActivity {
    private final String TAG = "ExActionMeetGroupEditItems";

    /**
     * Set once from the intent. It picks between returning values locally and updating the server,
     * and it decides whether the body editor and Delete button are visible.
     */
    private boolean editingSentMessage;

    private String threadID;
    private String meetGroupDuration;
    /**
     * Replaced by the date/time dialog's Save handler and read by the display helper and by Save,
     * so it must be non-null before updateMeetGroupDateDisplay first runs.
     */
    private Date meetGroupDate;

    private TextView textViewDate;
    private Spinner spinnerDuration;
    private EditText messageContentText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupEditItems");

        setContentView(R.layout.activity_ex_action_meet_group_edit_items);

        customActionBar(R.layout.abs_message_settings);

        editingSentMessage = getIntent().getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);
        threadID =
                getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
        String messageContent =
                getIntent().getStringExtra("com.bralara.classmessenger.message_content");
        meetGroupDuration =
                getIntent().getStringExtra("com.bralara.classmessenger.meet_group_duration");
        meetGroupDate =
                (Date)getIntent().getSerializableExtra("com.bralara.classmessenger.meet_group_date");

        textViewDate = (TextView)findViewById(R.id.textViewDate);
        spinnerDuration = (Spinner)findViewById(R.id.spinnerDuration);
        messageContentText = (EditText)findViewById(R.id.textMessageContent);
        Button deleteButton = (Button)findViewById(R.id.buttonDelete);

        // if we are editing a message that was already sent, allow them to edit content and provide a delete button
        if (editingSentMessage) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    // we send cancel action message of true because they canceled without saving through this button
                    returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", true);
                    // RESULT_OK is used even for deletion, so the caller has to read the boolean
                    // extra to tell a delete from a save.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });

            messageContentText.setVisibility(View.VISIBLE);
            messageContentText.setText(messageContent);
        } else {
            messageContentText.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
        }

        // Runs before any user action, so the intent's date is shown immediately.
        updateMeetGroupDateDisplay();

        // Stays 0 (the first spinner entry) when the incoming duration label is empty; otherwise
        // the label is looked up by exact string match in the same array the adapter uses.
        int durationIndex = 0;
        if (meetGroupDuration.length() > 0) {
            String[] spinnerSourceRaw = getResources().getStringArray(R.array.selection_meet_group_message_duration);
            List<String> spinnerSource = new ArrayList<String>(Arrays.asList(spinnerSourceRaw));
            durationIndex = spinnerSource.indexOf(meetGroupDuration);
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.selection_meet_group_message_duration, android.R.layout.simple_spinner_dropdown_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDuration.setAdapter(adapter);
        // Passing false skips the selection animation while the initial value is applied.
        spinnerDuration.setSelection(durationIndex, false);

        textViewDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater inflater = LayoutInflater.from(
                        ExActionMeetGroupEditItemsActivity.this);
                final View alertDateTimePicker = inflater.inflate(R.layout.alert_date_time_picker, null);

                final DatePicker datePicker = (DatePicker)alertDateTimePicker.findViewById(R.id.datePicker);
                final TimePicker timePicker = (TimePicker)alertDateTimePicker.findViewById(R.id.timePicker);
                // The minimum is the current instant less one second, which keeps today itself
                // selectable while blocking earlier days.
                datePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);
                Calendar meetGroupCalendar = Calendar.getInstance();
                // The pickers are seeded from the current meetGroupDate, so reopening the dialog
                // starts from the last saved choice.
                meetGroupCalendar.setTime(ExActionMeetGroupEditItemsActivity.this.meetGroupDate);

                datePicker.updateDate(meetGroupCalendar.get(Calendar.YEAR), meetGroupCalendar.get(Calendar.MONTH), meetGroupCalendar.get(Calendar.DAY_OF_MONTH));
                timePicker.setCurrentHour(meetGroupCalendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(meetGroupCalendar.get(Calendar.MINUTE));

                timePicker.setIs24HourView(false);
                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        Calendar currentTime = Calendar.getInstance();
                        // The picked date counts as "not later than today" only when its year,
                        // month and day are each at most the current ones. In that case, a time
                        // earlier than now snaps the picker back to the current hour and minute.
                        // For example, at 14:30, choosing 14:10 on today's date resets it to 14:30
                        // and shows the toast.
                        if ((datePicker.getYear() <= currentTime.get(Calendar.YEAR) &&
                                datePicker.getMonth() <= currentTime.get(Calendar.MONTH) &&
                                datePicker.getDayOfMonth() <= currentTime.get(Calendar.DAY_OF_MONTH)) &&
                                (hourOfDay < currentTime.get(Calendar.HOUR_OF_DAY) || (hourOfDay == currentTime.get(Calendar.HOUR_OF_DAY) && minute < currentTime.get(Calendar.MINUTE)))
                                ) {

                            HelpUtils.showToast("The meeting date and time must be at least 15 minutes after the current time", ExActionMeetGroupEditItemsActivity.this);
                            timePicker.setCurrentHour(currentTime.get(Calendar.HOUR_OF_DAY));
                            timePicker.setCurrentMinute(currentTime.get(Calendar.MINUTE));
                        }
                    }
                });

                AlertDialog.Builder dateTimeAlertDialog = new AlertDialog.Builder(ExActionMeetGroupEditItemsActivity.this);
                dateTimeAlertDialog.setView(alertDateTimePicker);
                dateTimeAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int dateYear = datePicker.getYear();
                        int dateMonth = datePicker.getMonth();
                        int dateDay = datePicker.getDayOfMonth();

                        int timeMinute = timePicker.getCurrentMinute();
                        int timeHour = timePicker.getCurrentHour();

                        // The calendar starts from the current instant, and only the date, hour
                        // and minute are overwritten, so its seconds and milliseconds come from
                        // the moment Save was pressed.
                        Calendar mCalendar = Calendar.getInstance();
                        mCalendar.set(Calendar.YEAR, dateYear);
                        mCalendar.set(Calendar.MONTH, dateMonth);
                        mCalendar.set(Calendar.DAY_OF_MONTH, dateDay);
                        mCalendar.set(Calendar.HOUR_OF_DAY, timeHour);
                        mCalendar.set(Calendar.MINUTE, timeMinute);
                        ExActionMeetGroupEditItemsActivity.this.meetGroupDate = mCalendar.getTime();
                        // The label is refreshed right away; nothing goes to the server until the
                        // activity's own Save button is pressed.
                        updateMeetGroupDateDisplay();
                    }
                });

                dateTimeAlertDialog.setNegativeButton("Cancel",
                        null);
                dateTimeAlertDialog.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cancel finishes without calling setResult, so the caller receives Android's default
        // RESULT_CANCELED and no data.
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
                // The spinner's current text is captured here, so the duration is only taken when
                // Save is pressed, not when the spinner changes.
                meetGroupDuration = spinnerDuration.getSelectedItem().toString();

                if (editingSentMessage) {
                    HashMap<String, String> params;

                    // The dialog is kept in a static field on ApplicationController, which is why
                    // both network callbacks null-check that shared reference before dismissing
                    // it.
                    ApplicationController.progress = new ProgressDialog(ExActionMeetGroupEditItemsActivity.this);
                    ApplicationController.progress.setMessage("Updating Group Meeting Request...");
                    ApplicationController.progress.show();

                    params = new HashMap<String, String>();
                    // The thread ID identifies the already-sent message on the server, and the
                    // body text comes from the editable field shown only in this mode.
                    params.put("msgid", threadID);
                    params.put("msgbody", messageContentText.getText().toString());

                    try {
                        JSONObject actionSettingsJSON = new JSONObject();
                        // The human-readable start time uses the device's default zone, while the
                        // second format pins UTC. For example, a 3:07 PM meeting on a device at
                        // UTC-5 is sent as "... 03:07 PM" locally and "... 20:07:00" in UTC.
                        SimpleDateFormat localTimeFormat = new SimpleDateFormat("EEEE MMMM d hh:mm a");
                        actionSettingsJSON.put("startTimeLocal", localTimeFormat.format(meetGroupDate));

                        SimpleDateFormat utcTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        actionSettingsJSON.put("startTimeUTC", utcTimeFormat.format(meetGroupDate));

                        // The spinner's display label is passed through a HelpUtils conversion
                        // before it is sent as the "length" setting.
                        actionSettingsJSON.put("length", HelpUtils.convertMeetGroupDurationForAPI(meetGroupDuration));
                        params.put("actionsettings", actionSettingsJSON.toString());

                        final CMNetworking cmn = new CMNetworking(ExActionMeetGroupEditItemsActivity.this);
                        cmn.updateMWMGroupAction(params, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (ApplicationController.progress != null) {
                                    ApplicationController.progress.dismiss();
                                }

                                try {
                                    JSONObject json = new JSONObject(response);

                                    // check for errors
                                    if (json.has("error")) {
                                        // A response containing an "error" key shows that message
                                        // and keeps the screen open with no result set, so the
                                        // user can retry.
                                        CMServiceErrorHelper.showAPIErrorMsg(json.getString("error"), ExActionMeetGroupEditItemsActivity.this);
                                        return;
                                    } else {
                                        Intent returnIntent = new Intent();
                                        // we send cancel action message of false because they saved changes
                                        returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", false);
                                        setResult(Activity.RESULT_OK, returnIntent);
                                        finish();
                                        popView();
                                    }
                                } catch (JSONException e) {
                                    // A response body that is not valid JSON is handled the same
                                    // way as a successful update.
                                    Intent returnIntent = new Intent();
                                    // we send cancel action message of false because they saved changes
                                    returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", false);
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                    popView();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (ApplicationController.progress != null) {
                                    ApplicationController.progress.dismiss();
                                }
                                Log.d(TAG, "updateMWMGroupAction got error:" + error.getMessage());
                                // On a transport failure the activity stays open with its edits
                                // intact, and only a generic network message is shown.
                                CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetGroupEditItemsActivity.this);
                            }
                        });
                    } catch (JSONException e) {
                        // If building the settings JSON fails, the exception is only printed and
                        // the update request is never issued.
                        e.printStackTrace();
                    }
                } else {
                    Intent returnIntent = new Intent();
                    // Draft mode returns the chosen Date as a Serializable extra under the same
                    // key the activity reads on entry, so the caller can pass it back in
                    // unchanged.
                    returnIntent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
                    returnIntent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    popView();
                }
            }
        });
        return true;
    }

    /**
     * Formats meetGroupDate with the abbreviated month, for example "Tue Mar 5 @ 3:07 PM". It is
     * called once from onCreate and again after each save in the date/time dialog.
     */
    private void updateMeetGroupDateDisplay(){
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
        String dateString = displayDateFormat.format(meetGroupDate);

        SimpleDateFormat localTimeFormat = new SimpleDateFormat("h:mm a");
        String localTimeString = localTimeFormat.format(meetGroupDate);

        String donateDateString = dateString + " @ " + localTimeString;

        textViewDate.setText(donateDateString);
    }
}
