/*
 * Shows the class members who answered, did not answer, or were never sent an action message
 * thread, and lets the sender tick some of them and send a follow-up note. onCreate reads the
 * screen kind, thread id and message type from the intent, sets the title and description, wires
 * the select-all box and asks the server for the matching members; the success callback builds the
 * list adapter. The selectedMembers list is shared by the select-all box, the two delegate methods
 * and the send button wired in onCreateOptionsMenu. On send, screens 1 and 2 reply inside the
 * thread, while screen 3 sends the action to new recipients.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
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
import com.bralara.classmessenger.util.ContactListClickDelegate;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two overridden delegate methods at the end read and update selectedMembers, so the selection
 * state lives in this activity rather than in the adapter.
 */
public class ExActionRespondedActivity extends BaseActivity implements ContactListClickDelegate {
    private final String TAG = "ExActionResponded";

    private ContactsListAdapter customAdapter;
    /**
     * Stays null until the participation request succeeds; the row-click handler relies on this
     * list having the same order as the adapter rows.
     */
    private ArrayList<ClassMember> classMembers;
    /**
     * Holds member ids in the order they were picked, which is also the order they are joined into
     * recipientids; adds always check contains first, so ids never repeat.
     */
    private ArrayList<String> selectedMembers;
    /**
     * Filled only on the responded screen when the message type is not 15; otherwise it stays null
     * and is passed on as null.
     */
    private ArrayList<Parcelable> actionMessageItems;
    /**
     * The thread's messages, matched to a clicked member by comparing senderid with the member id.
     */
    private ArrayList<Message> messageList;
    private ArrayList<SurveyQuestion> surveyQuestions;
    private ListView memberList;
    private EditText messageContent;
    private CheckBox selectAll;
    /**
     * 1, 2 and 3 select the Responded, Not Responded and Never been sent screens; the same number
     * is sent to the server as participationType.
     */
    private int respondedType;
    private String threadID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionResponded");
        setContentView(R.layout.activity_ex_action_responded);

        customActionBar(R.layout.abs_send);

        selectedMembers = new ArrayList<String>();
        // Defaults to 0 when the extra is missing; 0 matches no title branch and no send branch,
        // so such a screen loads members but never sends.
        respondedType = getIntent().getIntExtra("com.bralara.classmessenger.responded_type", 0);
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
        int messageType = getIntent().getIntExtra("com.bralara.classmessenger.message_type", 0);

        // Only the responded screen opens individual responses on a row click, so only it needs
        // the thread and the question or item list.
        if (respondedType == 1) { //passe some args into this screen if this is responded screen
            messageList = (ArrayList<Message>) getIntent().getSerializableExtra("com.bralara.classmessenger.message_thread");
            if (messageType == 15) {
                surveyQuestions = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
            } else {
                actionMessageItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
            }
        }

        TextView title = (TextView) findViewById(R.id.title);
        memberList = (ListView) findViewById(R.id.listViewMembers);
        // The header is added here, before any adapter is set, and it takes position 0, shifting
        // every member row down by one.
        View headerView = getLayoutInflater().inflate(R.layout.header_action_responded, null);
        memberList.addHeaderView(headerView);
        TextView description = (TextView) findViewById(R.id.textViewDesc);
        messageContent = (EditText) findViewById(R.id.editTextMessageContent);
        selectAll = (CheckBox) findViewById(R.id.checkbox_all);
        String messageTypeStr;
        // Picks the label shown in the description; 12 and 13 share "Meeting Request", and any
        // unlisted code falls back to "message".
        switch (messageType) {
            case 11:
                messageTypeStr = "Donation Request";
                break;
            case 12:
            case 13:
                messageTypeStr = "Meeting Request";
                break;
            case 16:
                messageTypeStr = "Order Form";
                break;
            case 14:
                messageTypeStr = "Volunteer Request";
                break;
            case 15:
                messageTypeStr = "Survey";
                break;
            default:
                messageTypeStr = "message";
                break;
        }

