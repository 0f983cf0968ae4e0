/*
 * Lists the scheduled and repeating message events of a class member, fetched again on every
 * resume. Each fetch is stored both in myList and in the pending-message map of
 * ApplicationController. A tap opens the matching composer with the editing extras.
 * deleteMessageAtIndex, the MessageListDeleteDelegate callback, confirms and then removes the
 * event by its event id, dropping the row once the server agrees. A swipe toggles the adapter's
 * selectedIndex as in MessageActivity.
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
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ex_donate.ExActionDonateNewActivity;
import com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupNewActivity;
import com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivNewActivity;
import com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormNewActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyNewActivity;
import com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerNewActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.MessageListDeleteDelegate;
import com.bralara.classmessenger.util.SwipeDismissListViewTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The scheduled and repeating messages of the class member. A tap opens the message in its
 * composer for editing; a swipe shows the remove button.
 */
public class PendingMessageActivity extends BaseActivity implements MessageListDeleteDelegate {

	private final String TAG = "PendingMessageActivity";

	/**
	 * The adapter's list, replaced in place by each fetch and shrunk by each removal.
	 */
	ArrayList<Message> myList = new ArrayList<Message>();
	public MessageListAdapter customAdapter;
	String classmemberid;
	boolean isfromlog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of PendingMessageActivity");

		setContentView(R.layout.activity_pending_message);
		customActionBar(R.layout.abs_normal);

		// The same fallback as MessageActivity: the extra first, then the current class's member
		// id.
		classmemberid = getIntent().getStringExtra("classmember_id");
		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
		if (classmemberid == null && ApplicationController.getCurClass() != null) {
			classmemberid = ApplicationController.getCurClass().classmemberid;
		}

