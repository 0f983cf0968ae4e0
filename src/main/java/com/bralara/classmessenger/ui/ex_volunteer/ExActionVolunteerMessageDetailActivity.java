package com.bralara.classmessenger.ui.ex_volunteer;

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
import com.bralara.classmessenger.adapter.DisplayVolunteerAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a volunteer message in one of two modes. A response takes its positions from the intent and
 * keeps the ones this member selected in msg.items. An original message builds its positions from
 * msg.items alone.
 */
public class ExActionVolunteerMessageDetailActivity extends BaseActivity implements DropButtonClickHandler {

	private final String TAG = "ExActionVolunteerMessageDetail";

	private Message msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
		setContentView(R.layout.activity_ex_action_orderform_select);
		customActionBar(R.layout.abs_more);

		ArrayList<VolunteerItem> volunteerItems = new ArrayList<VolunteerItem>();
		boolean isStudent = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(4));
		boolean isParent = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3));
		boolean parentMessagingEnabled = ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled();

		// Get the data out of the intent object
		msg = (Message)getIntent().getSerializableExtra("message");
		boolean isResponse = getIntent().getBooleanExtra("com.bralara.classmessenger.is_action_message_response", false);

		// A response must come with the message's positions; they are copied, as the caller's
		// list would be after a parcel.
		if (isResponse) {
			volunteerItems = new ArrayList<VolunteerItem>(getIntent().<VolunteerItem>getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items"));
		}

		// Find our views
		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		ListView volunteerList = (ListView) findViewById(R.id.listViewOrderForm);
		View header = getLayoutInflater().inflate(R.layout.header_action_message_detail, null);
		volunteerList.addHeaderView(header);
		TextView fromText = (TextView)findViewById(R.id.textViewFrom);
		TextView messageContent = (TextView)findViewById(R.id.textViewMessageContent);
		LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
		DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
		DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);

		title.setText(getResources().getString(R.string.title_activity_ex_action_volunteer_reply));
		icon.setImageResource(R.drawable.actionsmenu_volunteer);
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
			title.setText(getResources().getString(R.string.title_activity_ex_action_volunteer_enter_comment));
			replyButton.hideReplyAll();
			replyButton.setClickHandler(this);
			blockButton.setClickHandler(this);

			// Positions are paired with the selected entries by position. A position with an
			// unselected entry is removed; one past the end of the entries is kept unchanged.
			ArrayList<VolunteerItem> volunteerItemsSelected = new ArrayList<VolunteerItem>();
			JsonUtil.parseJSONVolunteerPositionsSelected(msg.items, volunteerItemsSelected);

			ArrayList<VolunteerItem> itemsToRemove = new ArrayList<VolunteerItem>();
			for (int i=0; i<volunteerItems.size() && i<volunteerItemsSelected.size(); i++) {
				if (volunteerItemsSelected.get(i).itemSelected)
					volunteerItems.get(i).itemSelected = true;
				else
					itemsToRemove.add(volunteerItems.get(i));
			}
			volunteerItems.removeAll(itemsToRemove);
		}
		else { // Hide the reply buttons since this message is not a response
			messageControls.setVisibility(View.GONE);

			// Build the list of positions from the message's items; on a parse error the
			// positions read so far are kept.
			try {
				JSONArray volunteerItemsJSON = new JSONArray(msg.items);
				for (int i=0; i<volunteerItemsJSON.length(); i++) {
					JSONObject volunteerItemJSON = volunteerItemsJSON.getJSONObject(i);
					volunteerItems.add(new VolunteerItem(volunteerItemJSON));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Set up the positions list
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		volunteerList.setAdapter(new DisplayVolunteerAdapter(volunteerItems, isResponse, inflater));
	}

	@Override
	public void onDropButtonClick(Constants.DropButtonAction buttonAction) {
		if (buttonAction == Constants.DropButtonAction.REPLY) {
			Intent intent = new Intent(ExActionVolunteerMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
			intent.putExtra("msgid", msg.msgid);
			intent.putExtra("msgtype", msg.msgtype);
			intent.putExtra("rootmsgid", msg.rootmsgid);
			intent.putExtra("threadtitle", msg.threadtitle);
			intent.putExtra("senderid", msg.senderid);
			finish();
			startActivity(intent);
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_THREAD) {
			blockThread(msg.rootmsgid);
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_MEMBER) {
			blockMember(msg.senderid);
		}
	}
}
