/*
 * Lets a class member answer a volunteer request, or view or edit a response already sent, by
 * picking positions and adding a comment. onCreate builds volunteerItems from the message's items,
 * and setMessageData fills volunteerSummary with the class's per-position counts. Position picking
 * happens in ExActionVolunteerSelectActivity. In edit mode its result comes back through
 * onActivityResult and replaces volunteerItems. Save and delete post to the service through
 * CMNetworking; on success the app returns to MessageActivity and this screen closes.
 * volunteerItems, volunteerSummary and originalVolunteerItems are matched by list index, so they
 * must keep the same order.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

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
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionVolunteerReplyActivity extends ExActionReplyActivity {

    /**
     * Tag for the Crashlytics and VolleyLog entries written by the network error listeners.
     */
    private final String TAG = "ExActionVolunteerReply";
    /**
     * The member's working selection, one entry per position. onActivityResult and
     * editingModeDisabled replace it with a new list, so hold no long-lived reference to it.
     */
    private ArrayList<VolunteerItem> volunteerItems;
    /**
     * Snapshot of the selection as it was sent, taken only when editing a sent response; otherwise
     * it stays null. It is used to undo edits and to take the member's own picks out of the class
     * counts.
     */
    private ArrayList<VolunteerItem> originalVolunteerItems;
    /**
     * Class-wide count per position, kept in the same order as volunteerItems. It is filled from
     * message.summary and refilled from the server's actionSummary when a save hits a full
     * position.
     */
    private ArrayList<VolunteerItem> volunteerSummary;
    private TextView volunteerItemsTextDetail;
    /**
     * True when the selection screen reported that the member chose no position; it decides
     * whether the default decline sentence is used.
     */
    private boolean noneSelected;
    /**
     * Request code that routes the edit-mode selection result to onActivityResult.
     */
    private static final int REQUEST_COMPLETE_VOLUNTEER_REQUEST = 1;

    //// Getter

    private static ExActionVolunteerReplyActivity instance;

    /**
     * Returns the latest live instance, so other screens can reach this one without a reference
     * passed to them.
     */
    public static ExActionVolunteerReplyActivity getInstance() {
        return instance;
    }

    //// Event Handlers

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set xml resource file
        contentView = R.layout.activity_ex_action_survey_reply;

        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionVolunteerReply");

        // The static reference is overwritten by each new instance and is cleared in onDestroy.
        // getInstance returns null until the first onCreate.
        instance = this;

        // These lists are created before any branch reads them. volunteerSummary stays empty until
        // setMessageData parses the summary.
        volunteerItems = new ArrayList<VolunteerItem>();
        volunteerSummary = new ArrayList<VolunteerItem>();
        noneSelected = false;

        // Set title / icon
        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView volunteerItemsText = (TextView) findViewById(R.id.textViewCompleteAction);
        volunteerItemsTextDetail = (TextView) findViewById(R.id.textViewCompleteActionDetail);
        TextView classSummaryText = (TextView) findViewById(R.id.textViewClassSummary);
        Button saveButton = (Button) findViewById(R.id.buttonSave);
        Button deleteResponseButton = (Button) findViewById(R.id.buttonDeleteResponse);

        icon.setImageResource(R.drawable.actionsmenu_volunteer);
        if (editingSentResponse) {
            title.setText("Volunteer Response");

            // For a sent response, JsonUtil parses the items with their saved selection. The
            // shallow copy fixes that list as the baseline for undo and for the count adjustment
            // below.
            JsonUtil.parseJSONVolunteerPositionsSelected(message.items, volunteerItems);
            originalVolunteerItems = new ArrayList<>(volunteerItems);
        } else {
            title.setText(R.string.title_activity_ex_action_volunteer_reply);

            // Fetch volunteer items from JSON array
            try {
                // A new reply builds one VolunteerItem per JSON object. If the JSON fails partway,
                // only the trace is printed and the positions parsed so far stay in the list.
                JSONArray volunteerItemsJSON = new JSONArray(this.message.items);
                for (int i = 0; i < volunteerItemsJSON.length(); i++) {
                    JSONObject volunteerItemJSON = volunteerItemsJSON.getJSONObject(i);
                    VolunteerItem volunteerItem = new VolunteerItem(volunteerItemJSON);
                    volunteerItems.add(volunteerItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        volunteerItemsText.setText("Volunteer Positions");
        // The label shows what tapping it does: Edit or View for a sent response, Select for a new
        // one.
        if (editingSentResponse) {
            volunteerItemsTextDetail.setText(editingMode ? "Edit" : "View");
        } else {
            volunteerItemsTextDetail.setText("Select");
        }

        // Set click listeners
        volunteerItemsTextDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the requester is blocked, only a toast appears and the selection screen is
                // not opened.
                if (requesterIsBlocked) {
                    HelpUtils.showToast("This person is not accepting incoming messages right now.", ExActionVolunteerReplyActivity.this);
                } else {
                    Intent intent = new Intent(ExActionVolunteerReplyActivity.this, ExActionVolunteerSelectActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    // Exactly one of return_intent and read_only_mode can be true, and only for a
                    // sent response. For a new reply both are false, and the selection screen is
                    // opened without waiting for a result.
                    intent.putExtra("com.bralara.classmessenger.return_intent", (editingSentResponse && editingMode));
                    intent.putExtra("com.bralara.classmessenger.read_only_mode", (editingSentResponse && !editingMode));
                    if (editingSentResponse && editingMode) {

                        ArrayList<VolunteerItem> adjustedVolunteerSummary = new ArrayList<>();

                        //Original summary lists has current volunteers' selections included. Subtract current member's selections from the quantities
                        int i = 0;
                        for (VolunteerItem volunteerSummaryItem : volunteerSummary) {
                            VolunteerItem volunteerItem = originalVolunteerItems.get(i);
                            VolunteerItem volunteerSummaryItemCopy = new VolunteerItem(volunteerSummaryItem);

                            // The loop indexes originalVolunteerItems by the summary position, so
                            // that list must be at least as long as volunteerSummary. For
                            // positions with a goal or a quantity that the member had saved as
                            // selected, itemSummary must be numeric. Example: a summary of "5" for
                            // such a position is passed on as "4", so the member's own earlier
                            // pick is not counted twice against the limit. Each copy is changed
                            // while volunteerSummary stays untouched.
                            if ((volunteerItem.stopAfterGoal || volunteerItem.itemQuantity.length() > 0) && volunteerItem.itemSelected) {
                                volunteerSummaryItemCopy.itemSummary = String.valueOf(Integer.parseInt(volunteerSummaryItemCopy.itemSummary) - 1);
                            }
                            adjustedVolunteerSummary.add(volunteerSummaryItemCopy);
                            i++;
                        }

                        intent.putExtra("com.bralara.classmessenger.class_summary", adjustedVolunteerSummary);
                        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);

                        // Only the edit path waits for a result; onActivityResult then takes the
                        // new selection and the noneSelected flag.
                        startActivityForResult(intent, REQUEST_COMPLETE_VOLUNTEER_REQUEST);
                    } else {
                        intent.putExtra("com.bralara.classmessenger.class_summary", volunteerSummary);
                        startActivity(intent);
                    }
                    pushView();
                }
            }
        });

        classSummaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same selection screen as a read-only class overview, flagged by
                // is_class_summary and predetermined_items and given the thread id. It does not
                // pass the message itself.
                Intent intent = new Intent(ExActionVolunteerReplyActivity.this, ExActionVolunteerSelectActivity.class);
                intent.putExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
                intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                intent.putExtra("com.bralara.classmessenger.class_summary", volunteerSummary);
                intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                intent.putExtra("com.bralara.classmessenger.predetermined_items", true);
                intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(intent);
                pushView();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show progress dialog
                ApplicationController.progress = new ProgressDialog(ExActionVolunteerReplyActivity.this);
                ApplicationController.progress.setMessage("Updating volunteer response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // Save posts against the thread root id, while delete below sends message.msgid.
                params.put("msgid", message.rootmsgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                String messageBody = messageContentEdit.getText().toString().trim();
                // An empty trimmed comment with no position picked is sent as the default decline
                // sentence, the same text onActivityResult puts in the field.
                if (noneSelected && messageBody.length() == 0) {
                    messageBody = "I cannot/prefer not to Volunteer.";
                }
                params.put("msgbody", messageBody);
                // The positions and their selected flags are serialized by JsonUtil into the items
                // parameter.
                params.put("items", JsonUtil.getJSONObjectFromVolunteerPositionsSelected(volunteerItems).toString());

                // Make service call
                CMNetworking cmn = new CMNetworking(ExActionVolunteerReplyActivity.this);
                cmn.respondToVolunteerAction(params, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();

                        try {
                            // A body that is not JSON throws here, the exception is ignored, and
                            // the body is handled like a success.
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                String errorString = jsonResponse.getString("error");
                                // The full-position case is found by substring match on the
                                // server's error text; any other error text goes to the generic
                                // API error message.
                                if (errorString.contains("Quantity donated exceeds quantity available")) {
                                    HelpUtils.showToast("One of the volunteer positions you selected is already filled.", ExActionVolunteerReplyActivity.this);
                                    // Fetch info so we can update summary
                                    if (jsonResponse.has("actionSummary")) {
                                        // The list is cleared so that it holds only the fresh
                                        // server counts before the positions are checked against
                                        // them.
                                        volunteerSummary.clear();
                                        JsonUtil.parseJSONVolunteerSummary(jsonResponse.getString("actionSummary"), volunteerSummary);
                                        // Update which items have reached their limit
                                        int i=0;
                                        for (VolunteerItem volunteerItem : volunteerItems) {
                                            VolunteerItem volunteerSummaryItem = volunteerSummary.get(i);
                                            // volunteerSummary is read by the same index as
                                            // volunteerItems. A selected goal-limited item is
                                            // dropped once its quantity minus the fresh count is
                                            // zero or less. For example, quantity "3" with summary
                                            // "3" gives 0, so it is deselected. When editing, the
                                            // member's own saved pick is not counted. itemQuantity is
                                            // parsed only when stopAfterGoal is true, and then it
                                            // must be numeric.
                                            if (volunteerItem.itemSelected && volunteerItem.stopAfterGoal && (Integer.parseInt(volunteerItem.itemQuantity) - Integer.parseInt(volunteerSummaryItem.itemSummary) + (editingSentResponse && originalVolunteerItems.get(i).itemSelected ? 1 : 0)) <= 0){
                                                volunteerItem.itemSelected = false;
                                            }

                                            i++;
                                        }
                                    }
                                } else {
                                    CMServiceErrorHelper.showAPIErrorMsg(errorString, ExActionVolunteerReplyActivity.this);
                                }
                                // Returning here keeps the member on this screen after any API
                                // error, with the fixed selection ready to save again.
                                return;
                            }
                        } catch (JSONException e) {
                        }

                        // On success the inbox opens (msg_type 0 for the current member), the
                        // action message screen is closed if it is still alive, and this screen
                        // finishes.
                        Intent intent = new Intent(ExActionVolunteerReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);
                        if (ActionMessageActivity.getInstance() != null) {
                            ActionMessageActivity.getInstance().finish();
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport failure only logs, dismisses the dialog and shows a generic
                        // network message; the screen stays open and nothing is changed.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToVolunteerAction: " + error.getMessage());
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionVolunteerReplyActivity.this);
                    }
                });
            }
        });

        deleteResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show progress dialog
                ApplicationController.progress = new ProgressDialog(ExActionVolunteerReplyActivity.this);
                ApplicationController.progress.setMessage("Deleting volunteer response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // Delete sends only the message id and sender; no items or body are posted.
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                // Make service call
                CMNetworking cmn = new CMNetworking(ExActionVolunteerReplyActivity.this);
                cmn.cancelVolunteerResponse(params, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();

                        try {
                            // Handled like save: any error key shows the API message and stops,
                            // and a non-JSON body counts as success.
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionVolunteerReplyActivity.this);
                                return;
                            }
                        } catch (JSONException e) {
                        }

                        Intent intent = new Intent(ExActionVolunteerReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);
                        if (ActionMessageActivity.getInstance() != null) {
                            ActionMessageActivity.getInstance().finish();
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from cancelVolunteerResponse: " + error.getMessage());
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionVolunteerReplyActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The static field is cleared only if it still points here, so destroying an older
        // instance does not wipe the reference to a newer one.
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, or with another request code, are ignored, so the current
        // selection is kept.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_COMPLETE_VOLUNTEER_REQUEST) {
                volunteerItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
                noneSelected = data.getBooleanExtra("com.bralara.classmessenger.none_selected", false);
                // The decline sentence fills only an empty field, and it is removed only when the
                // field holds exactly that sentence. Text the member typed is never overwritten.
                if (noneSelected && messageContentEdit.getText().toString().trim().length() == 0) {
                    messageContentEdit.setText("I cannot/prefer not to Volunteer.");
                } else if (!noneSelected && messageContentEdit.getText().toString().equals("I cannot/prefer not to Volunteer.")) {
                    messageContentEdit.setText("");
                }
            }
        }
    }

    //// Abstract & Inherited Methods

    @Override
    protected void replyButtonClicked() {
        // Carries the current selection, class counts and noneSelected flag to the comment screen,
        // which continues the reply from there.
        Intent intent = new Intent(ExActionVolunteerReplyActivity.this, ExActionVolunteerEnterCommentActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
        intent.putExtra("com.bralara.classmessenger.class_summary", volunteerSummary);
        intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
        startActivity(intent);
        pushView();
    }

    @Override
    protected void editingModeEnabled() {
        // Switching into edit mode only relabels the selector; the selection is left as it is.
        volunteerItemsTextDetail.setText("Edit");
    }

    @Override
    protected void editingModeDisabled() {
        // Leaving edit mode restores a new list copied from the saved snapshot. Later replacement
        // of volunteerItems therefore cannot alter the snapshot list itself.
        volunteerItemsTextDetail.setText("View");
        //Reset changes to items
        volunteerItems = new ArrayList<>(originalVolunteerItems);
    }

    @Override
    protected void setMessageData(JSONObject messageData) {
        try {
            // Fetch summary and item info from complete message
            JsonUtil.parseJSONVolunteerSummary(message.summary, volunteerSummary);
            if (messageData.has("action")) {
                JSONObject actionDataJSON = messageData.getJSONObject("action");
                //Select any items the recipient has chosen for their response
                if (editingSentResponse && actionDataJSON.has("items")) {
                    // Fetch volunteer position items from JSON array
                    JSONArray volunteerItemsJSON = new JSONArray(actionDataJSON.getString("items"));
                    // Each position is rebuilt from the full action item JSON, but keeps the
                    // itemSelected flag from the earlier parse at the same index. The action list
                    // must be no longer than volunteerItems, and the snapshot is then retaken from
                    // the rebuilt list.
                    for (int i = 0; i < volunteerItemsJSON.length(); i++) {
                        JSONObject volunteerItemJSON = volunteerItemsJSON.getJSONObject(i);
                        VolunteerItem volunteerItem = new VolunteerItem(volunteerItemJSON);
                        VolunteerItem volunteerItemSelected = volunteerItems.get(i);
                        volunteerItem.itemSelected = volunteerItemSelected.itemSelected;
                        volunteerItems.set(i, volunteerItem);
                    }
                    originalVolunteerItems = new ArrayList<>(volunteerItems);
                }
            }
        } catch (JSONException e) {
            // Just continue
        }
    }
}