		ListView messagelistView = (ListView) findViewById(R.id.messagelistView);
		// Type 0 tells the adapter the rows may be of any type.
		customAdapter = new MessageListAdapter(PendingMessageActivity.this, R.layout.listrow_message, myList, 0);
		messagelistView.setAdapter(customAdapter);
		messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View view, int index, long id) {
				// Rows and myList share their order, so the index picks the tapped event.
				editMessage(myList.get(index));
			}
		});

		SwipeDismissListViewTouchListener touchListener =
				new SwipeDismissListViewTouchListener(
						messagelistView,
						new SwipeDismissListViewTouchListener.DismissCallbacks() {

							@Override
							public boolean canDismiss(int i) {
								return true;
							}

							@Override
							public void onDismiss(ListView listView, int[] reverseSortedPositions) {
								for (int positions : reverseSortedPositions) {
									// Toggles one selected row: swiping the selected row clears
									// it, and any other row becomes the selection.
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
	}

	@Override
	public void onResume() {
		super.onResume();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("classmemberid", classmemberid);
		CMNetworking cmn = new CMNetworking(this);
		cmn.getAllMsgEventsForClassMember(params, new Response.Listener<Object[]>() {
			@Override
			public void onResponse(Object[] rawResponse) {
				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}
				// Replaces the map with an empty one before adding, so events gone from the server
				// do not linger in it.
				ApplicationController.setCurClassPendingMessages(new HashMap<String, Message>());
				ApplicationController.addToCurClassPendingMessages(Arrays.asList((Message[]) rawResponse));
				myList.clear();
				// The list and the map are filled from the same reply array.
				myList.addAll(Arrays.asList((Message[]) rawResponse));
				showUI();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d(TAG, "error from getAllMsgEventsForClassMember " + error.getMessage());
				// On failure the list keeps whatever it held before.
				CMServiceErrorHelper.showNetworkErrorMsg(PendingMessageActivity.this);
			}
		});
		// Shown after the request is queued; the reply dismisses it through the shared static
		// field.
		ApplicationController.progress = new ProgressDialog(PendingMessageActivity.this);
		ApplicationController.progress.setMessage("Fetching Messages...");
		ApplicationController.progress.show();
	}

	private void showUI() {
		// Rows may have moved, so any swipe selection is cleared.
		customAdapter.selectedIndex = -1;
		customAdapter.notifyDataSetChanged();
		findViewById(R.id.emptyText).setVisibility(myList.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the composer of the message with the editing extras BaseActivity reads: scheduled
	 * replies in the reply screen, actions in their composer, other messages in MessageNewActivity.
	 */
	private void editMessage(Message msg) {
		int type = Integer.valueOf(msg.msgtype);
		Intent intent;
		// A non-empty rootmsgid marks a reply inside a thread. This check comes before the type
		// checks, so a reply of any type opens the reply screen. Example: rootmsgid "" with type
		// 14 opens ExActionVolunteerNewActivity, while a set rootmsgid with type 14 opens
		// MessageReplyActivity.
		if (msg.rootmsgid.length() > 0) {
			intent = new Intent(this, MessageReplyActivity.class);
			intent.putExtra("msgid", msg.rootmsgid);
			intent.putExtra("msgtype", type);
			intent.putExtra("rootmsgid", msg.rootmsgid);
			intent.putExtra("threadtitle", msg.threadtitle);
			intent.putExtra("blockedmembers", msg.blockedmembers);
		} else if (type == 11) {
			intent = new Intent(this, ExActionDonateNewActivity.class);
		} else if (type == 12) {
			intent = new Intent(this, ExActionMeetIndivNewActivity.class);
		} else if (type == 13) {
			intent = new Intent(this, ExActionMeetGroupNewActivity.class);
		} else if (type == 14) {
			intent = new Intent(this, ExActionVolunteerNewActivity.class);
		} else if (type == 15) {
			intent = new Intent(this, ExActionSurveyNewActivity.class);
		} else if (type == 16) {
			intent = new Intent(this, ExActionOrderFormNewActivity.class);
		} else {
			// Types outside 11 to 16 that are not replies go to the general composer.
			intent = new Intent(this, MessageNewActivity.class);
		}
		// These extras are added in every branch, including the reply screen.
		intent.putExtra("msg_type", type);
		intent.putExtra("senderid", classmemberid);
		intent.putExtra("isfromlog", isfromlog);
		intent.putExtra(Constants.intentExtraKeyEditingMessage, true);
		intent.putExtra(Constants.intentExtraKeyEditingMessageData, msg);
		startActivity(intent);
		pushView();
	}

	@Override
	public void deleteMessageAtIndex(final int position) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(PendingMessageActivity.this);
		alertDialog.setMessage("Are you sure you want to remove this pending message?");
		alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The event is read from myList when YES is tapped, using the position passed in.
				removeEvent(myList.get(position));
			}
		});
		alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Declining clears the selection. AlertDialog closes itself after any button tap.
				customAdapter.selectedIndex = -1;
				customAdapter.notifyDataSetChanged();
			}
		});
		alertDialog.show();
	}

	private void removeEvent(final Message msg) {
		HashMap<String, String> params = new HashMap<String, String>();
		// Pending events are removed by eventid, not msgid.
		params.put("eventid", msg.eventid);
		CMNetworking cmn = new CMNetworking(this);
		cmn.removeMsgEvent(params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}
				try {
					JSONObject jsonResponse = new JSONObject(response);
					// A JSON body with an "error" key shows the server's message, and the row
					// stays.
					if (jsonResponse.has("error")) {
						CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), PendingMessageActivity.this);
						return;
					}
				} catch (JSONException e) {
					// A non-JSON response is treated as success
				}
				// msg is the object taken from myList, so remove(Object) finds and drops that same
				// row.
				ApplicationController.removePendingClassMessageWithID(msg.eventid);
				myList.remove(msg);
				showUI();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network failure the row stays listed.
				CMServiceErrorHelper.showNetworkErrorMsg(PendingMessageActivity.this);
			}
		});
		ApplicationController.progress = new ProgressDialog(PendingMessageActivity.this);
		ApplicationController.progress.setMessage("Removing Message...");
		ApplicationController.progress.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Adds no menu items of its own.
		return true;
	}
}
