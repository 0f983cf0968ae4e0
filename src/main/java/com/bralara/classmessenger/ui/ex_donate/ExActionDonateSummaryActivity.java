/*
 * Shows the creator's summary screen for a donation request as one list that stacks per-item
 * donation totals, six fixed option rows and the thread's messages. setActionMessageData fills
 * donateItems from the "items" JSON and donateSummary from the "summary" JSON, reusing the same
 * item objects and then appending custom entries; it also reads the member-items flag and need-by
 * date from "settings". A single DonateSummaryAdapter bound to donateSummary picks the row kind
 * from position ranges and handles taps. Taps open the detail, responder, item, RSVP, publish-to
 * or edit screens, passing the current lists and settings as extras. Response messages (subtype 2,
 * status 0) are matched to an item either by sender or by index in their own "items" JSON.
 */
package com.bralara.classmessenger.ui.ex_donate;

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
import com.bralara.classmessenger.io.model.DonateItem;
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
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the layout and label before the shared setup runs, then adds donation-specific parsing,
 * rows and click handling. messageList, the three counts, rsvpSettings, publishToIds, threadID and
 * messageContent are used here but are not declared in this class.
 */
public class ExActionDonateSummaryActivity extends ExActionSummaryActivity implements MessageWithAttachment
{
	private final static String TAG = "ExActionDonateSummary";
	
	/**
	 * Kept as a field so adapterDataSetChanged and setAttachedImg can refresh the same list.
	 */
	private DonateSummaryAdapter summaryAdapter;
	/**
	 * The item rows. The first entries are the same objects held in donateItems, with itemSummary
	 * filled in, followed by custom entries built from the summary. This is the list the adapter
	 * holds.
	 */
	private ArrayList<DonateItem> donateSummary;
	/**
	 * The request's own items in request order, passed to the edit, display and detail screens.
	 * Its indexes must line up with the per-item positions inside each response's items JSON.
	 */
	private ArrayList<DonateItem> donateItems;
	/**
	 * True only when settings "allowuseritems" is exactly "on"; false until the settings are read.
	 */
	private boolean membersCanCreate;
	/**
	 * Need-by date read as UTC. It stays null if the key is absent or fails to parse on the first
	 * load.
	 */
	private Date donateDate;

	public void onCreate(Bundle savedInstanceState)
	{
		// Both values are set before super.onCreate so the shared setup can use this layout and
		// label.
		contentView = R.layout.activity_ex_action_survey_summary;
        messageTypeLabel = "Donation Request";

        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionDonateSummary");

        // The lists are created before the adapter, so the adapter binds to the same donateSummary
        // instance that setActionMessageData later clears and refills in place. Assigning a new
        // list object would leave the adapter showing the old one.
        donateSummary = new ArrayList<DonateItem>();
        donateItems = new ArrayList<DonateItem>();
        membersCanCreate = false;

        ListView summaryList = (ListView)findViewById(com.bralara.classmessenger.R.id.listViewSurveySummary);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        icon.setImageResource(R.drawable.actionsmenu_donate);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        summaryAdapter = new DonateSummaryAdapter(donateSummary, inflater);
        summaryList.setSelector(android.R.color.transparent);
        summaryList.setAdapter(summaryAdapter);
        // The adapter also receives clicks, so row rendering and tap handling share the same
        // position-to-section mapping.
        summaryList.setOnItemClickListener(summaryAdapter);
    }

