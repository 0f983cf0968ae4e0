/*
 * Shows a received group meeting request and lets the user answer, save or delete their reply,
 * extending the generic reply screen. setMessageData reads the meeting start time and length from
 * the message's action settings and prepends them to the shown message text. The "Attend?" row
 * opens ExActionMeetGroupSelectActivity, and only when a sent response is being edited is a result
 * awaited, which onActivityResult stores in meetGroupAnswer. The save and delete buttons send
 * network requests through CMNetworking behind a shared progress dialog, and on success open
 * MessageActivity and finish both this screen and any open ActionMessageActivity. Turning editing
 * mode off restores the answer that was saved before editing began.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

import android.app.Activity;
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

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetGroupReplyActivity extends ExActionReplyActivity {
    /**
     * Used as the tag for the debug log in onCreate and for the error logs in both network error
     * listeners.
     */
    private final String TAG = "ExActionMeetGroupReply";

    /**
     * Static reference to the most recently created instance; cleared in onDestroy.
     */
    private static ExActionMeetGroupReplyActivity instance;
    /**
     * Kept as a field, unlike the other views, because onActivityResult and editingModeDisabled
     * refresh its text after onCreate.
     */
    private TextView meetGroupItemsTextDetail;

    /**
     * Filled by JsonUtil.parseJSONMeetGroupSummary only when showClassSummary is true, and
     * otherwise stays an empty list; it is passed to every screen launched from here.
     */
    private ArrayList<Integer> meetGroupSummary;	//stores class-wide meet group request response summary data
    /**
     * Stays null until setMessageData parses "startTimeUTC"; a parse failure also leaves it null,
     * and it is then passed on as a null extra.
     */
    private Date meetGroupDate;		//stores time the meet group request is for
    private String meetGroupDuration;	//string of meet group meeting length
    /**
     * An empty string means no answer yet, which every display in this class shows as "Select".
     */
    private String meetGroupAnswer;	//string containing summary of the users's Meet Group Reply
    /**
     * Assigned only in onCreate when a sent response is being edited; editingModeDisabled copies
     * it back into meetGroupAnswer.
     */
    private String originalMeetGroupAnswer;		//string containing the original Meet Group Reply the user set (if editing)

    /**
     * Only the edit-mode launch of the select screen uses this code, and onActivityResult reads a
     * result only for it.
     */
    private static final int REQUEST_COMPLETE_MEET_GROUP_REQUEST = 1;

    /**
     * Returns null before any instance is created and after the current one is destroyed.
     */
    public static ExActionMeetGroupReplyActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Checks identity so that destroying an older instance does not clear the reference to a
        // newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // contentView is set before super.onCreate is called, so the value is already in place
        // when the base onCreate runs.
        contentView = R.layout.activity_ex_action_survey_reply;
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupReply");

        instance = this;

        //init meet group data stored for this message
        meetGroupSummary = new ArrayList<Integer>();
        // Starting both strings empty lets the length() checks below and in the display code run
        // before any answer or duration is known.
        meetGroupAnswer = "";
        meetGroupDuration = "";

        //get UI view references and set them up as needed
        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView meetGroupItemsText = (TextView)findViewById(R.id.textViewCompleteAction);
        meetGroupItemsTextDetail = (TextView)findViewById(R.id.textViewCompleteActionDetail);
        TextView classSummaryText = (TextView)findViewById(R.id.textViewClassSummary);
        Button saveButton = (Button)findViewById(R.id.buttonSave);
        Button deleteResponseButton = (Button)findViewById(R.id.buttonDeleteResponse);

        //set title bar for the meet group reply action
        icon.setImageResource(R.drawable.actionsmenu_meetgroup);
        // When the screen reopens a response that was already sent, the earlier answer is parsed
        // from message.items and kept as the value to revert to.
        if (editingSentResponse) {
            //editing existing reply
            title.setText(R.string.title_activity_ex_action_meetgroup_enter_comment);
            meetGroupAnswer = JsonUtil.parseJSONMeetGroupAnswer(message.items);
            originalMeetGroupAnswer = meetGroupAnswer;
        } else
            title.setText(R.string.title_activity_ex_action_meetgroup_reply);

        //setup Meet Group Reply options
        meetGroupItemsText.setText("Attend?");
        // Shows the current answer, or "Select" when the answer is empty.
        meetGroupItemsTextDetail.setText((meetGroupAnswer.length() > 0) ? meetGroupAnswer : "Select");
        meetGroupItemsTextDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blocked requester only gets a toast; the select screen is not opened.
                if (requesterIsBlocked)
                    HelpUtils.showToast("This person is not accepting incoming messages right now.", ExActionMeetGroupReplyActivity.this);
                else {
                    //start the ExActionMeetGroupSelectActivity when the Meet Group Reply row is clicked
                    Intent intent = new Intent(ExActionMeetGroupReplyActivity.this, ExActionMeetGroupSelectActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("com.bralara.classmessenger.class_summary", meetGroupSummary);
                    intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
                    intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
                    intent.putExtra("com.bralara.classmessenger.meet_group_answer", meetGroupAnswer);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    // The two flags split three cases: editing a sent response in editing mode
                    // gives return_intent true; editing a sent response outside editing mode gives
                    // read_only_mode true; a new reply leaves both false.
                    intent.putExtra("com.bralara.classmessenger.return_intent", editingSentResponse && editingMode);
                    intent.putExtra("com.bralara.classmessenger.read_only_mode", editingSentResponse && !editingMode);
                    // A result is awaited only in the return_intent case; in the other two cases
                    // the select screen is started plainly, so no answer comes back from it.
                    if (editingSentResponse && editingMode)
                        startActivityForResult(intent, REQUEST_COMPLETE_MEET_GROUP_REQUEST);
                    else
                        startActivity(intent);
                    pushView();
                }
            }
        });

        //the user can press on the view the class summary text to view a summary of the class's Meet Group Reply answers
        classSummaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start the ExActionMeetGroupSelectActivity when the class summary row is clicked
                Intent intent = new Intent(ExActionMeetGroupReplyActivity.this, ExActionMeetGroupSelectActivity.class);
                intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                intent.putExtra("com.bralara.classmessenger.class_summary", meetGroupSummary);
                // Unlike the Attend row, this launch sends the class summary flag and the root
                // thread id rather than the message and the answer, and it never waits for a
                // result.
                intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(intent);
                pushView();
            }
        });

        //for editing replies, set up a button to save their changes
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //update the group meeting request response with what the new settings from the user
                ApplicationController.progress = new ProgressDialog(ExActionMeetGroupReplyActivity.this);
                ApplicationController.progress.setMessage("Updating group meeting response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // The update is keyed by message.rootmsgid, while the delete below uses
                // message.msgid.
                params.put("msgid", message.rootmsgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                params.put("msgbody", messageContentEdit.getText().toString().trim());
                // The answer string is converted to a JSON object by JsonUtil and sent as text in
                // the "items" parameter.
                params.put("items", JsonUtil.getJSONObjectFromMeetGroupAnswer(meetGroupAnswer).toString());

                CMNetworking cmn = new CMNetworking(ExActionMeetGroupReplyActivity.this);
                cmn.respondToMWMGroupAction(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //stop the progress indicator
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();

                        // A reply can succeed at the network level yet carry an "error" field; the
                        // API error is then shown and the screen stays open. A body that is not
                        // valid JSON only prints a stack trace and falls through to the success
                        // path.
                        try {
                            //check for error in response
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionMeetGroupReplyActivity.this);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //transition us to the Message Activity
                        Intent intent = new Intent(ExActionMeetGroupReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);

                        //make sure the ActionMessage activity closes
                        if (ActionMessageActivity.getInstance() != null)
                            ActionMessageActivity.getInstance().finish();

                        //close activity
                        ExActionMeetGroupReplyActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the error is logged, the dialog is dismissed and a
                        // network error message is shown; the screen stays open so the user can
                        // try again.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToMWMGroupAction: " + error.getMessage());

                        //stop the progress indicator
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();

                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetGroupReplyActivity.this);
                    }
                });
            }
        });
        deleteResponseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                //delete the group meeting request response
                ApplicationController.progress = new ProgressDialog(ExActionMeetGroupReplyActivity.this);
                ApplicationController.progress.setMessage("Deleting group meeting response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // Deleting identifies the response by message.msgid, not by the root id used when
                // saving.
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                CMNetworking cmn = new CMNetworking(ExActionMeetGroupReplyActivity.this);
                cmn.cancelMWMGroupResponse(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //stop the progress indicator
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();

                        // Same error handling as for saving: an "error" field keeps the user here,
                        // and anything else leads to MessageActivity.
                        try {
                            //check for error in response
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionMeetGroupReplyActivity.this);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //transition us to the Message Activity
                        Intent intent = new Intent(ExActionMeetGroupReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);

                        //make sure the ActionMessage activity closes
                        if (ActionMessageActivity.getInstance() != null)
                            ActionMessageActivity.getInstance().finish();

                        //close activity
                        ExActionMeetGroupReplyActivity.this.finish();		}
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from cancelMWMGroupResponse: " + error.getMessage());

                        //stop the progress indicator
                        if (ApplicationController.progress != null)
                            ApplicationController.progress.dismiss();

                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetGroupReplyActivity.this);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so backing out of the select screen keeps the
        // previous answer; super.onActivityResult is not called here.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_COMPLETE_MEET_GROUP_REQUEST) {
                //retrieve the meet group request reply from ExActionMeetGroupSelectActivity
                meetGroupAnswer = data.getStringExtra("com.bralara.classmessenger.meet_group_answer");
                // Refreshes the Attend row so the new answer is shown, or "Select" if the returned
                // answer is empty.
                meetGroupItemsTextDetail.setText((meetGroupAnswer.length() > 0) ? meetGroupAnswer : "Select");
            }
        }
    }

    /**
     * The reply button opens the comment screen with the full meeting state and the current
     * answer; no result is awaited.
     */
    @Override
    protected void replyButtonClicked() {
        //bring up the Meet Group Reply screen before sending the reply
        Intent intent = new Intent(this, ExActionMeetGroupEnterCommentActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("com.bralara.classmessenger.class_summary", meetGroupSummary);
        intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
        intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
        intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
        intent.putExtra("com.bralara.classmessenger.meet_group_answer", meetGroupAnswer);
        startActivity(intent);
        pushView();
    }

    /**
     * Entering editing mode needs no extra setup here, because the Attend row reads editingMode
     * each time it is clicked.
     */
    @Override
    protected void editingModeEnabled() {
    }

    @Override
    protected void editingModeDisabled() {
        //revert any changed Meet Group reply the user might have made
        meetGroupAnswer = originalMeetGroupAnswer;
        meetGroupItemsTextDetail.setText((meetGroupAnswer.length() > 0) ? meetGroupAnswer : "Select");
    }

    @Override
    protected void setMessageData(JSONObject messageData) {
        try {
            //parse class-wide summary data if the permissions for this message allow us to see it
            if (showClassSummary)
                JsonUtil.parseJSONMeetGroupSummary(message.summary, meetGroupSummary);

            //determine the meet group request settings and update the message body with them
            if (messageData.has("action")) {
                JSONObject actionDataJSON = messageData.getJSONObject("action");
                if (actionDataJSON.has("settings")) {
                    // "settings" holds a JSON string inside the action object, so it is parsed a
                    // second time into its own object.
                    JSONObject actionSettingsJSON = new JSONObject(actionDataJSON.getString("settings"));

                    if (actionSettingsJSON.has("startTimeUTC")) {
                        // The start time arrives as "yyyy-MM-dd HH:mm:ss" in UTC; the display
                        // formats below use the device's default time zone, so the meeting is
                        // shown in local time.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                        try {
                            meetGroupDate = simpleDateFormat.parse(actionSettingsJSON.getString("startTimeUTC"));
                        } catch (ParseException e) {
                        }

                        // A failed parse leaves meetGroupDate null, in which case no start line is
                        // added.
                        if (meetGroupDate != null) {
                            SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMMM d");
                            String dateString = displayDateFormat.format(meetGroupDate);
                            SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
                            String timeString = displayDateFormat1.format(meetGroupDate);

                            // Prepends a line made of a short weekday, the full month name and the
                            // day, then a 12-hour time with AM/PM, followed by a blank line before
                            // the existing text.
                            messageContent.setText("Meeting Starts: " + dateString + " @ " + timeString + "\n\n" + messageContent.getText());
                            updateMessageHeight();
                        }
                    }

                    // The length is handled after the start time and is also prepended, so the
                    // "Meeting Length" line ends up above the "Meeting Starts" line.
                    if (actionSettingsJSON.has("length")) {
                        meetGroupDuration = HelpUtils.convertMeetGroupDurationFromAPI(actionSettingsJSON.getString("length"));
                        // An empty converted duration adds no line to the message.
                        if (meetGroupDuration.length() > 0) {
                            messageContent.setText("Meeting Length: " + meetGroupDuration + "\n\n" + messageContent.getText());
                            updateMessageHeight();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error stops the rest of the parsing, and any fields already set keep their
            // values.
            e.printStackTrace();
        }
    }

}
