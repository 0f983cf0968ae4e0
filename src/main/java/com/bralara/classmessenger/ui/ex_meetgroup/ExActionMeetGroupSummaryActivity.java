/*
 * Shows the summary of a group meeting request as one list: three answer rows (Yes, No, Maybe)
 * with their tallies, six option rows, then the thread's messages. State such as messageList, the
 * responded counts, rsvpSettings, publishToIds and threadID is not declared here but inherited
 * from the base summary activity. setActionMessageData and adapterDataSetChanged override hooks of
 * that base class: the first fills the tallies, meeting start and length from the action data, the
 * second redraws the list. The inner adapter renders every row from that shared state and routes
 * taps to the detail, responded, RSVP, publish and time screens. Image attachments missing on the
 * device are downloaded, and setAttachedImg redraws the list once one arrives.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.Attachment;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionMeetGroupSummaryActivity extends ExActionSummaryActivity implements MessageWithAttachment {
	
	/**
	 * Tag used for the Crashlytics debug log line.
	 */
	private final String TAG = "ExActionMeetGroupSummary";
	
	private MeetGroupSummaryAdapter summaryAdapter;
	/**
	 * Answer tallies read from the action data's summary, indexed like the first three list rows
	 * (0 Yes, 1 No, 2 Maybe); if it holds fewer than three entries, the remaining rows get no
	 * count set.
	 */
	private ArrayList<Integer> meetGroupSummary;
	
	/**
	 * Meeting start, parsed as UTC from the settings; stays null until a parsable startTimeUTC
	 * arrives, and is passed unchanged to the display and edit screens.
	 */
	private Date meetGroupDate;
	/**
	 * Duration text as converted by HelpUtils from the API's length value; null until settings
	 * include a length.
	 */
	private String meetGroupDuration;
	
		
	/**
	 * Sets up layout, icon and list; the adapter is also the click listener, so one object owns
	 * both row layout and tap routing.
	 */
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		
		// Layout id and label are assigned before super.onCreate so they are already set when the
		// base class's onCreate runs; the list and icon ids below are looked up in this layout.
		contentView = R.layout.activity_ex_action_survey_summary;
		messageTypeLabel = "Group Meeting Request";
		
		super.onCreate(savedInstanceState);
		
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetGroupSummary");
		
    	// Created after super.onCreate; the adapter's getView reads it, so it must exist before
    	// the list draws.
    	meetGroupSummary = new ArrayList<Integer>();
    	
	    ListView summaryList = (ListView) findViewById(R.id.listViewSurveySummary);
	    
	    ImageView actionIcon = (ImageView)findViewById(R.id.icon);
	    actionIcon.setImageResource(R.drawable.actionsmenu_meetgroup);
	    
	    summaryAdapter = new MeetGroupSummaryAdapter((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	    // A transparent selector keeps tapped rows from showing a highlight.
	    summaryList.setSelector(android.R.color.transparent);
	    summaryList.setAdapter(summaryAdapter);
	    summaryList.setOnItemClickListener(summaryAdapter);
	    
	}
	
	/**
	 * Reads the action data; each block runs only when its key is present, so missing keys leave
	 * earlier values in place. Both summary and settings arrive as JSON strings nested in the
	 * object and are parsed again. A JSONException stops the remaining steps and is only printed,
	 * keeping whatever was already parsed.
	 */
	@Override
	protected void setActionMessageData(JSONObject actionMessageDataJSON) {
		
		try {
			
			if (actionMessageDataJSON.has("summary")) {
				
				// Cleared first so repeated calls replace the tallies instead of appending to
				// them.
				meetGroupSummary.clear();
				JsonUtil.parseJSONMeetGroupSummary(actionMessageDataJSON.getString("summary"), meetGroupSummary);
				
			}
			
			if (actionMessageDataJSON.has("settings")) {
				
				JSONObject actionSettingsJSON = new JSONObject(actionMessageDataJSON.getString("settings"));
				
				if (actionSettingsJSON.has("startTimeUTC")) {
					
					// The start time is wall-clock text interpreted in UTC, so the resulting Date
					// is the same instant whatever the device's time zone.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    	simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
					try {
				    	meetGroupDate = simpleDateFormat.parse(actionSettingsJSON.getString("startTimeUTC"));
					} catch (ParseException e) {
						// unparsable start time: leave the date unchanged
					}					
					
				}
				
				if (actionSettingsJSON.has("length")) {
					
					meetGroupDuration = HelpUtils.convertMeetGroupDurationFromAPI(actionSettingsJSON.getString("length"));
					
				}
				
			}
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	/**
	 * Redraws every row, including tallies and counts, after the base class changes the data.
	 */
	@Override
	protected void adapterDataSetChanged () {
		
		summaryAdapter.notifyDataSetChanged();
		
	}	
	
	/**
	 * Opens the edit screen with the current meeting date and duration, the thread id and message
	 * content, flagged as editing a sent message. Request code 4 keeps its result apart from the
	 * RSVP (1), publish (2), time display (3) and message detail (5) screens started from the
	 * adapter.
	 */
	@Override
    protected void editActionMessageItems() {
    	
    	Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionMeetGroupEditItemsActivity.class);
    	intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
    	intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
    	intent.putExtra("com.bralara.classmessenger.editing_sent_message", true);
    	intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
    	intent.putExtra("com.bralara.classmessenger.message_content", messageContent);
    	startActivityForResult(intent, 4);
    	pushView();	
    	
    }	
	
	/**
	 * ListView Adapter
	 *
	 */
	private class MeetGroupSummaryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		
		private LayoutInflater inflater;
		
		/**
		 * Positions 0 to 2 are answer rows, 3 to 8 option rows, every later position a message.
		 * These three constants serve twice: as answer-row positions in getItem, and as offsets
		 * inside the option block in onItemClick.
		 */
		private static final int RESPONDED_INDEX = 0;
		private static final int NOT_RESPONDED_INDEX = 1;
		private static final int NEVER_SENT_INDEX = 2;
		
		/**
		 * Offset of the "Meeting Time & Length" row inside the option block, which is absolute
		 * position 6.
		 */
		private static final int MEETGROUP_ITEMS_INDEX = 3;
		
		private static final int RSVP_INDEX = 4;
		private static final int PUBLISH_RESULTS_INDEX = 5;
		
		/**
		 * Changing either count shifts every message position; getItemViewType, getCount, getView
		 * and onItemClick all subtract these to find indexes.
		 */
		private static final int MEETGROUP_ITEMS_COUNT = 3;
		private static final int MESSAGE_OPTIONS_COUNT = 6;
		
		/**
		 * View type ids must stay within 0 to getViewTypeCount() minus 1, as ListView requires.
		 */
		private static final int TYPE_MEETGROUP_ITEM = 0;
		private static final int TYPE_MESSAGE_OPTION = 1;
		private static final int TYPE_MESSAGE = 2;
		
		public MeetGroupSummaryAdapter(LayoutInflater inflater){
			
			this.inflater = inflater;
			
		}
		
		@Override
		public int getItemViewType(int position) {
			
			// Example: position 2 is an answer row, 3 through 8 are option rows (3 + 6 = 9 is the
			// bound), 9 and above are messages.
			return position < MEETGROUP_ITEMS_COUNT ? TYPE_MEETGROUP_ITEM : position < MEETGROUP_ITEMS_COUNT + MESSAGE_OPTIONS_COUNT ? TYPE_MESSAGE_OPTION : TYPE_MESSAGE;
		
		}

		@Override
		public int getViewTypeCount() {

			// Matches the three type constants, so ListView passes getView only recycled views of
			// the same type, which is what makes the ViewHolder cast below line up with the fields
			// filled for that type.
			return 3;
		
		}

		@Override
		public int getCount() {
			
			// With four messages this gives 4 + 3 + 6 = 13 rows; with none, the nine fixed rows
			// still show.
			return messageList.size() + MEETGROUP_ITEMS_COUNT + MESSAGE_OPTIONS_COUNT;
			
		}

		@Override
		public long getItemId(int position) {
			
			return position;
			
		}

		/**
		 * Label for an answer row; option and message positions get an empty string.
		 */
		@Override
		public String getItem(int position) {
			
			String item = "";
			if (position < MEETGROUP_ITEMS_COUNT) {
			
				if (position == RESPONDED_INDEX) {
					item = "Yes";
				} else if (position == NOT_RESPONDED_INDEX) {
					item = "No";
				} else if (position == NEVER_SENT_INDEX) {
					item = "Maybe";
				}			
				
			}
			return item;
			
		}
		
		/**
		 * Builds or reuses a row by type, then fills it. Recycled views keep their previous text
		 * and visibility, so each branch resets the properties it varies.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			int type = getItemViewType(position);
			
			if (convertView == null) {
				
				holder = new ViewHolder();
				
				switch (type) {
					
					case TYPE_MEETGROUP_ITEM:
						convertView = inflater.inflate(R.layout.listrow_meetgroup_item_display, parent, false);
	                	holder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
	                	holder.summary = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
	                	// hide checkbox
	        	    	convertView.findViewById(R.id.checkboxSelectItem).setVisibility(View.GONE);
						break;
						
					case TYPE_MESSAGE_OPTION:
						convertView = inflater.inflate(R.layout.listrow_message_options, parent, false);
						holder.messageOptionLabel = (TextView) convertView.findViewById(R.id.messageOptionLabel);
						holder.messageOptionDetail = (TextView) convertView.findViewById(R.id.messageOptionDetail);
						holder.seperatorTopMargin = convertView.findViewById(R.id.viewSeperatorTopMargin);
						holder.seperatorTop = convertView.findViewById(R.id.viewSeperatorTop);
						holder.seperatorBottom = convertView.findViewById(R.id.viewSeperatorBottom);
						break;
						
					default:
						convertView = inflater.inflate(R.layout.listrow_message, parent, false);
						holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			            holder.title = (TextView) convertView.findViewById(R.id.title);
			            holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
			            holder.timeStamp = (TextView) convertView.findViewById(R.id.timestamp);
			            holder.badgeView = (TextView) convertView.findViewById(R.id.badgeView);
			            holder.cancelledImage = (ImageView) convertView.findViewById(R.id.imageViewCancelled);
			            holder.removeButton = (ImageButton) convertView.findViewById(R.id.removeButton);							
						break;
					
				}
				// The holder is stored on the view so reuse skips the findViewById lookups.
				convertView.setTag(holder);
				
			} else {
				
				holder = (ViewHolder) convertView.getTag();
				
			}
			
			if (type == TYPE_MEETGROUP_ITEM) {
				
				holder.textViewItemText.setText(getItem(position));
				
				// Guards against a summary with fewer than three tallies; the count view then
				// keeps whatever text it already had.
				if (position < meetGroupSummary.size()) {
					
					holder.summary.setText(String.valueOf(meetGroupSummary.get(position)));				
					
				}
								
			} else if (type == TYPE_MESSAGE_OPTION) {
			
				int messageOptionsPosition = position - MEETGROUP_ITEMS_COUNT;
				
				// Defaults for a middle option row: top separator only. The first row swaps it for
				// a top margin, and the last adds a bottom separator to close the group.
				holder.seperatorTop.setVisibility(View.VISIBLE);
				holder.seperatorBottom.setVisibility(View.GONE);
				holder.seperatorTopMargin.setVisibility(View.GONE);
				
				if (messageOptionsPosition == 0) {
					
					holder.seperatorTopMargin.setVisibility(View.VISIBLE);
					holder.seperatorTop.setVisibility(View.GONE);
					holder.messageOptionLabel.setText("Responded");
					// The counts are strings; exactly "0" shows as "None", any other value is
					// shown as is.
					if (respondedCount.equals("0")) {
						holder.messageOptionDetail.setText("None");
					} else {
						holder.messageOptionDetail.setText(respondedCount);
					}
					
				} else if (messageOptionsPosition == 1) {
					
					holder.messageOptionLabel.setText("Not Responded");
					if (notRespondedCount.equals("0")) {
						holder.messageOptionDetail.setText("None");
					} else {
						holder.messageOptionDetail.setText(notRespondedCount);
					}
					
				} else if (messageOptionsPosition == 2) {
					
					holder.messageOptionLabel.setText("Never Sent");
					if (notSentCount.equals("0")) {
						holder.messageOptionDetail.setText("None");
					} else {
						holder.messageOptionDetail.setText(notSentCount);
					}
					
				} else if (messageOptionsPosition == 3) {
					
					holder.messageOptionLabel.setText("Meeting Time & Length");
					holder.messageOptionDetail.setText("View");

				} else if (messageOptionsPosition == 4) {
					
					holder.messageOptionLabel.setText("RSVP");
					// When RSVP is on, its date is shown with the "E MMM d" pattern (weekday,
					// month, day); otherwise "No".
					if (rsvpSettings.RSVPEnabled) {
						SimpleDateFormat formatter = new SimpleDateFormat("E MMM d"); 
						holder.messageOptionDetail.setText(formatter.format(rsvpSettings.RSVPDate));
					} else {
						holder.messageOptionDetail.setText("No");
					}

				} else if (messageOptionsPosition == 5) {
					
					holder.messageOptionLabel.setText("Publish Results");
					// Any non-empty publishToIds shows "Yes"; only its length is checked.
					if (publishToIds.length() > 0) {
						holder.messageOptionDetail.setText("Yes");
					} else {
						holder.messageOptionDetail.setText("No");
					}
					holder.seperatorBottom.setVisibility(View.VISIBLE);
								
				}
				
			} else if (type == TYPE_MESSAGE) {
			
				// Example: position 10 minus 3 minus 6 gives messageList index 1.
				int messagePosition = position - MEETGROUP_ITEMS_COUNT - MESSAGE_OPTIONS_COUNT;
				
				Message message = messageList.get(messagePosition);
				
				// Icon and visibilities are reset on every bind so a thumbnail or cancelled mark
				// from a recycled row does not carry over.
				holder.icon.setImageResource(R.drawable.actionsmenu_meetgroup);
				holder.removeButton.setVisibility(View.INVISIBLE);
				holder.cancelledImage.setVisibility(View.GONE);
				holder.subTitle.setText(message.msgbody);
				holder.timeStamp.setText(HelpUtils.getDateTimeForMessageList(message.createdat));
				
				// A sender equal to the recipient marks the message as "Sent"; otherwise the
				// sender's name is shown.
				if (message.senderid.equals(message.recipientid)) {
		            holder.title.setText("Sent"); 
				} else {
					holder.title.setText("From: " + message.sendername);
				}
				
				// The unread badge is hidden only when this message is read ("1", ignoring case)
				// and its thread has no unread messages.
				if (message.readmsg.equalsIgnoreCase("1") && !message.threadHasUnread) {
		            holder.badgeView.setVisibility(View.GONE);
				} else {
					holder.badgeView.setVisibility(View.VISIBLE);
				}
	
				// attachments is a comma-separated list; only the first entry decides the
				// thumbnail, and only when Attachment reports its type as image.
				if (!(message.attachments.equals(""))){
		            String[] attachArray = message.attachments.split(",");
		            if (attachArray.length > 0) {
		            String imgName = attachArray[0];
		            Attachment attachment = new Attachment();
					attachment.setAttachment(imgName.toString());
					if (attachment.type.equals("image")) {
						// The file is looked up under saved_images by attachment name. When
						// absent, the download starts with this row's position and this activity,
						// and setAttachedImg later redraws the list so this branch finds the file.
						File file = new File("data/data/com.bralara.classmessenger/saved_images/" + imgName);
				       
						//image not yet saved on device, downloads from S3
						if(!file.exists()){
						 //Image is in the server
							ImageUtils.downloadImgFromS3(imgName, position, ExActionMeetGroupSummaryActivity.this);
						} else{
				            String THUMBNAIL_PATH = "data/data/com.bralara.classmessenger/saved_images/" + imgName;
				            
				         	Bitmap thumb = BitmapFactory.decodeFile(THUMBNAIL_PATH);
							
							// decodeFile gives null for an unreadable file, which leaves the
							// default icon in place.
							if (thumb != null)
								holder.icon.setImageBitmap(thumb); 
						}
					}
	           	  }
	             }
	             // An empty status skips parsing; status 2 (cancelled) swaps the badge for the
	             // cancelled image, overriding the read check above.
	             if (!message.status.equals("")) {
					int statusCode = Integer.parseInt(message.status);
					if (statusCode == 2) {  // Cancelled
			            holder.badgeView.setVisibility(View.GONE);
						holder.cancelledImage.setVisibility(View.VISIBLE);
					}
				}
			
			}
			
			return convertView;
		
		}
		
		/**
		 * View holder for List.
		 *
		 */
		private class ViewHolder {
			
			// Used on Meet Group Items
			public TextView textViewItemText; 
			public TextView summary;
        	
			// Used on Message Options
			public TextView messageOptionLabel;
			public TextView messageOptionDetail;
			public View seperatorTop;
			public View seperatorTopMargin;
			public View seperatorBottom;
			
        	// Used on Messages
			public ImageView icon;
			public TextView title;
			public TextView timeStamp;
			public TextView subTitle;
			public TextView badgeView;
			public ImageView cancelledImage;
	        public ImageButton removeButton;
			
		}
		
		/**
		 * Routes a tap by row type; each screen launch here is followed by pushView.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			int type = getItemViewType(position);
	    	
	    	if (type == TYPE_MEETGROUP_ITEM) {
	    	
	    		ArrayList<String> memberIDs = new ArrayList<String>();
	    		ArrayList<Message> messageResponses = new ArrayList<Message>();
	    		
	    		for (Message message: messageList) {
	    			// Only responses (msgsubtype 2) with status 0 count; the empty-status check
	    			// runs first so parseInt never sees an empty string.
	    			if (Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {
	    				String meetGroupAnswer = JsonUtil.parseJSONMeetGroupAnswer(message.items);
	    				// The answer is compared with the choice JsonUtil maps from this row's
	    				// position, so rows 0 to 2 must match that mapping.
	    				if (meetGroupAnswer.equals(JsonUtil.getMeetGroupChoiceFromIndex(position))) {
	    					memberIDs.add(message.senderid);
	    					messageResponses.add(message);
	    				}
	    			}
	    		}
    			
	    		// A choice with no matching responders opens nothing.
	    		if (memberIDs.size() > 0) {
		    		
		    		Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionSummaryDetailActivity.class);
		    		intent.putExtra("com.bralara.classmessenger.message_type", 13);
		    		intent.putExtra("com.bralara.classmessenger.recipient_ids", memberIDs);
		    		intent.putExtra("com.bralara.classmessenger.selected_item", JsonUtil.getMeetGroupChoiceFromIndex(position));
		    		intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
		    		startActivity(intent);
		    		pushView();
		    	
		    	}
	    	
	    	} else if (type == TYPE_MESSAGE_OPTION) {
	    	
	    		// Same offset as in getView: position 3 becomes option 0.
	    		int messageOptionsPosition = position - MEETGROUP_ITEMS_COUNT;
	    	
	    		// Responded, Not Responded, Never Sent
	    		if (messageOptionsPosition == RESPONDED_INDEX || messageOptionsPosition == NOT_RESPONDED_INDEX || messageOptionsPosition == NEVER_SENT_INDEX) {
	    			
	    			Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionRespondedActivity.class);
			        intent.putExtra("com.bralara.classmessenger.message_type", 13);
			        
			        // respondedType stays 0, and nothing opens, when the tapped count is "0".
			        // Responded gives 1 and also carries the response messages, Not Responded
			        // gives 2, Never Sent gives 3.
			        int respondedType = 0;
			        if (messageOptionsPosition == RESPONDED_INDEX && !respondedCount.equals("0")) {
			        	respondedType = 1;
			        	ArrayList<Message> messageResponses = new ArrayList<Message>();
			    		
			    		for (Message message: messageList) {
			    			if (Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {
			    				messageResponses.add(message);
			    			}
			    		}
			    		intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
			        } else if (messageOptionsPosition == NOT_RESPONDED_INDEX && !notRespondedCount.equals("0")) {
			        	respondedType = 2;
			        } else if (messageOptionsPosition == NEVER_SENT_INDEX && !notSentCount.equals("0")) {
			        	respondedType = 3;
			        }
			        if (respondedType > 0) {
			        	intent.putExtra("com.bralara.classmessenger.responded_type", respondedType);
			        	intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
			        	startActivity(intent);
						pushView();	
			        }
	    				
	    		} else if (messageOptionsPosition == MEETGROUP_ITEMS_INDEX) {
	    			
	    			// Shows the meeting date and duration; request code 3.
	    			Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionMeetGroupDisplayActivity.class);
	            	intent.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
	            	intent.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
	    	        startActivityForResult(intent, 3);
	    	        pushView();
		            
	    		} else if (messageOptionsPosition == RSVP_INDEX) {
	    			
	    			// Passes the current rsvpSettings; request code 1.
	    			Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionRSVPActivity.class);
			    	intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
			    	startActivityForResult(intent, 1);  
			        pushView();	
		        
		        } else if (messageOptionsPosition == PUBLISH_RESULTS_INDEX) {
		        	
		        	// Opens the member picker in publish mode, preselected with publishToIds;
		        	// request code 2.
		        	Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, MembersPickerActivity.class);
					intent.putExtra("com.bralara.classmessenger.publish_to", true);
					intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
					intent.putExtra("com.bralara.classmessenger.message_type", 13);
					startActivityForResult(intent, 2);
					pushView();

		        }
			
	    	} else if (type == TYPE_MESSAGE) {
			
				int messagePosition = position - MEETGROUP_ITEMS_COUNT - MESSAGE_OPTIONS_COUNT;
	    	
				Message message = messageList.get(messagePosition);	
	    	
				int msgtype = Integer.parseInt(message.msgsubtype);
				// A missing status counts as 0, so it is never treated as cancelled.
				int status = message.status.equals("") ? 0 : Integer.parseInt(message.status);
				
	            // mark this message read if it is unread
	            if(Integer.valueOf(message.readmsg) == 0) {
	                (messageList.get(messagePosition)).readmsg = "1";
	                // message is the same object held in messageList, so the flag is already "1"
	                // both for the next redraw and for the server update.
	                CMNetworking cmn = new CMNetworking(ExActionMeetGroupSummaryActivity.this);
	                cmn.updateMsgReadStatus(message);
	            }
	            
				// Type 1 (the request) and type 2 (a response) open the group meeting detail, the
				// response flagged as one; a cancelled one (status 2) only shows a toast. Type 4
				// opens the general message detail with request code 5; any other type opens
				// nothing.
				if (msgtype == 1) {
					
					
					if (status == 2) {  // Cancelled
						HelpUtils.showToast("This Group Meeting Request has been cancelled.", ExActionMeetGroupSummaryActivity.this);
					} else {
						Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionMeetGroupMessageDetailActivity.class);
				    	intent.putExtra("message", message);
				    	startActivity(intent);
				    	pushView();
					}
					
				} else if (msgtype == 2) {
					
					 
					if (status == 2) { // Cancelled
						HelpUtils.showToast("This Group Meeting response has been cancelled.", ExActionMeetGroupSummaryActivity.this);
					} else {
						Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, ExActionMeetGroupMessageDetailActivity.class);
						intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
				    	intent.putExtra("message", message);
				    	startActivity(intent);
				    	pushView();
					}
								
					
				} else if (msgtype == 4) {
					 
					Intent intent = new Intent(ExActionMeetGroupSummaryActivity.this, MessageDetailActivity.class);
	    			intent.putExtra("msg_type", 13);
					intent.putExtra("message", message);
					intent.putExtra("isfromlog", false);
					startActivityForResult(intent, 5);
					pushView();
					
				}	    	
	    	}
		}
	}

	/**
	 * Ignores the bitmap and position and redraws the whole list; getView then loads the saved
	 * file from disk.
	 */
	@Override
	public void setAttachedImg(Bitmap image, int position) {
		summaryAdapter.notifyDataSetChanged();
	}

	@Override
	public void showInWebView(String url) {
		
	}

}
