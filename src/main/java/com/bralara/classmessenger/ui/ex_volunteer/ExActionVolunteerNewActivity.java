/*
 * Composes a volunteer request message (type 14) on top of the shared action-message screen it
 * extends. onCreate fills the volunteer item list from the message being edited and labels the
 * first options row. Tapping that row opens the item editor for a result; the returned list
 * replaces the current one and may set default RSVP and reminder dates. The save button checks the
 * form and hands the message, items and settings to MembersPickerActivity. A static field holds
 * the most recently created screen.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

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
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionNewActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionVolunteerNewActivity extends ExActionNewActivity  {
    private final String TAG = "ExActionVolunteerNew";

    /**
     * Holds the latest created screen so other code can reach it through getInstance; it is null
     * before any onCreate and after that screen is destroyed.
     */
    private static ExActionVolunteerNewActivity instance;

    // Row of the volunteer positions in messageOptions; also the request code for editing them
    private final static int VOLUNTEER_ITEM_INDEX = 0;

    // The list of items this volunteer form contains
    private ArrayList<VolunteerItem> volunteerItems;

    public static ExActionVolunteerNewActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Cleared only when this screen is still the stored one, so destroying an older screen
        // after a newer one was created leaves the newer reference in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout and message type are assigned before super.onCreate runs, so they are already set
        // during the parent's setup.
        this.contentView = R.layout.activity_ex_action_orderform_new;
        this.messageType = 14;

        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        // Only the most recently created instance is kept; getInstance returns null until the
        // first onCreate, and again once that instance is destroyed.
        instance = this;

        volunteerItems = new ArrayList<>();

        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        textMessageContent.setHint("Enter a short welcome message for your " + "Volunteer Request");
        icon.setImageResource(R.drawable.actionsmenu_volunteer);
        title.setText(R.string.title_activity_action_volunteer_new);

        // When editing, the stored items string is parsed as a JSON array; a parse failure stops
        // the loop and keeps the items added before it.
        if(editingMessage) {
            // Get the volunteer items from the JSON
            try {
                JSONArray volunteerItemsJSON = new JSONArray(editingMessageData.items);

                for (int i = 0; i < volunteerItemsJSON.length(); i++) {
                    JSONObject volunteerItemJSON = volunteerItemsJSON.getJSONObject(i);

                    VolunteerItem volunteerItem = new VolunteerItem(volunteerItemJSON);

                    volunteerItems.add(volunteerItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The row reads "Create" for an empty list and "View" otherwise, so two loaded items show
        // "View".
        String itemDetail = "Create";
        if(volunteerItems.size() > 0)
            itemDetail = "View";
        Pair<String, String> item = new Pair<>("Volunteer Positions", itemDetail);
        messageOptions.set(VOLUNTEER_ITEM_INDEX, item);
        messageOptionsAdapter.notifyDataSetChanged();


    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // The request code matches the one passed to startActivityForResult in
            // actionRowClicked, so only the item editor's result gets here.
            if(requestCode == VOLUNTEER_ITEM_INDEX) {
                // The editor's list replaces the current one outright, read under the same extra
                // key it was sent with.
                volunteerItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
                String itemDetail = "Create";
                if(volunteerItems.size() > 0)
                    itemDetail = "View";
                Pair<String, String> item = new Pair<>("Volunteer Positions", itemDetail);
                messageOptions.set(VOLUNTEER_ITEM_INDEX, item);

                // If the user has not set their own RSVP date, set a default one based on the earliest item due date
                // Also set remind date here
                if(!RSVPSetByUser && rsvpSettings.RSVPEnabled) {
                    Date earliestDate = HelpUtils.getEarliestVolunteerDate(volunteerItems);
                    if(earliestDate != null) {
                        rsvpSettings.RSVPDate = new Date(earliestDate.getTime());
                        rsvpSettings.remindTime = new Date(earliestDate.getTime());

                        // Update rsvp date views
                        updateRSVPDateDisplay();
                    }
                }

                // Called once after both the row label and any RSVP change so the options list
                // redraws with the new label.
                messageOptionsAdapter.notifyDataSetChanged();

            }
        }
    }
    protected void actionRowClicked() {
        Intent intent = new Intent(this, ExActionVolunteerEditItemsActivity.class);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", volunteerItems);

        // Uses VOLUNTEER_ITEM_INDEX (0) as the request code so onActivityResult can recognise the
        // reply.
        startActivityForResult(intent, ExActionVolunteerNewActivity.VOLUNTEER_ITEM_INDEX);

        pushView();
    }

    // Save/ Publish button & menu bar
    public boolean onCreateOptionsMenu(Menu menu) { //creates the menu button
        super.onCreateOptionsMenu(menu);

        // The checks run in order and the first failure shows a toast and stops the save: empty
        // message, no items, RSVP not after the scheduled time, then reminder after the earliest
        // item date.
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String messageContent = textMessageContent.getText().toString().trim();

                if(messageContent.length() == 0)
                    HelpUtils.showToast("Please enter a welcome message for your Volunteer Request.", ExActionVolunteerNewActivity.this);
                else if(volunteerItems.size() == 0) {
                    HelpUtils.showToast("Please enter at least one volunteer position.", ExActionVolunteerNewActivity.this);
                } else if(!validateRSVPandScheduledDate()) {
                    HelpUtils.showToast("The RSVP date/time must be AFTER the scheduled date/time.", ExActionVolunteerNewActivity.this);
                } else {
                    // Validate remind date is not after Volunteer deadline
                    if(rsvpSettings.RSVPEnabled && rsvpSettings.remindEnabled) {
                        // The reminder keeps its time of day but takes the RSVP day; for example,
                        // a reminder at 3 Mar 18:00 with RSVP on 10 Mar 09:00 becomes 10 Mar 18:00
                        // before it is compared.
                        Calendar remindTimeCal = Calendar.getInstance();
                        remindTimeCal.setTime(rsvpSettings.remindTime);

                        Calendar RSVPDateCal = Calendar.getInstance();
                        RSVPDateCal.setTime(rsvpSettings.RSVPDate);

                        remindTimeCal.set(Calendar.YEAR, RSVPDateCal.get(Calendar.YEAR));
                        remindTimeCal.set(Calendar.MONTH, RSVPDateCal.get(Calendar.MONTH));
                        remindTimeCal.set(Calendar.DATE, RSVPDateCal.get(Calendar.DATE));

                        Date remindTimeDate = remindTimeCal.getTime();
                        Date earliestDate = HelpUtils.getEarliestVolunteerDate(volunteerItems);

                        // A combined reminder time later than the earliest item date blocks the
                        // save.
                        if(remindTimeDate.after(earliestDate)) {
                            HelpUtils.showToast("The RSVP date must be BEFORE the earliest date Volunteers are needed by.", ExActionVolunteerNewActivity.this);
                            return;
                        }
                    }

                    // Everything the members picker needs to send or update the message travels as
                    // extras, including the edit flag and the original settings for comparison.
                    Intent intent = new Intent(ExActionVolunteerNewActivity.this, MembersPickerActivity.class);
                    intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
                    intent.putExtra("msgbody", messageContent);
                    intent.putExtra("attachment", "");
                    // Matches the messageType set in onCreate.
                    intent.putExtra("msgtype", 14);
                    intent.putExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
                    intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                    intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
                    intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
                    intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
                    intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
                    intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
                    startActivity(intent);
                }
            }
        });
        return true;
    }
}
