/*
 * Collects a comment on a volunteer response and sends it with the chosen positions.
 * volunteerItems and noneSelected start from the intent and are replaced whenever the select
 * screen returns RESULT_OK. The send handler wired in onCreateOptionsMenu reads them, refuses to
 * send when no position and no opt-out is chosen, and otherwise posts through
 * respondToVolunteerAction. A reply saying a position is full refreshes volunteerSummary and
 * unselects the full positions, and the screen stays open. Other errors show a message. Success
 * opens MessageActivity and finishes any remaining reply and action-message screens.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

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
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen where a member adds a comment to a volunteer response and sends it. The positions and
 * flags arrive as intent extras, and the select screen can hand them back through
 * onActivityResult.
 */
public class ExActionVolunteerEnterCommentActivity extends BaseActivity {

	private final String TAG = "ExActionVolunteerEnterComment";
	/**
	 * Positions whose itemSelected flags are the member's choice; each item's itemQuantity is also
	 * the goal used in the full-position check.
	 */
	private ArrayList<VolunteerItem> volunteerItems;
	/**
	 * Per-position counts, matched to volunteerItems by index; passed to the select screen and
	 * refilled in place after a quantity error.
	 */
	private ArrayList<VolunteerItem> volunteerSummary;
	private boolean showClassSummary;
	private Message message;
	private EditText messageContent;
	/**
	 * Explicit opt-out; when true the member can send with no position selected.
	 */
	private boolean noneSelected;

	private final static int REQUEST_COMPLETE_VOLUNTEER_REQUEST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
		// Reuses the order-form comment layout; its views keep their order-form ids and are
		// relabelled below.
		setContentView(R.layout.activity_ex_action_order_form_enter_comment);
		customActionBar(R.layout.abs_send);

		// Get the data out of the intent object
		message = (Message)getIntent().getSerializableExtra("message");
		// volunteerItems and volunteerSummary must be present: the send check iterates the first,
		// and a quantity error clears the second.
		volunteerItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
		volunteerSummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
		showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
		noneSelected = getIntent().getBooleanExtra("com.bralara.classmessenger.none_selected", false);

		// Find our views
		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView volunteerItemsDesc = (TextView)findViewById(R.id.textViewOrderFormItemsDesc);
		messageContent = (EditText)findViewById(R.id.editTextMessageContent);
		LinearLayout classSummarySection = (LinearLayout)findViewById(R.id.sectionClassSummary);
		TextView classSummaryText = (TextView)findViewById(R.id.textViewClassSummary);
		TextView volunteerItemsText = (TextView)findViewById(R.id.textViewOrderFormItems);

		title.setText(getResources().getString(R.string.title_activity_ex_action_volunteer_enter_comment));
		icon.setImageResource(R.drawable.actionsmenu_volunteer);
		volunteerItemsDesc.setText("Volunteer Positions");
		volunteerItemsText.setText("See Items");

		// onActivityResult compares against this exact decline text, so the literals must match.
		if (noneSelected) {
			messageContent.setText("I cannot/prefer not to Volunteer.");
		}

		if (!showClassSummary) {
			classSummarySection.setVisibility(View.GONE);
		}

		volunteerItemsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSelectForResult();
			}
		});

		classSummaryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read-only summary view: it gets no request code and no message extra, so nothing
				// comes back from it.
				Intent intent = new Intent(ExActionVolunteerEnterCommentActivity.this, ExActionVolunteerSelectActivity.class);
				intent.putExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
				intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
				intent.putExtra("com.bralara.classmessenger.class_summary", volunteerSummary);
				intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
				intent.putExtra("com.bralara.classmessenger.predetermined_items", true);
				intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
				startActivity(intent);
				pushView();
			}
		});
	}

	/**
	 * Opens the select screen so the member can change the positions; its choices come back
	 * through onActivityResult.
	 */
	private void startSelectForResult() {
		Intent intent = new Intent(ExActionVolunteerEnterCommentActivity.this, ExActionVolunteerSelectActivity.class);
		intent.putExtra("message", message);
		intent.putExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
		intent.putExtra("com.bralara.classmessenger.class_summary", volunteerSummary);
		intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
		// Unlike the order-form screen, no member-created items or predetermined flag are passed;
		// the select screen gets only the positions, the summary and the opt-out state.
		intent.putExtra("com.bralara.classmessenger.return_intent", true);
		intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
		startActivityForResult(intent, REQUEST_COMPLETE_VOLUNTEER_REQUEST);
		pushView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result leaves the positions, the opt-out flag and the comment as they were.
		if (resultCode == RESULT_OK && requestCode == REQUEST_COMPLETE_VOLUNTEER_REQUEST) {
			// The summary is not read back here, so volunteerSummary keeps its counts.
			volunteerItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
			noneSelected = data.getBooleanExtra("com.bralara.classmessenger.none_selected", false);

			// Example: opting out with an empty box fills in the decline text, and picking a
			// position while the box holds exactly that text empties it. Anything else the member
			// typed is left alone.
			if (noneSelected && messageContent.getText().toString().trim().length() == 0) {
				messageContent.setText("I cannot/prefer not to Volunteer.");
			} else if (!noneSelected && messageContent.getText().toString().equals("I cannot/prefer not to Volunteer.")) {
				messageContent.setText("");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Handle the send button clicks
		View view = findViewById(R.id.sendButton);
		// The send button is looked up after super.onCreateOptionsMenu, and the listener is
		// attached each time the menu is built.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// At least one position or the explicit opt-out must be chosen.
				if (!positionVolunteered() && !noneSelected) {
					// Nothing is sent; the select screen reopens so the member can choose.
					HelpUtils.showToast("You must select at least one Volunteer option (even if you are choosing not to Volunteer)", ExActionVolunteerEnterCommentActivity.this);
					startSelectForResult();
					return;
				}

				// The dialog goes into the shared static field; each callback dismisses it only if
				// the field is still set.
				ApplicationController.progress = new ProgressDialog(ExActionVolunteerEnterCommentActivity.this);
				ApplicationController.progress.setMessage("Sending Message...");
				ApplicationController.progress.show();

				// Build the params to send and submit the response
				CMNetworking cmn = new CMNetworking(ExActionVolunteerEnterCommentActivity.this);
				HashMap<String,String> params = new HashMap<String, String>();
				params.put("msgid", message.msgid);
				params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
				params.put("msgbody", messageContent.getText().toString().trim());
				// The JSON is built from the whole positions list; the comment is sent separately
				// as msgbody.
				params.put("items", JsonUtil.getJSONObjectFromVolunteerPositionsSelected(volunteerItems).toString());

				cmn.respondToVolunteerAction(params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so no path below leaves a dialog open.
						if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

						// Parse the response and don't leave the activity in case of an error.
						try {
							// A reply that is not JSON throws here; the catch ignores it and the
							// reply is handled as a success.
							JSONObject jobj = new JSONObject(response);
							if (jobj.has("error")) {
								String error = jobj.getString("error");
								// Matched by a substring of the server's error text, so a change
								// in that wording sends the error to the generic message instead.
								if (error.contains("Quantity donated exceeds quantity available")) {
									HelpUtils.showToast("One of the volunteer positions you selected is already filled.", ExActionVolunteerEnterCommentActivity.this);

									// Refresh the counts in place and unselect every filled position,
									// matching positions to summary entries by index.
									if (jobj.has("actionSummary")) {
										// Cleared and refilled in place, so later summary and
										// select screens receive the new counts.
										volunteerSummary.clear();
										JsonUtil.parseJSONVolunteerSummary(jobj.getString("actionSummary"), volunteerSummary);
										// Positions and summary entries are paired by index,
										// stopping at the shorter list; only selected positions
										// with stopAfterGoal can be unselected.
										for (int i=0; i<volunteerItems.size() && i<volunteerSummary.size(); i++) {
											VolunteerItem volunteerItem = volunteerItems.get(i);
											// Example: a goal of 3 with 3 already taken gives 0,
											// so the position is unselected; with 2 taken it gives
											// 1 and stays selected. If this unselects every
											// choice, the next send fails the check and reopens
											// the select screen.
											if (volunteerItem.itemSelected && volunteerItem.stopAfterGoal
													&& (Integer.parseInt(volunteerItem.itemQuantity) - Integer.parseInt(volunteerSummary.get(i).itemSummary)) <= 0) {
												volunteerItem.itemSelected = false;
											}
										}
									}
								}
								else
									CMServiceErrorHelper.showAPIErrorMsg(error, ExActionVolunteerEnterCommentActivity.this);
								// Every error, including a full position, keeps this screen open
								// so the member can adjust and send again; nothing is resent
								// automatically.
								return;
							}
						} catch (JSONException e) {
						}

						Intent activityIntent = new Intent(ExActionVolunteerEnterCommentActivity.this, MessageActivity.class);
						activityIntent.putExtra("msg_type", 0);
						// MessageActivity opens with msg_type 0 for the current class member.
						activityIntent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
						startActivity(activityIntent);

						// Also shutdown the other activities we were in.
						if (ExActionVolunteerReplyActivity.getInstance() != null) ExActionVolunteerReplyActivity.getInstance().finish();
						if (ActionMessageActivity.getInstance() != null) ActionMessageActivity.getInstance().finish();
						finish();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network failure the dialog closes and this screen stays open with
						// the same choices.
						Crashlytics.log(Log.ERROR, TAG, error.getMessage());
						VolleyLog.e(TAG, "error from respondToVolunteerAction: " + error.getMessage());
						if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
						CMServiceErrorHelper.showNetworkErrorMsg(ExActionVolunteerEnterCommentActivity.this);
					}
				});
			}
		});

		return true;
	}

	/**
	 * Returns true if any position is selected. An empty list returns false.
	 */
	private boolean positionVolunteered() {
		// noneSelected is not checked here; the send check combines the two.
		for (VolunteerItem item : volunteerItems) {
			if (item.itemSelected)
				return true;
		}
		return false;
	}
}
