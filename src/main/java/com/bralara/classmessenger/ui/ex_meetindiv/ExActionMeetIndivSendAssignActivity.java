/*
 * Shows one meeting timeslot (day, time and duration) and the chosen class member, lets the user
 * add a message, and on Send posts an assign or reassign request for that slot. onCreate reads the
 * thread id, slot item, member id and reassign flag from the launching intent; onCreateOptionsMenu
 * later wires the Cancel and Send buttons that use this state. Send shows a progress dialog held
 * on ApplicationController, builds the request parameters and hands them to CMNetworking, and both
 * callbacks dismiss that dialog. Unless the server reports an error other than a taken timeslot,
 * the success path closes the earlier assign and reassign screens and then this one.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetIndivSendAssignActivity extends BaseActivity {

    private final String TAG = "ExActionMeetIndivSendAssign";

    private String threadID;
    private MeetIndivItem meetIndivItem;
    /**
     * Id of the member who gets the slot; it is used both to look up the displayed name and as the
     * value of the assign or reassign parameter.
     */
    private String selectedClassMemberID;
    /**
     * Chooses which parameter key carries the member id when sending; it is false, meaning a plain
     * assign, when the extra is absent.
     */
    private boolean reassign;

    private EditText messageContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_ex_action_meet_indiv_send_assign);
        customActionBar(R.layout.abs_message_settings);

        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
        // The slot item is required, because its date and duration are read below.
        meetIndivItem = (MeetIndivItem) getIntent().getParcelableExtra("com.bralara.classmessenger.action_message_item");
        selectedClassMemberID = getIntent().getStringExtra("com.bralara.classmessenger.selected_item");
        reassign = getIntent().getBooleanExtra("com.bralara.classmessenger.reassign", false);

        messageContent = (EditText)findViewById(R.id.editTextMessageContent);

        TextView itemText = (TextView)findViewById(R.id.textViewItemText);
        TextView durationText = (TextView)findViewById(R.id.textViewDurationDisplay);
        TextView memberText = (TextView)findViewById(R.id.textViewMemberDisplay);

        // The item text joins a day label (pattern EEE MMM d) and a 12-hour clock label (pattern
        // h:mm a) with " @ ", both taken from the same itemDate.
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
        String dateString = displayDateFormat.format(meetIndivItem.itemDate);
        SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
        String timeString = displayDateFormat1.format(meetIndivItem.itemDate);
        itemText.setText(dateString + " @ " + timeString);

        // The duration is shown as a bare count, so an itemDuration of 30 displays as "30
        // minutes".
        durationText.setText(meetIndivItem.itemDuration + " minutes");

        //get assigned user fullname
        ArrayList<ClassMember> classMembers = ApplicationController.getCurClassMembers();

        // Linear search of the current class's members by id that stops at the first match; if no
        // member matches, the member view keeps its layout text.
        for(ClassMember classMember: classMembers){
            if(classMember.classmemberid.equals(selectedClassMemberID)){
                memberText.setText(classMember.fullname);
                break;
            }
        }

    }

    /**
     * The Cancel and Send buttons get their listeners here rather than in onCreate, so they
     * respond only once the options menu has been created; returning true lets the menu show.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                popView();
            }
        });

        ((Button)findViewById(R.id.saveButton)).setText("Send");
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is kept on ApplicationController so either callback can dismiss it,
                // and a new dialog replaces any earlier reference.
                ApplicationController.progress = new ProgressDialog(ExActionMeetIndivSendAssignActivity.this);
                ApplicationController.progress.setMessage("Sending Message...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("msgid", threadID);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                // The message is trimmed before sending, and an empty message is still sent.
                params.put("msgbody", messageContent.getText().toString().trim());
                // "items" carries the slot serialized as JSON together with the selected member
                // id.
                params.put("items", JsonUtil.getJSONObjectFromMeetIndivItemSelected(meetIndivItem, selectedClassMemberID).toString());
                // Exactly one of "reassign" or "assign" is sent, and either key carries the member
                // id.
                if(reassign){
                    params.put("reassign", selectedClassMemberID);
                }else{
                    params.put("assign", selectedClassMemberID);
                }

                CMNetworking cmn = new CMNetworking(ExActionMeetIndivSendAssignActivity.this);
                cmn.respondToMWMIndivAction(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The dialog is a shared static field, so it is checked for null before
                        // being dismissed.
                        if(ApplicationController.progress != null){
                            ApplicationController.progress.dismiss();
                        }

                        try{
                            JSONObject jsonObj = new JSONObject(response);
                            // A response without an "error" key, or one that fails to parse as
                            // JSON, falls through to closing the screens as a success.
                            if(jsonObj.has("error")){
                                String error = jsonObj.getString("error");

                                // Any error other than a taken timeslot is shown and returns
                                // early, leaving the screen open; a taken slot shows a toast but
                                // still falls through and closes the screens.
                                if(!error.contains("Timeslot no longer available")){
                                    CMServiceErrorHelper.showAPIErrorMsg(error, ExActionMeetIndivSendAssignActivity.this);
                                    return;
                                }else{
                                    HelpUtils.showToast("The timeslot you selected has been taken.", ExActionMeetIndivSendAssignActivity.this);
                                }
                            }
                        }catch(JSONException e){
                            e.printStackTrace();
                        }

                        //close the assign/reassign screens that led here
                        if(ExActionMeetIndivReassignActivity.getInstance() != null){
                            ExActionMeetIndivReassignActivity.getInstance().finish();
                        }

                        if(ExActionMeetIndivAssignActivity.getInstance() != null){
                            ExActionMeetIndivAssignActivity.getInstance().finish();
                        }

                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure leaves this screen open with its message intact, so
                        // Send can be tried again.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToMWMIndivAction: " + error.getMessage());
                        if(ApplicationController.progress != null){
                            ApplicationController.progress.dismiss();
                        }
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivSendAssignActivity.this);
                    }
                });

            }
        });

        return true;
    }

}
