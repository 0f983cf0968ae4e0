/*
 * Shows one meeting request message, either as received or as a response to it, and adds the
 * meeting's start time and length once the server returns the full message. onCreate works out the
 * viewer's role from membertype and fills the header. If the viewer is the sender, it hands the
 * recipient list to handleRecipientListActions. In response mode it turns on the reply and block
 * drop buttons and reads the stored answer from msg.items for DisplayMeetGroupAdapter. A
 * getMessageWithId call then prepends meeting details to the body text. onDropButtonClick routes
 * the reply, block-thread and block-member choices using the same msg.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.DisplayMeetGroupAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetGroupMessageDetailActivity extends BaseActivity implements DropButtonClickHandler
{
    /**
     * Tag for Crashlytics and Log output from this screen.
     */
    private final String TAG = "ExActionMeetGroupMessageDetail";

    /**
     * Set in onCreate and read again by onDropButtonClick, so the drop buttons act on the message
     * that is shown.
     */
    private Message msg;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupMessageDetail");

        setContentView(R.layout.activity_ex_action_orderform_select);
        this.customActionBar(R.layout.abs_more);

        // Role flags: membertype "4" marks a student and "3" a parent; any other value leaves both
        // false. They are used only when the viewer is the sender.
        boolean isStudent = false;
        boolean isParent = false;
        boolean parentMessagingEnabled = false;
        if ( ApplicationController.getCurClassMember().membertype.equals(
                String.valueOf(4)) )
        {
            isStudent = true;
        }
        else if ( ApplicationController.getCurClassMember().membertype.equals(
                String.valueOf(3)) )
        {
            isParent = true;
        }
        // Parent messaging counts as enabled only when a current class exists and reports it
        // enabled.
        if ( ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled() )
        {
            parentMessagingEnabled = true;
        }

        msg = (Message)this.getIntent().getSerializableExtra("message");

        // Response mode defaults to off when the extra is absent, which hides the reply and block
        // controls.
        boolean isResponse = this.getIntent().getBooleanExtra("com.bralara.classmessenger.is_action_message_response", false);

        TextView title = (TextView) findViewById( R.id.title );
        ImageView icon = (ImageView) findViewById( R.id.icon );
        ListView orderFormList = (ListView)findViewById(R.id.listViewOrderForm);
        View header = getLayoutInflater().inflate(R.layout.header_action_message_detail, null);
        // The header is added before setAdapter further down, the order that older ListView
        // versions require.
        orderFormList.addHeaderView(header);
        TextView fromText = (TextView)findViewById(R.id.textViewFrom);
        TextView messageContent = (TextView)findViewById(R.id.textViewMessageContent);
        LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
        DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
        DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);

        // Stays empty unless in response mode, so the adapter receives no answer for a plain
        // received message.
        String meetGroupAnswer = "";

        title.setText(getResources().getString(R.string.title_activity_ex_action_meetgroup_reply));
        icon.setImageResource(R.drawable.actionsmenu_meetgroup);
        fromText.setText("From:  " + msg.sendername);
        messageContent.setText(msg.msgbody);

        // A viewer who sent the message is marked isSelf and given the recipient list actions;
        // other viewers have the To section hidden instead.
        if ( ApplicationController.getCurClassMember().classmemberid.equals(msg.senderid) )
        {
            isSelf = true;
            this.handleRecipientListActions(msg, isStudent, isParent, parentMessagingEnabled);
        }
        else
        {
            View sectionTo = findViewById(R.id.toLayout);
            sectionTo.setVisibility(View.GONE);
        }

        // In response mode the title switches to the comment title, reply-all is hidden, this
        // activity receives both drop button clicks, and the answer is parsed from msg.items.
        if (isResponse)
        {
            title.setText(getResources().getString(R.string.title_activity_ex_action_meetgroup_enter_comment));
            replyButton.hideReplyAll();
            replyButton.setClickHandler(this);
            blockButton.setClickHandler(this);
            meetGroupAnswer = JsonUtil.parseJSONMeetGroupAnswer(msg.items);
        }
        else
        {
            messageControls.setVisibility(View.GONE);
        }

        // The adapter is built from the response flag and the parsed answer only; the server data
        // fetched below does not change it.
        DisplayMeetGroupAdapter displayMeetGroupAdapter =
                new DisplayMeetGroupAdapter((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                        isResponse, meetGroupAnswer);
        orderFormList.setAdapter(displayMeetGroupAdapter);

        // The shared static dialog lets the callbacks dismiss it, and each callback checks it for
        // null first.
        ApplicationController.progress = new ProgressDialog(this);
        ApplicationController.progress.setMessage("Loading Message...");
        ApplicationController.progress.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msgid", msg.msgid);
        params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);

        CMNetworking cmn = new CMNetworking(this);
        cmn.getMessageWithId(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (ApplicationController.progress != null)
                {
                    ApplicationController.progress.dismiss();
                }

                try
                {
                    JSONObject jresponse = new JSONObject(response);
                    // Responses with an "error" key, or without action and settings, leave the
                    // body untouched without telling the user.
                    if (!jresponse.has("error"))
                    {
                        if (jresponse.has("action"))
                        {
                            JSONObject actionJSON = jresponse.getJSONObject("action");
                            if (actionJSON.has("settings"))
                            {
                                // settings arrives as a string holding JSON, so it is parsed a
                                // second time into its own object.
                                JSONObject actionSettings = new JSONObject(actionJSON.getString("settings"));

                                if (actionSettings.has("startTimeUTC"))
                                {
                                    // The start time is read as UTC in the "yyyy-MM-dd HH:mm:ss"
                                    // pattern. A parse failure leaves actionDate null and skips
                                    // the start line.
                                    SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                                    Date actionDate = null;
                                    try
                                    {
                                        actionDate = utcDateFormat.parse(actionSettings.getString("startTimeUTC"));
                                    } catch (ParseException e) {
                                    }

                                    //if we were able to get the date from the incoming utc date
                                    if (actionDate != null)
                                    {
                                        // These formatters use the device's default zone, so a
                                        // 14:00 UTC start shows in local time, for example "9:00
                                        // AM" on a device five hours behind UTC.
                                        SimpleDateFormat df = new SimpleDateFormat("EEE MMMM d");
                                        String dateString = df.format(actionDate);

                                        SimpleDateFormat tf = new SimpleDateFormat("h:mm a");
                                        String timeString = tf.format(actionDate);

                                        // Each line is prepended. The length line is added after
                                        // this one, so the final text reads "Meeting Length: …", a
                                        // blank line, "Meeting Starts: …", a blank line, then the
                                        // original body.
                                        messageContent.setText("Meeting Starts: " + dateString + " @ " + timeString + "\n\n" + messageContent.getText());
                                    }
                                }

                                if (actionSettings.has("length"))
                                {
                                    String duration = HelpUtils.convertMeetGroupDurationFromAPI(actionSettings.getString("length"));
                                    // An empty converted duration adds no length line.
                                    if (duration.length() > 0)
                                    {
                                        messageContent.setText("Meeting Length: " + duration + "\n\n" + messageContent.getText());
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    //not really much we can do here
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // A network error only dismisses the dialog and logs; the message shows without
                // meeting details.
                if (ApplicationController.progress != null)
                {
                    ApplicationController.progress.dismiss();
                }

                Log.d(TAG, "getMessageWithId got error:" + error.getMessage());
            }
        });
    }

    /**
     * Called by the drop buttons only in response mode, since that is the only mode that registers
     * this activity as their handler.
     */
    @Override
    public void onDropButtonClick(Constants.DropButtonAction buttonAction)
    {
        if (buttonAction == Constants.DropButtonAction.REPLY) {
            // Reply passes the thread fields of msg to the general reply screen.
            Intent intent = new Intent(this, ActionMessageReplyAsGeneralActivity.class);
            intent.putExtra("msgid", msg.msgid);
            intent.putExtra("msgtype", msg.msgtype);
            intent.putExtra("rootmsgid", msg.rootmsgid);
            intent.putExtra("threadtitle", msg.threadtitle);
            intent.putExtra("senderid", msg.senderid);


            // Finishing before startActivity still launches the reply screen; this detail screen
            // just leaves the back stack.
            finish();
            startActivity(intent);
        }
        else if (buttonAction == Constants.DropButtonAction.BLOCK_THREAD)
        {
            // Blocking the thread uses the root message id, and blocking the member uses the
            // sender id, both through BaseActivity helpers.
            this.blockThread(msg.rootmsgid);
        }
        else if (buttonAction == Constants.DropButtonAction.BLOCK_MEMBER)
        {
            this.blockMember(msg.senderid);
        }
    }
}
