/*
 * Shows one booked timeslot and lets the organizer either cancel that member's meeting or move the
 * member to another open timeslot. All inputs arrive as intent extras: the current timeslot, the
 * full list, a summary of which timeslots are taken, and the thread, member and message ids. The
 * list shows every timeslot whose start differs from the current one. Taken slots are drawn
 * checked and disabled with the member's name; open ones toggle meetIndivItemSelected, which the
 * adapter reads when it draws the checks. "Next" needs a selection and forwards it to the
 * send-assign screen with reassign set. The cancel button asks for confirmation, posts a cancel
 * request and finishes unless the server returns an error.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetIndivReassignActivity extends BaseActivity
{
	private static ExActionMeetIndivReassignActivity instance;
	private final String TAG = "ExActionMeetIndivReassign";
	/**
	 * meetIndivItemSelected stays null until the user checks an open row, and it goes back to null
	 * when that row is unchecked.
	 */
	private MeetIndivItem meetIndivItem, meetIndivItemSelected;
	private ArrayList<MeetIndivItem> meetIndivItems, meetIndivSummary;
	private String threadID, selectedClassMemberID, selectedMessageID;
	private ImageView imageViewSelected;

	public static ExActionMeetIndivReassignActivity getInstance()
	{
		return instance;
	}

	@Override
	protected void onDestroy()
	{
		// The static reference is only cleared if no newer instance has replaced it.
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivReassign");

		setContentView(R.layout.activity_action_item_selection);
		customActionBar(R.layout.abs_message_settings);
		instance = ExActionMeetIndivReassignActivity.this;

		// The extras are read once. meetIndivItem and meetIndivItems are used below without
		// checks, so the caller must supply both.
		meetIndivItem = getIntent().getParcelableExtra("com.bralara.classmessenger.action_message_item");
		meetIndivItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
		meetIndivSummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
		threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
		selectedClassMemberID = getIntent().getStringExtra("com.bralara.classmessenger.selected_recipient_id");
		selectedMessageID = getIntent().getStringExtra("com.bralara.classmessenger.selected_message_id");

		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		ListView itemList = (ListView) findViewById(R.id.listView);

		//add in header
		View header = getLayoutInflater().inflate(R.layout.header_reassign_meet_indiv, null);
		// The header and footer are added before setAdapter, which older Android versions require
		// for ListView.
		itemList.addHeaderView(header);


		TextView itemText = (TextView) findViewById(R.id.textViewItemText);

		TextView durationText = (TextView) findViewById(R.id.textViewDurationDisplay);
		TextView memberText = (TextView) findViewById(R.id.textViewMemberDisplay);
		imageViewSelected = (ImageView) findViewById(R.id.imageViewSelected);

		//add in footer
		View footer = getLayoutInflater().inflate(R.layout.footer_survey_edit_questions, null);
		itemList.addFooterView(footer);

		//set up cancel meeting button
		Button deleteButton = (Button) findViewById(R.id.buttonDelete);

		deleteButton.setText("Cancel this Meeting");

		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AlertDialog.Builder deleteAlertDialog = new AlertDialog.Builder(ExActionMeetIndivReassignActivity.this);

				// Setting Dialog Title
				deleteAlertDialog.setTitle("Cancel this Meeting");

				// Setting Dialog Message
				deleteAlertDialog.setMessage("This meeting will be cancelled and the Member will be asked to choose a new timeslot. " +
						"This timeslot will be available for others to select. Do you want to continue?");

				// on pressing cancel button
				deleteAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						//do nothing
					}
				});

				// on pressing ok button
				deleteAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{

					// The progress dialog is stored in ApplicationController, so the response
					// listeners below can dismiss it. The request names the message, the sender
					// and the member whose meeting is cancelled.
					public void onClick(DialogInterface dialog, int which)
					{
						ApplicationController.progress = new ProgressDialog(ExActionMeetIndivReassignActivity.this);
						ApplicationController.progress.setMessage("Cancelling Timeslot Meeting...");
						ApplicationController.progress.show();

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("msgid", selectedMessageID);
						params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
						params.put("cancelfor", selectedClassMemberID);

						CMNetworking cmn = new CMNetworking(ExActionMeetIndivReassignActivity.this);
						cmn.cancelMWMIndivResponse(params, new Response.Listener<String>()
						{
							@Override
							public void onResponse(String response)
							{

								// Both listeners dismiss the dialog first, so it never outlives
								// the request.
								if (ApplicationController.progress != null)
								{
									ApplicationController.progress.dismiss();
								}
								try
								{
									JSONObject update_MWMresponse = new JSONObject(response);

									// A response with an "error" key shows that message and keeps
									// the screen open. Any other response, including one that
									// fails to parse, falls through to finish().
									if (update_MWMresponse.has("error"))
									{
										String translation = update_MWMresponse.getString("error");
										CMServiceErrorHelper.showAPIErrorMsg(translation, ExActionMeetIndivReassignActivity.this);

										return;
									}

								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								finish();
							}
						}, new Response.ErrorListener()
						{
							@Override
							public void onErrorResponse(VolleyError error)
							{
								// On a network failure the error is logged, the dialog is closed
								// and a message is shown; the activity stays open so the user can
								// retry.
								Crashlytics.log(Log.ERROR, TAG, error.getMessage());
								VolleyLog.e(TAG, "error from cancelMWMIndivResponse: " + error.getMessage());
								if (ApplicationController.progress != null)
								{
									ApplicationController.progress.dismiss();
								}

								CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivReassignActivity.this);
							}
						});
					}
				});

				// Showing Alert Message
				deleteAlertDialog.show();

			}
		});

		String itemDetail;

		// The header line shows the day name, month and day, then the 12-hour time with AM/PM,
		// joined by " @ ". The same format is used for the rows.
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
		String dateString = displayDateFormat.format(meetIndivItem.itemDate);

		SimpleDateFormat displayTimeFormat = new SimpleDateFormat("h:mm a");
		String timeString = displayTimeFormat.format(meetIndivItem.itemDate);

		itemDetail = dateString + " @ " + timeString;

		itemText.setText(itemDetail);
		durationText.setText(meetIndivItem.itemDuration + " minutes");

		// The first member whose id matches supplies the name; if none matches, the member text
		// keeps its layout default.
		ArrayList<ClassMember> curClassMembers = ApplicationController.getCurClassMembers();

		for (ClassMember classMember : curClassMembers)
		{
			if (classMember.classmemberid.equals(selectedClassMemberID))
			{
				memberText.setText(classMember.fullname);
				break;
			}
		}

		title.setText(getResources().getString(R.string.title_activity_ex_action_meetindiv_reassign));
		icon.setImageResource(R.drawable.actionsmenu_meetme);

		ArrayList<MeetIndivItem> validMeetIndivItems = new ArrayList<MeetIndivItem>();

		//get rid of the selected one since they are already in that time slot
		for (MeetIndivItem meetIndivItemToCheck : meetIndivItems)
		{
			// Timeslots are matched by start time, not by object, so every entry starting exactly
			// when the current one does is left out.
			if (meetIndivItemToCheck.itemDate.compareTo(meetIndivItem.itemDate) != 0)
			{
				validMeetIndivItems.add(meetIndivItemToCheck);
			}
		}
		DisplayMeetIndivAdapter displayMeetIndivAdapter = new DisplayMeetIndivAdapter(validMeetIndivItems, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		itemList.setAdapter(displayMeetIndivAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// finish() runs before popView.
				finish();
				popView();
			}
		});

		Button saveButton = (Button) findViewById(R.id.saveButton);

		saveButton.setText("Next");
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a selection the user only sees a toast and stays on the screen.
				if (meetIndivItemSelected == null)
				{
					HelpUtils.showToast("Please select a timeslot to assign this member to.", ExActionMeetIndivReassignActivity.this);
				}
				else
				{
					Intent intent = new Intent(ExActionMeetIndivReassignActivity.this, ExActionMeetIndivSendAssignActivity.class);
					// Under the "selected_item" key the member id is sent, not the timeslot; the
					// chosen timeslot travels as action_message_item.
					intent.putExtra("com.bralara.classmessenger.selected_item", selectedClassMemberID);
					intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
					intent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItemSelected);
					intent.putExtra("com.bralara.classmessenger.reassign", true);
					startActivity(intent);
					pushView();
				}
			}
		});

		return true;
	}

	/**
	 * The adapter draws the filtered timeslot list. getItem returns an empty string, so rows reach
	 * their data only through the position in getView.
	 */
	private class DisplayMeetIndivAdapter extends BaseAdapter
	{

		private ArrayList<MeetIndivItem> meetIndivItems;
		private LayoutInflater inflater;

		public DisplayMeetIndivAdapter(ArrayList<MeetIndivItem> meetIndivItems, LayoutInflater inflater)
		{
			this.meetIndivItems = meetIndivItems;
			this.inflater = inflater;
		}

		private class ViewHolder
		{
			public TextView textViewItemText;
			public CheckBox selectItem;
			public TextView duration;
			public TextView durationDisplay;
			public TextView member;
			public TextView memberDisplay;
			public RelativeLayout sectionTitle;
			public LinearLayout sectionListRow;
		}

		@Override
		public int getCount()
		{
			return meetIndivItems.size();
		}

		@Override
		public String getItem(int position)
		{
			return "";
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A row is inflated and its views looked up only when there is no view to recycle. The
			// lookups are cached in the tag, and the summary number is hidden once at inflation.
			View rowView = null;
			final ViewHolder rowViewHolder;
			if (convertView == null)
			{
				rowViewHolder = new ViewHolder();
				rowView = inflater.inflate(R.layout.listrow_meet_indiv_item_display, parent, false);
				rowViewHolder.textViewItemText = (TextView) rowView.findViewById(R.id.textViewItemText);
				rowViewHolder.selectItem = (CheckBox) rowView.findViewById(R.id.checkboxSelectItem);
				rowViewHolder.duration = (TextView) rowView.findViewById(R.id.textViewDuration);
				rowViewHolder.durationDisplay = (TextView) rowView.findViewById(R.id.textViewDurationDisplay);
				rowViewHolder.member = (TextView) rowView.findViewById(R.id.textViewMember);
				rowViewHolder.memberDisplay = (TextView) rowView.findViewById(R.id.textViewMemberDisplay);
				rowViewHolder.sectionTitle = (RelativeLayout) rowView.findViewById(R.id.sectionTitle);
				rowViewHolder.sectionListRow = (LinearLayout) rowView.findViewById(R.id.sectionListRow);
				//hide that summary number
				View summaryTextView = rowView.findViewById(R.id.textViewSummaryNumber);
				summaryTextView.setVisibility(View.GONE);
				rowView.setTag(rowViewHolder);
			}
			else
			{
				rowViewHolder = (ViewHolder) convertView.getTag();
				rowView = convertView;
			}

			final MeetIndivItem meetIndivItem = meetIndivItems.get(position);

			String itemDetail;

			SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
			String dateString = displayDateFormat.format(meetIndivItem.itemDate);

			SimpleDateFormat displayTimeFormat = new SimpleDateFormat("h:mm a");
			String timeString = displayTimeFormat.format(meetIndivItem.itemDate);

			itemDetail = dateString + " @ " + timeString;

			rowViewHolder.textViewItemText.setText(itemDetail);
			rowViewHolder.durationDisplay.setText(meetIndivItem.itemDuration + " minutes");

			// Visibility and enabled state are reset on every bind, because a recycled row may
			// last have shown a taken slot with some views hidden or disabled.
			rowViewHolder.selectItem.setVisibility(View.VISIBLE);
			rowViewHolder.selectItem.setEnabled(true);
			rowViewHolder.duration.setVisibility(View.VISIBLE);
			rowViewHolder.durationDisplay.setVisibility(View.VISIBLE);
			rowViewHolder.member.setVisibility(View.VISIBLE);
			rowViewHolder.memberDisplay.setVisibility(View.VISIBLE);

			rowViewHolder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_blue));

			// A taken slot gets a grey title, a checked and disabled box and the name of the
			// member already booked in it.
			if (HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem))
			{
				rowViewHolder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_darker_gray));
				rowViewHolder.member.setText("Meeting with:");

				rowViewHolder.selectItem.setChecked(true);
				rowViewHolder.selectItem.setEnabled(false);

				rowViewHolder.memberDisplay.setText(HelpUtils.getClassMemberNameForSelectedMeetIndivItem(meetIndivSummary, meetIndivItem));
			}
			//not already assigned to anyone
			else
			{
				// An open slot hides the name and is checked only if its start time equals the
				// current selection.
				rowViewHolder.memberDisplay.setVisibility(View.GONE);
				rowViewHolder.member.setText("Available");

				//already checked
				if ((meetIndivItemSelected != null) && (meetIndivItemSelected.itemDate.compareTo(meetIndivItem.itemDate) == 0))
				{
					rowViewHolder.selectItem.setChecked(true);
				}
				//else leave off
				else
				{
					rowViewHolder.selectItem.setChecked(false);
				}

				rowViewHolder.selectItem.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						//already selected, so uncheck
						if ((meetIndivItemSelected != null) &&
								(meetIndivItemSelected.itemDate.compareTo(meetIndivItem.itemDate) == 0))
						{
							meetIndivItemSelected = null;
						}
						else
						{
							imageViewSelected.setImageResource(R.drawable.dotted_check);
							meetIndivItemSelected = new MeetIndivItem(meetIndivItem);
							notifyDataSetChanged();
						}
					}
				});

			}

			return rowView;
		}


	}
}
