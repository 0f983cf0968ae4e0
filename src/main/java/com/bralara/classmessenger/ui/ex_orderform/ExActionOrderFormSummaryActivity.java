/*
 * Shows the summary of a sent order form as one list with three row kinds: the order form's items
 * with their ordered counts, six fixed option rows (responded, not responded, never sent, order
 * form, RSVP, publish results), and then the messages of the thread. setActionMessageData parses
 * the action message's JSON into two lists: the full item list and the summary list that the
 * adapter displays. It also reads whether members may add their own items. adapterDataSetChanged
 * and setAttachedImg redraw the list. A tap on a row opens another screen with extras built from
 * these lists and from state inherited from the base summary activity, and pushView follows every
 * start.
 */
package com.bralara.classmessenger.ui.ex_orderform;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageDetailActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionRSVPActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionRespondedActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionOrderFormSummaryActivity extends ExActionSummaryActivity implements MessageWithAttachment {

	private final String TAG = "ExActionOrderFormSummary";
	/**
	 * The rows the adapter displays: the items that have a summary entry, followed by any custom
	 * items that members created. It is filled only by setActionMessageData.
	 */
	private ArrayList<OrderFormItem> orderFormSummary;
	/**
	 * Every item parsed from the message's "items" array, in server order. Edit and detail screens
	 * receive this list, not the summary list.
	 */
	private ArrayList<OrderFormItem> orderFormItems;
	private OrderFormSummaryAdapter summaryAdapter;
	/**
	 * Whether members may add their own items. It becomes true only when the "allowuseritems"
	 * setting is the string "on".
	 */
	private boolean membersCanCreate;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// These are set before super.onCreate, so any use of them by the base class during its
		// onCreate sees these values.
		contentView = R.layout.activity_ex_action_survey_summary;
		messageTypeLabel = "Order Form";

		super.onCreate(savedInstanceState);

		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

		// The lists and the adapter exist only from here on. setActionMessageData and
		// adapterDataSetChanged dereference them, so neither can run earlier.
		orderFormSummary = new ArrayList<OrderFormItem>();
		orderFormItems = new ArrayList<OrderFormItem>();

		membersCanCreate = false;

		ListView summaryList = (ListView)findViewById(R.id.listViewSurveySummary);

        ImageView icon = (ImageView)findViewById(R.id.icon);
        icon.setImageResource(R.drawable.actionsmenu_orderform);

		// The adapter keeps a reference to orderFormSummary itself, so clearing and refilling that
		// list followed by notifyDataSetChanged updates the rows. A transparent selector removes
		// the tap highlight.
		summaryAdapter = new OrderFormSummaryAdapter(orderFormSummary, (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
		summaryList.setSelector(android.R.color.transparent);
		summaryList.setAdapter(summaryAdapter);
		summaryList.setOnItemClickListener(summaryAdapter);
	}
	
	@Override
    protected void setActionMessageData(JSONObject actionMessageDataJSON) {

		// Each top-level section is parsed only when its key is present. A missing section keeps
		// the previous contents of its list or flag. A JSONException ends parsing where it occurs,
		// so the lists can be left partly filled.
		try {
			//Order Form Items
			if(actionMessageDataJSON.has("items")) {
				orderFormItems.clear();
				// "items" is read as a string and then parsed, so the server sends the array
				// JSON-encoded inside a string value. "summary" and "settings" are read the same
				// way.
				JSONArray orderFormItemsJSON = new JSONArray(actionMessageDataJSON.getString("items"));
				for(int i = 0; i < orderFormItemsJSON.length(); i++) {
					JSONObject orderFormItemJSON = orderFormItemsJSON.getJSONObject(i);

					OrderFormItem orderFormItem = new OrderFormItem(orderFormItemJSON, false);
					orderFormItems.add(orderFormItem);
				}
			}

			//Order Form Summary
			if(actionMessageDataJSON.has("summary")) {
				orderFormSummary.clear();
				JSONObject summaryJSON = new JSONObject(actionMessageDataJSON.getString("summary"));

				if(summaryJSON.has("items")){
					JSONArray summaryItemsJSON = summaryJSON.getJSONArray("items");

					// Summary entries pair with parsed items by position, and the loop stops at
					// the shorter list. For example, with 3 items and 2 summary entries, only the
					// first 2 items appear in the summary.
					for (int i = 0; i < summaryItemsJSON.length() && i < orderFormItems.size(); i++) {

						// This is the same object held in orderFormItems, not a copy, so the count
						// set below also shows in the full list passed to other screens.
						OrderFormItem orderFormItem = orderFormItems.get(i);

						JSONObject summaryItemJSON = summaryItemsJSON.getJSONObject(i);

						if (summaryItemJSON.has("c")) { //count - total number of this option selected for this item
							// The count is stored as text because the row shows it directly with
							// setText. Items without "c" keep whatever itemSummary they already
							// had.
							orderFormItem.itemSummary = String.valueOf(summaryItemJSON.getInt("c"));
						}

						orderFormSummary.add(orderFormItem);
					}
				}

				//Custom items created by members
				if(summaryJSON.has("custom")) {
					JSONArray summaryItemsCustomJSON = summaryJSON.getJSONArray("custom");
					for(int i = 0; i < summaryItemsCustomJSON.length(); i++) {
						JSONObject summaryItemCustomJSON = summaryItemsCustomJSON.getJSONObject(i);

						// The true flag marks the item as member-created. onItemClick relies on
						// that mark to find responders by sender rather than by item position.
						OrderFormItem orderFormItem = new OrderFormItem(summaryItemCustomJSON, true);

						orderFormSummary.add(orderFormItem);
					}
				}
			}

			//Settings
			if(actionMessageDataJSON.has("settings")) {
				JSONObject actionSettingsJSON = new JSONObject(actionMessageDataJSON.getString("settings"));
				if(actionSettingsJSON.has("allowuseritems")) {
					membersCanCreate = actionSettingsJSON.getString("allowuseritems").equals("on");
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void adapterDataSetChanged() {
		summaryAdapter.notifyDataSetChanged();
	}

	@Override
	protected void editActionMessageItems() {

		Intent orderFormEditActionIntent = new Intent(this, ExActionOrderFormEditItemsActivity.class);
		// The edit screen receives the full item list and the current settings. It is started with
		// request code 4 and flagged as editing a message that was already sent.
		orderFormEditActionIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
		orderFormEditActionIntent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
		orderFormEditActionIntent.putExtra("com.bralara.classmessenger.editing_sent_message", true);
		orderFormEditActionIntent.putExtra("com.bralara.classmessenger.thread_id", threadID);
		orderFormEditActionIntent.putExtra("com.bralara.classmessenger.message_content", messageContent);

		startActivityForResult(orderFormEditActionIntent, 4);
		pushView();
	}

	@Override
	public void setAttachedImg(Bitmap bitmap, int position) {
		// Both arguments are ignored. A redraw makes getView check the cached image file again for
		// each visible message row.
		summaryAdapter.notifyDataSetChanged();
	}

	@Override
	public void showInWebView(String imgLocalPath) {
	}

	private class OrderFormSummaryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		/**
		 * Offsets within the block of option rows, not list positions. The option rows show in
		 * this numeric order, from Responded at 0 to Publish Results at 5.
		 */
		private static final int NOT_RESPONDED_INDEX = 1;
		private static final int ORDERFORM_ITEMS_INDEX = 3;
		private static final int RESPONDED_INDEX = 0;
		private static final int NEVER_SENT_INDEX = 2;
		private static final int RSVP_INDEX = 4;
		private static final int PUBLISH_RESULTS_INDEX = 5;

		/**
		 * This must equal the number of option offsets above. Both getItemViewType and the message
		 * index arithmetic subtract it.
		 */
		private static final int MESSAGE_OPTIONS_COUNT = 6;

		/**
		 * View type values must stay in the range 0 to getViewTypeCount() - 1, which is 0 to 2
		 * here.
		 */
		private static final int TYPE_MESSAGE = 2;
		private static final int TYPE_MESSAGE_OPTION = 1;
		private static final int TYPE_ORDERFORM_ITEM = 0;


		/**
		 * This holds the activity's orderFormSummary list, not its orderFormItems. Inside the
		 * adapter, positions index the summary list, and the full list is reached through
		 * ExActionOrderFormSummaryActivity.this.
		 */
		private ArrayList<OrderFormItem> orderFormItems;
        private LayoutInflater inflater;
		
	    public OrderFormSummaryAdapter(ArrayList<OrderFormItem> orderFormItems, LayoutInflater inflater) { 
	    	this.orderFormItems = orderFormItems;
	    	this.inflater = inflater;
	    }

		@Override
		public int getItemViewType(int position) {
			// With 4 summary rows, positions 0 to 3 are items, 4 to 9 are the six option rows, and
			// 10 onward are messages.
			return position < orderFormItems.size() ? TYPE_ORDERFORM_ITEM : position < orderFormItems.size() + MESSAGE_OPTIONS_COUNT ? TYPE_MESSAGE_OPTION : TYPE_MESSAGE;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getCount() { return orderFormItems.size() + messageList.size() + MESSAGE_OPTIONS_COUNT; }

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public String getItem(int position) {
			// Only item rows have a meaningful value. Every other row returns an empty string.
			return position < orderFormItems.size() ? orderFormItems.get(position).itemText : "";
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			int type = getItemViewType(position);

			// ListView recycles a view only into a row of the same view type, so a holder taken
			// from the tag always carries the fields for this row's type.
			if(convertView == null) {
				holder = new ViewHolder();

				switch (type) {
					case TYPE_MESSAGE:
						convertView = inflater.inflate(R.layout.listrow_message, parent, false);
						holder.icon = (ImageView) convertView.findViewById(R.id.icon);
						holder.title = (TextView) convertView.findViewById(R.id.title);
						holder.subTitle = (TextView) convertView.findViewById(R.id.subtitle);
						holder.timeStamp = (TextView) convertView.findViewById(R.id.timestamp);
						holder.badgeView = (TextView) convertView.findViewById(R.id.badgeView);
						holder.cancelledImage = (ImageView) convertView.findViewById(R.id.imageViewCancelled);
						holder.removeButton = (ImageButton) convertView.findViewById(R.id.removeButton);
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
						// The item row layout also has entry controls for selection, quantity and
						// details. The summary hides them and shows only the text, the price and
						// the count.
						convertView = inflater.inflate(R.layout.listrow_orderform_item_display, parent, false);
						holder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
						holder.summaryNumber = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
						holder.sectionPrice = (RelativeLayout) convertView.findViewById(R.id.sectionPrice);
						holder.textViewPrice = (TextView) convertView.findViewById(R.id.textViewPrice);

						View checkBox = convertView.findViewById(R.id.checkboxSelectItem);
						checkBox.setVisibility(View.GONE);

						View textViewQuantity = convertView.findViewById(R.id.textViewQuantity);
						textViewQuantity.setVisibility(View.GONE);

						View editTextQuantity = convertView.findViewById(R.id.editTextQuantity);
						editTextQuantity.setVisibility(View.GONE);

						View editTextDetails = convertView.findViewById(R.id.editTextDetails);
						editTextDetails.setVisibility(View.GONE);
						break;
				}

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			if(type == TYPE_ORDERFORM_ITEM) {
				OrderFormItem orderFormItem = orderFormItems.get(position);

				holder.textViewItemText.setText(orderFormItem.itemText);

				if(orderFormItem.displayPrice) {
					holder.sectionPrice.setVisibility(View.VISIBLE);

					holder.textViewPrice.setText(orderFormItem.formatPrice());
				} else {
					holder.sectionPrice.setVisibility(View.GONE);
				}
				// Summary rows without a "c" count keep itemSummary at its default, and so do
				// custom items.
				holder.summaryNumber.setText(orderFormItem.itemSummary);

			} else if(type == TYPE_MESSAGE_OPTION) {

				int messageOptionIndex = position - orderFormItems.size();

				// The separators are reset on every bind, because a recycled option row may still
				// show the previous row's settings. Only the first option row gets the top margin
				// in place of the top line, and only the last one gets a bottom line.
				holder.seperatorTop.setVisibility(View.VISIBLE);
				holder.seperatorBottom.setVisibility(View.GONE);
				holder.seperatorTopMargin.setVisibility(View.GONE);

				if (messageOptionIndex == RESPONDED_INDEX) { //responded
					holder.seperatorTopMargin.setVisibility(View.VISIBLE);
					holder.seperatorTop.setVisibility(View.GONE);

					holder.messageOptionLabel.setText("Responded");
					// The counts are strings, and a count of "0" is shown as "None".
					if (respondedCount.equals("0")) {
						holder.messageOptionDetail.setText("None");
					} else {
						holder.messageOptionDetail.setText(respondedCount);
					}
				} else if (messageOptionIndex == NOT_RESPONDED_INDEX) { //not responded
					holder.messageOptionLabel.setText("Not Responded");
					if (notRespondedCount.equals("0")) {
						holder.messageOptionDetail.setText("None");
					} else {
						holder.messageOptionDetail.setText(notRespondedCount);
					}
				} else if (messageOptionIndex == NEVER_SENT_INDEX) { //never sent
					holder.messageOptionLabel.setText("Never Sent");
					if (notSentCount.equals("0")) {
						holder.messageOptionDetail.setText("None");
					} else {
						holder.messageOptionDetail.setText(notSentCount);
					}
				} else if (messageOptionIndex == ORDERFORM_ITEMS_INDEX) { //order form items
					holder.messageOptionLabel.setText("Order Form");
					holder.messageOptionDetail.setText("See Items");
				} else if (messageOptionIndex == RSVP_INDEX) { //rsvp
					holder.messageOptionLabel.setText("RSVP");
					if (rsvpSettings.RSVPEnabled) {
						// "E MMM d" formats the date as a short weekday, month and day, uses the
						// default locale, and leaves out the year.
						SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");

						holder.messageOptionDetail.setText(formatter.format(rsvpSettings.RSVPDate));
					} else {
						holder.messageOptionDetail.setText("No");
					}
				} else if (messageOptionIndex == PUBLISH_RESULTS_INDEX) { //publish results
					holder.messageOptionLabel.setText("Publish Results");
					// Results count as published when publishToIds is non-empty.
					if (publishToIds.length() > 0) {
						holder.messageOptionDetail.setText("Yes");
					} else {
						holder.messageOptionDetail.setText("No");
					}

					holder.seperatorBottom.setVisibility(View.VISIBLE);
				}
			} else if(type == TYPE_MESSAGE) {
				int messageIndex = position - orderFormItems.size() - MESSAGE_OPTIONS_COUNT;

				Message message = messageList.get(messageIndex);

				// The icon is reset first, so a recycled row never keeps the image of another
				// message's attachment.
				holder.icon.setImageResource(R.drawable.actionsmenu_orderform);

				holder.removeButton.setVisibility(View.INVISIBLE);
				holder.cancelledImage.setVisibility(View.GONE);

				holder.subTitle.setText(message.msgbody);
				holder.timeStamp.setText(HelpUtils.getDateTimeForMessageList(message.createdat));

				// A message whose sender is also its recipient is labelled as sent by the user.
				if (message.senderid.equals(message.recipientid)) {
					holder.title.setText("Sent");
				} else {
					holder.title.setText("From: " + message.sendername);
				}

				// The unread badge is hidden only when the message is read and its thread has no
				// unread messages.
				if (message.readmsg.equalsIgnoreCase("1") && !message.threadHasUnread) {
					holder.badgeView.setVisibility(View.GONE);
				} else {
					holder.badgeView.setVisibility(View.VISIBLE);
				}

				// Only the first entry of the comma-separated attachment list is considered, and
				// only when its type is "image". A cached file is decoded from disk. Otherwise a
				// download starts with this row's position, and setAttachedImg later redraws the
				// list.
				if (!message.attachments.equals("")) {
					String[] attachments = message.attachments.split(",");
					if (attachments.length > 0) {
						String cachedImg = attachments[0];
						Attachment attachment = new Attachment();
						attachment.setAttachment(cachedImg);

						if (attachment.type.equals("image")) {
							File localImg = new File("data/data/com.bralara.classmessenger/saved_images/" + cachedImg);
							if (localImg.exists()) {
								String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + cachedImg;

								Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

								if (bitmap != null) {
									holder.icon.setImageBitmap(bitmap);
								}
							} else {
								ImageUtils.downloadImgFromS3(cachedImg, position, ExActionOrderFormSummaryActivity.this);
							}
						}
					}
				}

				// This runs after the badge logic, so a cancelled message (status 2) always shows
				// the cancelled mark in place of the badge. Any non-empty status that is not
				// numeric makes parseInt throw.
				if (!message.status.equals("") && Integer.parseInt(message.status) == 2) {
					holder.badgeView.setVisibility(View.GONE);
					holder.cancelledImage.setVisibility(View.VISIBLE);
				}
			}
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
			int dataType = getItemViewType(pos);

			// Check if it's an order form item
			if (dataType == TYPE_ORDERFORM_ITEM) {

				ArrayList<String> memberIDs = new ArrayList<String>();
				ArrayList<Message> messageResponses = new ArrayList<Message>();

				// Item rows come first, so pos is the index into the summary list directly.
				int orderFormItemIndex = pos;

				OrderFormItem orderFormItem = orderFormItems.get(orderFormItemIndex);

				// For a member-created item, only the creator is listed. The creator's first live
				// response is the one taken: subtype 2 with status 0, where status 2 marks a
				// cancellation elsewhere.
				if (orderFormItem.memberCreatedItem) {
					//Only add the first message response sent by the member who created the item
					memberIDs.add(orderFormItem.senderID);

					for(Message message : messageList) {
						if (Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {
							if(message.senderid.equals(orderFormItem.senderID)) {
								messageResponses.add(message);
								break;
							}
						}
					}
				} else {
					// For a predefined item, a live response is included when the entry at index
					// pos in its "items" array has a "q" quantity. For example, for pos 1 and a
					// response whose items are [{"q":0},{"q":2}], the sender is added once. A
					// response whose JSON fails to parse is skipped.
					for(Message message : messageList) {
						if (Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {
							try {
								JSONObject itemsOrdered = new JSONObject(message.items);
								if(itemsOrdered.has("items")){
									JSONArray predeterminedItemsOrderedJSON = itemsOrdered.getJSONArray("items");
									for (int i = 0; i < predeterminedItemsOrderedJSON.length(); i++) {
										JSONObject predeterminedItemJSON = predeterminedItemsOrderedJSON.getJSONObject(i);
										if(predeterminedItemJSON.has("q")) { //Having a quantity (whether selected or not) is what makes this item eligible for this "people"
											if(pos == i) { //Only send this as data to view this item
												memberIDs.add(message.senderid);
												messageResponses.add(message);
												break;
											}
										}
									}
								}
							} catch (JSONException e) {
							}
						}
					}
				}

				// The detail screen opens only when at least one responder was found, so a tap on
				// an item nobody ordered does nothing.
				if (memberIDs.size() > 0) {
					Intent actionSummaryDetailIntent = new Intent(ExActionOrderFormSummaryActivity.this, ExActionSummaryDetailActivity.class);
					// Message type 16 identifies the order form to the other screens and is passed
					// the same way in every launch here.
					actionSummaryDetailIntent.putExtra("com.bralara.classmessenger.message_type", 16);
					actionSummaryDetailIntent.putExtra("com.bralara.classmessenger.recipient_ids", memberIDs);
					actionSummaryDetailIntent.putExtra("com.bralara.classmessenger.selected_item", orderFormItem.itemText);
					actionSummaryDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionOrderFormSummaryActivity.this.orderFormItems);
					actionSummaryDetailIntent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);

					startActivity(actionSummaryDetailIntent);
					pushView();
				}

			} else if (dataType == TYPE_MESSAGE_OPTION) {
				//Handle tap on message options
				int messageOptionIndex = pos - orderFormItems.size();

				if (messageOptionIndex == RESPONDED_INDEX || messageOptionIndex == NOT_RESPONDED_INDEX || messageOptionIndex == NEVER_SENT_INDEX) {
					//Responded/Not Responded/Never Sent Items
					Intent respondedIntent = new Intent(ExActionOrderFormSummaryActivity.this, ExActionRespondedActivity.class);
					respondedIntent.putExtra("com.bralara.classmessenger.message_type", 16);

					// 1, 2 and 3 select responded, not responded and never sent. The type stays 0
					// when the tapped count is "0", and then nothing opens.
					int respondedType = 0;

					//Set type, send & integer to ExActionRespondedActivity
					if (messageOptionIndex == RESPONDED_INDEX && !respondedCount.equals("0")) { //Responded
						respondedType = 1;

						ArrayList<Message> messageResponses = new ArrayList<Message>();

						// Only the responded view receives the responses themselves, meaning
						// subtype-2 messages with status 0. The other two views receive just the
						// thread id.
						for(Message message : messageList) {
							if(Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {
								messageResponses.add(message);
							}
						}

						respondedIntent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
						respondedIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionOrderFormSummaryActivity.this.orderFormItems);
					} else if (messageOptionIndex == NOT_RESPONDED_INDEX && !notRespondedCount.equals("0")) { //Not Responded
						respondedType = 2;
					} else if (messageOptionIndex == NEVER_SENT_INDEX && !notSentCount.equals("0")) { //Never sent
						respondedType = 3;
					}

					//Send ints for not responded / never sent
					if (respondedType > 0) {
						respondedIntent.putExtra("com.bralara.classmessenger.responded_type", respondedType);

						respondedIntent.putExtra("com.bralara.classmessenger.thread_id", threadID);

						startActivity(respondedIntent);
						pushView();
					}
				} else if (messageOptionIndex == ORDERFORM_ITEMS_INDEX) {
					//ORDER FORM
					Intent orderFormDetailIntent = new Intent(ExActionOrderFormSummaryActivity.this, ExActionOrderFormDisplayActivity.class);
					orderFormDetailIntent.putExtra("com.bralara.classmessenger.action_message_items", ExActionOrderFormSummaryActivity.this.orderFormItems);

					// The request codes are distinct per screen: 1 for RSVP, 2 for publish, 3 for
					// display, 4 for edit and 5 for message detail. Any result handling must match
					// on these.
					startActivityForResult(orderFormDetailIntent, 3);
					pushView();
				} else if (messageOptionIndex == RSVP_INDEX) {
					//RSVP
					Intent rsvpIntent = new Intent(ExActionOrderFormSummaryActivity.this, ExActionRSVPActivity.class);
					rsvpIntent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);

					startActivityForResult(rsvpIntent, 1);
					pushView();
				} else if (messageOptionIndex == PUBLISH_RESULTS_INDEX) {
					//Publish Results
					Intent publishIntent = new Intent(ExActionOrderFormSummaryActivity.this, MembersPickerActivity.class);
					publishIntent.putExtra("com.bralara.classmessenger.publish_to", true);
					// The current publish recipients are passed in so the picker can start from
					// them.
					publishIntent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
					publishIntent.putExtra("com.bralara.classmessenger.message_type", 16);

					startActivityForResult(publishIntent, 2);
					pushView();
				}

			} else if (dataType == TYPE_MESSAGE) {
				//Text Message
				int messageIndex = pos - orderFormItems.size() - MESSAGE_OPTIONS_COUNT;
				Message message = messageList.get(messageIndex);

				int messageSubtype = Integer.parseInt(message.msgsubtype);
				// An empty status is treated as 0. msgsubtype and readmsg must be numeric strings,
				// since Integer.parseInt and Integer.valueOf throw NumberFormatException
				// otherwise.
				int status = message.status.equals("") ? 0 : Integer.parseInt(message.status);

				// An unread message is marked read locally first, so the next redraw hides its
				// badge, and then the change is sent to the server.
				if (Integer.valueOf(message.readmsg) == 0) {
					messageList.get(messageIndex).readmsg = "1";

					CMNetworking cmn = new CMNetworking(ExActionOrderFormSummaryActivity.this);
					cmn.updateMsgReadStatus(message);
				}

				// Subtype 1 is the order form itself, 2 is a member's response and 4 opens in the
				// general message detail screen. A tap on any other subtype only marks the message
				// read.
				if (messageSubtype == 1) {
					if (status == 2) {
						HelpUtils.showToast("This Order Form has been cancelled.", ExActionOrderFormSummaryActivity.this);
					} else {
						Intent orderFormStarterDetailIntent = new Intent(ExActionOrderFormSummaryActivity.this, ExActionOrderFormMessageDetailActivity.class);
						orderFormStarterDetailIntent.putExtra("message", message);
						startActivity(orderFormStarterDetailIntent);
						pushView();
					}

				} else if (messageSubtype == 2) {
					if (status == 2) {
						HelpUtils.showToast("This Order Form response has been cancelled.", ExActionOrderFormSummaryActivity.this);
					} else {
						Intent orderFormDetailIntent = new Intent(ExActionOrderFormSummaryActivity.this, ExActionOrderFormMessageDetailActivity.class);
						orderFormDetailIntent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
						orderFormDetailIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionOrderFormSummaryActivity.this.orderFormItems);
						orderFormDetailIntent.putExtra("message", message);
						startActivity(orderFormDetailIntent);
						pushView();
					}
				} else if (messageSubtype == 4) {
					Intent detailIntent = new Intent(ExActionOrderFormSummaryActivity.this, MessageDetailActivity.class);
					detailIntent.putExtra("msg_type", 16);
					detailIntent.putExtra("message", message);
					detailIntent.putExtra("isfromlog", false);
					startActivityForResult(detailIntent, 5);

					pushView();
				}
			}
		}

		/**
		 * One holder serves all three row kinds. Only the fields for the row's view type are
		 * assigned, and the rest stay null.
		 */
		private class ViewHolder {
			public ImageView icon;
			public TextView title;
			public TextView timeStamp;
			public TextView subTitle;
			public TextView badgeView;
			public ImageView cancelledImage;
			public ImageButton removeButton;

			public TextView textViewItemText;
			public TextView summaryNumber;
			public TextView textViewPrice;
			public RelativeLayout sectionPrice;

			public TextView messageOptionLabel;
			public TextView messageOptionDetail;
			public View seperatorTopMargin;
			public View seperatorTop;
			public View seperatorBottom;
		}
	}
}
