/*
 * Shows a read-only summary of a group meeting request and lets the user ask to edit it. onCreate
 * reads the meeting date and a duration label from the launching intent, then fills the two text
 * views. The date is formatted in the device's default time zone and locale, for example "Tue
 * March 5 @ 3:07 PM". The button's click handler is attached only in onCreateOptionsMenu, so it
 * does nothing before the options menu is built. Confirming the warning dialog ends the activity
 * with RESULT_OK and no extras, which leaves the caller to start the actual edit.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class displays the content for a group meeting request message item (dates and duration).
 */
public class ExActionMeetGroupDisplayActivity extends BaseActivity {
    private final String TAG = "ExActionMeetGroupDisplayActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupDisplayActivity");

        setContentView(R.layout.activity_ex_action_meet_group_display);

        customActionBar(R.layout.abs_reply);

        // The intent must carry a Date under this key, because the formatters below dereference it
        // directly.
        Date meetGroupDate =
                (Date)getIntent().getSerializableExtra("com.bralara.classmessenger.meet_group_date");
        String meetGroupDuration =
                getIntent().getStringExtra("com.bralara.classmessenger.meet_group_duration");

        Button sendButton = (Button)findViewById(R.id.sendButton);
        TextView textViewDate = (TextView)findViewById(R.id.textViewDate);
        TextView textViewDuration = (TextView)findViewById(R.id.textViewDuration);

        // The full month name ("MMMM") is used here, while the edit screen shows the abbreviated
        // month.
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMMM d");
        String dateString = displayDateFormat.format(meetGroupDate);

        SimpleDateFormat localTimeFormat = new SimpleDateFormat("h:mm a");
        String localTimeString = localTimeFormat.format(meetGroupDate);

        textViewDate.setText("Start Time: " + dateString + " @ " + localTimeString);
        textViewDuration.setText("Length: " + meetGroupDuration);

        // The layout's send button is reused as the edit trigger, so only its label changes.
        sendButton.setText("Edit");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The listener is wired here rather than in onCreate, so the button only responds once the
        // menu has been created.
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView messageView = new TextView(ExActionMeetGroupDisplayActivity.this);
                messageView.setGravity(Gravity.CENTER);
                messageView.setPadding(20, 20, 20, 20);
                messageView.setTextSize(16);
                messageView.setText("WARNING: editing this Group Meeting Request cancels any responses and requests a new response from all recipients. Do you want to continue?");

                AlertDialog.Builder editAlertDialog = new AlertDialog.Builder(ExActionMeetGroupDisplayActivity.this);
                editAlertDialog.setView(messageView);
                editAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Only the result code tells the caller to proceed, since no intent data
                        // is attached; "Cancel" closes the dialog and leaves the activity open.
                        ExActionMeetGroupDisplayActivity.this.setResult(Activity.RESULT_OK);
                        ExActionMeetGroupDisplayActivity.this.finish();
                    }
                });

                editAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) { }
                });

                editAlertDialog.show();
           }
        });

        return true;
    }
}
