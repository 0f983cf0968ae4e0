/*
 * Builds the compose form for a timeslot meeting request on top of the shared action-message form,
 * setting the layout and message type 12 before the base onCreate runs. The timeslot list starts
 * empty, or is parsed from the message being edited, and its size fills the first message-options
 * row. Clicking the action row sends the list to the timeslot editor with request code 0.
 * onActivityResult takes the edited list back, refreshes the count and, unless the user set RSVP
 * themselves, moves the RSVP and reminder dates to the earliest timeslot. The save button, wired
 * in onCreateOptionsMenu, checks the form and passes all state on to the member picker.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionNewActivity;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ExActionMeetIndivNewActivity extends ExActionNewActivity
{
	//first item in messageOptions
	private static final int MEET_INDIV_ITEM_INDEX = 0;
	private static ExActionMeetIndivNewActivity instance;
	private final String TAG = "ExActionMeetIndivNew";
	private ArrayList<MeetIndivItem> meetIndivItems;

	public static ExActionMeetIndivNewActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onDestroy()
	{
		// The static reference is cleared only if it still points here, so destroying an older
		// activity does not drop a newer one registered after it.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both are assigned before super.onCreate. The same type 12 is sent as msgtype to the
		// member picker on save.
		contentView = R.layout.activity_ex_action_orderform_new;
		messageType = 12;
		super.onCreate(savedInstanceState);

		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivNew");

		// getInstance returns whichever instance was created most recently, until it is destroyed.
		instance = ExActionMeetIndivNewActivity.this;

		meetIndivItems = new ArrayList<MeetIndivItem>();

		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);

		//user-facing name is "Timeslot Meeting Request"
		textMessageContent.setHint("Enter a short welcome message for your Timeslot Meeting Request");

		icon.setImageResource(R.drawable.actionsmenu_meetme);
		title.setText(R.string.title_activity_ex_action_meetindiv_new);

		// When editing, the parsed list replaces the empty one, so the count shown below reflects
		// the saved timeslots.
		if (editingMessage)
		{
			//populate form with string data to edit
			meetIndivItems = JsonUtil.parseJSONMeetIndivItems(editingMessageData.items);
		}

		// "TBD" stays when there are no timeslots; otherwise the detail is the count, e.g. three
		// parsed timeslots show "3".
		String itemDetail = "TBD";

		if (meetIndivItems.size() > 0)
		{
			//if there were items, update the details in the message options section
			itemDetail = String.valueOf(meetIndivItems.size());
		}

		Pair<String, String> item = new Pair<String, String>("Meeting Times", itemDetail);
		messageOptions.set(MEET_INDIV_ITEM_INDEX, item);
		// The adapter must be notified, or the list keeps showing the row as it was before the
		// replacement.
		messageOptionsAdapter.notifyDataSetChanged();
	}

	//return from ExActionMeetIndivEditItemsActivity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			// Code 0 matches the request started in actionRowClicked. Any result other than
			// RESULT_OK leaves the previous list and RSVP settings untouched.
			if (requestCode == 0)
			{
				// The whole list is replaced by what the editor returns under the same key it was
				// sent with.
				meetIndivItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");

				Pair<String, String> item = new Pair<String, String>("Meeting Times", String.valueOf(meetIndivItems.size()));
				messageOptions.set(MEET_INDIV_ITEM_INDEX, item);

				//customize RSVP settings based on earliest meeting time
				if (!RSVPSetByUser && rsvpSettings.RSVPEnabled)
				{
					// The RSVP defaults follow the timeslots only while the user has not set RSVP
					// and RSVP is on; the update is skipped if no earliest date comes back.
					Date earliestDate = HelpUtils.getEarliestMeetIndivDate(meetIndivItems);

					if (earliestDate != null)
					{

						// Each field gets its own Date object, so later changes to RSVPDate or
						// remindTime do not affect each other or the timeslot's date.
						rsvpSettings.RSVPDate = new Date(earliestDate.getTime());
						rsvpSettings.remindTime = new Date(earliestDate.getTime());

						updateRSVPDateDisplay();
					}
				}

				messageOptionsAdapter.notifyDataSetChanged();
			}
		}
	}

	//launches the timeslot editor
	@Override
	protected void actionRowClicked()
	{
		Intent intent = new Intent(ExActionMeetIndivNewActivity.this, ExActionMeetIndivEditItemsActivity.class);
		intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
		startActivityForResult(intent, 0);
		// pushView runs after the editor has been started.
		pushView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		super.onCreateOptionsMenu(menu);

		// The checks run in order: blank message, no timeslots, RSVP against scheduled date, then
		// reminder against earliest timeslot. The first one that fails shows a toast and stops the
		// save.
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//validate that the welcome message isn't blank
				String messageContent = textMessageContent.getText().toString().trim();

				//user-facing name is "Timeslot Meeting Request"
				if (messageContent.length() == 0)
				{
					HelpUtils.showToast("Please enter a welcome message for your Timeslot Meeting Request.", ExActionMeetIndivNewActivity.this);
				}
				else if (meetIndivItems.size() == 0)
				{
					HelpUtils.showToast("Please enter at least one timeslot.", ExActionMeetIndivNewActivity.this);
				}
				else if (!validateRSVPandScheduledDate())
				{
					HelpUtils.showToast("The RSVP date/time must be AFTER the scheduled date/time.", ExActionMeetIndivNewActivity.this);
				}
				//validate that the RSVP date, if specified, is before the earliest meeting date
				else
				{
					if (rsvpSettings.RSVPEnabled && rsvpSettings.remindEnabled)
					{
						// The reminder moment takes its clock time from remindTime and its day
						// from RSVPDate, with seconds and milliseconds zeroed. For example, an
						// RSVP on day 10 and a remindTime of 9:30:45 on day 3 give 9:30:00 on day
						// 10. Because after() is strict, a reminder equal to the earliest timeslot
						// still passes.
						Calendar remindTimeCal = Calendar.getInstance();
						remindTimeCal.setTime(rsvpSettings.remindTime);
						//include RSVP date/time in remindTime b/c we need to compare it to the meeting date to validate that it's earlier
						Calendar RSVPDateCal = Calendar.getInstance();
						RSVPDateCal.setTime(rsvpSettings.RSVPDate);

						// add year, month, day from another Calendar
						remindTimeCal.set(Calendar.YEAR, RSVPDateCal.get(Calendar.YEAR));
						remindTimeCal.set(Calendar.MONTH, RSVPDateCal.get(Calendar.MONTH));
						remindTimeCal.set(Calendar.DAY_OF_MONTH, RSVPDateCal.get(Calendar.DAY_OF_MONTH));

						// and now we can reset seconds and milliseconds
						remindTimeCal.set(Calendar.SECOND, 0);
						remindTimeCal.set(Calendar.MILLISECOND, 0);

						Date remindTimeDate = remindTimeCal.getTime();

						Date earliestDate = HelpUtils.getEarliestMeetIndivDate(meetIndivItems);

						if (remindTimeDate.after(earliestDate))
						{
							HelpUtils.showToast("The RSVP date must be BEFORE the earliest meeting date.", ExActionMeetIndivNewActivity.this);
							return;
						}
					}

					//validation passed, launches user select screens to choose who to send to
					Intent intent = new Intent(ExActionMeetIndivNewActivity.this, MembersPickerActivity.class);
					intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
					intent.putExtra("msgbody", messageContent);
					intent.putExtra("attachment", "");
					intent.putExtra("msgtype", 12);
					intent.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
					intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
					intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
					intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
					intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
					intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
					intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
					intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
					startActivity(intent);
				}
			}
		});
		return true;
	}

}
