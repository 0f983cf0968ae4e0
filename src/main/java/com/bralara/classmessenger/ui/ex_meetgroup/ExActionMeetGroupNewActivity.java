package com.bralara.classmessenger.ui.ex_meetgroup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionNewActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compose screen for a Meet Group Request action. It keeps the meeting start and length and passes
 * them, with the base class's message and RSVP state, to the members picker.
 */
public class ExActionMeetGroupNewActivity extends ExActionNewActivity {
    //log tag
    private final String TAG = "ExActionMeetGroupNewActivity";

    //view instance
    private static ExActionMeetGroupNewActivity instance;

    private Date meetGroupDate;		//stores time the meet group request is for
    private String meetGroupDuration;	//string of meet group meeting length

    private static final int MEETGROUP_ITEM_INDEX = 0;		//options array item index where meet group info should be

    public static ExActionMeetGroupNewActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These are assigned before super.onCreate so both already hold these values while the
        // base class's onCreate runs. Type 13 must stay equal to the msgtype extra sent on Done.
        contentView = R.layout.activity_ex_action_orderform_new;
        messageType = 13;
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupNewActivity");

        // Static reference to the most recently created instance; cleared in onDestroy.
        instance = this;

        //init variables for the meet group request info
        meetGroupDuration = "";

        //get references for various views used in this activity
        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);

        //set title bar elements for the Meet Group Request action
        textMessageContent.setHint("Enter a short welcome message for your Group Meeting Request");
        icon.setImageResource(R.drawable.actionsmenu_meetgroup);
        title.setText(R.string.title_activity_ex_action_meetgroup_new);

        //if editing a previously created message, fill out the view with its data
        if (editingMessage) {
            try {
                if ((editingMessageData.actionsettings != null) && editingMessageData.actionsettings.length() > 0) {
                    //get the meet group data from the message's actionsettings, and set class variables and UI elements
                    JSONObject actionSettingsJSON = new JSONObject(editingMessageData.actionsettings);
                    if (actionSettingsJSON.has("startTimeUTC")) {
                        String startTimeUtc = actionSettingsJSON.getString("startTimeUTC");

                        // The stored start time carries no zone, so it is read as UTC. A string
                        // not in this pattern leaves meetGroupDate null.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try {
                            meetGroupDate = simpleDateFormat.parse(startTimeUtc);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a length the duration stays empty, so the row shows TBD and Done is
                    // refused until the user picks one.
                    if (actionSettingsJSON.has("length"))
                        meetGroupDuration = HelpUtils.convertMeetGroupDurationFromAPI(actionSettingsJSON.getString("length"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            //default the meet group request action time to an hour from now
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.HOUR, 1);
            meetGroupDate = calendar.getTime();
        }

        //set item text
        String itemDetail = "TBD";
        // Only the duration decides between TBD and View, since a new request always has a
        // defaulted start time.
        if (meetGroupDuration.length() > 0)
            itemDetail = "View";
        Pair<String, String> item = new Pair<>("Meeting Time & Length", itemDetail);
        // Assumes the base class's options list already holds an entry at this index; set replaces
        // it and does not add one.
        messageOptions.set(MEETGROUP_ITEM_INDEX, item);
        messageOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 matches the one used in actionRowClicked; other results are left to the
        // base class call above.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == 0)) {
            //retrieve the meet group date and duration from the ExActionMeetGroupEditItemsActivity
            meetGroupDate = (Date)data.getSerializableExtra("com.bralara.classmessenger.meet_group_date");
            // The edit screen must return both extras; a missing duration makes the length check
            // below throw.
            meetGroupDuration = data.getStringExtra("com.bralara.classmessenger.meet_group_duration");

            //set item text
            String itemDetail = "TBD";
            if (meetGroupDuration.length() > 0)
                itemDetail = "View";
            Pair<String, String> item = new Pair<>("Meeting Time & Length", itemDetail);
            messageOptions.set(MEETGROUP_ITEM_INDEX, item);

            //since we should be setting the RSVP deadline to match the Meet Group time, do so if an RSVP time isn't already set
            if ((!this.RSVPSetByUser) && (this.rsvpSettings.RSVPEnabled)) {
                this.rsvpSettings.RSVPDate = new Date(this.meetGroupDate.getTime());
                this.rsvpSettings.remindTime = new Date(this.meetGroupDate.getTime());
                updateRSVPDateDisplay();
            }

            //update message options list to show the new meet group request settings
            messageOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void actionRowClicked() {
        //start the ExActionMeetGroupEditItemsActivity when the Meet Group row is clicked
        Intent intent = new Intent(this, ExActionMeetGroupEditItemsActivity.class);
        // These keys are the ones read back in onActivityResult, so they must stay identical.
        intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
        intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
        startActivityForResult(intent, 0);
        pushView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        //replace "Done" button so we pass a Meet Group Request message to the MembersPickerActivity
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //get the message text user is trying to send
                String messageContent = textMessageContent.getText().toString().trim();
                // The text is trimmed first, so a message of only whitespace is refused.
                if (messageContent.length() == 0) {
                    HelpUtils.showToast("Please enter a welcome message for your Group Meeting Request.", ExActionMeetGroupNewActivity.this);
                    return;
                }

                //make sure user entered a meet group time
                if (meetGroupDuration.length() == 0) {
                    HelpUtils.showToast("Please enter a meeting start time and length.", ExActionMeetGroupNewActivity.this);
                    return;
                }

                //verify the RSVP deadline against the scheduled date
                if (!validateRSVPandScheduledDate()) {
                    HelpUtils.showToast("The RSVP date/time must be AFTER the scheduled date/time.", ExActionMeetGroupNewActivity.this);
                    return;
                }

                //verify RSVP reminder time is BEFORE the Meet Group request time by combining the RSVP date and RSVP reminder times
                Date remindTimeDate;
                // The reminder's time of day is moved onto the RSVP day before comparing. Example:
                // an RSVP day at 09:00 with a remind time of 17:30 on another day gives 17:30 on
                // the RSVP day, which must not fall after the meeting start.
                if (rsvpSettings.RSVPEnabled && rsvpSettings.remindEnabled) {
                    Calendar remindTimeCal = Calendar.getInstance();
                    remindTimeCal.setTime(rsvpSettings.remindTime);
                    Calendar RSVPDateCal = Calendar.getInstance();
                    RSVPDateCal.setTime(rsvpSettings.RSVPDate);
                    remindTimeCal.set(Calendar.YEAR, RSVPDateCal.get(Calendar.YEAR));
                    remindTimeCal.set(Calendar.MONTH, RSVPDateCal.get(Calendar.MONTH));
                    remindTimeCal.set(Calendar.DAY_OF_MONTH, RSVPDateCal.get(Calendar.DAY_OF_MONTH));
                    remindTimeDate = remindTimeCal.getTime();

                    if (remindTimeDate.after(meetGroupDate)) {
                        HelpUtils.showToast("The RSVP date must be BEFORE the Meeting date.", ExActionMeetGroupNewActivity.this);
                        return;
                    }
                }

                //pass the message on to the members picker activity
                Intent intent = new Intent(ExActionMeetGroupNewActivity.this, MembersPickerActivity.class);
                intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
                intent.putExtra("msgbody", messageContent);
                intent.putExtra("attachment", "");
                intent.putExtra("msgtype", 13);
                intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
                intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
                intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
                intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
                intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
                intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
                intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
                startActivity(intent);
            }
        });

        return true;
    }

}
