/*
 * Lets a member add a free-text comment to a donation response and send it. onCreate reads the
 * message, item lists and flags from the launching intent. The "See Items" link and the send
 * button's alert both reopen ExActionDonateSelectActivity for a result, and onActivityResult
 * writes the returned choices back into the shared fields. The send handler checks that some
 * choice exists, then posts the message id, sender, trimmed comment and JSON-encoded items through
 * CMNetworking. On success it opens MessageActivity and finishes this screen and any open
 * ExActionDonateReplyActivity; on a quantity error it stays here and refreshes the summary.
 */
package com.bralara.classmessenger.ui.ex_donate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionDonateEnterCommentActivity extends BaseActivity {

	private final String TAG = "ExActionDonateEnterComment";
	/**
	 * Predefined items for the message, with itemSelected marking the member's picks; replaced
	 * wholesale whenever the selection screen returns.
	 */
	private ArrayList<DonateItem> donateItems;
	private ArrayList<DonateItem> donateSummary;
	private ArrayList<DonateItem> memberEnteredItems;
	private boolean membersCanCreate;
	private boolean showClassSummary;
	private Message message;
	private EditText messageContent;
	/**
	 * True when the member declines to donate; it drives the canned comment text and lets a send
	 * through with nothing selected.
	 */
	private boolean noneSelected;
	
	/**
	 * Request code shared by the "See Items" link and the alert's OK button, and matched in
	 * onActivityResult.
	 */
	private final static int  REQUEST_COMPLETE_DONATE_REQUEST = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
		setContentView(R.layout.activity_ex_action_order_form_enter_comment);
		customActionBar(R.layout.abs_send);
		
		// Get the data out of the intent object
		message = (Message)getIntent().getSerializableExtra("message");
		// Later code calls size() on donateItems and memberEnteredItems with no null check, so
		// callers must supply these extras.
		donateItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
		donateSummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
		memberEnteredItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.member_created_items");
		membersCanCreate = getIntent().getBooleanExtra("com.bralara.classmessenger.members_can_create", false);
		showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
		noneSelected = getIntent().getBooleanExtra("com.bralara.classmessenger.none_selected", false);

		// Find our views
		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView donateItemsDesc = (TextView)findViewById(R.id.textViewOrderFormItemsDesc);
		messageContent = (EditText)findViewById(R.id.editTextMessageContent);
		LinearLayout classSummarySection = (LinearLayout)findViewById(R.id.sectionClassSummary);
		TextView classSummaryText = (TextView)findViewById(R.id.textViewClassSummary);
		TextView donateItemsText = (TextView)findViewById(R.id.textViewOrderFormItems);
		
		title.setText(getResources().getString(R.string.title_activity_ex_action_donate_enter_comment));
		icon.setImageResource(R.drawable.actionsmenu_donate);
		donateItemsDesc.setText("Donation Items");
		donateItemsText.setText("See Items");

		// A member who already declined on the previous screen starts with the decline sentence as
		// the comment.
		if (noneSelected) {
			messageContent.setText("I cannot/prefer not to Donate.");
		}
		
		if (!showClassSummary) {
			classSummarySection.setVisibility(View.GONE);
		}
		
		donateItemsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExActionDonateEnterCommentActivity.this, ExActionDonateSelectActivity.class);
				intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
				intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
				intent.putExtra("com.bralara.classmessenger.member_created_items", memberEnteredItems);
				intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
				// Tells the selection screen whether the message came with its own items; for
				// example, an empty donateItems list sends false.
				intent.putExtra("com.bralara.classmessenger.predetermined_items", donateItems.size() > 0);
				// Asks the selection screen to hand its choices back instead of moving on.
				intent.putExtra("com.bralara.classmessenger.return_intent", true);
				intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);

				startActivityForResult(intent, REQUEST_COMPLETE_DONATE_REQUEST);
				pushView();
			}
		});
		
		// The class summary opens for viewing only, through startActivity, so nothing comes back
		// from it.
		classSummaryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ExActionDonateEnterCommentActivity.this, ExActionDonateSelectActivity.class);
				intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
				intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
				intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
				intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
				intent.putExtra("com.bralara.classmessenger.predetermined_items", true);
				intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
				startActivity(intent);
				pushView();
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Make sure the request was successful
	    if (resultCode == RESULT_OK) {
	        // Check which request we're responding to
	        if (requestCode == REQUEST_COMPLETE_DONATE_REQUEST) {
				// The returned lists replace the fields, so the send handler and itemDonated() see
				// the latest selection.
				donateItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
				memberEnteredItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.member_created_items");
				noneSelected = data.getBooleanExtra("com.bralara.classmessenger.none_selected", false);
				
				// Keeps the comment in step with the decline state without losing typed text: the
				// canned sentence is added only to an empty comment and removed only while it is
				// unchanged. For example, "Sorry" stays "Sorry" whichever way the flag flips.
				if (noneSelected && messageContent.getText().toString().trim().length() == 0) {
					messageContent.setText("I cannot/prefer not to Donate.");
				} else if (!noneSelected && messageContent.getText().toString().equals("I cannot/prefer not to Donate.")) {
					messageContent.setText("");
				}
	        }
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// Handle the send button clicks
		View view = findViewById(R.id.sendButton);
		// The send button lives in the custom action bar, and its listener is attached here, each
		// time the options menu is created.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Make sure that at least one option was selected, even if input was predetermined.
				if (memberEnteredItems.size() == 0 && !itemDonated() && !noneSelected) {
	            	// Reaching this alert means there are no member-entered items, no selected
	            	// predefined item and no decline.
	            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExActionDonateEnterCommentActivity.this);
	            	alertDialog.setMessage("You must select at least one Donation option (even if you are choosing not to Donate anything)");
					 
	                // Setting Positive "OK" Button
	                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                    // OK reopens the selection screen with the same extras as the "See Items"
	                    // link, so the choice returns through onActivityResult.
	                    public void onClick(DialogInterface dialog,int which) {
	        				Intent intent = new Intent(ExActionDonateEnterCommentActivity.this, ExActionDonateSelectActivity.class);
	        				intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
	        				intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
	        				intent.putExtra("com.bralara.classmessenger.member_created_items", memberEnteredItems);
	        				intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
	        				intent.putExtra("com.bralara.classmessenger.predetermined_items", donateItems.size() > 0);
	        				intent.putExtra("com.bralara.classmessenger.return_intent", true);
	        				intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);

	        				startActivityForResult(intent, REQUEST_COMPLETE_DONATE_REQUEST);
	                		pushView();
	                    }
	                });
	             
	                alertDialog.show();
				} else {
					// Display a progress dialog
					ApplicationController.progress = new ProgressDialog(ExActionDonateEnterCommentActivity.this);
					ApplicationController.progress.setMessage("Sending Message...");
					ApplicationController.progress.show();
					
					// Build the params to send and submit the messages!
					CMNetworking cmn = new CMNetworking(ExActionDonateEnterCommentActivity.this);
					HashMap<String,String> params = new HashMap<String, String>();
					params.put("msgid", message.msgid);
					params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
					params.put("msgbody", messageContent.getText().toString().trim());
					// Predefined selections and member-entered items go together as one JSON
					// object, sent as a string.
					params.put("items", JsonUtil.getJSONObjectFromDonatedItems(donateItems, memberEnteredItems).toString());

					// Volley calls exactly one of the two listeners below.
					cmn.respondToDonateAction(params, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
							
							// Parse the response and don't leave the activity in case of an error.
							try {
								// A body with an "error" key keeps the user on this screen. A body
								// that is not JSON throws JSONException, which is swallowed, so
								// the code then takes the success path.
								JSONObject jobj = new JSONObject(response);
								if (jobj.has("error")) {
									String error = jobj.getString("error");
									
									// This error is recognised by substring, so it relies on the
									// server's exact wording.
									if (error.contains("Quantity donated exceeds quantity available")) {
										HelpUtils.showToast("The quantity of one of the items you donated exceeded the quantity required for that item.", ExActionDonateEnterCommentActivity.this);
										
										// Update the summary quantities and unselect any item that is
										// not applicable with the new quantities.
										if (jobj.has("actionSummary")) {
											// The summary list is cleared and refilled in place
											// from the server's actionSummary.
											donateSummary.clear();
											JsonUtil.parseJSONDonateSummary(jobj.getString("actionSummary"), donateSummary);
											
											// Summary entries are paired with items by index, so
											// donateSummary must hold at least as many entries as
											// donateItems or get() throws.
											int count = 0;
											for (DonateItem donateItem : donateItems)
											{
												// Find the matching item and uncheck the box if it
												// has already received the total necessary items.
												DonateItem donateSummaryItem = donateSummary.get(count);

												// Only selected items flagged stopAfterGoal whose
												// goal is already met get deselected. For example,
												// itemQuantity "10" with itemSummary "10" gives 0
												// and deselects, while "10" with "7" leaves 3 and
												// stays selected. Both strings go through
												// Integer.parseInt, which throws on non-numeric
												// text.
												if (donateItem.itemSelected && donateItem.stopAfterGoal
												        && (Integer.parseInt(donateItem.itemQuantity) - Integer.parseInt(donateSummaryItem.itemSummary)) <= 0) {
											        donateItem.itemSelected = false;
												}
												count++;
											}
										}
										// Returning here leaves the refreshed choices on screen so
										// the member can adjust and send again.
										return;
									}
									else
										CMServiceErrorHelper.showAPIErrorMsg(error, ExActionDonateEnterCommentActivity.this);
									// Other server errors are shown through the helper, and the
									// form also stays open.
									return;
								}
							} catch (JSONException e) {
							}
                    		
							// On success the app opens the message list for the current member
							// with msg_type 0.
							Intent activityIntent = new Intent(ExActionDonateEnterCommentActivity.this, MessageActivity.class);
							activityIntent.putExtra("msg_type", 0);
							activityIntent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
							startActivity(activityIntent);
							
							// Also shutdown the other activities we were in.
							if (ExActionDonateReplyActivity.getInstance() != null) ExActionDonateReplyActivity.getInstance().finish();
							// Finishing this screen after the reply screen clears the whole
							// donation flow from the back stack.
							finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// On network failure the error is logged, the dialog closes and a
							// generic network message appears; the fields stay as they were, so
							// sending again is possible.
							Crashlytics.log(Log.ERROR, TAG, error.getMessage());
			                VolleyLog.e(TAG, "error from respondToDonateAction: " + error.getMessage());
							if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
							CMServiceErrorHelper.showNetworkErrorMsg(ExActionDonateEnterCommentActivity.this);
						}
					});
				}
			}
		});
		
		// Returning true keeps the menu, and so the send button, shown.
		return true;
	}
	
	/**
	 * Returns true at the first selected predefined item and false for an empty list;
	 * member-entered items are checked separately by the send handler.
	 */
	private boolean itemDonated() {
		boolean donated = false;
		
		// Look for any donated item
		for (DonateItem item : donateItems) {
			if (item.itemSelected) {
				donated = true;
				break;
			}
		}
		
		return donated;
	}

}
