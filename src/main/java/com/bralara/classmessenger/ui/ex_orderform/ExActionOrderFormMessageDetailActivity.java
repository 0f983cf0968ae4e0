package com.bralara.classmessenger.ui.ex_orderform;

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
import com.bralara.classmessenger.adapter.DisplayOrderFormAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.OrderFormItem;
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
 * Shows an order-form message in one of two modes. A response takes its items from the intent,
 * marks them with the ordered state in msg.items and adds the items the member entered. An original
 * message builds its items from msg.items alone.
 */
public class ExActionOrderFormMessageDetailActivity extends BaseActivity implements DropButtonClickHandler {

	private final String TAG = "ExActionOrderFormMessageDetail";

	private Message msg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
		setContentView(R.layout.activity_ex_action_orderform_select);
		customActionBar(R.layout.abs_more);

		ArrayList<OrderFormItem> orderFormItems = new ArrayList<OrderFormItem>();
		boolean isStudent = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(4));
		boolean isParent = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3));
		boolean parentMessagingEnabled = ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled();

		// Get the data out of the intent object
		msg = (Message)getIntent().getSerializableExtra("message");
		boolean isResponse = getIntent().getBooleanExtra("com.bralara.classmessenger.is_action_message_response", false);

		// A response must come with the message's items; they are copied, as the caller's list
		// would be after a parcel.
		if (isResponse) {
			orderFormItems = new ArrayList<OrderFormItem>(getIntent().<OrderFormItem>getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items"));
		}

		// Find our views
		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		ListView orderFormList = (ListView) findViewById(R.id.listViewOrderForm);
		View header = getLayoutInflater().inflate(R.layout.header_action_message_detail, null);
		orderFormList.addHeaderView(header);
		TextView fromText = (TextView)findViewById(R.id.textViewFrom);
		TextView messageContent = (TextView)findViewById(R.id.textViewMessageContent);
		LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
		DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
		DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);

		title.setText(getResources().getString(R.string.title_activity_ex_action_orderform_reply));
		icon.setImageResource(R.drawable.actionsmenu_orderform);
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
			title.setText(getResources().getString(R.string.title_activity_ex_action_orderform_enter_comment));
			replyButton.hideReplyAll();
			replyButton.setClickHandler(this);
			blockButton.setClickHandler(this);

			// Items are paired with the ordered entries by position. An item with an unselected
			// entry is removed; one past the end of the entries is kept unchanged. The items the
			// member entered follow the predetermined ones.
			ArrayList<OrderFormItem> orderFormItemsOrdered = new ArrayList<OrderFormItem>();
			ArrayList<OrderFormItem> memberEnteredItems = new ArrayList<OrderFormItem>();
			JsonUtil.parseJSONOrderFormItemsOrdered(msg.items, orderFormItemsOrdered, memberEnteredItems);

			ArrayList<OrderFormItem> itemsToRemove = new ArrayList<OrderFormItem>();
			for (int i=0; i<orderFormItems.size() && i<orderFormItemsOrdered.size(); i++) {
				OrderFormItem orderFormItem = orderFormItems.get(i);
				OrderFormItem orderedItem = orderFormItemsOrdered.get(i);
				if (orderedItem.itemSelected) {
					orderFormItem.itemSelected = true;
					orderFormItem.itemQuantity = orderedItem.itemQuantity;
					orderFormItem.itemDetails = orderedItem.itemDetails;
				}
				else
					itemsToRemove.add(orderFormItem);
			}
			orderFormItems.removeAll(itemsToRemove);
			orderFormItems.addAll(memberEnteredItems);
		}
		else { // Hide the reply buttons since this message is not a response
			messageControls.setVisibility(View.GONE);

			// Build the list of items from the message's items; on a parse error the items read
			// so far are kept.
			try {
				JSONArray orderFormItemsJSON = new JSONArray(msg.items);
				for (int i=0; i<orderFormItemsJSON.length(); i++) {
					JSONObject orderFormItemJSON = orderFormItemsJSON.getJSONObject(i);
					orderFormItems.add(new OrderFormItem(orderFormItemJSON, false));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Set up the items list
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		orderFormList.setAdapter(new DisplayOrderFormAdapter(orderFormItems, isResponse, inflater));
	}

	@Override
	public void onDropButtonClick(Constants.DropButtonAction buttonAction) {
		if (buttonAction == Constants.DropButtonAction.REPLY) {
			Intent intent = new Intent(ExActionOrderFormMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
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
