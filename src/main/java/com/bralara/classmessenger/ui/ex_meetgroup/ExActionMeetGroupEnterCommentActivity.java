/*
 * Lets the user answer a meeting request (attend or not) and add an optional comment, then sends
 * both to the server. onCreate reads the message and the meeting details from the intent extras.
 * Tapping the answer label opens ExActionMeetGroupSelectActivity for a result, and
 * onActivityResult writes the chosen answer back into meetGroupAnswer and the label. The send
 * button is wired in onCreateOptionsMenu. It refuses an empty answer, shows the shared
 * ApplicationController.progress dialog and posts through CMNetworking.respondToMWMGroupAction. On
 * success it moves to MessageActivity and closes the reply screens.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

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
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetGroupEnterCommentActivity extends BaseActivity
{
    /**
     * Tag for Crashlytics, VolleyLog and Log output from this screen.
     */
    private final String TAG = "ExActionMeetGroupEnterComment";
    /**
     * Request code that onActivityResult checks so that only the answer picker's result updates
     * the answer.
     */
    private static final int REQUEST_COMPLETE_MEET_GROUP_REQUEST = 1;

    /**
     * Meeting date, duration and summary are not shown here; they are kept only to be forwarded to
     * the select screen on each launch.
     */
    private Date meetGroupDate;
    private String meetGroupDuration;
    private String meetGroupAnswer;
    private TextView meetGroupItemsText;
    private ArrayList<Integer> meetGroupSummary;
    private boolean showClassSummary;

    /**
     * The message being answered: its msgid is sent with the response, and its rootmsgid is passed
     * as the thread id for the class summary.
     */
    private Message message;

    private EditText messageContent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupEnterComment");

        setContentView(R.layout.activity_ex_action_order_form_enter_comment);
        this.customActionBar(R.layout.abs_send);
        message = (Message)getIntent().getSerializableExtra("message");

        meetGroupDate = (Date)getIntent().getSerializableExtra("com.bralara.classmessenger.meet_group_date");
        meetGroupDuration = getIntent().getStringExtra("com.bralara.classmessenger.meet_group_duration");
        meetGroupAnswer = getIntent().getStringExtra("com.bralara.classmessenger.meet_group_answer");
        meetGroupSummary = getIntent().
                getIntegerArrayListExtra("com.bralara.classmessenger.class_summary");
        showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);

        TextView title = (TextView) findViewById( R.id.title );
        ImageView icon = (ImageView) findViewById( R.id.icon );
        TextView meetGroupItemsDesc = (TextView)findViewById(R.id.textViewOrderFormItemsDesc);
        messageContent = (EditText)findViewById(R.id.editTextMessageContent);
        LinearLayout classSummarySection = (LinearLayout)findViewById(R.id.sectionClassSummary);
        TextView classSummaryText = (TextView)findViewById(R.id.textViewClassSummary);
        meetGroupItemsText = (TextView)findViewById(R.id.textViewOrderFormItems);

        title.setText(getResources().getString(R.string.title_activity_ex_action_meetgroup_enter_comment));
        icon.setImageResource(R.drawable.actionsmenu_meetgroup);
        meetGroupItemsDesc.setText("Attend?");
        // An empty answer shows the prompt "Select" instead of a blank label; the same rule is
        // applied again after the picker returns.
        meetGroupItemsText.setText(meetGroupAnswer.length() > 0 ? meetGroupAnswer : "Select");

        // The class summary section stays visible only when the show_class_summary extra is true;
        // a missing extra counts as false.
        if (!showClassSummary)
        {
            classSummarySection.setVisibility(View.GONE);
        }

        meetGroupItemsText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ExActionMeetGroupEnterCommentActivity.this,
                        ExActionMeetGroupSelectActivity.class);
                intent.putExtra("message", message);
                intent.putExtra("com.bralara.classmessenger.class_summary", meetGroupSummary);
                intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
                intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
                intent.putExtra("com.bralara.classmessenger.meet_group_answer", meetGroupAnswer);
                // This launch is the only one here started for a result and flagged with
                // return_intent, so the picked answer can come back through onActivityResult.
                intent.putExtra("com.bralara.classmessenger.return_intent", true);
                startActivityForResult(intent, REQUEST_COMPLETE_MEET_GROUP_REQUEST);

                pushView();
            }
        });

        // Opens the same select screen in class summary mode, with the thread id and the summary
        // flags, but with plain startActivity, so nothing it does returns an answer here.
        classSummaryText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ExActionMeetGroupEnterCommentActivity.this,
                        ExActionMeetGroupSelectActivity.class);
                intent.putExtra("message", message);
                intent.putExtra("com.bralara.classmessenger.class_summary", meetGroupSummary);
                intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
                intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
                intent.putExtra("com.bralara.classmessenger.meet_group_answer", meetGroupAnswer);
                intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(intent);

                pushView();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker or another request code leaves the previous answer and label as they
        // were.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == REQUEST_COMPLETE_MEET_GROUP_REQUEST)
            {
                // Replaces the stored answer, which the send button later checks and serialises
                // into the items parameter.
                meetGroupAnswer = data.getStringExtra("com.bralara.classmessenger.meet_group_answer");
                meetGroupItemsText.setText(meetGroupAnswer.length() > 0 ? meetGroupAnswer : "Select");
            }
        }
    }

    /**
     * The send button lives in the custom action bar layout and is looked up and wired here, each
     * time the options menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        View sendButton = findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A null or empty answer blocks sending with a toast; no request is made and no
                // progress dialog appears.
                if (meetGroupAnswer == null || meetGroupAnswer.length() == 0)
                {
                    HelpUtils.showToast("Please respond to the meeting request by choosing Yes, No, or Maybe.",
                            ExActionMeetGroupEnterCommentActivity.this);
                    return;
                }

                // The dialog is kept in the static ApplicationController.progress so that both
                // network callbacks can dismiss it.
                ApplicationController.progress = new ProgressDialog(ExActionMeetGroupEnterCommentActivity.this);
                ApplicationController.progress.setMessage("Sending Message...");
                ApplicationController.progress.show();
                CMNetworking cmn = new CMNetworking(ExActionMeetGroupEnterCommentActivity.this);
                Response.Listener successListener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (ApplicationController.progress != null)
                        {
                            ApplicationController.progress.dismiss();
                        }

                        try
                        {
                            // A body with an "error" key shows the API error and keeps this screen
                            // open so the user can try again.
                            JSONObject jsonobject = new JSONObject(response);
                            if (jsonobject.has("error"))
                            {
                                CMServiceErrorHelper.showAPIErrorMsg(
                                        jsonobject.getString("error"), ExActionMeetGroupEnterCommentActivity.this);
                                return;
                            }
                        } catch (JSONException e) {
                            //not really much to do here
                        }

                        // On success it opens the message list (msg_type 0) for the current class
                        // member, finishes the open reply activity instance if there is one, then
                        // finishes this screen.
                        Intent intent = new Intent(ExActionMeetGroupEnterCommentActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);
                        if (ExActionMeetGroupReplyActivity.getInstance() != null)
                        {
                            ExActionMeetGroupReplyActivity.getInstance().finish();
                        }

                        finish();
                    }
                };

                // A network failure logs the Volley message, dismisses the dialog and shows a
                // generic network error, leaving the comment text in place.
                Response.ErrorListener errListener = new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToMWMGroupAction: " + error.getMessage());
                        if ( ApplicationController.progress != null ) {
                            ApplicationController.progress.dismiss();
                        }

                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetGroupEnterCommentActivity.this);
                    }
                };

                // Request fields: the answered message id, the current member as sender, the
                // comment trimmed of outer whitespace, and the answer turned into a JSON object
                // string by JsonUtil.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                params.put("msgbody", messageContent.getText().toString().trim());
                params.put("items", JsonUtil.getJSONObjectFromMeetGroupAnswer(meetGroupAnswer).toString());
                cmn.respondToMWMGroupAction(params, successListener, errListener);
            }
        });

        // Returning true lets the menu be shown.
        return true;
    }
}
