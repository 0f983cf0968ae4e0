/*
 * Lets a class member answer a meeting-times message by choosing one timeslot and adding an
 * optional comment, then sends that answer to the server. onCreate reads the message, the offered
 * timeslots, the class summary, any preselected timeslot and a summary flag from the launching
 * intent. Tapping the timeslot text opens ExActionMeetIndivSelectActivity for a result, and
 * onActivityResult stores what comes back. The send listener, attached in onCreateOptionsMenu,
 * posts the choice through CMNetworking. It then either returns to MessageActivity or, if the slot
 * was taken meanwhile, refreshes the lists and clears the choice; meetIndivItemSelected is the
 * state all these paths share.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetIndivEnterCommentActivity extends BaseActivity {
    private final String TAG = "ExActionMeetIndivEnterComment";
    /**
     * Request code for the timeslot picker; onActivityResult acts only on results carrying this
     * code.
     */
    private static final int REQUEST_COMPLETE_MEET_INDIV_REQUEST = 1;

    /**
     * Read from the intent with a default of false; it decides whether the class summary section
     * is shown and is passed on when the summary is opened.
     */
    private boolean showClassSummary;
    /**
     * Timeslots offered in the message; its size is the starting point of the "available" count,
     * and it is replaced with a fresh list when the server reports the chosen slot as taken.
     */
    private ArrayList<MeetIndivItem> meetIndivItems;
    /**
     * Per-slot summary entries; on a taken-slot error this same list object is cleared and
     * refilled rather than replaced.
     */
    private ArrayList<MeetIndivItem> meetIndivSummary;
    /**
     * The member's chosen timeslot; stays null until one is passed in or picked, and sending is
     * refused while it is null.
     */
    private MeetIndivItem meetIndivItemSelected;
    private EditText messageContent;
    private Message message;
    private TextView meetIndivItemsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivEnterComment");
        // The layout and its view ids are shared with the order form screens, which is why ids
        // such as textViewOrderFormItems hold meeting times here.
        setContentView(R.layout.activity_ex_action_order_form_enter_comment);
        customActionBar(R.layout.abs_send);

        // The message must be present: its msgid is sent with the answer and its rootmsgid
        // identifies the thread for the summary view.
        message = (Message) getIntent().getSerializableExtra("message");

        meetIndivItems =
                getIntent().getParcelableArrayListExtra(
                        "com.bralara.classmessenger.action_message_items");
        meetIndivSummary =
                getIntent().getParcelableArrayListExtra(
                                "com.bralara.classmessenger.class_summary");
        meetIndivItemSelected =
                getIntent().getParcelableExtra(
                        "com.bralara.classmessenger.action_message_item");

        showClassSummary =
                getIntent().getBooleanExtra(
                        "com.bralara.classmessenger.show_class_summary", false);

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        TextView meetInivItemsDesc = (TextView) findViewById(R.id.textViewOrderFormItemsDesc);
        messageContent = (EditText) findViewById(R.id.editTextMessageContent);

        LinearLayout classSummarySection = (LinearLayout) findViewById(R.id.sectionClassSummary);
        TextView classSummaryText = (TextView) findViewById(R.id.textViewClassSummary);
        meetIndivItemsText = (TextView) findViewById(R.id.textViewOrderFormItems);

        title.setText(getResources().getString(R.string.title_activity_ex_action_meetindiv_enter_comment));
        icon.setImageResource(R.drawable.actionsmenu_meetme);
        meetInivItemsDesc.setText("Meeting Times");

        // A preselected timeslot is shown directly; otherwise the text shows how many offered
        // slots are still free.
        if (meetIndivItemSelected != null) {
            meetIndivItemsText.setText(meetIndivItemSelected.getItemDateDisplay());
        } else {
            // Count the timeslots not yet taken by a class member
            int numAvailable = meetIndivItems.size();
            // Example: 5 offered slots, and the summary has two selected entries with a member id
            // and one selected entry with an empty id, so 5 - 2 = 3 and the text reads "3
            // available". This branch needs meetIndivSummary to be present.
            for (MeetIndivItem meetIndivItem : meetIndivSummary) {
                if (meetIndivItem.itemSelected) {
                    if (meetIndivItem.classMemberID.length() > 0) {
                        numAvailable--;
                    }
                }
            }
            meetIndivItemsText.setText(numAvailable + " available");
        }
        // Hide the class summary section unless it was requested
        if(!showClassSummary) {
            classSummarySection.setVisibility(View.GONE);
        }

        // Opens the picker with the current lists and selection; the chosen slot comes back
        // through onActivityResult under REQUEST_COMPLETE_MEET_INDIV_REQUEST.
        meetIndivItemsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newIntent = new Intent(ExActionMeetIndivEnterCommentActivity.this, ExActionMeetIndivSelectActivity.class);
                newIntent.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
                newIntent.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
                newIntent.putExtra("com.bralara.classmessenger.action_message_item",
                        meetIndivItemSelected);
                newIntent.putExtra("com.bralara.classmessenger.return_intent", true);
                startActivityForResult(newIntent, REQUEST_COMPLETE_MEET_INDIV_REQUEST);
                pushView();
            }
        });

        // The summary view is started without asking for a result, so nothing chosen there changes
        // this screen; it is marked as a class summary and given the thread id.
        classSummaryText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent newIntent = new Intent(ExActionMeetIndivEnterCommentActivity.this, ExActionMeetIndivSelectActivity.class);
                newIntent.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
                newIntent.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
                newIntent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItemSelected);
                newIntent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);

                newIntent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                newIntent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(newIntent);

                pushView();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled picker fails this check and keeps the previous selection and text.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_COMPLETE_MEET_INDIV_REQUEST) {
                meetIndivItemSelected =
                        data.getParcelableExtra("com.bralara.classmessenger.action_message_item");

                meetIndivItemsText.setText(meetIndivItemSelected.getItemDateDisplay());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The send button listener is attached here, once the options menu is being created,
        // instead of in onCreate.
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (meetIndivItemSelected == null) {
                    HelpUtils
                            .showToast(
                                    "Please choose a meeting timeslot or indicate none of these work / I don't need to meet.",
                                    ExActionMeetIndivEnterCommentActivity.this);
                    return;
                }

                // The dialog is stored in a static field on ApplicationController, and both
                // callbacks dismiss it through that field after a null check.
                ApplicationController.progress =
                        new ProgressDialog(ExActionMeetIndivEnterCommentActivity.this);
                final ProgressDialog progress = ApplicationController.progress;
                progress.setMessage("Sending Message...");
                progress.show();

                // Request parameters: the message id, the current member as sender, the trimmed
                // comment and the selection as JSON tied to the current member.
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                params.put("msgbody", messageContent.getText().toString().trim());
                params.put("items", JsonUtil.getJSONObjectFromMeetIndivItemSelected(meetIndivItemSelected, ApplicationController.getCurClassMember().classmemberid).toString());

                CMNetworking cmn = new CMNetworking(ExActionMeetIndivEnterCommentActivity.this);
                cmn.respondToMWMIndivAction(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();
                        try {
                            // A JSON body with an "error" key means failure; a body that is not
                            // JSON throws JSONException, which is ignored, so it falls through to
                            // the success path.
                            JSONObject jo = new JSONObject(response);
                            if (jo.has("error")) {
                                String errorString = jo.getString("error");
                                // Taken slot: the summary is refilled in place and the selection
                                // cleared only when actionSummary is present, and the offered
                                // items are replaced only when actionItems is present.
                                if (errorString.contains("Timeslot no longer available")) {
                                    HelpUtils.showToast(
                                            "The timeslot you selected has been taken.",
                                            ExActionMeetIndivEnterCommentActivity.this);
                                    if (jo.has("actionSummary")) {
                                        meetIndivSummary.clear();
                                        JsonUtil.parseJSONMeetIndivSummary(jo.getString("actionSummary"), meetIndivSummary);
                                        meetIndivItemSelected = null;
                                    }
                                    if (jo.has("actionItems")) {
                                        meetIndivItems = JsonUtil.parseJSONMeetIndivItems(jo.getString("actionItems"));

                                    }
                                } else {
                                    CMServiceErrorHelper.showAPIErrorMsg(
                                            errorString,
                                            ExActionMeetIndivEnterCommentActivity.this);
                                }
                                // Any reported error stops here, so the user stays on this screen
                                // and can choose again.
                                return;
                            }
                        } catch (JSONException e) {
                            // Ignored
                        }

                        // Success: MessageActivity opens with msg_type 0 for the current member.
                        // The reply activity is closed if its static instance exists, and this
                        // activity finishes last.
                        Intent i =
                                new Intent(ExActionMeetIndivEnterCommentActivity.this,
                                        MessageActivity.class);
                        i.putExtra("msg_type", 0);
                        i.putExtra("classmember_id", ApplicationController
                                .getCurClassMember().classmemberid);
                        startActivity(i);
                        if (ExActionMeetIndivReplyActivity.getInstance() != null) {
                            ExActionMeetIndivReplyActivity.getInstance().finish();
                        }
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A transport failure is logged, the dialog is dismissed and a network
                        // message is shown; the selection is kept, so sending can be retried.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToMWMIndivAction: " + error.getMessage());
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();
                        CMServiceErrorHelper
                                .showNetworkErrorMsg(ExActionMeetIndivEnterCommentActivity.this);
                    }
                });
            }
        });

        return true;
    }
}
