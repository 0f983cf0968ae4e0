/*
 * Shows the donation messages of one group, passed as a serialized list under "messagesInGroup".
 * For members of type 1 it also shows a summary of how often each item was selected, built by
 * HelpUtils.countEachItemSelected. Tapping a message marks it read over the network when its
 * readmsg is 0, then opens ActionDonateMessageDetail with that message, the summary list and
 * position flags. The back button opens MessageActivity, and isfromlog decides which message type
 * is sent along.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.adapter.MessageSummaryAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.MessageSummary;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionDonateActivity extends BaseActivity {

	private static final String TAG = "ActionDonateActivity";
	int msgType;
	ArrayList<MessageSummary> summaryList;
	HashMap<String, Integer> itemcountMap;
	String alliDonationItems = "";
	/**
	 * Read from the intent; it is forwarded to the detail screen and picks the msg_type sent back
	 * on the back button.
	 */
	boolean isfromlog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_action_donate);
		customActionBar(R.layout.abs_normal);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionDonateActivity");
		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView title = (TextView) findViewById(R.id.title);
		icon.setImageResource(R.drawable.actionsmenu_donate);
		title.setText(R.string.title_activity_action_donate);

		Log.d(TAG, "loading donating msg:" + isfromlog);

		// get the current member type of the class of interest
		int membertype = Integer.valueOf(ApplicationController.getCurClass().membertype);
		// Every type other than 1 hides the summary headings, list and layout; the catch keeps a
		// missing view from aborting onCreate.
		if (membertype != 1) {
			try {
				// non-members cannot view the summary list
				((TextView) findViewById(R.id.txt1)).setVisibility(View.GONE);
				((TextView) findViewById(R.id.txt2)).setVisibility(View.GONE);
				((ListView) findViewById(R.id.summarylistView))
						.setVisibility(View.GONE);
				((LinearLayout) findViewById(R.id.linearLayout))
						.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// add extras from the intent that we get from the list of actions meny
		Bundle b = this.getIntent().getExtras();
		final List<Message> messagelist = (List<Message>) b
				.getSerializable("messagesInGroup");
		msgType = b.getInt("msg_type");

		Log.d(TAG, "msg list in donate:" + messagelist.toArray().toString());
		// build summary list
		summaryList = new ArrayList<MessageSummary>();
		// The summary is built for every member type, not only type 1, because each tap also hands
		// it to the detail screen.
		summaryList = HelpUtils.countEachItemSelected(messagelist);
		if (membertype == 1) {
			ListView summarylistView = (ListView) findViewById(R.id.summarylistView);
			summarylistView.setFastScrollEnabled(true);
			MessageSummaryAdapter customAdapter = new MessageSummaryAdapter(
					this, summaryList);
			summarylistView.setAdapter(customAdapter);
		}
		
		ListView messagelistView = (ListView)findViewById(R.id.messagelistView);
		// set click listener
		messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Log.d(TAG, "msg type for Action:" + msgType);
				Message curMsg = messagelist.get(position);
				// readmsg is a string where 0 means unread, so only unread messages trigger the
				// status update, and it is sent before the detail screen opens.
				if (Integer.valueOf(curMsg.readmsg) == 0) {
					CMNetworking cmn = new CMNetworking(
							ActionDonateActivity.this);
					cmn.updateMsgReadStatus(curMsg);
				}
				Intent intent = new Intent(getBaseContext(), ActionDonateMessageDetail.class);
				intent.putExtra("message", (Serializable) messagelist.get(position));
				intent.putExtra("isfromlog", isfromlog);
				// isfirstmsg is true only for the last position; with three messages, only a tap
				// on position 2 sends true.
				intent.putExtra("isfirstmsg", position == (messagelist.size()-1)? true:false);

				Bundle b = new Bundle();
				Log.d(TAG, "summary list:" + summaryList);
				// The summary list travels as a Serializable inside its own Bundle, which is
				// merged into the intent extras.
				b.putSerializable("summarylist", summaryList);
				intent.putExtras(b);
				startActivity(intent);
				pushView();
			}
		});
		// The adapter gets msgType from the "msg_type" extra along with the same list the click
		// handler indexes, so row positions line up.
		MessageListAdapter customAdapter2 = new MessageListAdapter(this,
				R.layout.listrow_message, messagelist, msgType);
		messagelistView.setAdapter(customAdapter2);		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(),
						MessageActivity.class);
				// From the log, msg_type 0 is sent; otherwise 5 is sent, the same value used to
				// pick the donate icon in the date picker screen.
				if (isfromlog) {
					intent.putExtra("msg_type", 0);
				} else {
					intent.putExtra("msg_type", 5);
				}

				startActivity(intent);
				// finish removes this screen from the back stack, so leaving MessageActivity does
				// not return here.
				finish();
				popView();
			}
		});
		return true;
	}
}
