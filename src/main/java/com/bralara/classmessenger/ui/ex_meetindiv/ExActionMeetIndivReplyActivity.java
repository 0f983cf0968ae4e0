/*
 * Lets a class member answer a timeslot meeting action message by choosing a timeslot, then saving
 * or deleting that response on the server. onCreate reads message.items either as the member's own
 * earlier choice (when editing a sent response) or as the offered timeslots, and it wires the
 * detail, class summary, save and delete clicks. setMessageData then loads everyone's choices into
 * meetIndivSummary and recomputes the count of open slots. The choice goes to
 * ExActionMeetIndivSelectActivity and comes back through onActivityResult only in editing mode.
 * replyButtonClicked passes the same four pieces of state (offered items, summary, choice,
 * showClassSummary) to ExActionMeetIndivEnterCommentActivity.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetIndivReplyActivity extends ExActionReplyActivity {
    private final String TAG = "ExActionMeetIndivReply";
    /**
     * Request code for the selector launched from the detail text in editing mode;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_COMPLETE_MEET_INDIV_REQUEST = 1;
    private static ExActionMeetIndivReplyActivity instance;
    /**
     * Gives other screens the live instance; it may return null once the current instance has been
     * destroyed.
     */
    public static ExActionMeetIndivReplyActivity getInstance(){ return instance; }

    private TextView meetIndivItemsTextDetail;
    /**
     * Current choice, replaced by onActivityResult and reset to origMeetIndivItemSelected when
     * editing is disabled or a save is rejected because the slot was taken.
     */
    private MeetIndivItem meetIndivItemSelected;
    private ArrayList<MeetIndivItem> meetIndivItems;
    /**
     * Every member's choices, filled by setMessageData and refilled from a rejected save's
     * actionSummary; used to count open slots and passed to the selector screens.
     */
    private ArrayList<MeetIndivItem> meetIndivSummary;
    /**
     * Parsed a second time from the same message.items, so it is the value restored when an edit
     * is abandoned or a chosen slot turns out to be taken.
     */
    private MeetIndivItem origMeetIndivItemSelected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before calling super.onCreate so the value is already in place while the
        // parent's onCreate runs.
        this.contentView = R.layout.activity_ex_action_survey_reply;
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivReply");

        // Each onCreate replaces the static reference. onDestroy clears it if it still points here.
        instance = this;

        // Both lists start empty so later code never sees null; when editing a sent response
        // meetIndivItems stays empty until setMessageData reads the action's items.
        meetIndivItems = new ArrayList<MeetIndivItem>();
        meetIndivSummary = new ArrayList<MeetIndivItem>();

        TextView title = (TextView) findViewById(R.id.title);
        final ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView meetIndivItemsText = (TextView) findViewById(R.id.textViewCompleteAction);
        meetIndivItemsTextDetail = (TextView) findViewById(R.id.textViewCompleteActionDetail);
        TextView classSummaryText = (TextView) findViewById(R.id.textViewClassSummary);
        Button saveButton = (Button) findViewById(R.id.buttonSave);
        Button deleteResponseButton = (Button) findViewById(R.id.buttonDeleteResponse);

        icon.setImageResource(R.drawable.actionsmenu_meetme);

        // When editing a sent response, message.items holds this member's own choice; otherwise it
        // holds the list of offered timeslots.
        if(editingSentResponse){
            title.setText("Timeslot Meeting Response");
            meetIndivItemSelected = JsonUtil.parseJSONMeetIndivItemSelected(message.items);
            origMeetIndivItemSelected = JsonUtil.parseJSONMeetIndivItemSelected(message.items);
        } else {
            title.setText(R.string.title_activity_ex_action_meetindiv_reply);
            meetIndivItems = JsonUtil.parseJSONMeetIndivItems(message.items);
        }
        meetIndivItemsText.setText("Meeting Times");

        if(editingSentResponse) {
            meetIndivItemsTextDetail.setText((editingMode) ? "Edit" : meetIndivItemSelected.getItemDateDisplay());
        } else {
            if(meetIndivItemSelected != null) {
                meetIndivItemsTextDetail.setText(meetIndivItemSelected.getItemDateDisplay());
            }else {
                // meetIndivSummary was just created empty, so this first count is simply the
                // number of offered slots. setMessageData recounts once the summary is loaded.
                // Example: 5 slots and 2 summary entries that are selected with a member id shows
                // "3 available".
                int numAvailable = meetIndivItems.size();
                for (MeetIndivItem meetIndivItem : meetIndivSummary) {
                    if (meetIndivItem.itemSelected && meetIndivItem.classMemberID.length()>0) numAvailable--;
                }
                meetIndivItemsTextDetail.setText("" + numAvailable + " available");
            }
        }

        meetIndivItemsTextDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blocked requester stops the selector from opening at all, and pushView is not
                // reached.
                if(requesterIsBlocked){
                    HelpUtils.showToast("This person is not accepting incoming " +
                            "messages right now.", ExActionMeetIndivReplyActivity.this);
                    return;
                }

                Intent i = new Intent(ExActionMeetIndivReplyActivity.this, ExActionMeetIndivSelectActivity.class);
                i.putExtra("message", message);
                i.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
                i.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItemSelected);
                i.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                // The selector returns a result only in editing mode; when viewing a sent response
                // outside editing mode it opens read-only.
                i.putExtra("com.bralara.classmessenger.return_intent", (editingSentResponse && editingMode));
                i.putExtra("com.bralara.classmessenger.read_only_mode", (editingSentResponse && !editingMode));
                if(editingSentResponse && editingMode){
                    // A choice of noneWork or dontNeedToMeet passes the summary unchanged.
                    if(meetIndivItemSelected.noneWork || meetIndivItemSelected.dontNeedToMeet) {
                        i.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
                    } else {
                        // Each entry is copied, so clearing classMemberID on the copy leaves
                        // meetIndivSummary itself unchanged. As a result, this member's own
                        // current slot shows as open in the selector and can be picked again.
                        ArrayList<MeetIndivItem> adjustedMeetIndivSummary = new ArrayList<MeetIndivItem>();
                        for (MeetIndivItem meetIndivSummaryItem : meetIndivSummary) {
                            MeetIndivItem meetIndivItem = new MeetIndivItem(meetIndivSummaryItem);
                            if (meetIndivItem.classMemberID.length() > 0 && meetIndivItem.classMemberID.equals(
                                    ApplicationController.getCurClassMember().classmemberid)) {
                                // Convert own selected timeslots back to unselected.
                                meetIndivItem.classMemberID = "";
                            }
                            adjustedMeetIndivSummary.add(meetIndivItem);
                        }
                        i.putExtra("com.bralara.classmessenger.class_summary", adjustedMeetIndivSummary);
                    }
                    // Only this branch waits for a result; the other branch's startActivity never
                    // reaches onActivityResult.
                    startActivityForResult(i, REQUEST_COMPLETE_MEET_INDIV_REQUEST);
                }else {
                    i.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
                    startActivity(i);
                }
                pushView();
            }
        });

        classSummaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same selector in class summary mode with the thread's root message id.
                // No blocked check is made here.
                Intent i = new Intent(ExActionMeetIndivReplyActivity.this, ExActionMeetIndivSelectActivity.class);
                i.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
                i.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItemSelected);
                i.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
                i.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                i.putExtra("com.bralara.classmessenger.is_class_summary", true);
                i.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(i);
                pushView();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in the shared ApplicationController field, and each callback
                // dismisses it only if that field is non-null.
                ApplicationController.progress = new ProgressDialog(ExActionMeetIndivReplyActivity.this);
                ApplicationController.progress.setMessage("Updating timeslot meeting response...");
                ApplicationController.progress.show();
                HashMap<String,String> params = new HashMap<String, String>();
                // Saving is keyed by the thread's root message id, while deleting uses
                // message.msgid.
                params.put("msgid", message.rootmsgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                params.put("msgbody", messageContentEdit.getText().toString().trim());
                // The current choice is serialized as JSON together with this member's id and sent
                // as a string.
                params.put("items", JsonUtil.getJSONObjectFromMeetIndivItemSelected(meetIndivItemSelected,
                        ApplicationController.getCurClassMember().classmemberid).toString());

                CMNetworking cmn = new CMNetworking(ExActionMeetIndivReplyActivity.this);
                cmn.respondToMWMIndivAction(params, new com
                        .android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(ApplicationController.progress!=null) ApplicationController.progress.dismiss();

                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if(jsonResponse.has("error")) {
                                String errorString = jsonResponse.getString("error");
                                // Only this error text triggers a refresh of local state; any
                                // other error text goes to the generic API error message.
                                if(errorString.contains("Timeslot no longer available")) {
                                    HelpUtils.showToast("The timeslot you selected has been taken.",
                                            ExActionMeetIndivReplyActivity.this);
                                    if(jsonResponse.has("actionSummary")){
                                        // Cleared first so the list holds only the summary the
                                        // server just returned.
                                        meetIndivSummary.clear();
                                        JsonUtil.parseJSONMeetIndivSummary(jsonResponse
                                                .getString("actionSummary"), meetIndivSummary);
                                        meetIndivItemSelected = origMeetIndivItemSelected;
                                    }
                                    if(jsonResponse.has("actionItems")) {
                                        meetIndivItems = JsonUtil.parseJSONMeetIndivItems(
                                                jsonResponse.getString("actionItems"));
                                    }
                                } else {
                                    CMServiceErrorHelper.showAPIErrorMsg(errorString,
                                            ExActionMeetIndivReplyActivity.this);
                                }
                                // Any error keeps the user on this screen; the success navigation
                                // below is skipped.
                                return;
                            }
                        }catch(JSONException e){}
                        // On success, opens MessageActivity (msg_type 0 with this member's id),
                        // then finishes the live ActionMessageActivity if there is one and this
                        // screen.
                        Intent i = new Intent(ExActionMeetIndivReplyActivity.this, MessageActivity.class);
                        i.putExtra("msg_type", 0);
                        i.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(i);
                        if(ActionMessageActivity.getInstance()!=null) ActionMessageActivity.getInstance().finish();
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures are logged, the dialog is dismissed, and a generic
                        // message is shown; the screen stays open so the user can retry.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToMWMIndivAction: " + error.getMessage());
                        if(ApplicationController.progress!=null) ApplicationController.progress.dismiss();
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivReplyActivity.this);
                    }
                });
            }
        });

        deleteResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationController.progress = new ProgressDialog(ExActionMeetIndivReplyActivity.this);
                ApplicationController.progress.setMessage("Deleting timeslot meeting response...");
                ApplicationController.progress.show();
                HashMap<String,String> params = new HashMap<String, String>();
                // Deletion targets message.msgid and this member's id; no items are sent.
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                CMNetworking cmn = new CMNetworking(ExActionMeetIndivReplyActivity.this);
                cmn.cancelMWMIndivResponse(params, new com
                        .android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(ApplicationController.progress!=null) ApplicationController.progress.dismiss();

                        // Same handling as save: any server error keeps this screen open, and
                        // unparsable responses count as success.
                        try {
                            JSONObject jsonResponse = new JSONObject(response);

                            if(jsonResponse.has("error")) {
                                String errorString = jsonResponse.getString("error");
                                CMServiceErrorHelper.showAPIErrorMsg(errorString,
                                        ExActionMeetIndivReplyActivity.this);
                                return;
                            }
                        }catch(JSONException e){}

                        Intent i = new Intent(ExActionMeetIndivReplyActivity.this, MessageActivity.class);
                        i.putExtra("msg_type", 0);
                        i.putExtra("classmember_id", ApplicationController
                                .getCurClassMember().classmemberid);
                        startActivity(i);
                        if(ActionMessageActivity.getInstance()!=null) ActionMessageActivity.getInstance().finish();
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from cancelMWMIndivResponse: " + error.getMessage());
                        if(ApplicationController.progress!=null) ApplicationController.progress.dismiss();
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivReplyActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // A newer screen's onCreate may already have replaced the reference before this one is
        // destroyed; clearing it unconditionally would null that newer instance.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, so the choice and detail text keep their earlier values.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_COMPLETE_MEET_INDIV_REQUEST) {
                // The selector's returned item becomes the choice sent by the next save.
                meetIndivItemSelected = (MeetIndivItem) data.getParcelableExtra(
                        "com.bralara.classmessenger.action_message_item");
                meetIndivItemsTextDetail.setText(meetIndivItemSelected.getItemDateDisplay());
            }
        }
    }

    @Override
    protected void replyButtonClicked(){
        // Outside editing mode, answering continues in the comment screen, which receives the
        // offered items, summary, current choice and showClassSummary.
        Intent i = new Intent(this, ExActionMeetIndivEnterCommentActivity.class);
        i.putExtra("message", message);
        i.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
        i.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
        i.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItemSelected);
        i.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
        startActivity(i);
        pushView();
    }

    @Override
    protected void editingModeEnabled(){
        // Entering editing mode changes only the label; the current choice is kept until the
        // selector returns a new one.
        meetIndivItemsTextDetail.setText("Edit");
    }

    @Override
    protected void editingModeDisabled(){
        // Leaving editing mode discards any choice returned by the selector and shows the original
        // choice again.
        meetIndivItemSelected = origMeetIndivItemSelected;
        meetIndivItemsTextDetail.setText(meetIndivItemSelected.getItemDateDisplay());
    }

    @Override
    protected void setMessageData(JSONObject messageData){
        try{
            // Fills meetIndivSummary from message.summary and adds to whatever the list already
            // holds.
            JsonUtil.parseJSONMeetIndivSummary(message.summary, meetIndivSummary);
            // Recounts open slots with the same rule as onCreate, since the summary is now loaded.
            // The count is shown only for a fresh reply with nothing chosen yet.
            if(!editingSentResponse && meetIndivItemSelected==null) {
                int numAvailable = meetIndivItems.size();
                for (MeetIndivItem meetIndivItem : meetIndivSummary) {
                    if (meetIndivItem.itemSelected && meetIndivItem.classMemberID.length()>0)
                        numAvailable--;
                }
                meetIndivItemsTextDetail.setText("" + numAvailable + " available");
            }

            if (messageData.has("action")) {
                JSONObject actionDataJSON = messageData.getJSONObject("action");
                // Only when editing a sent response are the offered timeslots taken from the
                // action data; a fresh reply already got them from message.items in onCreate.
                if (editingSentResponse) {
                    if (actionDataJSON.has("items")) {
                        meetIndivItems = JsonUtil.parseJSONMeetIndivItems(actionDataJSON.getString("items"));
                    }
                }
            }
        }catch(JSONException e) {
            // A JSON failure is only printed; any summary entries or counts already applied before
            // it remain in place.
            e.printStackTrace();
        }
    }
}
