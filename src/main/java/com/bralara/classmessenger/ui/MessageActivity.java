/*
 * Builds the thread list of the current class from the class messages cached in
 * ApplicationController. onResume loads the members and all message types from the server. showUI
 * then filters by msg_type, groups by root message id and lists the first message of each group. A
 * tap opens the thread in a screen chosen by type and by who sent the root. A swipe toggles the
 * adapter's selected row, and showWarningDialog removes a thread one message request at a time.
 * onCreate works out the current class and member id from the intent before onResume uses them.
 * The static hasPendingMembers is written by loadMembers and read by showMembers.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateSummaryActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupSummaryActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivSummaryActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormSummaryActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveySummaryActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerSummaryActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message log of the current class: one row per thread, all types (msg_type 0) or one type.
 * It loads the members (setting the current class member) and the messages of the member, and
 * opens each thread in the screen for its type.
 */
public class MessageActivity extends BaseActivity {

	private final String TAG = "MessageActivity";

	/**
	 * Zero means all types. It also decides which composer newMessage opens.
	 */
	int msgType;
	boolean isfromlog;
	boolean demoInProgress;
	/**
	 * Taken from the "classmember_id" extra, or else from the current class. If it is still null,
	 * onResume only redraws the cache.
	 */
	String classmemberid;
	/**
	 * The first message of each thread, in the order the server sent them.
	 */
	ArrayList<Message> myList = new ArrayList<Message>();
	/**
	 * Maps each rootmsgid to the messages of that thread. It is rebuilt by every showUI, so
	 * openThread and showWarningDialog see the grouping of the last draw.
	 */
	HashMap<String, List<Message>> groups = new HashMap<String, List<Message>>();
	private ListView messagelistView;
	public MessageListAdapter customAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of MessageActivity");

		setContentView(R.layout.activity_message);
		customActionBar(R.layout.abs_message_log);

		// Zero when the extra is absent, which shows every type.
		msgType = getIntent().getIntExtra("msg_type", 0);
		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
		demoInProgress = getIntent().getBooleanExtra(Constants.intentExtraKeyDemoInProgress, false);
		classmemberid = getIntent().getStringExtra("classmember_id");

		// getCurClassMember restores the current class from the preferences after a restart
		ClassMember curMember = ApplicationController.getCurClassMember();
		String classid = getIntent().getStringExtra("classid");
		// The "classid" extra is used only when no class is current. If several classes share the
		// id, the last match wins.
		if (ApplicationController.getCurClass() == null && classid != null && ApplicationController.getAllClasses() != null) {
			for (CMClass item : ApplicationController.getAllClasses()) {
				if (classid.equals(item.classid)) {
					ApplicationController.setCurClass(item);
				}
			}
		}
		if (classmemberid == null && ApplicationController.getCurClass() != null) {
			classmemberid = ApplicationController.getCurClass().classmemberid;
		}
		// the member and members in memory may still be those of the class opened before: drop
		// them, so that the ones saved for this class are read until the server sends fresh ones
		if (curMember != null && ApplicationController.getCurClass() != null && !ApplicationController.getCurClass().classid.equals(curMember.classid)) {
			ApplicationController.setCurClassMember(null);
			ApplicationController.setCurClassMembers(null);
		}

