/*
 * Lets a user build or edit the list of timeslots for an individual-meeting action message. The
 * list is a ListView of timeslot rows followed by "add" and "autofill" rows. The timeslot list
 * arrives in the launching intent, and the activity and its adapter share one ArrayList instance,
 * so additions and removals from either side are seen by both. In the local mode, adds and deletes
 * only change that list and Save returns it to the caller; when editingSentMessage is set, each
 * add, autofill and delete is first sent to the server, and the list changes only after a response
 * without an "error" key. New timeslots come back through onActivityResult from the single-item
 * editor, are rejected if their start time duplicates an existing one, and are inserted in
 * start-time order.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetIndivEditItemsActivity extends BaseActivity {

    /**
     * Tag under which the Crashlytics and Volley log lines from this screen are written.
     */
    private final String TAG="ExActionMeetIndivEditItems";

    /**
     * Identifier of the root message; only used in the sent-message mode, where it is sent as the
     * rootmsgid parameter and forwarded to the assign and reassign screens.
     */
    private String threadID;
    /**
     * Mode switch read once from the intent. True means the timeslots belong to an already sent
     * message, so list edits go through the server and the Save/Cancel action bar gives way to a
     * Cancel all Meetings footer. False, also the default when the extra is absent, means edits
     * stay local until Save.
     */
    private boolean editingSentMessage;
    /**
     * meetIndivItems is the editable timeslot list and is the same instance the adapter holds.
     * meetIndivSummary is only read, and is searched by start time to learn which timeslots are
     * filled and by which member and message.
     */
    private ArrayList<MeetIndivItem> meetIndivItems, meetIndivSummary;
    private ListView itemList;
    private EditItemsAdapter editItemsAdapter;
    /**
     * Request codes passed to startActivityForResult by addItem and matched in onActivityResult: 0
     * expects one timeslot back, 1 expects a list of autofilled timeslots.
     */
    private static final int REQUEST_ADD_MEET_INDIV_ITEM = 0, REQUEST_AUTOFILL_MEET_INDIV_ITEM=1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivEditItems");

        setContentView(R.layout.activity_action_item_selection);
        // Installs the local-mode action bar; in the sent-message mode a second customActionBar
        // call below replaces it.
        customActionBar(R.layout.abs_message_settings);

        // The list taken from the intent is later handed to the adapter as the same reference, so
        // adapter changes modify this very object.
        meetIndivItems=getIntent().getParcelableArrayListExtra(
                "com.bralara.classmessenger.action_message_items");
        meetIndivSummary=getIntent().getParcelableArrayListExtra(
                "com.bralara.classmessenger.class_summary");
        editingSentMessage=getIntent().getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);
        threadID=getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        TextView title=(TextView) findViewById(R.id.title);
        ImageView icon=(ImageView) findViewById(R.id.icon);
        itemList=(ListView) findViewById(R.id.listView);
        // The header, and in the sent-message mode the footer, are added before setAdapter at the
        // end of onCreate; ListView offsets past the header, so the adapter still sees the first
        // timeslot at position 0.
        View header=getLayoutInflater().inflate(R.layout.header_edit_meet_indiv_items, null);
        itemList.addHeaderView(header);
        TextView description = (TextView) findViewById(R.id.textViewDescription);

        title.setText(getResources().getString(R.string.title_activity_ex_action_meetindiv_new));
        icon.setImageResource(R.drawable.actionsmenu_meetme);

        itemList.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
        itemList.setDividerHeight(1);

        // Sent-message mode: swap the action bar and add a footer whose button cancels every
        // meeting instead of saving.
        if(editingSentMessage){
            customActionBar(R.layout.abs_more);

            View footer=getLayoutInflater().inflate(R.layout.footer_survey_edit_questions, null);
            itemList.addFooterView(footer);

            // The footer button's label and click handler are set here, overriding whatever the
            // footer layout defines.
            Button deleteButton =(Button) findViewById(R.id.buttonDelete);
            deleteButton.setText("Cancel all Meetings");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling is reported to the caller as a successful result carrying the
                    // cancel flag; no server call is made from this screen for it.
                    Intent returnIntent=new Intent();
                    returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", true);
                    ExActionMeetIndivEditItemsActivity.this.setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

            description.setText("Timeslots can be added or deleted. To assign an empty timeslot to a Member, or to edit a filled timeslot, just click it.");
        }

        // The adapter receives the activity's own list reference. This keeps itemExists, which
        // scans the activity field, in step with what the adapter adds and removes.
        editItemsAdapter = new EditItemsAdapter(meetIndivItems, (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));
        itemList.setAdapter(editItemsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Save and cancel are wired only in the local mode; in the sent-message mode there is no
        // save step because each change was already sent when it was made.
        if(!editingSentMessage) {

            findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    ExActionMeetIndivEditItemsActivity.this.popView();
                }
            });

            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The adapter's list is the same instance passed in onCreate, so this
                    // assignment keeps the field pointing at the edited data.
                    meetIndivItems = editItemsAdapter.meetIndivItems;

                    // At least one timeslot is required before saving
                    if (meetIndivItems.size() == 0) {
                        HelpUtils.showToast("Please enter at least 1 timeslot.", ExActionMeetIndivEditItemsActivity.this);
                    } else {
                        Intent returnIntent = new Intent();
                        // The edited list goes back under the same extra key it was read from in
                        // onCreate.
                        returnIntent.putParcelableArrayListExtra(
                                "com.bralara.classmessenger.action_message_items", meetIndivItems);
                        ExActionMeetIndivEditItemsActivity.this.setResult(RESULT_OK, returnIntent);
                        finish();
                        ExActionMeetIndivEditItemsActivity.this.popView();
                    }
                }
            });
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as backing out of the editor, is ignored and the
        // list stays as it was.
        if(resultCode == Activity.RESULT_OK){
            if (requestCode == REQUEST_ADD_MEET_INDIV_ITEM) {
                final MeetIndivItem meetIndivItem = (MeetIndivItem) data.getParcelableExtra(
                        "com.bralara.classmessenger.action_message_item");

                // The duplicate check runs first in both modes, so a repeated start time is
                // neither sent to the server nor added locally.
                if (itemExists(meetIndivItem)){
                    HelpUtils.showToast("A timeslot with that start time already exists. " +
                            "Each timeslot must have a unique starting time.", this);
                }
                else if(editingSentMessage) {
                    // The progress dialog is kept in a shared static field on
                    // ApplicationController; the callbacks below dismiss whatever dialog that
                    // field holds when the response arrives.
                    ApplicationController.progress = new ProgressDialog(this);
                    ApplicationController.progress.setMessage("Adding Timeslot...");
                    ApplicationController.progress.show();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("rootmsgid", threadID);

                    try {

                        // The payload is a JSON object whose meetings array holds one item here,
                        // serialised into the timeslots form parameter; the autofill branch sends
                        // the same shape with several items.
                        JSONArray meetIndivItemsJSON = new JSONArray();

                        meetIndivItemsJSON.put(meetIndivItem.toJSON());

                        JSONObject meetIndivItemsContainerJSON = new JSONObject();
                        meetIndivItemsContainerJSON.put("meetings", meetIndivItemsJSON);

                        params.put("timeslots", meetIndivItemsContainerJSON.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // On a response without an error key, the timeslot is inserted in start-time
                    // order; on a network error nothing is added and a generic network message is
                    // shown.
                    CMNetworking cmn = new CMNetworking(this);
                    cmn.addMWMIndivTimeslots(params, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String rawResponse) {
                                    // The dialog is dismissed before parsing so it closes on every
                                    // path, including the early return for an error response.
                                    if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

                                    try {
                                        JSONObject response = new JSONObject(rawResponse);
                                        if(response.has("error")){
                                            HelpUtils.showToast("We cannot add the timeslot at this time. Please try again " +
                                                    "later or check your connection settings.", ExActionMeetIndivEditItemsActivity.this);
                                            return;
                                        }
                                    }
                                    catch (JSONException e) {
                                        // An unparseable response is treated as success
                                    }

                                    // addTimeslot re-sorts the list, so the new slot appears at
                                    // its chronological position rather than at the end.
                                    ExActionMeetIndivEditItemsActivity.this.editItemsAdapter.addTimeslot(meetIndivItem);
                                    editItemsAdapter.notifyDataSetChanged();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                                    VolleyLog.e(TAG, "error from addMWMIndivTimeslots: " + error.getMessage());

                                    if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                                    CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivEditItemsActivity
                                            .this);
                                }
                            });
                }
                else{
                    // Local mode inserts without contacting the server; the change only reaches
                    // the caller when Save returns the list.
                    editItemsAdapter.addTimeslot(meetIndivItem);
                    editItemsAdapter.notifyDataSetChanged();
                }
            }
            else if(requestCode==REQUEST_AUTOFILL_MEET_INDIV_ITEM){
                // The editor returns a whole list of generated timeslots under the same key the
                // caller uses for the full list.
                final ArrayList<MeetIndivItem> returnedMeetIndivItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");

                // If you're editing a sent message, call the API here
                // Otherwise, just add to the local list
                if(editingSentMessage){
                    // Start times already present are dropped before the request, so the server
                    // only receives slots that the list does not yet contain; the check compares
                    // against the list as it stood before this batch.
                    final ArrayList<MeetIndivItem> validMeetIndivItems = new ArrayList<>();

                    for(MeetIndivItem meetIndivItem:returnedMeetIndivItems){
                        if (!itemExists(meetIndivItem)){
                            validMeetIndivItems.add(meetIndivItem);
                        }
                    }

                    ApplicationController.progress = new ProgressDialog(this);
                    ApplicationController.progress.setMessage("Autofilling Timeslot...");
                    ApplicationController.progress.show();

                    HashMap<String, String> params = new HashMap<>();
                    params.put("rootmsgid", threadID);

                    try {

                        JSONArray meetIndivItemsJSON = new JSONArray();

                        for(MeetIndivItem meetIndivItem : validMeetIndivItems) {
                            meetIndivItemsJSON.put(meetIndivItem.toJSON());
                        }

                        JSONObject meetIndivItemsContainerJSON = new JSONObject();
                        meetIndivItemsContainerJSON.put("meetings", meetIndivItemsJSON);

                        params.put("timeslots", meetIndivItemsContainerJSON.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    CMNetworking cmn = new CMNetworking(this);
                    cmn.addMWMIndivTimeslots(params, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String rawResponse) {
                                    if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

                                    try {
                                        JSONObject response = new JSONObject(rawResponse);
                                        if(response.has("error")){
                                            HelpUtils.showToast("We cannot add the timeslots at this time. Please try again " +
                                                    "later or check your connection settings.", ExActionMeetIndivEditItemsActivity.this);
                                            return;
                                        }
                                    }
                                    catch (JSONException e) {
                                        // An unparseable response is treated as success
                                    }

                                    // Only the filtered items are added locally, matching what was
                                    // sent in the request.
                                    for (MeetIndivItem meetIndivItem : validMeetIndivItems){
                                        ExActionMeetIndivEditItemsActivity.this.editItemsAdapter.addTimeslot(meetIndivItem);
                                    }

                                    editItemsAdapter.notifyDataSetChanged();
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                                    VolleyLog.e(TAG, "error from addMWMIndivTimeslots: " + error.getMessage());

                                    if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                                    CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivEditItemsActivity
                                            .this);
                                }
                            });
                }
                else {
                    // Each returned slot is checked against the list as it grows. Returned 9:00,
                    // 9:30, 9:30 with an existing 9:00 therefore adds only the first 9:30, because
                    // the second one matches it.
                    for (MeetIndivItem meetIndivItem : returnedMeetIndivItems) {

                        if (!itemExists(meetIndivItem)) {
                            editItemsAdapter.addTimeslot(meetIndivItem);
                        }
                    }

                    // A single notify after the loop refreshes the view once for the whole batch.
                    editItemsAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Checks whether a timeslot with the same starting time already exists
    // We cannot have two timeslots with the same starting time
    private boolean itemExists(MeetIndivItem meetIndivItemToCheck){
        // Only start times (itemDate) are compared and durations are ignored, so a slot with the
        // same start but a different length still counts as existing. An empty list yields false.
        boolean itemExists = false;
        for(MeetIndivItem meetIndivItem:meetIndivItems){
            if (meetIndivItemToCheck.itemDate.compareTo(meetIndivItem.itemDate) == 0 ){
                itemExists = true;
                break;
            }
        }

        return itemExists;
    }

    /**
     * Returns the classMemberID of the first summary entry with the same start time and a
     * non-empty member ID, or an empty string when none matches; the reassign screen receives it
     * as the selected recipient.
     */
    private String getClassMemberIDForSelectedIndivItem(MeetIndivItem meetIndivItem){
        String classMemberID = "";

        for(MeetIndivItem summaryItem:meetIndivSummary) {

            if (meetIndivItem.itemDate.compareTo(summaryItem.itemDate) == 0 && summaryItem.classMemberID
                    .length() > 0) {

                classMemberID = summaryItem.classMemberID;
                break;
            }
        }

        return classMemberID;
    }

    /**
     * Same search as getClassMemberIDForSelectedIndivItem, but yields the messageID; the two
     * lookups run separately, so with several summary entries at one start time they can come from
     * different entries.
     */
    private String getMessageIDForSelectedIndivItem(MeetIndivItem meetIndivItem){
        String messageID = "";

        for(MeetIndivItem summaryItem:meetIndivSummary) {

            if (meetIndivItem.itemDate.compareTo(summaryItem.itemDate) == 0 && summaryItem.messageID
                    .length() > 0) {

                messageID = summaryItem.messageID;
                break;
            }
        }

        return messageID;
    }

    /**
     * Adapter over the shared timeslot list that appends two action rows, add and autofill, after
     * the timeslots while the list is below its cap.
     */
    private class EditItemsAdapter extends BaseAdapter {

        /**
         * MAX_MEET_INDIV_ITEMS caps the list at 60; at that size the action rows disappear, so no
         * more slots can be requested. The two type constants are the values getItemViewType
         * returns.
         */
        private static final int MAX_MEET_INDIV_ITEMS=60, TYPE_MEET_INDIV_ITEM=0, TYPE_ADD_ITEM=1;
        /**
         * Public so the save handler can read it; it is the same instance as the activity's
         * meetIndivItems.
         */
        public ArrayList<MeetIndivItem> meetIndivItems;
        private LayoutInflater inflater;

        public EditItemsAdapter(ArrayList<MeetIndivItem> meetIndivItems, LayoutInflater inflater){
            this.meetIndivItems = meetIndivItems;
            this.inflater=inflater;
        }

        @Override
        public int getItemViewType(int position) {

            // Every position past the last timeslot is an action row; getCount produces such
            // positions only while the list is below the cap.
            if(position<meetIndivItems.size()){
                return TYPE_MEET_INDIV_ITEM;
            }

            return TYPE_ADD_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Two row layouts are used, so ListView keeps a separate recycle pool per type, and
            // convertView in getView always matches the position's type.
            return 2;
        }

        @Override
        public int getCount() {

            // Worked example: 3 timeslots give 5 rows, with positions 0–2 as timeslots, 3 as add
            // and 4 as autofill. With 60 timeslots the count stays 60 and no action row is shown.
            int count=meetIndivItems.size();

            if(count<MAX_MEET_INDIV_ITEMS){
                count+=2;
            }

            return count;
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        /**
         * Row ids are just positions, so they shift when a timeslot is inserted or deleted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            ViewHolder holder;
            // A view is inflated only when there is nothing to recycle; the holder caches child
            // views in the tag so that recycled rows skip findViewById.
            if (convertView==null){
                holder= new ViewHolder();

                switch (type){
                    case TYPE_MEET_INDIV_ITEM:
                        convertView = inflater.inflate(R.layout.listrow_meet_indiv_item, parent, false);
                        holder.textViewItemText = (TextView) convertView.findViewById(R.id
                                .textViewItemText);
                        holder.selectItem = (CheckBox) convertView.findViewById(R.id
                                .checkboxSelectItem);
                        holder.duration = (TextView) convertView.findViewById(R.id.textViewDuration);
                        holder.durationDisplay = (TextView) convertView.findViewById(R.id
                                .textViewDurationDisplay);
                        holder.member = (TextView) convertView.findViewById(R.id.textViewMember);
                        holder.memberDisplay = (TextView) convertView.findViewById(R.id
                                .textViewMemberDisplay);
                        holder.sectionTitle = (RelativeLayout) convertView.findViewById(R.id
                                .sectionTitle);
                        holder.sectionListRow = (LinearLayout) convertView.findViewById(R.id
                                .sectionListRow);
                        holder.actionButton = (ImageButton) convertView.findViewById(R.id
                                .buttonDelete);
                        break;
                    default:
                        // Action rows use the add-row layout, so only the text, action button and
                        // help button are looked up; the holder's other fields stay null for this
                        // type.
                        convertView = inflater.inflate(R.layout.listrow_add_question, parent, false);
                        holder.textViewItemText = (TextView) convertView.findViewById(R.id
                                .textViewAddItem);
                        holder.actionButton = (ImageButton) convertView.findViewById(R.id
                                .actionButton);
                        holder.helpButton=(ImageButton) convertView.findViewById(R.id.imageButtonHelp);
                        break;
                }

                convertView.setTag(holder);
            }
            else{
                holder=(ViewHolder) convertView.getTag();
            }

            if(type==TYPE_MEET_INDIV_ITEM) {
                final MeetIndivItem meetIndivItem = meetIndivItems.get(position);

                // Member fields and the checkbox are hidden first because a recycled row may still
                // show them from an earlier bind; they are shown again below only in the
                // sent-message mode.
                holder.member.setVisibility(View.GONE);
                holder.memberDisplay.setVisibility(View.GONE);
                holder.selectItem.setVisibility(View.GONE);

                // The label shows the abbreviated weekday, abbreviated month and day number, then
                // a 12-hour time with an AM/PM marker, joined by " @ "; both formatters use the
                // device's default locale.
                SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
                String dateString = displayDateFormat.format(meetIndivItem.itemDate);

                SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
                String timeString = displayDateFormat1.format(meetIndivItem.itemDate);

                holder.textViewItemText.setText(dateString + " @ " + timeString);
                holder.durationDisplay.setText(meetIndivItem.itemDuration + " minutes");

                // The delete button stores its row position in its tag, and the listener reads the
                // tag at click time, so a recycled view deletes the position of its latest bind.
                holder.actionButton.setTag(position);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer index = (Integer) v.getTag();
                        deleteItem(index);
                    }
                });
                // Making the button non-focusable keeps the surrounding list row able to take
                // focus and clicks.
                holder.actionButton.setFocusable(false);

                // If you're editing a sent message, show the member section
                // headers and set the texts
                if (editingSentMessage) {

                    holder.member.setVisibility(View.VISIBLE);
                    holder.selectItem.setVisibility(View.VISIBLE);

                    // Filled slots, as reported by the summary, get a checked box, a darker header
                    // and the member's name; open slots get an unchecked box, a blue header and
                    // "Available".
                    if (HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem)) {
                        holder.selectItem.setChecked(true);
                        holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color
                                .cm_darker_gray));

                        holder.member.setText("Meeting with:");
                        holder.memberDisplay.setVisibility(View.VISIBLE);
                        holder.memberDisplay.setText(HelpUtils
                                .getClassMemberNameForSelectedMeetIndivItem(meetIndivSummary,
                                        meetIndivItem));
                    } else {

                        holder.selectItem.setChecked(false);
                        holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color
                                .cm_blue));

                        holder.memberDisplay.setVisibility(View.GONE);
                        holder.member.setText("Available");
                    }

                    // The checkbox works as a navigation control: it opens the reassign screen for
                    // a filled slot or the assign screen for an open one, then finishes this
                    // screen.
                    holder.selectItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (editingSentMessage) {
                                // The list is read again at click time, and positions no longer
                                // inside it are ignored.
                                if (position<meetIndivItems.size()) {

                                    MeetIndivItem meetIndivItem = meetIndivItems.get(position);

                                    if (HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem)) {
                                        // Reassigning gets the full timeslot list, the summary and
                                        // the member and message IDs found for this slot's start
                                        // time; assigning only gets the thread and the slot.
                                        Intent intent = new Intent(ExActionMeetIndivEditItemsActivity.this,
                                                ExActionMeetIndivReassignActivity.class);
                                        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                                        intent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItem);
                                        intent.putParcelableArrayListExtra(
                                                "com.bralara.classmessenger.action_message_items", meetIndivItems);
                                        intent.putParcelableArrayListExtra(
                                                "com.bralara.classmessenger.class_summary", meetIndivSummary);
                                        intent.putExtra("com.bralara.classmessenger.selected_recipient_id",
                                                getClassMemberIDForSelectedIndivItem(meetIndivItem));
                                        intent.putExtra("com.bralara.classmessenger.selected_message_id",
                                                getMessageIDForSelectedIndivItem(meetIndivItem));
                                        startActivity(intent);
                                        ExActionMeetIndivEditItemsActivity.this.pushView();

                                        // This screen finishes instead of waiting for a result
                                        // from the opened screen.
                                        finish();
                                    } else {
                                        Intent intent = new Intent(ExActionMeetIndivEditItemsActivity.this,
                                                ExActionMeetIndivAssignActivity.class);
                                        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                                        intent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItem);
                                        startActivity(intent);
                                        ExActionMeetIndivEditItemsActivity.this.pushView();

                                        finish();
                                    }
                                }
                            }
                        }
                    });
                }
            }
            else if (type==TYPE_ADD_ITEM){
                // Repeats getCount's rule: action rows exist only at positions size and size+1
                // while under the cap.
                if((position==meetIndivItems.size() || position==meetIndivItems.size()+1) && meetIndivItems.size()<MAX_MEET_INDIV_ITEMS) {
                    if (position == meetIndivItems.size()) {

                        holder.textViewItemText.setText("Add a new timeslot");
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addItem(false);
                            }
                        });

                        // Help button visibility is set on both action rows because the two rows
                        // can recycle each other's views.
                        holder.helpButton.setVisibility(View.GONE);
                    }
                    else if(position == meetIndivItems.size()+1){
                        holder.textViewItemText.setText("Autofill new timeslots");
                        holder.actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addItem(true);
                            }
                        });

                        holder.helpButton.setVisibility(View.VISIBLE);
                        holder.helpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Uri adress = Uri.parse("https://www.meetings-app.example/faqs/what-is-a-timeslot-meeting/");
                                Intent browser = new Intent(Intent.ACTION_VIEW, adress);
                                startActivity(browser);
                            }
                        });
                    }
                }
            }

            return convertView;
        }

        /**
         * Holds the child views of either row layout; fields that a layout does not use stay null.
         */
        private class ViewHolder{
            public TextView textViewItemText, member, memberDisplay, summary, duration,
                    durationDisplay;
            public ImageButton actionButton, helpButton;
            public CheckBox selectItem;
            public RelativeLayout sectionTitle;
            public LinearLayout sectionListRow;
        }

        /**
         * In local mode the row is removed at once. In sent-message mode the last remaining slot
         * cannot be removed; otherwise a confirmation dialog is worded by whether the slot is
         * filled, and the slot is removed only after the server accepts the removal.
         */
        private void deleteItem(final int position){
            if (editingSentMessage) {

                if(meetIndivItems.size()==1){
                    HelpUtils.showToast("The last timeslot cannot be removed.", ExActionMeetIndivEditItemsActivity.this);
                    return;
                }

                final MeetIndivItem meetIndivItem = meetIndivItems.get(position);
                String title, message;

                if (HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem)) {
                    title = "Delete Filled Timeslot";
                    message = "This timeslot will be removed and the Member will be asked to choose a new " +
                            "timeslot. Do you want to continue?";
                } else {
                    title = "Delete Timeslot";
                    message = "This timeslot will be removed and Members will no longer be able to select " +
                            "it. Do you want to continue?";
                }

                AlertDialog.Builder deleteAlertDialog = new AlertDialog.Builder(ExActionMeetIndivEditItemsActivity.this);
                deleteAlertDialog.setTitle(title);
                deleteAlertDialog.setMessage(message);
                // Cancel does nothing beyond the dialog's own dismissal.
                deleteAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                deleteAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ApplicationController.progress = new ProgressDialog(ExActionMeetIndivEditItemsActivity.this);
                        ApplicationController.progress.setMessage("Deleting Timeslot...");
                        ApplicationController.progress.show();

                        HashMap<String, String> params = new HashMap<>();
                        // The server identifies the slot by the thread, the current class's member
                        // ID and the slot's start time as returned by getEpoch.
                        params.put("rootmsgid", threadID);
                        params.put("classmemberid", ApplicationController.getCurClass().classmemberid);
                        params.put("starttimeepoch", String.valueOf(meetIndivItem.getEpoch()));

                        CMNetworking cmn = new CMNetworking(ExActionMeetIndivEditItemsActivity.this);
                        cmn.removeMWMIndivTimeslot(params, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String rawResponse) {
                                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

                                        try {
                                            JSONObject response = new JSONObject(rawResponse);
                                            if(response.has("error")){
                                                HelpUtils.showToast("We cannot remove the timeslot at this time. Please try again " +
                                                        "later or check your connection settings.", ExActionMeetIndivEditItemsActivity.this);
                                            }
                                            else {
                                                meetIndivItems.remove(position);
                                                // This notifyDataSetChanged is the adapter's own,
                                                // since the callback runs inside EditItemsAdapter.
                                                notifyDataSetChanged();
                                            }
                                        }
                                        catch (JSONException e) {
                                            // An unparseable response leaves the list unchanged
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                                        VolleyLog.e(TAG, "error from removeMWMIndivTimeslot: " + error.getMessage());

                                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivEditItemsActivity
                                                .this);
                                    }
                                });
                    }
                });
                deleteAlertDialog.show();
            }

            else{
                // Local mode allows removing down to zero slots; Save then refuses with a toast
                // until at least one is added.
                meetIndivItems.remove(position);
                notifyDataSetChanged();
            }
        }

        /**
         * Both action rows open the same single-item editor. The autofill extra and the request
         * code differ, and the request code decides which branch of onActivityResult handles the
         * reply.
         */
        private void addItem(boolean autofill){
            Intent intent=new Intent(ExActionMeetIndivEditItemsActivity.this, ExActionMeetIndivEditItemActivity.class);
            intent.putExtra("com.bralara.classmessenger.autofill", autofill);
            if(autofill){
                startActivityForResult(intent, REQUEST_AUTOFILL_MEET_INDIV_ITEM);
            }
            else {
                startActivityForResult(intent, REQUEST_ADD_MEET_INDIV_ITEM);
            }

            ExActionMeetIndivEditItemsActivity.this.pushView();
        }

        /**
         * Appending then sorting keeps the list ascending by itemDate after every insert. Callers
         * run itemExists first, so equal start times do not reach here; Collections.sort is
         * stable, so equal elements would keep their order.
         */
        public void addTimeslot(MeetIndivItem meetIndivItem){
            meetIndivItems.add(meetIndivItem);

            Collections.sort(meetIndivItems, new Comparator<MeetIndivItem>() {
                @Override
                public int compare(MeetIndivItem meetIndivItem, MeetIndivItem anotherMeetIndivItem) {
                    return meetIndivItem.itemDate.compareTo(anotherMeetIndivItem.itemDate);
                }
            });
        }
    }
}
