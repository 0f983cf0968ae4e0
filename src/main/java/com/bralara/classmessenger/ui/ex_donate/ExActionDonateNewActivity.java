/*
 * Builds the compose screen for a donation request (message type 11) on top of the shared
 * action-message screen, with its own icon, title and hint. It tracks three values: the list of
 * donation items, a flag that lets members add their own items, and the date the items are needed.
 * onCreate fills them from the message being edited, or sets a default date for a new message. The
 * action row sends them to the item editor, and its result replaces all three. The save button
 * checks them and passes everything to the members picker.
 */
package com.bralara.classmessenger.ui.ex_donate;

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
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionNewActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionDonateNewActivity extends ExActionNewActivity{

    private final String TAG          = "ExActionDonateNew";
    /**
     * Holds the most recently created instance; getInstance returns null until onCreate has run
     * once, and again once that instance is destroyed.
     */
    private static ExActionDonateNewActivity instance;

    /**
     * Sent to the editor and on save; onActivityResult swaps in the list the editor returns, so
     * this may be a new list object afterwards.
     */
    private ArrayList<DonateItem>      donateItems;
    /**
     * Stays null when an edited message has no needItemsDate or it fails to parse.
     */
    private Date                      donateDate;
    private boolean                   membersCanCreate;

    /**
     * Both the slot of the "Items Needed" row in messageOptions and the request code for the item
     * editor, so onActivityResult can match the result to that row.
     */
    private static final int DONATE_ITEM_INDEX = 0;

    public static ExActionDonateNewActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so they are already in place when the parent's setup
        // runs.
        contentView = R.layout.activity_ex_action_orderform_new;
        messageType = 11;
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionDonateNew");

        instance = this;
        // Locate the title image and set it
        donateItems = new ArrayList<>();
        // A new message starts with member-created items off until the settings or the editor turn
        // them on.
        membersCanCreate = false;
        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        textMessageContent.setHint("Enter a short welcome message for your Donation Request");
        icon.setImageResource(R.drawable.actionsmenu_donate);
        title.setText(R.string.title_activity_action_donate_new);

        if (editingMessage) {
            try {
                // Each element becomes a DonateItem; a JSONException stops the loop and skips the
                // settings below, keeping whatever items were parsed so far.
                JSONArray donateItemsJSON = new JSONArray(editingMessageData.items);
                for(int i = 0; i < donateItemsJSON.length(); i++) {
                    JSONObject donateItemJSON = donateItemsJSON.getJSONObject(i);
                    DonateItem donateItem = new DonateItem(donateItemJSON, false);
                    donateItems.add(donateItem);
                }
                if (editingMessageData.actionsettings != null &&
                        editingMessageData.actionsettings.length() > 0) {
                    JSONObject actionSettingsJSON = new JSONObject(editingMessageData.actionsettings);
                    if (actionSettingsJSON.has("allowuseritems")) {
                        // Only the exact string "on" enables member items; any other value leaves
                        // the flag false.
                        membersCanCreate = actionSettingsJSON.getString("allowuseritems").equals("on");
                    }
                    if (actionSettingsJSON.has("needItemsDate")) {
                        String needItemsDate = actionSettingsJSON.getString("needItemsDate");
                        // The stored date is read as UTC, so the resulting Date is the same
                        // instant shown later in the device's local zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            donateDate = simpleDateFormat.parse(needItemsDate);
                        } catch(ParseException e) {
                            // A bad date string is only logged, so donateDate stays null.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Calendar cal = Calendar.getInstance();
            // A new message defaults to two hours ahead, so a message started at 9:15 gets an
            // items-needed time of 11:15.
            cal.add(Calendar.HOUR, 2);
            donateDate = cal.getTime();
        }

        // The row shows "Edit" once there is at least one item or members may add their own; an
        // empty list with the flag off shows "Create".
        String itemDetail = "Create";
        if (donateItems.size() > 0 || membersCanCreate)
            itemDetail = "Edit";
        Pair<String, String> item = new Pair<>("Items Needed", itemDetail);
        // Replaces the row's label and then notifies the adapter so the list redraws.
        messageOptions.set(DONATE_ITEM_INDEX, item);
        messageOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static field only if it still points at this activity, so destroying an older
        // instance leaves a newer one reachable.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled editor leaves items, flag and date unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == DONATE_ITEM_INDEX) {
                // These extra keys must match the ones actionRowClicked writes.
                donateItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
                membersCanCreate = data.getBooleanExtra("com.bralara.classmessenger.members_can_create", false);
                donateDate = (Date)data.getSerializableExtra("com.bralara.classmessenger.donate_date");
                String itemDetail = "Create";
                if (donateItems.size() > 0 || membersCanCreate)
                    itemDetail = "Edit";
                Pair<String, String> item = new Pair<>("Items Needed", itemDetail);
                messageOptions.set(DONATE_ITEM_INDEX, item);

                // The RSVP deadline follows the items-needed date only while the user has not set
                // RSVP themselves; each copy is a fresh Date so changing it later leaves
                // donateDate alone.
                if (!RSVPSetByUser && rsvpSettings.RSVPEnabled) {
                    rsvpSettings.RSVPDate = new Date(donateDate.getTime());
                    rsvpSettings.remindTime = new Date(donateDate.getTime());
                    updateRSVPDateDisplay();
                }

                messageOptionsAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void actionRowClicked() {
        Intent intent = new Intent(this, ExActionDonateEditItemsActivity.class);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", donateItems);
        intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
        intent.putExtra("com.bralara.classmessenger.donate_date", donateDate);
        // DONATE_ITEM_INDEX is the request code, so the result is handled by the check in
        // onActivityResult.
        startActivityForResult(intent, DONATE_ITEM_INDEX);
        pushView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The save handler is attached each time the menu is built, replacing any earlier listener
        // on the same button.
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and the first one that fails shows a toast and stops
                // the save.
                String messageContent = textMessageContent.getText().toString().trim();
                if (messageContent.length() == 0) {
                    HelpUtils.showToast("Please enter a welcome message for your Donation Request.",
                            ExActionDonateNewActivity.this);
                    return;
                }
                // An empty item list is allowed only when members may enter their own items.
                if (donateItems.size() == 0 && !membersCanCreate) {
                    HelpUtils.showToast("Please enter at least 1 item, or allow Members to enter their own items.",
                            ExActionDonateNewActivity.this);
                    return;
                }
                if (!validateRSVPandScheduledDate()) {
                    HelpUtils.showToast("The RSVP date/time must be AFTER the scheduled date/time.",
                            ExActionDonateNewActivity.this);
                    return;
                }

                // The reminder moment takes its time of day from remindTime and its calendar date
                // from RSVPDate; a 18:00 reminder with an RSVP date of the 3rd is checked as 18:00
                // on the 3rd, and the save is refused if that falls after donateDate.
                if (rsvpSettings.RSVPEnabled && rsvpSettings.remindEnabled) {
                    Calendar remindTimeCal = Calendar.getInstance();
                    remindTimeCal.setTime(rsvpSettings.remindTime);
                    Calendar RSVPDateCal = Calendar.getInstance();
                    RSVPDateCal.setTime(rsvpSettings.RSVPDate);
                    remindTimeCal.set(Calendar.YEAR, RSVPDateCal.get(Calendar.YEAR));
                    remindTimeCal.set(Calendar.MONTH, RSVPDateCal.get(Calendar.MONTH));
                    remindTimeCal.set(Calendar.DAY_OF_MONTH, RSVPDateCal.get(Calendar.DAY_OF_MONTH));

                    Date remindTimeDate = remindTimeCal.getTime();

                    if (remindTimeDate.after(donateDate)) {
                        HelpUtils.showToast("The RSVP date must be BEFORE the date that the donation items are needed.",
                                ExActionDonateNewActivity.this);
                        return;
                    }
                }
                // Everything the picker needs to send or update the message goes along as extras;
                // msgtype 11 matches the messageType set in onCreate.
                Intent intent = new Intent(ExActionDonateNewActivity.this, MembersPickerActivity.class);
                // put extras
                intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
                intent.putExtra("msgbody", messageContent);
                // A donation request carries no attachment, so an empty string is sent.
                intent.putExtra("attachment", "");
                intent.putExtra("msgtype", 11);

                // Same keys as the editor uses, so the item data is passed under one set of names.
                intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
                intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
                intent.putExtra("com.bralara.classmessenger.donate_date", donateDate);
                intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
                intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
                // The editing flag and data let the picker tell an update of an existing message
                // from a new one, with originalMessageSettings kept for comparison.
                intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
                intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
                intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);

                startActivity(intent);
            }
        });
        return true;
    }

}