		if (ApplicationController.getCurClass() != null) {
			((TextView) findViewById(R.id.textClassName)).setText(ApplicationController.getCurClass().classname);
			// scheduled and repeating messages are sent by teachers, admins and volunteers
			if (ApplicationController.getCurClass().membertype.equals(String.valueOf(1))) {
				findViewById(R.id.pendingButton).setVisibility(View.VISIBLE);
			}
		}
		// The listener is always set, but the button is shown only to member type 1.
		findViewById(R.id.pendingButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MessageActivity.this, PendingMessageActivity.class);
				intent.putExtra("msg_type", 0);
				intent.putExtra("classmember_id", classmemberid);
				intent.putExtra("isfromlog", isfromlog);
				startActivity(intent);
				pushView();
			}
		});

		messagelistView = (ListView) findViewById(R.id.messagelistView);
		// The adapter shares myList, which showUI refills in place.
		customAdapter = new MessageListAdapter(MessageActivity.this, R.layout.listrow_message, myList, msgType);
		messagelistView.setAdapter(customAdapter);
		messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int index, long id) {
				// Rows and myList have the same order, so the row index picks the thread's first
				// message.
				openThread(myList.get(index));
			}
		});

		SwipeDismissListViewTouchListener touchListener =
				new SwipeDismissListViewTouchListener(
						messagelistView,
						new SwipeDismissListViewTouchListener.DismissCallbacks() {

							@Override
							public boolean canDismiss(int i) {
								// Every row can be swiped.
								return true;
							}

							@Override
							public void onDismiss(ListView listView, int[] reverseSortedPositions) {
								// A swipe shows or hides the remove button of the row.
								for (int positions : reverseSortedPositions) {
									// Only one row is selected at a time. Example: swiping row 2
									// while selectedIndex is 2 sets it to -1; swiping row 2 while
									// it is -1 sets it to 2.
									if (customAdapter.selectedIndex == positions) {
										customAdapter.selectedIndex = -1;
									} else {
										customAdapter.selectedIndex = positions;
									}
									customAdapter.notifyDataSetChanged();
								}
							}

							@Override
							public void onDismissSingle(ListView listView, View dismissView, int position) {

							}
						});
		messagelistView.setOnTouchListener(touchListener);
		messagelistView.setOnScrollListener(touchListener.makeScrollListener());

		if (getIntent().getBooleanExtra(Constants.intentExtraKeyDemoComplete, false)) {
			showAlert("Your demo message has been sent.");
		}
		if (getIntent().getBooleanExtra("showMultiClassPopup", false)) {
			showAlert("Your message has been sent to the selected classes.");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// No request is made and no progress dialog is shown; only the cached messages are drawn.
		if (classmemberid == null || ApplicationController.getCurClass() == null) {
			showUI();
			return;
		}
		// Members and messages are requested side by side, and their replies may come back in
		// either order.
		loadMembers();

		final CMNetworking cmn = new CMNetworking(this);
		// all types are loaded, so the cached class messages stay complete for the other screens
		cmn.fetchMsgByTypeAndCountsUsingBlock(0, "0", "100", classmemberid, new Response.Listener<Object[]>() {
			@Override
			public void onResponse(Object[] rawResponse) {
				// The progress dialog is a static field in ApplicationController, so this
				// dismisses whichever dialog is stored there.
				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}
				ApplicationController.setCurClassMessages(new ArrayList<Message>(Arrays.asList((Message[]) rawResponse)));
				showUI();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "error from fetch messages " + error.getMessage());
				CMServiceErrorHelper.showNetworkErrorMsg(MessageActivity.this);
				// On failure the cache is redrawn unchanged.
				showUI();
			}
		});
		// The dialog is shown after the request is queued. Volley delivers replies on the main
		// thread after this method returns, so the dialog exists by the time the listener
		// dismisses it.
		ApplicationController.progress = new ProgressDialog(MessageActivity.this);
		ApplicationController.progress.setMessage("Fetching Messages...");
		ApplicationController.progress.show();
	}

	/**
	 * Refreshes the members of the class and the current class member from the server, as
	 * MembersActivity does.
	 */
	private void loadMembers() {
		CMNetworking cmn = new CMNetworking(this);
		cmn.getAllMembersForClass(ApplicationController.getCurClass().classid, classmemberid, true, new Response.Listener<Object[]>() {
			@Override
			public void onResponse(Object[] rawResponse) {
				ClassMember[] response = (ClassMember[]) rawResponse;
				ArrayList<ClassMember> members = new ArrayList<ClassMember>();
				// Reset before the scan, so a flag left from another class does not carry over.
				hasPendingMembers = false;
				for (ClassMember classmemberObj : response) {
					// If no member matches, the current member stays as it was, which may be the
					// null set in onCreate.
					if (classmemberObj.classmemberid.equals(classmemberid)) {
						ApplicationController.setCurClassMember(classmemberObj);
					}
					// Only status 0 members are kept in the list; any status 3 member sets the
					// flag. Example: statuses 0, 0 and 3 give a list of two and hasPendingMembers
					// true.
					if (Integer.valueOf(classmemberObj.status) == 0) {
						members.add(classmemberObj);
					}
					hasPendingMembers |= Integer.valueOf(classmemberObj.status) == 3;
				}
				ApplicationController.setCurClassMembers(members);

				// the demo continues with a prefilled message
				if (demoInProgress && ApplicationController.getCurClassMember() != null) {
					// Cleared so that a later members reply, such as on the next resume, does not
					// open the demo composer again.
					demoInProgress = false;
					Intent intent = new Intent(MessageActivity.this, MessageNewActivity.class);
					intent.putExtra("msg_type", 1);
					intent.putExtra("senderid", classmemberid);
					intent.putExtra("isfromlog", true);
					intent.putExtra(Constants.intentExtraKeyDemoInProgress, true);
					startActivity(intent);
					pushView();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the current member and the member list stay unchanged.
				Log.d(TAG, "error from getAllMembersForClass " + error.getMessage());
			}
		});
	}

	/**
	 * Lists the first message of each thread of the shown type, with the thread size.
	 */
	public void showUI() {
		ArrayList<Message> allmsgs = ApplicationController.getCurClassMessages();
		if (allmsgs == null) {
			// With nothing cached the list is drawn empty, showing the empty text.
			allmsgs = new ArrayList<Message>();
		}
		List<Message> shown = allmsgs;
		if (msgType != 0) {
			// Filters by the type as a string, matching the string msgtype of the messages.
			shown = HelpUtils.getCategorizedMsgByType(allmsgs, String.valueOf(msgType));
		}
		for (Message msg : shown) {
			// Reset on every shown message before grouping, so no value from an earlier draw
			// remains.
			msg.threadHasUnread = false;
		}
		// Only the shown messages are grouped, so a filtered log never mixes in threads of other
		// types.
		groups = HelpUtils.getCategorizedMsgByRootID(shown);

		myList.clear();
		for (Message msg : shown) {
			List<Message> group = groups.get(msg.rootmsgid);
			// The identity check keeps one row per thread: the message that sits first in its
			// group. Example: if groups are r1=[A, B] and r2=[C], the rows are A with 2 messages
			// and C with 1.
			if (group.get(0) == msg) {
				msg.numofmsgInGroup = group.size();
				myList.add(msg);
			}
		}
		// Row indices may have shifted, so any swipe selection is cleared.
		customAdapter.selectedIndex = -1;
		customAdapter.notifyDataSetChanged();
		findViewById(R.id.emptyText).setVisibility(myList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens a thread: the sender's own action in its summary, an action in the action thread
	 * screen, a legacy action in its screen, any other message in the general thread screen.
	 */
	private void openThread(Message first) {
		// A copied ArrayList so it can travel as a Serializable intent extra.
		ArrayList<Message> thread = new ArrayList<Message>(groups.get(first.rootmsgid));
		int type = Integer.valueOf(first.msgtype);

		// Starts from the first message. The root is the message whose msgid equals its rootmsgid;
		// if several match, the last one wins.
		Message root = first;
		for (Message msg : thread) {
			if (msg.msgid.equals(msg.rootmsgid)) {
				root = msg;
			}
		}

		Class<?> target;
		// Types 11 to 16 whose root was sent by this member open the sender's summary. Example:
		// type 13 sent by this member opens ExActionMeetGroupSummaryActivity; sent by someone
		// else, it opens ActionMessageActivity below.
		if (type >= 11 && type <= 16 && root.senderid.equals(classmemberid)) {
			if (type == 11) {
				target = ExActionDonateSummaryActivity.class;
			} else if (type == 12) {
				target = ExActionMeetIndivSummaryActivity.class;
			} else if (type == 13) {
				target = ExActionMeetGroupSummaryActivity.class;
			} else if (type == 14) {
				target = ExActionVolunteerSummaryActivity.class;
			} else if (type == 15) {
				target = ExActionSurveySummaryActivity.class;
			} else {
				target = ExActionOrderFormSummaryActivity.class;
			}
			Intent intent = new Intent(MessageActivity.this, target);
			// Summary screens receive only the thread, under the Constants key, without the other
			// extras.
			intent.putExtra(Constants.intentExtraKeyMessageThread, thread);
			startActivity(intent);
			pushView();
			return;
		}

		if (type >= 11 && type <= 16) {
			target = ActionMessageActivity.class;
		} else if (type == 5) {
			target = ActionDonateActivity.class;
		} else if (type == 6) {
			target = ActionMeetActivity.class;
		} else if (type == 7) {
			target = ActionVolunteerActivity.class;
		} else if (type == 8) {
			target = ActionSurveyActivity.class;
		} else {
			// Every other type, such as 1, 3, 4, 9 and 10, goes to the general thread screen.
			target = MessageGeneralActivity.class;
		}
		Intent intent = new Intent(MessageActivity.this, target);
		intent.putExtra("messagesInGroup", thread);
		intent.putExtra("msg_type", type);
		intent.putExtra("isfromlog", isfromlog);
		intent.putExtra("classmemberid", classmemberid);
		startActivity(intent);
		pushView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		ImageButton memberBtn = (ImageButton) findViewById(R.id.membersButton);
		if (ApplicationController.getCurClass() != null && !ApplicationController.getCurClass().membertype.equals(String.valueOf(1))) {
			memberBtn.setImageDrawable(getResources().getDrawable(R.drawable.header_studentbttn));
		}
		memberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMembers(MessageActivity.this);
			}
		});

		findViewById(R.id.newmsgButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				newMessage();
			}
		});

		findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(MessageActivity.this, ClassMenuActivity.class);
				startActivity(intent);
				pushView();
			}
		});
		return true;
	}

	/**
	 * True when the class has members waiting for approval; MembersActivity lists them.
	 */
	static boolean hasPendingMembers;

	/**
	 * Teachers, admins and volunteers see the member list (or, alone in the class with no one
	 * waiting for approval, the sign-up screen); other members see their own member info.
	 */
	static void showMembers(BaseActivity act) {
		ClassMember curMember = ApplicationController.getCurClassMember();
		if (curMember == null) {
			return;
		}
		Intent intent;
		if (Integer.valueOf(curMember.membertype) == 1) {
			// A list of exactly one member with no one pending means the member is alone in the
			// class.
			if (ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMembers().size() == 1 && !hasPendingMembers) {
				intent = new Intent(act, NoStudentActivity.class);
			} else {
				intent = new Intent(act, MembersActivity.class);
			}
		} else {
			intent = new Intent(act, MemberInfoActivity.class);
			Bundle bundle = new Bundle();
			// The member is passed as a Serializable under "selectedmember".
			bundle.putSerializable("selectedmember", curMember);
			intent.putExtras(bundle);
		}
		act.startActivity(intent);
		act.pushView();
	}

	private void newMessage() {
		ClassMember curMember = ApplicationController.getCurClassMember();
		if (curMember == null) {
			return;
		}
		if (ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMembers().size() == 1) {
			startActivity(new Intent(MessageActivity.this, NoMemberActivity.class));
			return;
		}
		// Drops any image attached in an earlier composer, so the new message starts without one.
		if (ImageUtils.curAttachedImg != null) {
			ImageUtils.curAttachedImg = null;
			ImageUtils.curAttachedImgName = "";
		}
		boolean isTAV = curMember.membertype.equals(String.valueOf(1));

		Intent intent = null;
		// Legacy action types open their own composers. Types 9 and 10 open the Scholastic list
		// for member type 1. Members of type 4 open the general composer. Any other case leaves
		// intent null. Example: msgType 0 with member type "1" reaches the switcher.
		if (msgType == 5) {
			intent = new Intent(MessageActivity.this, ActionDonateNewActivity.class);
		} else if (msgType == 6) {
			intent = new Intent(MessageActivity.this, ActionMeetNewActivity.class);
		} else if (msgType == 7) {
			intent = new Intent(MessageActivity.this, ActionVolunteerNewActivity.class);
		} else if (msgType == 8) {
			intent = new Intent(MessageActivity.this, ActionSurveyNewActivity.class);
		} else if ((msgType == 9 || msgType == 10) && isTAV) {
			intent = new Intent(MessageActivity.this, ScholasticMessageListViewActivity.class);
			intent.putExtra("msgType", msgType);
			intent.putExtra("headerTitle", msgType == 9 ? "Read Every Day" : "Resources");
		} else if (curMember.membertype.equals(String.valueOf(4))) {
			// students write general messages only; the composer offers them no switcher
			intent = new Intent(MessageActivity.this, MessageNewActivity.class);
			intent.putExtra("msg_type", 1);
			intent.putExtra("senderid", curMember.classmemberid);
			intent.putExtra("isfromlog", isfromlog);
		}

		if (intent != null) {
			startActivity(intent);
			pushView();
		} else {
			// With no screen chosen, the switcher lets the member pick the message type.
			showMessageSwitcher(MessageActivity.this, msgType, isfromlog, true);
		}
	}

	/**
	 * Asks before removing the thread at the given index: each of its messages is removed for the
	 * member.
	 */
	public void showWarningDialog(final MessageListAdapter customAdapter, final List<Message> items, final int index) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(MessageActivity.this);

		alertDialog.setTitle("Delete Message...");
		alertDialog.setMessage("Are you sure you want to remove this message ?");

		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The thread is looked up by the row's rootmsgid in groups, so the whole thread is
				// removed, not just the listed message.
				removeThread(groups.get(items.get(index).rootmsgid));
			}
		});

		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining clears the swipe selection, hiding the remove button.
				customAdapter.selectedIndex = -1;
				customAdapter.notifyDataSetChanged();
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	private void removeThread(List<Message> thread) {
		CMNetworking cmn = new CMNetworking(this);
		// One request per message. Each success removes only that message from the cache and
		// redraws, so if some requests fail, the rest of the thread stays listed.
		for (final Message msg : new ArrayList<Message>(thread)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("classmemberid", classmemberid);
			params.put("msgid", msg.msgid);
			cmn.removeMessage(params, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject jsonResponse = new JSONObject(response);
						// A JSON body with an "error" key shows the server's message and leaves
						// that message cached.
						if (jsonResponse.has("error")) {
							CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), MessageActivity.this);
							return;
						}
					} catch (JSONException e) {
						// A non-JSON response is treated as success
					}
					ApplicationController.removeClassMessageWithID(msg.msgid);
					showUI();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d(TAG, "error from removeMessage " + error.getMessage());
					// One toast per failed message.
					HelpUtils.showToast("We cannot remove the message at this time. Please try again later or check your connection settings.", MessageActivity.this);
					showUI();
				}
			});
		}
	}
}