        // The click has already toggled the box, so isChecked is the new state; before the list
        // has loaded, the box is forced back to unticked and nothing changes.
        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (classMembers == null) {
                    selectAll.setChecked(false);
                    return;
                }
                if (!selectAll.isChecked()) {
                    HelpUtils.playsound("select.mp3", ExActionRespondedActivity.this);
                    // Unticking drops the whole selection, including members who were picked one
                    // by one.
                    selectedMembers = new ArrayList<String>();
                } else {
                    HelpUtils.playsound("smallclick.mp3", ExActionRespondedActivity.this);
                    // Ticking adds every member not yet chosen, but skips blocking members, so
                    // select-all never picks them.
                    for (ClassMember cm : classMembers) {
                        if (!selectedMembers.contains(cm.classmemberid) && !cm.isBlocking) {
                            selectedMembers.add(cm.classmemberid);
                        }
                    }
                }
                // Redraws the rows so their checkboxes reflect the new selection.
                customAdapter.notifyDataSetChanged();
            }
        });

        if (respondedType == 1) {
            title.setText("Responded");
            description.setText("These Members have answered your " + messageTypeStr + ".  Click their name to see their responses or create a follow up note to send to a list of recipients.");
            memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) { //i is zero based
                    // position 0 is the header view
                    if (i < 1) {
                        return;
                    }
                    // Subtracts the header slot; for example, a click at position 3 maps to
                    // classMembers.get(2), the third member row.
                    ClassMember clickedMember = classMembers.get(i - 1);
                    // Remains null when no message in the thread has this member as sender, and
                    // null is then passed on as the message extra.
                    Message message = null;
                    for (Message m : messageList) {
                        if (m.senderid.equals(clickedMember.classmemberid)) {
                            message = m;
                            break;
                        }
                    }
                    // Survey responses (15) also get the survey questions; types 16, 11, 14 and 12
                    // get the item list; type 13 gets only the message; any other type opens
                    // nothing.
                    if (messageType == 15) {
                        Intent intent = new Intent(ExActionRespondedActivity.this, ExActionSurveyMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    } else if (messageType == 16) {
                        Intent intent = new Intent(ExActionRespondedActivity.this, ExActionOrderFormMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    } else if (messageType == 11) {
                        Intent intent = new Intent(ExActionRespondedActivity.this, ExActionDonateMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    } else if (messageType == 14) {
                        Intent intent = new Intent(ExActionRespondedActivity.this, ExActionVolunteerMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    } else if (messageType == 13) {
                        Intent intent = new Intent(ExActionRespondedActivity.this, ExActionMeetGroupMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    } else if (messageType == 12) {
                        Intent intent = new Intent(ExActionRespondedActivity.this, ExActionMeetIndivMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", actionMessageItems);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    }
                }
            });
        } else if (respondedType == 2) {
            title.setText("Not Responded");
            description.setText("These Members have NOT answered your " + messageTypeStr + ".  You can create a follow up note to send to a list of recipients reminding them to respond.");
        } else if (respondedType == 3) {
            title.setText("Never been sent");
            description.setText("These Members have not been sent your " + messageTypeStr + " (they may have joined recently or you didn’t send it to them previously).  You can send them the Survey now by selecting them below.");
        }

        // The dialog is kept in the static ApplicationController.progress so each callback
        // dismisses whichever dialog is current; both listeners check it for null first.
        ApplicationController.progress = new ProgressDialog(this);
        ApplicationController.progress.setMessage("Loading Members...");
        ApplicationController.progress.show();

        // The server gets the thread root id, the current class and member, and the screen kind as
        // participationType.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rootmsgid", threadID);
        params.put("classid", ApplicationController.getCurClass().classid);
        params.put("participationType", String.valueOf(respondedType));
        params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);

        CMNetworking cmn = new CMNetworking(this);
        cmn.getActionParticipationByType(params, new Response.Listener<Object[]>() {
            @Override
            public void onResponse(Object[] response) {
                if (ApplicationController.progress != null)
                    ApplicationController.progress.dismiss();
                // The response array is cast to ClassMember[] and regrouped and sorted by the
                // helper; the row positions used on click follow this sorted order.
                ClassMember[] members = (ClassMember[]) response;
                classMembers = HelpUtils.groupAndSortingMembers(new ArrayList<ClassMember>(Arrays.asList(members)));

                // The adapter exists only after a successful load; on error, classMembers stays
                // null and the select-all box stays inert.
                customAdapter = new ContactsListAdapter(ExActionRespondedActivity.this, R.layout.listrow_member, classMembers);
                memberList.setAdapter(customAdapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ApplicationController.progress != null)
                    ApplicationController.progress.dismiss();

                Log.d(TAG, "getActionParticipationByType got error:" + error.getMessage());
                CMServiceErrorHelper.showNetworkErrorMsg(ExActionRespondedActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The send button is wired whenever the options menu is created; setting the listener
        // again replaces any earlier one.
        View actionButton = findViewById(R.id.sendButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recipients are checked before the message text, so an empty selection is
                // reported even if the text is empty too.
                if (selectedMembers.size() == 0) {
                    HelpUtils.showToast("Please select at least 1 recipient.", ExActionRespondedActivity.this);
                } else {
                    // Trimming makes a whitespace-only note count as empty.
                    final String fmsg = messageContent.getText().toString().trim();
                    if (fmsg.length() == 0) {
                        HelpUtils.showToast("Please enter a message.", ExActionRespondedActivity.this);
                    } else if (respondedType == 1 || respondedType == 2) {
                        ApplicationController.progress = new ProgressDialog(ExActionRespondedActivity.this);
                        ApplicationController.progress.setMessage("Sending Message...");
                        ApplicationController.progress.show();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("msgid", threadID);
                        params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                        params.put("msgbody", fmsg);
                        // Ids are comma-joined in selection order; for example, ["a1","b2"]
                        // becomes "a1,b2".
                        String recipientids = TextUtils.join(",", selectedMembers);
                        params.put("recipientids", recipientids);

                        CMNetworking cmn = new CMNetworking(ExActionRespondedActivity.this);
                        cmn.replyToActionMessageWithRecipientIds(params, new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                if (ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                // The reply is parsed only to look for an "error" key; a body that
                                // is not a JSON object throws JSONException, which is treated as
                                // success, so the screen closes.
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.has("error")) { //if this is error
                                        CMServiceErrorHelper.showAPIErrorMsg(json.getString("error"), ExActionRespondedActivity.this);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    // all fine
                                }

                                // On success the screen closes and popView runs after finish.
                                finish();
                                popView();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                Log.d(TAG, "replyToActionMessageWithRecipientIds got error:" + error.getMessage());
                                CMServiceErrorHelper.showNetworkErrorMsg(ExActionRespondedActivity.this);
                            }
                        });
                    } else if (respondedType == 3) {
                        ApplicationController.progress = new ProgressDialog(ExActionRespondedActivity.this);
                        ApplicationController.progress.setMessage("Sending Message...");
                        ApplicationController.progress.show();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("msgid", threadID);
                        params.put("msgbody", fmsg);
                        String recipientids = TextUtils.join(",", selectedMembers);
                        params.put("recipientids", recipientids);

                        CMNetworking cmn = new CMNetworking(ExActionRespondedActivity.this);
                        cmn.sendActionToNewRecipients(params, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                // Same error handling as the reply path: only a JSON object
                                // containing "error" keeps the screen open.
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.has("error")) { //if this is error
                                        CMServiceErrorHelper.showAPIErrorMsg(json.getString("error"), ExActionRespondedActivity.this);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    // all fine
                                }

                                finish();
                                popView();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                Log.d(TAG, "sendActionToNewRecipients got error:" + error.getMessage());
                                CMServiceErrorHelper.showNetworkErrorMsg(ExActionRespondedActivity.this);
                            }
                        });
                    }
                }
            }
        });

        return true;
    }

    @Override
    public boolean selectedMembersContains(String classmemberid) {
        // A linear search over the selected ids.
        return selectedMembers.contains(classmemberid);
    }

    @Override
    public void selectMember(String classmemberid, boolean isChecked) {
        // Unticking removes the id; ticking adds it only if it is absent, which keeps the list
        // free of duplicates.
        if (!isChecked) {
            selectedMembers.remove(classmemberid);
        } else if (!selectedMembers.contains(classmemberid)) {
            selectedMembers.add(classmemberid);
        }

        // Select-all shows ticked only when every loaded member that is not blocking is selected.
        boolean allSelected = true;
        // Blocking members are ignored here, just as select-all ignores them; for example, with
        // members A (blocking) and B, selecting only B ticks the box.
        for (ClassMember cm : classMembers) {
            if (!cm.isBlocking && !selectedMembers.contains(cm.classmemberid)) {
                allSelected = false;
                break;
            }
        }
        // setChecked does not run the box's OnClickListener, so updating the tick here does not
        // re-run the select-all logic.
        if (allSelected) {
            selectAll.setChecked(true);
        } else {
            selectAll.setChecked(false);
        }
    }
}