    /**
     * Each top-level key is optional, and only sections present in the JSON are replaced. One
     * catch wraps the whole body, so a JSONException stops parsing at that point and leaves every
     * later section unchanged.
     */
    protected void setActionMessageData(JSONObject actionMessageDataJSON)
    {
        try
        {
            if (actionMessageDataJSON.has("items"))
            {
                // Cleared first so a repeated call replaces the items instead of appending to
                // them.
                donateItems.clear();
                // The value is fetched with getString and reparsed, so it can arrive either as a
                // JSON-encoded string or as an array.
                JSONArray donateItemsJSON = new JSONArray(actionMessageDataJSON.getString("items"));
                for (int i = 0; i < donateItemsJSON.length(); i++)
                {
                    JSONObject donateItemJSON = donateItemsJSON.getJSONObject(i);
                    DonateItem donateItem = new DonateItem(donateItemJSON, false);
                    donateItems.add(donateItem);
                }
            }
            if (actionMessageDataJSON.has("summary"))
            {
                donateSummary.clear();
                JSONObject summaryJSON = new JSONObject(actionMessageDataJSON.getString("summary"));
                if (summaryJSON.has("items"))
                {
                    JSONArray summaryItemsJSON = summaryJSON.getJSONArray("items");
                    // Bounded by both lengths. With 4 request items and 3 summary entries, only
                    // the first 3 items get rows; summary entries beyond the item count are
                    // dropped. Summary entry i is always paired with request item i.
                    for (int i = 0; i < summaryItemsJSON.length() && i < donateItems.size(); i++)
                    {
                        // This is the object from donateItems, not a copy, so setting itemSummary
                        // here also changes the items later passed to other screens.
                        DonateItem donateItem = donateItems.get(i);

                        JSONObject summaryItemJSON = summaryItemsJSON.getJSONObject(i);
                        if (summaryItemJSON.has("q"))
                        {
                            // "q" is read as an int and stored as text. An entry without "q"
                            // leaves the item's earlier itemSummary in place.
                            donateItem.itemSummary = String.valueOf(summaryItemJSON.getInt("q"));
                        }

                        donateSummary.add(donateItem);
                    }
                }
                // Custom entries are added after the matched request items, so in the list they
                // occupy the positions from the matched count up to donateSummary.size() - 1.
                if (summaryJSON.has("custom"))
                {
                    JSONArray summaryItemsCustomJSON = summaryJSON.getJSONArray("custom");
                    for (int i = 0; i < summaryItemsCustomJSON.length(); i++)
                    {
                        JSONObject summaryItemCustomJSON = summaryItemsCustomJSON.getJSONObject(i);
                        DonateItem donateItem = new DonateItem(summaryItemCustomJSON, true);
                        donateSummary.add(donateItem);
                    }
                }
            }
            if (actionMessageDataJSON.has("settings"))
            {
                JSONObject actionSettingsJSON = new JSONObject(actionMessageDataJSON.getString("settings"));
                if (actionSettingsJSON.has("allowuseritems"))
                    membersCanCreate = actionSettingsJSON.getString("allowuseritems").equals("on");

                if (actionSettingsJSON.has("needItemsDate"))
                {
                    String needItemsDate = actionSettingsJSON.getString("needItemsDate");
                    // The server string is read with this pattern as UTC, not device time:
                    // year-month-day, then 24-hour time with seconds.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try
                    {
                        donateDate = simpleDateFormat.parse(needItemsDate);
                    }
                    catch (ParseException e)
                    {
                        // When parsing fails, donateDate keeps its previous value.
                        e.printStackTrace();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * getCount and getView read the lists and counts live, so calling this is enough to redraw
     * after they change.
     */
    protected void adapterDataSetChanged()
    {
        summaryAdapter.notifyDataSetChanged();
    }

    @Override
    protected void editActionMessageItems()
    {
        // Request code 4 separates this edit result from the RSVP (1), publish (2), item display
        // (3) and message detail (5) requests started from the adapter.
        Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionDonateEditItemsActivity.class);
        // Sends the request's own items, not the summary rows, with their current itemSummary
        // values.
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", donateItems);
        intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
        intent.putExtra("com.bralara.classmessenger.donate_date", donateDate);
        intent.putExtra("com.bralara.classmessenger.editing_sent_message", true);
        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
        intent.putExtra("com.bralara.classmessenger.message_content", messageContent);
        startActivityForResult(intent, 4);
        pushView();
    }

    @Override
    public void setAttachedImg(Bitmap attachedImg, int position)
    {
        // The bitmap and position are not used. Redrawing makes getView look for the saved image
        // file of each message row again.
        summaryAdapter.notifyDataSetChanged();
    }

    @Override
    public void showInWebView(String urlAsString)
    {

    }

    /**
     * View type ids must stay within 0..getViewTypeCount()-1, as the ListView requires.
     */
    static final int TYPE_DONATE_ITEM = 0;
    static final int TYPE_MESSAGE_OPTION = 1;
    static final int TYPE_MESSAGE = 2;

    /**
     * Offsets of the option rows after the item rows: an option row's position is
     * donateSummary.size() + index.
     */
    static final int RESPONDED_INDEX = 0;
    static final int NOT_RESPONDED_INDEX = 1;
    static final int NEVER_SENT_INDEX = 2;
    static final int DONATE_ITEMS_INDEX = 3;
    static final int RSVP_INDEX = 4;
    static final int PUBLISH_RESULTS_INDEX = 5;

    /**
     * Must equal the number of option rows handled in getView and onItemClick, because getCount
     * and every message-index calculation depend on it.
     */
    static final int MESSAGE_OPTIONS_COUNT = 6;


    /**
     * Serves three contiguous sections: items at positions 0..n-1 (n = donateSummary size),
     * options at n..n+5, and messages after that. For example, with 3 items and 4 messages
     * getCount is 13, position 5 is option 2 (Never Sent) and position 10 is message 1.
     */
    private class DonateSummaryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        private LayoutInflater inflater;
        /**
         * Holds donateSummary. Inside the adapter this name hides the activity's donateItems,
         * which is reached as ExActionDonateSummaryActivity.this.donateItems.
         */
        private ArrayList<DonateItem> donateItems;

        public DonateSummaryAdapter(ArrayList<DonateItem> enterItems, LayoutInflater mInflater)
        {
            donateItems = enterItems;
            inflater = mInflater;
        }

        @Override
        public int getItemViewType(int position)
        {
            if (position < donateItems.size())
                return TYPE_DONATE_ITEM;
            else if (position < donateItems.size() + MESSAGE_OPTIONS_COUNT)
                return TYPE_MESSAGE_OPTION;
            else
                return TYPE_MESSAGE;
        }

        @Override
        public int getViewTypeCount()
        {
            return 3;
        }

        @Override
        public int getCount()
        {
            // Uses messageList's current size, so a change to the message list shows up only after
            // notifyDataSetChanged.
            return donateItems.size() + messageList.size() + MESSAGE_OPTIONS_COUNT;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public String getItem(int position)
        {
            // Option and message rows report an empty string.
            return position < donateItems.size() ? donateItems.get(position).itemText : "";
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            int type = getItemViewType(position);
            // A recycled convertView always has the same view type as this position, because the
            // ListView recycles by getItemViewType. The stored holder therefore has the fields
            // this type needs.
            if (convertView == null)
            {
                holder = new ViewHolder();
                switch (type)
                {
                    case TYPE_DONATE_ITEM:
                        convertView = inflater.inflate(com.bralara.classmessenger.R.layout.listrow_donate_item_display, parent, false);
                        holder.textViewItemText 		= (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.textViewItemText);
                        holder.stillNeeded              = (TextView)convertView.findViewById(R.id.textViewStillNeeded);
                        holder.stillNeededDisplay       = (TextView)convertView.findViewById(R.id.textViewStillNeededDisplay);
                        holder.textViewQuantity         = (TextView)convertView.findViewById(R.id.textViewQuantity);
                        holder.textViewQuantityDisplay  = (TextView)convertView.findViewById(R.id.textViewQuantityDisplay);

                        // These controls in the shared item row layout are hidden because this
                        // summary is display-only.
                        convertView.findViewById(R.id.textViewSummaryNumber).setVisibility(View.GONE);
                        convertView.findViewById(R.id.checkboxSelectItem).setVisibility(View.GONE);
                        convertView.findViewById(R.id.editTextQuantity).setVisibility(View.GONE);

    					break;
                    case TYPE_MESSAGE_OPTION:
                        convertView = inflater.inflate(com.bralara.classmessenger.R.layout.listrow_message_options, parent, false);
                        holder.messageOptionLabel   = (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.messageOptionLabel);
                        holder.messageOptionDetail  = (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.messageOptionDetail);
                        holder.seperatorTopMargin   = convertView.findViewById(com.bralara.classmessenger.R.id.viewSeperatorTopMargin);
                        holder.seperatorTop         = convertView.findViewById(com.bralara.classmessenger.R.id.viewSeperatorTop);
                        holder.seperatorBottom      = convertView.findViewById(com.bralara.classmessenger.R.id.viewSeperatorBottom);
                    	break;
            	    default:
                        convertView = inflater.inflate(com.bralara.classmessenger.R.layout.listrow_message, parent, false);
                        holder.icon             = (ImageView)convertView.findViewById(com.bralara.classmessenger.R.id.icon);
                        holder.title            = (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.title);
            		    holder.subTitle         = (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.subtitle);
            		    holder.timeStamp        = (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.timestamp);
                        holder.badgeView        = (TextView)convertView.findViewById(com.bralara.classmessenger.R.id.badgeView);
                        holder.cancelledImage   = (ImageView) convertView.findViewById(R.id.imageViewCancelled);
            		    holder.removeButton     = (ImageButton)convertView.findViewById(com.bralara.classmessenger.R.id.removeButton);
            	}
                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder)convertView.getTag();

            if (type == TYPE_DONATE_ITEM)
            {
                DonateItem donateItem = donateItems.get(position);

                holder.textViewItemText.setText(donateItem.itemText);
                holder.textViewQuantity.setText("Donated:");
                holder.textViewQuantityDisplay.setVisibility(View.VISIBLE);
                // Member-created entries show their own donated quantity and carry no target, so
                // the still-needed label and value are hidden.
                if (donateItem.memberCreatedItem)
                {
                    holder.textViewQuantityDisplay.setText(donateItem.itemQuantityDonating);
                    holder.stillNeeded.setVisibility(View.GONE);
                    holder.stillNeededDisplay.setVisibility(View.GONE);
                }
                else
                {
                    holder.textViewQuantityDisplay.setText(donateItem.itemSummary);
                    // Still needed is the target quantity minus the donated summary. Quantity "10"
                    // with summary "7" shows 3; summary "12" gives -2 and shows "None".
                    if (donateItem.stopAfterGoal || donateItem.itemQuantity.length() > 0)
                    {
                        int stillNeeded = Integer.parseInt(donateItem.itemQuantity) - Integer.parseInt(donateItem.itemSummary);
                        holder.stillNeeded.setVisibility(View.VISIBLE);
                        holder.stillNeededDisplay.setVisibility(View.VISIBLE);
                        if (stillNeeded > 0)
                            holder.stillNeededDisplay.setText(String.valueOf(stillNeeded));
                        else
                            holder.stillNeededDisplay.setText("None");
                    }
                    else
                    {
                        holder.stillNeeded.setVisibility(View.GONE);
                        holder.stillNeededDisplay.setVisibility(View.GONE);
                    }
                }
            }
            else if (type == TYPE_MESSAGE_OPTION)
            {
                // With 2 item rows, position 3 gives option index 1, Not Responded.
                int optionIndex = position - donateItems.size();
                // Separators are reset on every bind because a recycled row keeps its previous
                // visibility. Only the first option row swaps the top line for a top margin, and
                // only the last row shows the bottom line.
                holder.seperatorTop.setVisibility(View.VISIBLE);
                holder.seperatorBottom.setVisibility(View.GONE);
                holder.seperatorTopMargin.setVisibility(View.GONE);

                if (optionIndex == RESPONDED_INDEX)
                {
                    holder.seperatorTopMargin.setVisibility(View.VISIBLE);
                    holder.seperatorTop.setVisibility(View.GONE);
                    holder.messageOptionLabel.setText("Responded");
                    // The counts are strings, and "0" is shown as "None".
                    if (respondedCount.equals("0"))
                        holder.messageOptionDetail.setText("None");
                    else
                        holder.messageOptionDetail.setText(respondedCount);
                }
                else if (optionIndex == NOT_RESPONDED_INDEX)
                {
                    holder.messageOptionLabel.setText("Not Responded");
                    if (notRespondedCount.equals("0"))
                        holder.messageOptionDetail.setText("None");
                    else
                        holder.messageOptionDetail.setText(notRespondedCount);
                }
                else if (optionIndex == NEVER_SENT_INDEX)
                {
                    holder.messageOptionLabel.setText("Never Sent");
                    if (notSentCount.equals("0"))
                        holder.messageOptionDetail.setText("None");
                    else
                        holder.messageOptionDetail.setText(notSentCount);
                }
                else if (optionIndex == DONATE_ITEMS_INDEX)
                {
                    holder.messageOptionLabel.setText("Donation Items");
                    holder.messageOptionDetail.setText("See Items");
                }
                else if (optionIndex == RSVP_INDEX)
                {
                    holder.messageOptionLabel.setText("RSVP");
                    if (rsvpSettings.RSVPEnabled)
                    {
                        // Shows a short weekday, month and day using the device's default zone and
                        // locale.
                        SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
                        holder.messageOptionDetail.setText(formatter.format(rsvpSettings.RSVPDate));
                    }
                    else holder.messageOptionDetail.setText("No");
                }
                else if (optionIndex == PUBLISH_RESULTS_INDEX)
                {
                    holder.messageOptionLabel.setText("Publish Results");
                    // Any non-empty publishToIds shows "Yes".
                    if (publishToIds.length() > 0)
                        holder.messageOptionDetail.setText("Yes");
                    else holder.messageOptionDetail.setText("No");
                    holder.seperatorBottom.setVisibility(View.VISIBLE);
                }
            }
            else if (type == TYPE_MESSAGE)
            {
                // Subtracting both earlier sections gives the messageList index. With 3 items,
                // position 9 maps to message 0.
                int messageIndex = position - donateItems.size() - MESSAGE_OPTIONS_COUNT;
                Message message = messageList.get(messageIndex);

                // The default icon is set before the attachment check so a recycled row does not
                // keep an earlier message's image.
                holder.icon.setImageResource(R.drawable.actionsmenu_donate);
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.cancelledImage.setVisibility(View.GONE);

                holder.subTitle.setText(message.msgbody);
                holder.timeStamp.setText(HelpUtils.getDateTimeForMessageList(message.createdat));

                // A message whose sender is also its recipient is labeled "Sent".
                if (message.senderid.equals(message.recipientid))
                    holder.title.setText("Sent");
                else holder.title.setText("From: " + message.sendername);

                // The badge is hidden only when readmsg is "1" (case ignored) and the thread has
                // no unread messages.
                if (message.readmsg.equalsIgnoreCase("1") && !message.threadHasUnread)
                    holder.badgeView.setVisibility(View.GONE);
                else
                    holder.badgeView.setVisibility(View.VISIBLE);

                if (!message.attachments.equals(""))
                {
                    // Only the first comma-separated attachment is used, and only when its type is
                    // "image".
                    String[] attachments = message.attachments.split(",");
                    if (attachments.length > 0)
                    {
                        String cachedImg = attachments[0];
                        Attachment attachment = new Attachment();
                        attachment.setAttachment(cachedImg);
                        if (attachment.type.equals("image"))
                        {
                            File img = new File("data/data/com.bralara.classmessenger/saved_images/" + cachedImg);
                            // An image already saved on the device is decoded directly. Otherwise
                            // a download starts, passing this row's position and this activity.
                            if (img.exists())
                            {

                                String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + cachedImg;
                                Bitmap b = BitmapFactory.decodeFile(imgPath);
                                // If the file fails to decode, the row keeps the default icon.
                                if (b != null)
                                    holder.icon.setImageBitmap(b);
                            }
                            else
                            {
                                ImageUtils.downloadImgFromS3(cachedImg, position, ExActionDonateSummaryActivity.this);
                            }

                        }
                    }
                }
                // An empty status is skipped so parseInt never receives an empty string.
                if (!message.status.equals(""))
                {
                    // status 2 marks a cancelled message
                    if (Integer.parseInt(message.status) == 2)
                    {
                        holder.badgeView.setVisibility(View.GONE);
                        holder.cancelledImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }

        /**
         * Dispatches on row kind. Item taps collect the matching responders and responses, option
         * taps open the related list or settings screen, and message taps mark the message read
         * and open its detail.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            int itemViewType = getItemViewType(position);
            if (itemViewType == TYPE_DONATE_ITEM)
            {
                // memberIDs and messageResponses are filled together, and nothing opens unless at
                // least one member matches.
                ArrayList<String> memberIDs = new ArrayList<String>();

                // Make a local copy of the thread for this specific item
                ArrayList<Message> messageResponses = new ArrayList<Message>();

                DonateItem donateItem = donateItems.get(position);
                // A member-created entry belongs to one sender, so only that sender's first live
                // response (subtype 2, status 0) is taken.
                if (donateItem.memberCreatedItem)
                {
                    memberIDs.add(donateItem.senderID);
                    for (Message message : messageList)
                    {
                        if (Integer.parseInt(message.msgsubtype) == 2 &&
                                !message.status.equals("") && Integer.parseInt(message.status) == 0 &&
                                message.senderid.equals(donateItem.senderID))
                        {
                            messageResponses.add(message);

                            // We only care about ONE thread for these
                            break;
                        }
                    }
                }
                else
                {
                    // For a request item, each live response is checked for an entry with "q"
                    // whose index in its own items array equals this row's position. This works
                    // because request items fill the first rows in request order: tapping row 1
                    // picks responses whose items[1] has "q".
                    for (Message message : messageList)
                    {
                        if (Integer.parseInt(message.msgsubtype) == 2 &&
                                !message.status.equals("") && Integer.parseInt(message.status) == 0)
                        {
                            try
                            {
                                JSONObject itemsDonated = new JSONObject(message.items);
                                if (itemsDonated.has("items"))
                                {
                                    JSONArray predeterminedItemsDonatedJSON = itemsDonated.getJSONArray("items");
                                    for (int i = 0; i < predeterminedItemsDonatedJSON.length(); i++)
                                    {
                                        JSONObject predeterminedItemJSON = predeterminedItemsDonatedJSON.getJSONObject(i);
                                        if (predeterminedItemJSON.has("q"))
                                        {
                                            if (position == i)
                                            {
                                                memberIDs.add(message.senderid);

                                                messageResponses.add(message);

                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            catch (JSONException e)
                            {
                                // Malformed items JSON skips only that message; the remaining
                                // responses are still checked.
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (memberIDs.size() > 0)
                {
                    Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionSummaryDetailActivity.class);
                    // Every screen launched from this adapter is given the same message_type
                    // value, 11.
                    intent.putExtra("com.bralara.classmessenger.message_type", 11);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", memberIDs);
                    intent.putExtra("com.bralara.classmessenger.selected_item", donateItem.itemText);
                    // The request items are sent, not the summary rows.
                    intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionDonateSummaryActivity.this.donateItems);
                    intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
                    startActivity(intent);
                    pushView();
                }
            }
            else if (itemViewType == TYPE_MESSAGE_OPTION)
            {
                int optionIndex = position - donateItems.size();
                if (optionIndex == RESPONDED_INDEX || optionIndex == NOT_RESPONDED_INDEX || optionIndex == NEVER_SENT_INDEX)
                {
                    Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionRespondedActivity.class);
                    intent.putExtra("com.bralara.classmessenger.message_type", 11);

                    // 0 = nothing to show, 1 = responded, 2 = not responded, 3 = never sent
                    int respondedType = 0;
                    // Only the Responded case sends the responses and items. The other two cases
                    // send only the type and threadID.
                    if (optionIndex == RESPONDED_INDEX && !respondedCount.equals("0"))
                    {
                        respondedType = 1;

                        // Make a local copy of the thread (only the responses) for this specific item
                        ArrayList<Message> messageResponses = new ArrayList<Message>();

                        for (Message message : messageList)
                        {
                            // Collects every live response in the thread, whatever items it
                            // covers.
                            if (Integer.parseInt(message.msgsubtype) == 2 &&
                                    !message.status.equals("") && Integer.parseInt(message.status) == 0)
                            {
                                messageResponses.add(message);
                            }
                        }
                        intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionDonateSummaryActivity.this.donateItems);
                    }
                    else if (optionIndex == NOT_RESPONDED_INDEX && !notRespondedCount.equals("0"))
                        respondedType = 2;
                    else if (optionIndex == NEVER_SENT_INDEX && !notSentCount.equals("0"))
                        respondedType = 3;

                    // respondedType stays 0 when the tapped count is "0", so nothing opens.
                    if (respondedType > 0)
                    {
                        intent.putExtra("com.bralara.classmessenger.responded_type", respondedType);
                        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                        startActivity(intent);
                        pushView();
                    }
                }
                else if (optionIndex == DONATE_ITEMS_INDEX)
                {
                    // Also sends donateDate so the item display can show the need-by date; its
                    // result returns with request code 3.
                    Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionDonateDisplayActivity.class);
                    intent.putExtra("com.bralara.classmessenger.action_message_items", ExActionDonateSummaryActivity.this.donateItems);
                    intent.putExtra("com.bralara.classmessenger.donate_date", donateDate);
                    startActivityForResult(intent, 3);
                    pushView();
                }
                else if (optionIndex == RSVP_INDEX)
                {
                    Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionRSVPActivity.class);
                    intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                    startActivityForResult(intent, 1);
                    pushView();
                }
                else if (optionIndex == PUBLISH_RESULTS_INDEX)
                {
                    Intent intent = new Intent(ExActionDonateSummaryActivity.this, MembersPickerActivity.class);
                    intent.putExtra("com.bralara.classmessenger.publish_to", true);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                    intent.putExtra("com.bralara.classmessenger.message_type", 11);
                    startActivityForResult(intent, 2);
                    pushView();
                }
            }
            else if (itemViewType == TYPE_MESSAGE)
            {
                // Uses the same offset as getView, so the tapped row and the opened message always
                // agree.
                int messageIndex = position - donateItems.size() - MESSAGE_OPTIONS_COUNT;

                Message message = messageList.get(messageIndex);
                int messageSubType = Integer.parseInt(message.msgsubtype);
                // An empty status counts as 0, meaning not cancelled here.
                int messageStatus = message.status.equals("") ? 0 : Integer.parseInt(message.status);

                // mark read locally
                if (Integer.valueOf(message.readmsg) == 0)
                {
                    // The local entry is updated before the server call, so a later redraw already
                    // treats the message as read.
                    messageList.get(messageIndex).readmsg = "1";
                    // Update readmsg status to server
                    CMNetworking cmn = new CMNetworking(ExActionDonateSummaryActivity.this);
                    cmn.updateMsgReadStatus(message);
                }

                // The toast texts show subtype 1 as the request and subtype 2 as a response.
                // Subtypes other than 1, 2 and 4 only get the read update.
                if (messageSubType == 1)
                {
                    if (messageStatus == 2)
                    {
                        HelpUtils.showToast("This Donation Request has been cancelled.", ExActionDonateSummaryActivity.this);
                    }
                    else
                    {
                        Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionDonateMessageDetailActivity.class);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    }
                }

                else if (messageSubType == 2)
                {
                    if (messageStatus == 2)
                    {
                        HelpUtils.showToast("This Donation response has been cancelled.", ExActionDonateSummaryActivity.this);
                    }
                    else
                    {
                        Intent intent = new Intent(ExActionDonateSummaryActivity.this, ExActionDonateMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionDonateSummaryActivity.this.donateItems);
                        intent.putExtra("message", message);
                        startActivity(intent);
                        pushView();
                    }
                }
                else if (messageSubType == 4)
                {
                    // Subtype 4 opens the generic message detail, with its result returning on
                    // request code 5.
                    Intent intent = new Intent(ExActionDonateSummaryActivity.this, MessageDetailActivity.class);
                    intent.putExtra("msg_type", 11);
                    intent.putExtra("message", message);
                    intent.putExtra("isfromlog", false);
                    startActivityForResult(intent, 5);
                    pushView();
                }
            }
        }

        /**
         * Only the fields for the row kind that created the view are set; the others stay null, so
         * each holder must only be read by its own row type.
         */
        private class ViewHolder
    	{
    		public TextView textViewItemText;
            public TextView stillNeeded;
            public TextView stillNeededDisplay;
            public TextView textViewQuantity;
            public TextView textViewQuantityDisplay;

            public TextView messageOptionLabel;
            public TextView messageOptionDetail;
            public View seperatorTop;
            public View seperatorTopMargin;
            public View seperatorBottom;

            TextView title;
    		TextView subTitle;
    		TextView timeStamp;
    		ImageView icon;
            TextView badgeView;
            public ImageView cancelledImage;
    		ImageButton removeButton;
    	}
    }

}
