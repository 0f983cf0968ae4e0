package com.bralara.classmessenger.ui.ex_meetindiv;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageDetailActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionRSVPActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionRespondedActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.JsonUtil;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetIndivSummaryActivity extends ExActionSummaryActivity implements MessageWithAttachment{
	private final String TAG = "ExActionMeetIndivSummary";
	private MeetIndivSummaryAdapter summaryAdapter;
	/**
	 * The offered timeslots. setActionMessageData replaces this with a newly parsed list, so the
	 * adapter's own copy of the reference has to be reassigned each time.
	 */
	private ArrayList<MeetIndivItem> meetIndivItems;
	/**
	 * Which timeslots have been taken and by whom. It is cleared and refilled in place, so the
	 * adapter always reads it through this field.
	 */
	private ArrayList<MeetIndivItem> meetIndivSummary;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// contentView and messageTypeLabel are assigned before super.onCreate, so any use of them
		// inside the superclass's onCreate sees these values.
		contentView = R.layout.activity_ex_action_survey_summary;
		messageTypeLabel = "Timeslot Request";
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of "+TAG);
		
		meetIndivSummary = new ArrayList<MeetIndivItem> ();
		meetIndivItems = new ArrayList<MeetIndivItem> ();
		ListView summaryList = (ListView)findViewById(R.id.listViewSurveySummary);
		
		ImageView icon = (ImageView)findViewById(R.id.icon);
		icon.setImageResource(R.drawable.actionsmenu_meetme);
		
		// The adapter starts with the empty list created above. Rows for timeslots appear only
		// after setActionMessageData swaps in the parsed list.
		summaryAdapter = new MeetIndivSummaryAdapter(meetIndivItems,  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		
		summaryList.setSelector(android.R.color.transparent);
		summaryList.setAdapter(summaryAdapter);
		// The adapter is also the click listener, so drawing and clicking use the same
		// position-to-section mapping.
		summaryList.setOnItemClickListener(summaryAdapter);
	}
	
	// Populate class's data structures with this message type's data
	@Override
	protected void setActionMessageData(JSONObject actionMessageDataJSON) {
		try {
			if(actionMessageDataJSON.has("items")) {
				// The parser returns a new list rather than filling the old one. Without the next
				// line the adapter would keep drawing the old, empty list.
				meetIndivItems = JsonUtil.parseJSONMeetIndivItems(actionMessageDataJSON.getString("items"));
				summaryAdapter.meetIndivItems = meetIndivItems;
			}
			if (actionMessageDataJSON.has("summary")) {
				// Clearing first keeps a repeated parse from appending duplicate selections,
				// because the parser adds into the list it is given.
				meetIndivSummary.clear();
				JsonUtil.parseJSONMeetIndivSummary(actionMessageDataJSON.getString("summary"), meetIndivSummary);
			}
		} catch(JSONException e) {
			// A JSON error is only printed. Any list already assigned before the failure is kept.
			e.printStackTrace();
		}
	}
	

	// Tell the adapter to call notifyDataSetChanged() after updating thread data
	@Override
	protected void adapterDataSetChanged() {
		// Rebuilds every row, which also recomputes getCount from the current lists.
		summaryAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void showInWebView(String imgLocalPath) { }
	
	@Override
	public void setAttachedImg(Bitmap bitmap, int position) {
		// The bitmap and position are ignored. The refresh makes getView look for the saved file
		// on disk again and decode the thumbnail from there.
		summaryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds rows of three layouts from one flat index space: timeslots plus two fixed rows, then
	 * MESSAGE_OPTIONS_COUNT option rows, then messageList.
	 */
	private class MeetIndivSummaryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater inflater;
		/**
		 * Kept in step with the outer meetIndivItems by setActionMessageData. Intents built on
		 * click read the outer field instead.
		 */
		private ArrayList<MeetIndivItem> meetIndivItems;
		
		/**
		 * These values feed getItemViewType and must stay in the range 0 to getViewTypeCount()-1,
		 * so adding a type also means raising the count of 3.
		 */
		private static final int TYPE_MEET_INDIV_ITEM = 0;
		private static final int TYPE_MESSAGE_OPTION = 1;
		private static final int TYPE_MESSAGE = 2;
		
		/**
		 * Offsets inside the option section, measured after subtracting the timeslot rows and the
		 * two fixed rows.
		 */
		private static final int RESPONDED_INDEX = 0;
		private static final int NOT_RESPONDED_INDEX = 1;
		private static final int NEVER_SENT_INDEX = 2;
		private static final int MEET_INDIV_ITEMS_INDEX = 3;
		private static final int RSVP_INDEX = 4;
		private static final int PUBLISH_RESULTS_INDEX = 5;
		
		/**
		 * Must equal the number of option offsets above, or the message section would start at the
		 * wrong position.
		 */
		private static final int MESSAGE_OPTIONS_COUNT = 6;
		
		
		public MeetIndivSummaryAdapter(ArrayList<MeetIndivItem> meetIndivItems, LayoutInflater inflater) {
			this.meetIndivItems = meetIndivItems;
			this.inflater = inflater;
		}
		
		@Override
		public int getItemViewType(int position) {
			// With 3 timeslots, positions 0–4 are timeslot rows (3 times plus the two fixed rows),
			// 5–10 are option rows, and 11 onward are messages.
			if(position < meetIndivItems.size() + 2) // add 2 for extra items "none of these"
				return TYPE_MEET_INDIV_ITEM;
			else if(position < meetIndivItems.size() + 2 + MESSAGE_OPTIONS_COUNT)
				return TYPE_MESSAGE_OPTION;
			else
				return TYPE_MESSAGE;
		}
	
	    @Override
	    public int getViewTypeCount() {
	        return 3;
	    }
	    
		@Override
		public int getCount() {
			// With 3 timeslots and 4 messages this is (3+2)+4+6 = 15 rows. With no timeslots there
			// are still 8 fixed rows.
			return (meetIndivItems.size() + 2) + messageList.size() + MESSAGE_OPTIONS_COUNT; // including 2 extra items "none of these", and 6 message options
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getItem(int position) {
			// Rows are built from positions and the outer lists, so no item object is returned.
			return "";
		}
		
		/**
		 * One holder type serves all three layouts. Only the fields for the layout actually
		 * inflated are filled, and the rest stay null.
		 */
		private class ViewHolder {
	        public TextView textViewItemText;
	        public TextView summary;
	        public TextView durationDisplay;
	        public TextView duration;
	        public TextView member;
	        public TextView memberDisplay;
	        public RelativeLayout sectionTitle;
	        public LinearLayout sectionListRow;
	        public CheckBox selectItem;
	        
	        public ImageView icon;
			public TextView title;
			public TextView subTitle;
			public TextView timeStamp;
			public TextView badgeView;
			public ImageView cancelledImage;
			public ImageButton removeButton;
	        public TextView messageOptionLabel;
	        public TextView messageOptionDetail;
	        public View seperatorTop;
	        public View seperatorBottom;
	        public View seperatorTopMargin;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			ViewHolder holder;
			
			// Create new listrow view
			if ( convertView == null ) {
		        holder = new ViewHolder();
		        switch(type) {
			        case TYPE_MEET_INDIV_ITEM:
			            convertView = inflater.inflate(R.layout.listrow_meet_indiv_item_display, parent, false);
			            holder.textViewItemText = (TextView)convertView.findViewById(R.id.textViewItemText);
			            holder.selectItem = (CheckBox)convertView.findViewById(R.id.checkboxSelectItem);
			            holder.summary = (TextView)convertView.findViewById(R.id.textViewSummaryNumber);
			            holder.duration = (TextView)convertView.findViewById(R.id.textViewDuration);
			            holder.durationDisplay = (TextView)convertView.findViewById(R.id.textViewDurationDisplay);
			            holder.member = (TextView)convertView.findViewById(R.id.textViewMember);
			            holder.memberDisplay = (TextView)convertView.findViewById(R.id.textViewMemberDisplay);
			            holder.sectionTitle = (RelativeLayout)convertView.findViewById(R.id.sectionTitle);
			            holder.sectionListRow = (LinearLayout)convertView.findViewById(R.id.sectionListRow);
						break;
			            
			        case TYPE_MESSAGE_OPTION:
			            convertView = inflater.inflate(R.layout.listrow_message_options, parent, false);
			            holder.messageOptionLabel = (TextView)convertView.findViewById(R.id.messageOptionLabel);
			            holder.messageOptionDetail = (TextView)convertView.findViewById(R.id.messageOptionDetail);
			            holder.seperatorTopMargin = convertView.findViewById(R.id.viewSeperatorTopMargin);
			            holder.seperatorTop = convertView.findViewById(R.id.viewSeperatorTop);
			            holder.seperatorBottom = convertView.findViewById(R.id.viewSeperatorBottom);
			            break;
		            
			        default:
			            convertView = inflater.inflate(R.layout.listrow_message, parent, false);
			            holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			            holder.title = (TextView)convertView.findViewById(R.id.title);
			            holder.subTitle = (TextView)convertView.findViewById(R.id.subtitle);
			            holder.timeStamp = (TextView)convertView.findViewById(R.id.timestamp);
			            holder.badgeView = (TextView)convertView.findViewById(R.id.badgeView);
			            holder.cancelledImage = (ImageView)convertView.findViewById(R.id.imageViewCancelled);
			            holder.removeButton  = (ImageButton)convertView.findViewById(R.id.removeButton);
						break;
		        }
		        // The holder is stored on the row so a recycled row can skip the findViewById
		        // lookups.
		        convertView.setTag(holder);
			}
			// Recycle an existing view to improve scrolling performance
			else {
			    holder = (ViewHolder)convertView.getTag();
			}
			
			if(type == TYPE_MEET_INDIV_ITEM) {
				// Positions below the list size are real timeslots. The next two positions are the
				// fixed rows.
				if(position < meetIndivItems.size()) { // item to present meeting times to be selected
					MeetIndivItem meetIndivItem = meetIndivItems.get(position);
					
					// Shows the weekday, month and day, then the hour and minute with AM/PM,
					// joined by " @ ".
					SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
					String dateString = displayDateFormat.format(meetIndivItem.itemDate);
					SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
					String timeString = displayDateFormat1.format(meetIndivItem.itemDate);
					
					holder.textViewItemText.setText(dateString + " @ " + timeString);
					holder.durationDisplay.setText(meetIndivItem.itemDuration + " minutes");
					
					// Rows are recycled between timeslot and fixed rows, so each branch sets every
					// visibility it depends on instead of trusting the previous state.
					holder.summary.setVisibility(View.GONE); // hide
					holder.duration.setVisibility(View.VISIBLE);
					holder.durationDisplay.setVisibility(View.VISIBLE);
					holder.member.setVisibility(View.VISIBLE);
					
					// True when the selection list holds an entry for this timeslot. The member
					// name shown below is looked up from the same list.
					boolean meetingTimeSelected = HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem);

					if(meetingTimeSelected) {
						holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_darker_gray));
						holder.member.setText("Meeting with:");
						holder.selectItem.setVisibility(View.VISIBLE);
						holder.selectItem.setChecked(true);
						// The checkbox only displays that the slot is taken, so it is shown
						// checked and cannot be toggled.
						holder.selectItem.setEnabled(false);
						holder.memberDisplay.setVisibility(View.VISIBLE);
						holder.memberDisplay.setText(HelpUtils.getClassMemberNameForSelectedMeetIndivItem(meetIndivSummary, meetIndivItem));
					}
					else {
						holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_blue));
						holder.member.setText("Available");
						holder.selectItem.setVisibility(View.GONE);
						holder.memberDisplay.setVisibility(View.GONE);
					}
				}
				// items to show number of people who selected "None of these work for me" or "I don't need to meet"
				else if(position == meetIndivItems.size() || position == meetIndivItems.size()+1) { // the extra items, "None of these work for me" and "I don't need to meet"
					holder.selectItem.setVisibility(View.GONE);
					holder.summary.setVisibility(View.VISIBLE);
					holder.member.setVisibility(View.GONE);
					holder.memberDisplay.setVisibility(View.GONE);
					holder.duration.setVisibility(View.GONE);
					holder.durationDisplay.setVisibility(View.GONE);
					holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_blue));
					
					if(position == meetIndivItems.size()) { // "None of these work for me" summary
						holder.textViewItemText.setText("None of these work for me");
						// The count comes from the summary entries under the "nonework" key. The
						// next branch uses "nomeet".
						holder.summary.setText(String.valueOf(HelpUtils.getSumForSpecialTimeslots(meetIndivSummary, "nonework")));
					}
					else if(position == meetIndivItems.size()+1) { // "I don't need to meet" summary
						holder.textViewItemText.setText("I don't need to meet");
						// Overrides the blue background set just above, so only this row is
						// salmon.
						holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_salmon));
						holder.summary.setText(String.valueOf(HelpUtils.getSumForSpecialTimeslots(meetIndivSummary, "nomeet")));
					}
				}
			}
			else if(type == TYPE_MESSAGE_OPTION) { // put message options above message list
				// With 3 timeslots, position 5 gives 0 (Responded) and position 10 gives 5
				// (Publish Results).
				final int ADJUSTED_POS = position - (meetIndivItems.size()+2);
				
				// Default separators for a middle option row. The first and last option rows
				// change them below.
				holder.seperatorTop.setVisibility(View.VISIBLE);
				holder.seperatorBottom.setVisibility(View.GONE);
				holder.seperatorTopMargin.setVisibility(View.GONE);
				
				if(ADJUSTED_POS == RESPONDED_INDEX) {
					// The first option row uses the margin separator instead of the plain top
					// line, setting it off from the timeslot section.
					holder.seperatorTopMargin.setVisibility(View.VISIBLE);
					holder.seperatorTop.setVisibility(View.GONE);
					holder.messageOptionLabel.setText("Responded");
					// The counts are strings, and a count of "0" is shown as "None" instead of a
					// digit.
					if(respondedCount.equals("0"))
						holder.messageOptionDetail.setText("None");
					else
						holder.messageOptionDetail.setText(respondedCount);
				}
				else if(ADJUSTED_POS == NOT_RESPONDED_INDEX) {
					holder.messageOptionLabel.setText("Not Responded");
					if(notRespondedCount.equals("0"))
						holder.messageOptionDetail.setText("None");
					else
						holder.messageOptionDetail.setText(notRespondedCount);
				}
				else if(ADJUSTED_POS == NEVER_SENT_INDEX) {
					holder.messageOptionLabel.setText("Never Sent");
					if(notSentCount.equals("0"))
						holder.messageOptionDetail.setText("None");
					else
						holder.messageOptionDetail.setText(notSentCount);
				}
				else if(ADJUSTED_POS == MEET_INDIV_ITEMS_INDEX) {
					holder.messageOptionLabel.setText("Meeting Times");
					holder.messageOptionDetail.setText("Edit & Assign");
				}
				else if(ADJUSTED_POS == RSVP_INDEX) {
					holder.messageOptionLabel.setText("RSVP");
					// With RSVP enabled, the detail shows the RSVP date as a short weekday, month
					// and day. Otherwise it shows "No".
					if(rsvpSettings.RSVPEnabled) {
						SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
						holder.messageOptionDetail.setText(formatter.format(rsvpSettings.RSVPDate));
					}
					else {
						holder.messageOptionDetail.setText("No");
					}
				}
				else if(ADJUSTED_POS == PUBLISH_RESULTS_INDEX) {
					holder.messageOptionLabel.setText("Publish Results");
					// Results count as published when publishToIds is non-empty.
					if(publishToIds.length() > 0) {
						holder.messageOptionDetail.setText("Yes");
					}
					else {
						holder.messageOptionDetail.setText("No");
					}
					// Only the last option row shows the bottom separator, which closes the
					// section.
					holder.seperatorBottom.setVisibility(View.VISIBLE);
				}
			}
			else if(type == TYPE_MESSAGE) { // messages list
				// With 3 timeslots, position 11 maps to messageList index 0.
				int adjustedPos = position - (meetIndivItems.size()+2) - MESSAGE_OPTIONS_COUNT;
				
				Message message = messageList.get(adjustedPos);
				
				// The default icon is set every time so a recycled row does not keep another
				// message's thumbnail.
				holder.icon.setImageResource(R.drawable.actionsmenu_meetme);
				holder.removeButton.setVisibility(View.INVISIBLE);
				holder.cancelledImage.setVisibility(View.GONE);
				holder.subTitle.setText(message.msgbody);
				holder.timeStamp.setText(HelpUtils.getDateTimeForMessageList(message.createdat));
				
				// A message whose sender is also its recipient is labelled "Sent". Any other
				// message shows the sender's name.
				if(message.senderid.equals(message.recipientid))
					holder.title.setText("Sent");
				else
					holder.title.setText("From: " + message.sendername);
			
				// Show bubble indicating unread replies for this user's meet indiv message
				if(message.readmsg.equalsIgnoreCase("1") && message.threadHasUnread == false)
					holder.badgeView.setVisibility(View.GONE);
				else
					holder.badgeView.setVisibility(View.VISIBLE);
				
				if(!message.attachments.equals("")) {

					// Attachments are a comma-separated list of file names, and only the first is
					// used as the thumbnail.
					String[] attachmentFileNames = message.attachments.split(",");

					if(attachmentFileNames.length > 0) {
						String imgFilePath = attachmentFileNames[0]; // get 1st attachment as thumbnail
						
						Attachment attachment = new Attachment();
						attachment.setAttachment(imgFilePath);
		
						// Only image attachments get a thumbnail. Other types keep the default
						// icon.
						if(attachment.type.equals("image")) {
							File file = new File("data/data/com.bralara.classmessenger/saved_images/" + imgFilePath);

							if(file.exists()) {
								String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + imgFilePath;
								final Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
								
								if(bitmap != null)
									holder.icon.setImageBitmap(bitmap);
							}
							else {
								// If the image is not saved locally, it is downloaded with this
								// row's position and the activity as receiver. When the download
								// reports back, setAttachedImg refreshes the list so this branch
								// finds the file.
								ImageUtils.downloadImgFromS3(imgFilePath, position, ExActionMeetIndivSummaryActivity.this);
							}
						}
					}
				}
				
				if(!message.status.equals("")) {
					// Status 2 marks a cancelled message. It hides the badge and shows the
					// cancelled image, overriding the badge choice made above.
					final int status = Integer.parseInt(message.status);
	
					if(status == 2) {
						holder.badgeView.setVisibility(View.GONE);
						holder.cancelledImage.setVisibility(View.VISIBLE);
					}
				}
			}
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			int type = getItemViewType(position);
			
			if(type == TYPE_MEET_INDIV_ITEM) {				
				// Only the two fixed rows respond to clicks here. Clicking a real timeslot row
				// does nothing.
				if(position >= meetIndivItems.size()) { // on item clicks for "None of these" and "I don't need to meet"
					ArrayList<String> memberIDs = new ArrayList<String> ();
					ArrayList<Message> messageResponses = new ArrayList<Message> ();
					
					for(Message message : messageList) {

						// Subtypes 2 and 5 are responses to the request, and only those with
						// status 0 are counted. For example, a response with status 2 is left out.
						if(Integer.parseInt(message.msgsubtype) == 2 || Integer.parseInt(message.msgsubtype) == 5) {
							if(!message.status.equals("") && Integer.parseInt(message.status) == 0) { // don't include responses to cancelled invites	
								
								// Each response's items JSON is parsed for its selection flags.
								// noneWork matches the first fixed row and dontNeedToMeet matches
								// the second.
								MeetIndivItem meetIndivItemSelected = JsonUtil.parseJSONMeetIndivItemSelected(message.items);
								
								if(position == meetIndivItems.size() && meetIndivItemSelected.noneWork) {
									memberIDs.add(message.senderid);
									messageResponses.add(message);
								}
								else if(position == meetIndivItems.size()+1 && meetIndivItemSelected.dontNeedToMeet) {
									memberIDs.add(message.senderid);
									messageResponses.add(message);
								}
							}
						}
					}
					
					// The detail screen opens only when at least one responder matches, so a fixed
					// row with no matching responders does nothing when clicked.
					if(memberIDs.size() > 0) {
						String selectedItemText = "";
						if(position == meetIndivItems.size()) {
							selectedItemText = "None of these work for me";
						}
						else if(position == meetIndivItems.size()+1) {
							selectedItemText = "I don't need to meet";
						}
						
						Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, ExActionSummaryDetailActivity.class);
						// 12 is the message type value this screen sends to every screen it opens.
						intent.putExtra("com.bralara.classmessenger.message_type", 12);
						intent.putExtra("com.bralara.classmessenger.recipient_ids", memberIDs);
						intent.putExtra("com.bralara.classmessenger.selected_item", selectedItemText);
						intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionMeetIndivSummaryActivity.this.meetIndivItems);
						intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
						startActivity(intent);
						pushView();
					}
				}
			}
			else if(type == TYPE_MESSAGE_OPTION) { // "message options" above message list
				final int ADJUSTED_POS = position - (meetIndivItems.size()+2);
				
				// The three count rows share one destination screen. typeValue chooses which list
				// it shows.
				if(ADJUSTED_POS == RESPONDED_INDEX || ADJUSTED_POS == NOT_RESPONDED_INDEX || ADJUSTED_POS == NEVER_SENT_INDEX) {
					
					Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, ExActionRespondedActivity.class);
					intent.putExtra("com.bralara.classmessenger.message_type", 12);
					
					
					// "Responded" clicked and there are responors
					int typeValue = 0;
					
					// The literals 0, 1 and 2 equal RESPONDED_INDEX, NOT_RESPONDED_INDEX and
					// NEVER_SENT_INDEX.
					if(ADJUSTED_POS == 0 && !respondedCount.equals("0")) {
						typeValue = 1;
						ArrayList<Message> messageResponses = new ArrayList<Message> ();
						for(Message message : messageList) {
							if(Integer.parseInt(message.msgsubtype) == 2 || 
									Integer.parseInt(message.msgsubtype) == 5) {
								if(!message.status.equals("") && Integer.parseInt(message.status) == 0) { // don't include responses to cancelled invites
									messageResponses.add(message);
								}
							}
						}
						// Only the Responded case passes the filtered responses and the timeslots,
						// using the same subtype and status filter as the fixed-row clicks.
						intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
						intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionMeetIndivSummaryActivity.this.meetIndivItems);
					}
					else if(ADJUSTED_POS == 1 && !notRespondedCount.equals("0")) { // "Not Responded" clicked and there are non-responors
						typeValue = 2;
					}
					else if(ADJUSTED_POS == 2 && !notSentCount.equals("0")) { // "Never Sent" clicked and there are folks who they have not sent the message to
						typeValue = 3;
					}
					
					if(typeValue > 0) {
						intent.putExtra("com.bralara.classmessenger.responded_type", typeValue);
						intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
						startActivity(intent);
						pushView();
					}
				}
				else if(ADJUSTED_POS == MEET_INDIV_ITEMS_INDEX) {
					Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, ExActionMeetIndivEditItemsActivity.class);
					intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
					intent.putParcelableArrayListExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
					intent.putExtra("com.bralara.classmessenger.editing_sent_message", true);
					intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
					// Request code 4 is for editing timeslots. The RSVP and publish screens below
					// use 1 and 2, and message details use 5.
					startActivityForResult(intent, 4);
					pushView();
				}
				else if(ADJUSTED_POS == RSVP_INDEX) {
					// Create intent to go to RSVP screen
					final Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, ExActionRSVPActivity.class);
					intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
					startActivityForResult(intent, 1);
					pushView();
				}
				else if(ADJUSTED_POS == PUBLISH_RESULTS_INDEX) {
					// create intent to go to MemberPickerActivity
					final Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, MembersPickerActivity.class);
					// The member picker opens in publish mode, starting from the current
					// publishToIds.
					intent.putExtra("com.bralara.classmessenger.publish_to", true);					
					intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
					intent.putExtra("com.bralara.classmessenger.message_type", 12);
					startActivityForResult(intent, 2);
					pushView();
				}
			}
			else if(type == TYPE_MESSAGE) {
				// Uses the same offset as getView, so a click opens the message drawn at that row.
				int adjustedPos = position - (meetIndivItems.size()+2) - MESSAGE_OPTIONS_COUNT;
								
				Message message = messageList.get(adjustedPos);
				int msgSubType = Integer.parseInt(message.msgsubtype);
				int msgStatus = Integer.parseInt(messageList.get(adjustedPos).status);
				
				// An unread message is marked read in the local list before the server update is
				// sent, so its badge clears on the next redraw.
				if(Integer.valueOf(message.readmsg) == 0) {
					messageList.get(adjustedPos).readmsg = "1";
					CMNetworking cmn = new CMNetworking(ExActionMeetIndivSummaryActivity.this);
					cmn.updateMsgReadStatus(message);
				}
								
				// Subtype 1 is a request sent by this user. Subtypes 2 and 5 are responses, and
				// subtype 4 is a user-to-user conversation. Any other subtype does nothing.
				if(msgSubType == 1) { // if meeting request sent by this user
					// A cancelled message (status 2) only shows a toast instead of opening its
					// details.
					if(msgStatus == 2) {
						HelpUtils.showToast("This Timeslot Meeting Request has been cancelled.", ExActionMeetIndivSummaryActivity.this);
					}
					else {
						Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, ExActionMeetIndivMessageDetailActivity.class);
						intent.putExtra("message", message);
						startActivity(intent);
						pushView();
					}
				}
				else if(msgSubType == 2 || msgSubType == 5) { // if response to meeting request
					if(msgStatus == 2) {
						HelpUtils.showToast("This Timeslot Meeting response has been cancelled.", ExActionMeetIndivSummaryActivity.this);
					}
					else {
						Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, ExActionMeetIndivMessageDetailActivity.class);
						// Responses open the same detail screen as requests, flagged as a response
						// and given the timeslots so the selection can be shown.
						intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
						intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionMeetIndivSummaryActivity.this.meetIndivItems);
						intent.putExtra("message", message);
						startActivity(intent);
						pushView();
					}
				}
				else if(msgSubType == 4) { // user-to-user messages - shown as conversation threads
					// Conversation messages open the general message detail screen and wait for a
					// result under request code 5.
					Intent intent = new Intent(ExActionMeetIndivSummaryActivity.this, MessageDetailActivity.class);
					intent.putExtra("msg_type", 12);
					intent.putExtra("message", message);
					intent.putExtra("isfromlog", false);
					startActivityForResult(intent, 5);
					pushView();
				}
			}
		}
	}
}
