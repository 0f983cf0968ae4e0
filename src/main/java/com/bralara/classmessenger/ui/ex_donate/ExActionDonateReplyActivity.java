/*
 * Lets a class member answer a donation request: it lists the request's items, opens a selection
 * screen to pick items and quantities, and then saves or deletes the member's response through
 * CMNetworking. The item list comes from message.items, and for an edited response it is split
 * into the request's items and items the member entered. When setMessageData runs, it fills the
 * class-wide totals, merges fresh item data with the member's earlier choices and reads the
 * request settings. The original* lists are copies taken when a sent response is loaded, and
 * leaving edit mode restores them. The save and delete calls show a shared progress dialog, and on
 * success both go back to the message list.
 */
package com.bralara.classmessenger.ui.ex_donate;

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
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionDonateReplyActivity extends ExActionReplyActivity {
    /**
     * Request code for the selection screen when it is opened to change an already-sent response;
     * onActivityResult only reads returned items for this code.
     */
    private static final int REQUEST_COMPLETE_DONATION_REQUEST = 1;
    private final String TAG = "ExActionDonateReply";
    /**
     * Static handle to a live instance, so other screens can reach it through getInstance().
     */
    private static ExActionDonateReplyActivity instance;

    public static ExActionDonateReplyActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced this one, so the field is cleared only when
        // it still points here.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Stays false unless the request settings hold "allowuseritems" with the exact value "on".
     */
    private boolean membersCanCreate;
    private Date needItemsDate;
    private TextView donateItemsTextDetail;
    /**
     * True when the selection screen reported that nothing was chosen; it drives the default
     * "cannot donate" message body.
     */
    private boolean noneSelected;

    /**
     * The request's items, each carrying its own selection flag and quantity being donated;
     * summary entries are matched to these items by position.
     */
    private ArrayList<DonateItem> donateItems;
    /**
     * Snapshot used by editingModeDisabled to restore the items; new ArrayList copies the list but
     * holds the same DonateItem objects.
     */
    private ArrayList<DonateItem> originalDonateItems;
    /**
     * Class-wide donation totals per item, with itemSummary holding a numeric string.
     */
    private ArrayList<DonateItem> donateSummary;
    private ArrayList<DonateItem> originalMemberEnteredItems;
    private ArrayList<DonateItem> memberEnteredItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reuses the survey reply layout, and it is assigned before super.onCreate is called.
        contentView = R.layout.activity_ex_action_survey_reply;
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionDonateReply");
        // getInstance() returns the most recently created instance, until that instance is
        // destroyed.
        instance = this;

        donateItems = new ArrayList<>();
        donateSummary = new ArrayList<>();
        memberEnteredItems = new ArrayList<>();
        noneSelected = false;

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        TextView donateItemsText = (TextView) findViewById(R.id.textViewCompleteAction);
        donateItemsTextDetail = (TextView) findViewById(R.id.textViewCompleteActionDetail);
        TextView classSummaryText = (TextView) findViewById(R.id.textViewClassSummary);

        Button saveButton = (Button) findViewById(R.id.buttonSave);
        Button deleteResponseButton = (Button) findViewById(R.id.buttonDeleteResponse);


        // Set custom title icon for this screen
        icon.setImageResource(R.drawable.actionsmenu_donate);
        if(editingSentResponse) {
            title.setText("Donation Response");
            // An edited response stores both request items and member-entered items in
            // message.items, so JsonUtil splits them into the two lists before the snapshots are
            // taken.
            JsonUtil.parseJSONDonateItemsDonated(message.items, donateItems, memberEnteredItems);
            originalMemberEnteredItems = new ArrayList<>(memberEnteredItems);
            originalDonateItems = new ArrayList<>(donateItems);
        } else {
            title.setText(R.string.title_activity_ex_action_donate_reply);

            // For a new response, each object in the JSON array becomes one DonateItem; if parsing
            // fails partway, the items already added are kept and the rest are dropped.
            try {
                JSONArray donateItemsJSON = new JSONArray(message.items);
                for( int i = 0; i < donateItemsJSON.length(); i++){
                    JSONObject donateItemJSON = donateItemsJSON.getJSONObject(i);
                    DonateItem donateItem = new DonateItem(donateItemJSON, false);
                    donateItems.add(donateItem);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        donateItemsText.setText("Donation Items");
        donateItemsTextDetail.setText("See Items");
        donateItemsTextDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the requester is blocked, the selection screen never opens and only a
                // toast is shown.
                if(requesterIsBlocked){
                    HelpUtils.showToast("This person is not accepting incoming messages right now.", ExActionDonateReplyActivity.this);
                } else {
                    Intent intent = new Intent(ExActionDonateReplyActivity.this, ExActionDonateSelectActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
                    intent.putExtra("com.bralara.classmessenger.member_created_items", memberEnteredItems);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    // Exactly one of these two flags can be true, and only when editing a sent
                    // response: edit mode asks for a result, otherwise the screen is read-only; a
                    // new response sends both as false.
                    intent.putExtra("com.bralara.classmessenger.return_intent", (editingSentResponse && editingMode));
                    intent.putExtra("com.bralara.classmessenger.read_only_mode", (editingSentResponse && !editingMode));
                    intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
                    // Tells the selection screen whether the request came with its own items,
                    // which is true here for any non-empty list.
                    intent.putExtra("com.bralara.classmessenger.predetermined_items", (donateItems.size() > 0));

                    if(editingSentResponse && editingMode){
                        // We have to un-subtract off the class summary quanity, since it's already taken off
                        // in the summary quantity to be sent on to the select activity.
                        ArrayList<DonateItem> adjustedDonateSummary = new ArrayList<>();
                        // i advances for every summary entry, member-created ones included, so it
                        // picks originalDonateItems by its position in the summary; member-created
                        // entries are left out of the adjusted list.
                        int i=0;
                        for(DonateItem donateSummaryItem : donateSummary){
                            if(!donateSummaryItem.memberCreatedItem){
                                DonateItem donateItem = originalDonateItems.get(i);
                                DonateItem donateSummaryItemCopy = new DonateItem(donateSummaryItem);
                                // Only items with a goal limit or a set quantity are adjusted,
                                // because only those are checked against a remaining amount.
                                if(donateItem.stopAfterGoal || donateItem.itemQuantity.length() > 0){
                                    // Use the original donateItems for the value of itemQuantityDonating, so the full amount originally donated is taken back
                                    if(donateItem.itemQuantityDonating.length() > 0){
                                        // Example: a summary of "10" and an original donation of
                                        // "3" gives "7", so the member's own earlier donation is
                                        // not counted against them; non-numeric text would throw
                                        // NumberFormatException here.
                                        donateSummaryItemCopy.itemSummary = String.valueOf(Integer.parseInt(donateSummaryItemCopy.itemSummary) - Integer.parseInt(donateItem.itemQuantityDonating));
                                    }
                                }
                                adjustedDonateSummary.add(donateSummaryItemCopy);
                            }
                            i++;
                        }
                        intent.putExtra("com.bralara.classmessenger.class_summary", adjustedDonateSummary);
                        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
                        // Only edit mode waits for a result, which onActivityResult reads back
                        // into donateItems, memberEnteredItems and noneSelected.
                        ExActionDonateReplyActivity.this.startActivityForResult(intent, REQUEST_COMPLETE_DONATION_REQUEST);
                    } else {
                        intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
                        // Without edit mode nothing returns, so changes made on the selection
                        // screen do not reach this screen's lists.
                        ExActionDonateReplyActivity.this.startActivity(intent);
                    }
                    pushView();
                }
            }
        });

        classSummaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same selection screen in class summary mode, showing totals for the
                // thread given by rootmsgid rather than the member's own choices.
                Intent intent = new Intent(ExActionDonateReplyActivity.this, ExActionDonateSelectActivity.class);
                intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
                intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
                intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                intent.putExtra("com.bralara.classmessenger.predetermined_items", true);
                intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                ExActionDonateReplyActivity.this.startActivity(intent);
                pushView();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a shared static field, and both callbacks dismiss it only
                // if it is not null.
                ApplicationController.progress = new ProgressDialog(ExActionDonateReplyActivity.this);
                ApplicationController.progress.setMessage("Updating donation response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // Saving is keyed by the root message id, while deleting below uses this message's
                // own msgid.
                params.put("msgid", ExActionDonateReplyActivity.this.message.rootmsgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                String messageBody = messageContentEdit.getText().toString().trim();
                // An empty body with nothing selected gets the same default text that
                // onActivityResult fills in, so both paths send matching wording.
                if(noneSelected && messageBody.length() == 0){
                    messageBody = "I cannot/prefer not to Donate.";
                }

                params.put("msgbody", messageBody);
                // Request items and member-entered items are serialized together into one JSON
                // value for the "items" field.
                params.put("items", JsonUtil.getJSONObjectFromDonatedItems(donateItems, memberEnteredItems).toString());

                CMNetworking cmn = new CMNetworking(ExActionDonateReplyActivity.this);
                cmn.respondToDonateAction(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rawResponse) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(rawResponse);
                            // Any error reply returns early, so this screen stays open and the
                            // user can adjust and save again.
                            if (jsonResponse.has("error")) {
                                // Check to see if the error was because quantity donated > quantity limit
                                if(jsonResponse.getString("error").contains("Quantity donated exceeds quantity available")){
                                    HelpUtils.showToast("The quantity of one of the items you donated exceeded the quantity required for that item.", ExActionDonateReplyActivity.this);
                                    // Refresh the donate summary, so right away we can disable whichever item is maxxing out the max
                                    if(jsonResponse.has("actionSummary")){
                                        // The list is cleared first so the totals from the reply
                                        // replace the old entries.
                                        donateSummary.clear();
                                        JsonUtil.parseJSONDonateSummary(jsonResponse.getString("actionSummary"), donateSummary);

                                        // Check to see where we can disable out the items in the top list
                                        int i = 0;
                                        for(DonateItem donateItem : donateItems){
                                            DonateItem donateSummaryItem = donateSummary.get(i);

                                            if(donateItem.itemSelected && donateItem.stopAfterGoal){
                                                // Example: itemQuantity "5" and a summary of "5"
                                                // leave 0, so the item is unselected; a summary of
                                                // "3" leaves 2 and the selection stays.
                                                int quantityLeft = Integer.parseInt(donateItem.itemQuantity) - Integer.parseInt(donateSummaryItem.itemSummary); // Quantity left, so subtract how much they've donated already
                                                if(quantityLeft <= 0){
                                                    // Quantity donated was already filled. So, disable this in the top list.
                                                    donateItem.itemSelected = false;
                                                }
                                            }
                                            i++;
                                        }
                                    }
                                } else {
                                    CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionDonateReplyActivity.this);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged and then treated as
                            // success below.
                            e.printStackTrace();
                        }

                        // On success the message list opens for the current member, and both the
                        // action message screen (if it is live) and this screen are finished.
                        Intent intent = new Intent(ExActionDonateReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        ExActionDonateReplyActivity.this.startActivity(intent);

                        if(ActionMessageActivity.getInstance() != null) ActionMessageActivity.getInstance().finish();
                        ExActionDonateReplyActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures only log, close the dialog and show a network error;
                        // the user's choices stay on screen.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToDonateAction: " + error.getMessage());
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionDonateReplyActivity.this);
                    }
                });
            }
        });

        deleteResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationController.progress = new ProgressDialog(ExActionDonateReplyActivity.this);
                ApplicationController.progress.setMessage("Deleting donation response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // The delete request identifies the response by its own msgid.
                params.put("msgid", ExActionDonateReplyActivity.this.message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                CMNetworking cmn = new CMNetworking(ExActionDonateReplyActivity.this);
                cmn.cancelDonateResponse(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rawResponse) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(rawResponse);
                            // An error in the reply keeps the screen open, with the same early
                            // return as saving.
                            if (jsonResponse.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionDonateReplyActivity.this);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // After a successful delete, the same return to the message list runs as
                        // after saving.
                        Intent intent = new Intent(ExActionDonateReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        ExActionDonateReplyActivity.this.startActivity(intent);

                        if(ActionMessageActivity.getInstance() != null) ActionMessageActivity.getInstance().finish();
                        ExActionDonateReplyActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from cancelOrderResponse: " + error.getMessage());
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionDonateReplyActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave all lists and the message text unchanged.
        if (resultCode == RESULT_OK){
            switch(requestCode) {
                case REQUEST_COMPLETE_DONATION_REQUEST:
                    // The returned lists replace the current ones outright, so later saves send
                    // what the selection screen returned.
                    donateItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
                    memberEnteredItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.member_created_items");
                    noneSelected = data.getBooleanExtra("com.bralara.classmessenger.none_selected", false);

                    // The default text is added only when the body is empty, so text the user
                    // typed is kept.
                    if(noneSelected && messageContentEdit.getText().toString().trim().length() == 0) {
                        messageContentEdit.setText("I cannot/prefer not to Donate.");
                    } else if(!noneSelected){
                        String currentMessage = messageContentEdit.getText().toString();
                        // The body is cleared only when it equals the default text exactly; an
                        // edited version stays.
                        if(currentMessage.equals("I cannot/prefer not to Donate.")){
                            // Items are selected again, so the default message is no longer true
                            messageContentEdit.setText("");
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void replyButtonClicked() {
        // Passes the current choices, totals and settings to the comment screen; this screen's
        // lists are not updated from it.
        Intent intent = new Intent(this, ExActionDonateEnterCommentActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
        intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
        intent.putExtra("com.bralara.classmessenger.member_created_items", memberEnteredItems);
        intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
        intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
        startActivity(intent);
        pushView();
    }

    @Override
    protected void editingModeEnabled() {
        // In edit mode the link offers to change the items instead of just viewing them.
        donateItemsTextDetail.setText("Change Items");
    }

    @Override
    protected void editingModeDisabled() {
        donateItemsTextDetail.setText("See Items");
        // Leaving edit mode drops unsaved choices by copying the snapshots back into new lists.
        donateItems = new ArrayList<>(originalDonateItems);
        memberEnteredItems = new ArrayList<>(originalMemberEnteredItems);
    }

    @Override
    protected void setMessageData(JSONObject messageData) {
        try {
            // Totals are parsed from message.summary without clearing donateSummary first.
            JsonUtil.parseJSONDonateSummary(message.summary, donateSummary);

            if(messageData.has("action")){
                JSONObject actionDataJSON = messageData.getJSONObject("action");

                // For a sent response, fresh item data replaces each entry by position, and the
                // member's earlier selection and quantity are copied onto it; donateItems must
                // already hold at least as many entries as the JSON array.
                if(editingSentResponse && actionDataJSON.has("items")){
                    JSONArray donateItemsJSON = new JSONArray(actionDataJSON.getString("items"));
                    for( int i = 0; i < donateItemsJSON.length(); i++){
                        JSONObject donateItemJSON = donateItemsJSON.getJSONObject(i);
                        DonateItem donateItem = new DonateItem(donateItemJSON, false);
                        
                        // Put in the quantity donating, so let member change it
                        DonateItem donateItemDonated = donateItems.get(i); // Your response, which should be the same list of items as the update donate items
                        if(donateItemDonated.itemSelected){
                            donateItem.itemSelected = true;
                            donateItem.itemQuantityDonating = donateItemDonated.itemQuantityDonating;
                        }
                        donateItems.set(i,donateItem);
                    }
                    // The snapshot taken here includes the fresh item data, so cancelling returns
                    // to the merged items.
                    originalDonateItems = new ArrayList<>(donateItems); // Keep this in case user cancels, we need to reset the items back to this.
                }

                if(actionDataJSON.has("settings")){
                    // The settings value is a JSON string nested inside the action object, so it
                    // is parsed a second time.
                    JSONObject actionSettingsJSON = new JSONObject(actionDataJSON.getString("settings"));
                    if(actionSettingsJSON.has("allowuseritems")){
                        membersCanCreate = actionSettingsJSON.getString("allowuseritems").equals("on");
                    }

                    if(actionSettingsJSON.has("needItemsDate")) {
                        // The deadline is stored as "yyyy-MM-dd HH:mm:ss" in UTC, so the parser's
                        // time zone is set to UTC before parsing.
                        SimpleDateFormat utcDateInput = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        utcDateInput.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            // A value that does not parse is ignored, leaving needItemsDate as it
                            // was, which is null if it was never set.
                            needItemsDate = utcDateInput.parse(actionSettingsJSON.getString("needItemsDate"));
                        } catch( ParseException e) {
                            /* ignore */
                        }

                        // The deadline goes at the top of the message only for a new response,
                        // since a sent response is shown without it.
                        if(!editingSentResponse){
                            // Prepend the date needed to the message
                            if(needItemsDate != null){
                                // These formatters use the device's default time zone, so the UTC
                                // deadline is shown in local time, for example "3:05 PM" for the
                                // time part.
                                SimpleDateFormat sdfDate = new SimpleDateFormat("EEE MMMM d");
                                String sPickupDate = sdfDate.format(needItemsDate);

                                SimpleDateFormat sdfTime = new SimpleDateFormat("h:mm a");
                                String sPickupTime = sdfTime.format(needItemsDate);

                                messageContent.setText("Need items by: " + sPickupDate + " @ " + sPickupTime + "\n\n" + messageContent.getText());
                                // The message text just got longer, so its height is recalculated.
                                updateMessageHeight();
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
