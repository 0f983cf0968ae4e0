/*
 * Shows a donation action message as a list of items below a header with the sender and body. With
 * is_action_message_response set, it takes the item list from the intent, overlays the donated
 * state parsed from msg.items by position, drops unselected items, appends member-entered ones,
 * and routes the reply and block buttons to onDropButtonClick. Otherwise it builds the items
 * straight from the msg.items JSON array and hides the controls. When the current member is the
 * sender, recipient list handling runs as well.
 */
package com.bralara.classmessenger.ui.ex_donate;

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

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.DisplayDonateAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionDonateMessageDetailActivity extends BaseActivity implements DropButtonClickHandler {

	private final String TAG = "ExActionDonateMessageDetail";

	/**
	 * Read in onCreate and again in onDropButtonClick to fill the reply and block requests.
	 */
	private Message msg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
		setContentView(R.layout.activity_ex_action_orderform_select);
		customActionBar(R.layout.abs_more);
		
		ArrayList<DonateItem> donateItems = new ArrayList<DonateItem>();
		boolean isStudent = false;
		boolean isParent = false;
		boolean parentMessagingEnabled = false;
		// Both flags come from string compares on membertype and only feed
		// handleRecipientListActions.
		isStudent = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(4)) ? true : false;
		isParent = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3)) ? true : false;		
		// With no current class, parentMessagingEnabled stays false.
		if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled())
			parentMessagingEnabled = true;

		// Get the data out of the intent object
		msg = (Message)getIntent().getSerializableExtra("message");
		boolean isResponse = getIntent().getBooleanExtra("com.bralara.classmessenger.is_action_message_response", false);
		
		// In case the message is a response, grab the donate items
		if (isResponse) {
			// This replaces the empty list, so a response launch must include this extra or the
			// loop below fails on null.
			donateItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
		}

		// Find our views
		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		ListView donateList = (ListView) findViewById(R.id.listViewOrderForm);
		View header = getLayoutInflater().inflate(R.layout.header_action_message_detail, null);
		donateList.addHeaderView(header);
		TextView fromText = (TextView)findViewById(R.id.textViewFrom);
		TextView messageContent = (TextView)findViewById(R.id.textViewMessageContent);
		LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
		DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
		DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);
		
		title.setText(getResources().getString(R.string.title_activity_ex_action_donate_reply));
		icon.setImageResource(R.drawable.actionsmenu_donate);
		fromText.setText("From:  " + msg.sendername);
		messageContent.setText(msg.msgbody);

		// Adjust the visibility based on the content
		if (!ApplicationController.getCurClassMember().classmemberid.equals(msg.senderid)) {
			findViewById(R.id.toLayout).setVisibility(View.GONE);
		}
		else {
			isSelf = true;
			handleRecipientListActions(msg, isStudent, isParent, parentMessagingEnabled);
		}
		
		if (isResponse) {
			title.setText(getResources().getString(R.string.title_activity_ex_action_donate_enter_comment));
			replyButton.hideReplyAll();
			replyButton.setClickHandler(this);
			blockButton.setClickHandler(this);
			
			// Since this is a response, we already have the donate items from the previous activity.
			// Apply the donated state from the message's items to them.
			
			ArrayList<DonateItem> donateItemsDonated = new ArrayList<DonateItem>();
			ArrayList<DonateItem> memberEnteredItems = new ArrayList<DonateItem>();
			// msg.items yields two lists: per-position donated state for predefined items, and
			// items the member typed in.
			JsonUtil.parseJSONDonateItemsDonated(msg.items, donateItemsDonated, memberEnteredItems);
			
			// Removals are collected and applied after the loop so indexes stay aligned with
			// donateItemsDonated. For example, 3 items against donated state [selected,
			// unselected] give item 0 marked with its quantity, item 1 removed, and item 2 kept
			// unchanged because it has no counterpart.
			ArrayList<DonateItem> itemsToRemove = new ArrayList<DonateItem>();
			for (int i=0; i<donateItems.size(); i++) {
				
				// Match the items by position
				DonateItem donateItem = donateItems.get(i);
				if (i < donateItemsDonated.size()) {
					DonateItem donatedItem = donateItemsDonated.get(i);
					if (donatedItem.itemSelected) {
						donateItem.itemSelected = true;
						donateItem.itemQuantityDonating = donatedItem.itemQuantityDonating;
						donateItems.set(i, donateItem);
					}
					else
						itemsToRemove.add(donateItem);
				}
			}
			
			// Remove all of the items that were not selected and then add the items
			// that were manually entered to the list in order to display them.
			donateItems.removeAll(itemsToRemove);
			donateItems.addAll(memberEnteredItems);
		}
		else { // Hide the reply buttons since this message is not a response
			messageControls.setVisibility(View.GONE);
			
			// Build the list of donate items from the message's items
			try {
				// Each array entry becomes a DonateItem built with false. A parse error is printed
				// and the items parsed so far are still shown.
				JSONArray donateItemsJSON = new JSONArray(msg.items);
				for (int i=0; i<donateItemsJSON.length(); i++) {
					JSONObject donateItemJSON = donateItemsJSON.getJSONObject(i);
					DonateItem donateItem = new DonateItem(donateItemJSON, false);
					donateItems.add(donateItem);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Set up the donate items list
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// isResponse tells the adapter whether to show items as a member's response or as the
		// original request.
		DisplayDonateAdapter displayDonateAdapter = new DisplayDonateAdapter(donateItems, isResponse, inflater);
		donateList.setAdapter(displayDonateAdapter);
	}

	@Override
	public void onDropButtonClick(Constants.DropButtonAction buttonAction) {
		if (buttonAction == Constants.DropButtonAction.REPLY) {
			// The reply screen gets the message id, type, thread root, title and sender, and this
			// screen finishes before it starts.
			Intent intent = new Intent( ExActionDonateMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
			intent.putExtra("msgid", msg.msgid);
			intent.putExtra("msgtype", msg.msgtype);
			intent.putExtra("rootmsgid", msg.rootmsgid);
			intent.putExtra("threadtitle", msg.threadtitle);
			intent.putExtra("senderid", msg.senderid);
            finish();
			startActivity(intent);
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_THREAD) {
			// Blocking a thread uses the root message id, while blocking a member uses the sender
			// id.
			blockThread(msg.rootmsgid);
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_MEMBER) {
			blockMember(msg.senderid);
		}
	}
}
