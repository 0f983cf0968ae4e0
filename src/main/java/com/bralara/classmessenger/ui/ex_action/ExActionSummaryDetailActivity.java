/*
 * Lists the members who picked one item of an action message and opens the matching response
 * detail screen when a member is tapped. onCreate reads the selection, the thread's messages, the
 * members and, depending on the message type, survey questions or action items from the launching
 * intent. When recipient ids are given, the members are fetched from the server for the current
 * class; otherwise the members passed in are used. Either list is grouped and sorted before it
 * backs the ListView, and a tap maps the list position back into classMembers, finds that member's
 * message and routes by message type.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ContactsListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerMessageDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Show details summary page of what each member has responded to this action message
 */
public class ExActionSummaryDetailActivity extends BaseActivity {
    private final String TAG = "ExActionSummaryDetail";

    /**
     * Holds the same list the adapter shows once an adapter is set, so a tapped position indexes
     * straight into it.
     */
    private ArrayList<ClassMember> classMembers;
    /**
     * Only set for message type 15; actionMessageItems is read instead for every other type.
     */
    private ArrayList<SurveyQuestion> surveyQuestions;
    private ArrayList<Parcelable> actionMessageItems;
    private ArrayList<Message> messageList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, "ExActionSummaryDetail", "onCreate of ExActionSummaryDetail");

        setContentView(R.layout.activity_ex_action_summary_detail);
        customActionBar(R.layout.abs_more);

        ArrayList<String> memberIds = getIntent().getStringArrayListExtra("com.bralara.classmessenger.recipient_ids");
        String selectedItem = getIntent().getStringExtra("com.bralara.classmessenger.selected_item");

        messageList = (ArrayList) getIntent().getSerializableExtra("com.bralara.classmessenger.message_thread");

        classMembers = (ArrayList) getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_members");
        // A missing extra reads as 0, which matches no detail screen, so taps then do nothing.
        final int messageType = getIntent().getIntExtra("com.bralara.classmessenger.message_type", 0);
        if (messageType == 15) {
            surveyQuestions = (ArrayList) getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
        } else {
            actionMessageItems = (ArrayList) getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
        }

        // An absent thread becomes an empty list, so taps find no message and open nothing.
        if (messageList == null) {
            messageList = new ArrayList<Message>();
        }

        final TextView description = (TextView) findViewById(R.id.textViewDesc);
        final ListView memberList = (ListView) findViewById(R.id.listViewMembers);

        description.setText("These Members selected '" + selectedItem + "'");

        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes into classMembers, which lines up because each adapter below is
                // built from this same list after sorting.
                ClassMember member = classMembers.get(position);

                Message message = null;
                // The member's response is the first message in the thread sent by that member; a
                // member with no message opens nothing.
                for (Message msg : messageList) {
                    if (msg.senderid.equals(member.classmemberid)) {
                        message = msg;
                        break;
                    }
                }
                if (message == null)
                    return;

                Intent messageDetailIntent = null;

                // Pick the detail screen matching the action message type
                if (messageType == 15) {
                    // Type 15 carries the survey questions, type 13 no list, and types 16, 11, 14
                    // and 12 the action items.
                    messageDetailIntent = new Intent(ExActionSummaryDetailActivity.this, ExActionSurveyMessageDetailActivity.class);
                    messageDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
                } else if (messageType == 16) {
                    messageDetailIntent = new Intent(ExActionSummaryDetailActivity.this, ExActionOrderFormMessageDetailActivity.class);
                    messageDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                } else if (messageType == 11) {
                    messageDetailIntent = new Intent(ExActionSummaryDetailActivity.this, ExActionDonateMessageDetailActivity.class);
                    messageDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                } else if (messageType == 14) {
                    messageDetailIntent = new Intent(ExActionSummaryDetailActivity.this, ExActionVolunteerMessageDetailActivity.class);
                    messageDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                } else if (messageType == 13) {
                    messageDetailIntent = new Intent(ExActionSummaryDetailActivity.this, ExActionMeetGroupMessageDetailActivity.class);
                } else if (messageType == 12) {
                    messageDetailIntent = new Intent(ExActionSummaryDetailActivity.this, ExActionMeetIndivMessageDetailActivity.class);
                    messageDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                }

                // Any type other than 11 to 16 leaves no screen to open.
                if (messageDetailIntent == null) {
                    return;
                }

                // The detail screen gets the response flag and the member's Message; pushView runs
                // after startActivity.
                messageDetailIntent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                messageDetailIntent.putExtra("message", message);
                startActivity(messageDetailIntent);
                pushView();
            }
        });

        // Ids from the intent take priority: they are joined with commas, for example ids 7 and 9
        // become "7,9", and fetched for the current class. Only without ids is the class_members
        // extra shown; with neither, no adapter is set and the list stays empty.
        if (memberIds != null && memberIds.size() > 0) {
            ApplicationController.progress = new ProgressDialog(this);
            ApplicationController.progress.setMessage("Loading members...");
            ApplicationController.progress.show();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("classid", ApplicationController.getCurClass().classid);
            params.put("memberids", TextUtils.join(",", memberIds));
            CMNetworking cmn = new CMNetworking(this);
            cmn.getClassMembersWithIds(params, new Response.Listener<Object[]>() {
                @Override
                public void onResponse(Object[] response) {
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }

                    // The cast requires the listener to receive a ClassMember array; the fetched
                    // members replace any classMembers taken from the intent.
                    ClassMember[] members = (ClassMember[]) response;
                    classMembers = HelpUtils.groupAndSortingMembersWithSelf(new ArrayList<ClassMember>(Arrays.asList(members)));
                    ContactsListAdapter customAdapter = new ContactsListAdapter(ExActionSummaryDetailActivity.this,
                                                                                    R.layout.listrow_member,
                                                                                    classMembers);
                    memberList.setAdapter(customAdapter);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                    }

                    Log.d(TAG, "getClassMembersWithIds got error:" + error.getMessage());

                    // On failure no adapter is set, so the list stays empty and classMembers keeps
                    // the intent's value.
                    CMServiceErrorHelper.showNetworkErrorMsg(ExActionSummaryDetailActivity.this);
                }
            });
        } else if (classMembers != null && classMembers.size() > 0) {
            // The passed-in members are grouped and sorted the same way as fetched ones before
            // being shown.
            classMembers = HelpUtils.groupAndSortingMembersWithSelf(classMembers);
            ContactsListAdapter customAdapter = new ContactsListAdapter(ExActionSummaryDetailActivity.this,
                                                                        R.layout.listrow_member,
                                                                        classMembers);
            memberList.setAdapter(customAdapter);
        }


    }
}
