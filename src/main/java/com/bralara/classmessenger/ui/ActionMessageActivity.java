/*
 * Shows one thread of action messages in a list and opens a reply, detail or generic detail screen
 * when a row is tapped. A thread is the messages sharing a root message id. onCreate reads the
 * thread and a message type code from intent extras and wires the click handler. The tap handler
 * picks the target screen from the type code, the tapped message's subtype and status, and the
 * rest of the thread. onResume regroups the current class messages by root id and swaps in the
 * fresh copy of this thread, finishing the screen if the thread is gone.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateReplyActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupReplyActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivReplyActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormReplyActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyReplyActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;
import java.util.List;

public class ActionMessageActivity extends BaseActivity{

	private static final String TAG = "ActionMessageActivity";
	/**
	 * Set in onCreate to the most recently created instance, and cleared when that instance is
	 * destroyed. getInstance returns null until one has been created.
	 */
	private static ActionMessageActivity instance;

	//UI
	private ListView messagelistView;

	/**
	 * Type code from the "msg_type" extra. Values 11 to 16 choose the action-specific reply and
	 * detail screens, and the code is also passed to the list adapter.
	 */
	private int msgType;
	/**
	 * Replaced in each onResume by the regrouped thread, so taps always index the list the adapter
	 * currently shows.
	 */
	private List<Message> messagelist;
	private boolean isfromlog;

	public static ActionMessageActivity getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionMessageActivity");
		
		setContentView(R.layout.activity_action_survey);
		customActionBar(R.layout.abs_normal);

		// Lets getInstance callers reach this screen once it exists; onDestroy clears it only if
		// no newer instance has replaced it.
		instance = this;

		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
		Bundle extras = getIntent().getExtras();
		// Assumes the launching intent carried extras, including a serialized message list under
		// "messagesInGroup".
		messagelist = (List<Message>)extras.getSerializable("messagesInGroup");
		msgType = extras.getInt("msg_type");
				
		messagelistView = (ListView) findViewById(R.id.messagelistView);
		this.findViewById(R.id.txt1).setVisibility(View.GONE);
		this.findViewById(R.id.txt2).setVisibility(View.GONE);
		this.findViewById(R.id.summarylistView).setVisibility(View.GONE);
		this.findViewById(R.id.linearLayout).setVisibility(View.GONE);

		messagelistView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						
						Log.d(TAG, "msg type for Action:" + msgType);
						
						Message curMsg = messagelist.get(position);
						
						// An unread message (readmsg of 0) gets its read status sent to the server
						// before any navigation.
						if(Integer.valueOf(curMsg.readmsg) == 0){
							CMNetworking cmn = new CMNetworking(ActionMessageActivity.this);
							cmn.updateMsgReadStatus(curMsg);
						}
						
						// Defaults to the survey screens, but messageType stays empty for codes
						// outside 11 to 16, so cancel toasts then read without a type name.
						Class<?> replyClass = ExActionSurveyReplyActivity.class;
						Class<?> messageDetailClass = ExActionSurveyMessageDetailActivity.class;
						String messageType = "";

						if (msgType == 15){

							replyClass = ExActionSurveyReplyActivity.class;
							messageDetailClass = ExActionSurveyMessageDetailActivity.class;
							messageType = "Survey";

						}
						else if (msgType == 16){
							replyClass = ExActionOrderFormReplyActivity.class;
							messageDetailClass = ExActionOrderFormMessageDetailActivity.class;
							messageType = "Order Form";
						}
						else if (msgType == 12){
							replyClass = ExActionMeetIndivReplyActivity.class;
							messageDetailClass = ExActionMeetIndivMessageDetailActivity.class;
							messageType = "Timeslot Meeting Request";
						}
						else if (msgType == 13){
							replyClass = ExActionMeetGroupReplyActivity.class;
							messageDetailClass = ExActionMeetGroupMessageDetailActivity.class;
							messageType = "Group Meeting Request";
						}
						else if (msgType == 14){
							replyClass = ExActionVolunteerReplyActivity.class;
							messageDetailClass = ExActionVolunteerMessageDetailActivity.class;
							messageType = "Volunteer Request";
						}
						else if (msgType == 11){
							replyClass = ExActionDonateReplyActivity.class;
							messageDetailClass = ExActionDonateMessageDetailActivity.class;
							messageType = "Donation Request";

						}
						
						// The original request is the thread root (its id equals its root id) or a
						// message of subtype 1.
						if(curMsg.msgid.equals(curMsg.rootmsgid)|| Integer.parseInt(curMsg.msgsubtype) == 1){
							
							
							// Status 2 means cancelled, so no screen opens.
							if(Integer.parseInt(curMsg.status)==2){
								HelpUtils.showToast("This " + messageType + " has been cancelled.",ActionMessageActivity.this);
							}
							else{
								boolean showResponseController =true;
							
								// Any reply of subtype 2 or 5 with status 0 switches to the detail
								// screen. For example, a thread holding one subtype 2 reply with
								// status 0 opens messageDetailClass instead of replyClass.
								for(Message msg : messagelist){
									if((Integer.parseInt(msg.msgsubtype) == 2|| Integer.parseInt(msg.msgsubtype) == 5) && Integer.parseInt(msg.status)==0){
										showResponseController=false;
									}
							    }
								if (showResponseController){// build a ResponseController	
									Intent intent = new Intent(ActionMessageActivity.this, replyClass);
									intent.putExtra("message", curMsg);
									ActionMessageActivity.this.startActivity(intent);
									pushView();
								}
								else{
									Intent intent = new Intent(ActionMessageActivity.this, messageDetailClass);
									intent.putExtra("message", curMsg);
									ActionMessageActivity.this.startActivity(intent);
									pushView();
								}
							}							
						}
						else if (Integer.parseInt(curMsg.msgsubtype) == 2 || (Integer.parseInt(curMsg.msgsubtype) == 5)){
							// Status 2 on a sent response blocks reopening it.
							if(Integer.parseInt(curMsg.status)==2){
								HelpUtils.showToast("This " + messageType + " response has been cancelled.",ActionMessageActivity.this);
							}else{								
								Intent intent = new Intent(ActionMessageActivity.this, replyClass);
								intent.putExtra("message", curMsg);// PUT Flag in, indicating that it is going to edit the sent message
								// This flag tells the reply screen to open the existing response
								// for editing rather than start a new one.
								intent.putExtra("com.bralara.classmessenger.editing_sent_message",true);
								ActionMessageActivity.this.startActivity(intent);
								pushView();
							}
						}
						else{							
							// Other subtypes fall through to the generic detail screen with
							// isfromlog forced to false.
							Intent intent = new Intent(ActionMessageActivity.this, MessageDetailActivity.class);
							intent.putExtra("msg_type", msgType);
							intent.putExtra("message", curMsg);
							intent.putExtra("isfromlog", false);
							ActionMessageActivity.this.startActivity(intent);
							pushView();
						}						
					}
				});

	}

	

	@Override
	public void onResume(){
		super.onResume();
		
		List<Message> msgs = ApplicationController.getCurClassMessages();
	    HashMap<String,List<Message>> curMsg = HelpUtils.getCategorizedMsgByRootID(msgs);
	    // Uses the first message's root id as the thread key; this needs a non-empty list, or
	    // get(0) throws.
	    String lastMsg = messagelist.get(0).rootmsgid;
	    
	    messagelist = curMsg.get(lastMsg);
	    if(messagelist == null){
	    	// A null group means no current message has this root id, so the screen closes instead
	    	// of showing a stale list.
	    	finish();
	    }
	    else{

	    	MessageListAdapter adt = new MessageListAdapter(ActionMessageActivity.this, R.layout.listrow_message, messagelist,msgType);
	    	// Tells the adapter to render the rows as an expanded thread.
	    	adt.expandedThreadView = true;
	    	messagelistView.setAdapter(adt);
	    }
			
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// The back button handler is wired only when the options menu is created, not in onCreate.
		this.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Back always returns to MessageActivity with type 0, then finishes this screen.
				Intent intent = new Intent(getBaseContext(), MessageActivity.class);
				intent.putExtra("msg_type", 0);
				startActivity(intent);
				finish();

				popView();
			}
		});
		
		return true;
	}
	
}
