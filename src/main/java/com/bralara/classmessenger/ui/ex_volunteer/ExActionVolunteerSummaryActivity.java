/*
 * Shows the summary screen for a sent volunteer request, built on the shared
 * ExActionSummaryActivity base, which supplies the message list, response counts, RSVP settings,
 * publish targets and thread data. setActionMessageData parses the action message JSON into the
 * full item list and a display list of items that have a summary entry. One ListView shows three
 * kinds of rows in order: volunteer items, six fixed option rows, then the thread's messages. The
 * adapter both draws the rows and handles taps on them. Taps open other activities, some with a
 * result request code.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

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
import com.bralara.classmessenger.io.model.VolunteerItem;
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

/**
 * Implements MessageWithAttachment so the adapter can pass this activity to the image download
 * helper, and setAttachedImg can refresh the list.
 */
public class ExActionVolunteerSummaryActivity extends ExActionSummaryActivity implements MessageWithAttachment {

    private final String TAG = "ExActionVolunteerSummary";

    /**
     * Every item parsed from the "items" key. The whole list is sent to the edit, display and
     * detail screens, including items that have no summary row.
     */
    private ArrayList<VolunteerItem> volunteerItems;
    /**
     * Items that have a matching summary entry, in the same order. The adapter holds this same
     * list instance, so it is cleared and refilled in place rather than replaced.
     */
    private ArrayList<VolunteerItem> volunteerSummary;
    private VolunteerSummaryAdapter summaryAdapter;


    /**
     * Sets the layout and label, builds the two backing lists, then wires the list view to a
     * single adapter that also handles clicks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // service the ExAction activity with info specific to the Vol Req action
        contentView = R.layout.activity_ex_action_survey_summary;
        // Both inherited fields are assigned before super.onCreate, so they already hold these
        // values while the base onCreate runs.
        messageTypeLabel = "Volunteer Request";

        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionVolunteerSummary");

        // create arrays to support the list view adapter
        volunteerSummary = new ArrayList<VolunteerItem>();
        volunteerItems = new ArrayList<VolunteerItem>();

        ListView summaryList = (ListView)findViewById(R.id.listViewSurveySummary);

        // set up icon for the volunteer action
        ImageView icon = (ImageView)findViewById(R.id.icon);
        icon.setImageResource(R.drawable.actionsmenu_volunteer);

        // set up list view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter gets volunteerSummary, not volunteerItems, so only items with summary data
        // become rows.
        summaryAdapter = new VolunteerSummaryAdapter(volunteerSummary, inflater);

        // A transparent selector hides the press highlight on rows.
        summaryList.setSelector(android.R.color.transparent);
        summaryList.setAdapter(summaryAdapter);
        // The adapter is also the click listener, so click positions are decoded with the same row
        // layout that getView uses.
        summaryList.setOnItemClickListener(summaryAdapter);
    }


    /**
     * Fills volunteerItems from "items" and rebuilds volunteerSummary from "summary". Each key is
     * handled only when present, so a payload without "summary" leaves the earlier summary rows in
     * place. The adapter is not notified here; adapterDataSetChanged does that.
     */
    @Override
    protected void setActionMessageData(JSONObject actionMessageDataJSON) {

        try {

            // holds Vol Items
            if (actionMessageDataJSON.has("items")) {
                // Cleared first so a repeated call does not add duplicate items.
                volunteerItems.clear();

                // setup JSONArray of items
                JSONArray volunteerItemsJSON = new JSONArray(actionMessageDataJSON.getString("items"));

                // step through and parse each selection into an Item object
                for (int i = 0; i < volunteerItemsJSON.length(); i++) {
                    JSONObject volunteerItemJSON = volunteerItemsJSON.getJSONObject(i);
                    VolunteerItem volunteerItem = new VolunteerItem(volunteerItemJSON);
                    volunteerItems.add(volunteerItem);
                }
            }

            // holds response summary
            if (actionMessageDataJSON.has("summary")) {

                // rebuild list array based on summary
                volunteerSummary.clear();

                // "summary" is also read as text and parsed into an object whose "items" array
                // runs parallel to the item list.
                JSONObject summaryJSON = new JSONObject(actionMessageDataJSON.getString("summary"));

                // pull the itemized summary array and add to display array
                if (summaryJSON.has("items")) {
                    JSONArray summaryItemsJSON = summaryJSON.getJSONArray("items");

                    // Summary entries are matched to items by index. Entries beyond the item count
                    // are skipped. With 3 items and 2 summary entries, only the first 2 items get
                    // rows.
                    for (int i = 0; i < summaryItemsJSON.length(); i++) {
                        if (i < volunteerItems.size()) {
                            // The row reuses the same VolunteerItem object, so the itemSummary set
                            // below also shows in the objects passed to other screens through
                            // volunteerItems.
                            VolunteerItem volunteerItem = volunteerItems.get(i);
                            JSONObject summaryItemJSON = summaryItemsJSON.getJSONObject(i);
                            if (summaryItemJSON.has("q")) {
                                // The "q" count is stored as text, for example 4 becomes "4".
                                // getView later parses it back to compute the still-needed number.
                                // An entry without "q" keeps the item's earlier itemSummary.
                                volunteerItem.itemSummary = String.valueOf(summaryItemJSON.getInt("q"));
                            }
                            volunteerSummary.add(volunteerItem);
                        }
                    }

                }
            }

        } catch (JSONException e) {
            // A JSON error ends parsing, and whatever was added to the lists before the failure
            // stays.
            e.printStackTrace();
        }

    }

    @Override
    protected void adapterDataSetChanged() {
        // Redraws the rows so they reflect changes made to the shared lists and inherited counts.
        summaryAdapter.notifyDataSetChanged();
    }


    /**
     * Opens the edit screen with every volunteer item, flagged as editing a sent message. The
     * thread id and message content go along for the confirmation of updated items.
     */
    @Override
    protected void editActionMessageItems() {
        // override method from ExActionSummary activity
        Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionVolunteerEditItemsActivity.class);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
        intent.putExtra("com.bralara.classmessenger.editing_sent_message", true);

        // For confirming with Updated Items
        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
        intent.putExtra("com.bralara.classmessenger.message_content", messageContent);

        // Request code 4 marks the result from the edit screen. The other launches use 1 for RSVP,
        // 2 for publish, 3 for the item view and 5 for message detail.
        startActivityForResult(intent, 4);
        pushView();
    }


    // Interface method for MessageWithAttachment
    @Override
    public void setAttachedImg(Bitmap bitmap, int position) {
        // The bitmap and position are ignored. Redrawing makes getView try again to load the
        // attachment preview from local storage.
        summaryAdapter.notifyDataSetChanged();
    }

    @Override
    public void showInWebView(String imgLocalPath) {

    }


    /**
     * Maps list positions to rows. With n summary items, positions 0 to n-1 are items, n to n+5
     * are the option rows, and the rest are messages from messageList.
     */
    private class VolunteerSummaryAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater;
        /**
         * Despite its name, this field holds the activity's volunteerSummary list. Code that needs
         * the full item list refers to ExActionVolunteerSummaryActivity.this.volunteerItems
         * instead.
         */
        private ArrayList<VolunteerItem> volunteerItems;

        private static final int TYPE_VOLUNTEER_ITEM = 0;
        private static final int TYPE_MESSAGE_OPTION = 1;
        private static final int TYPE_MESSAGE = 2;

        /**
         * The number of fixed option rows. The index constants below give each one's offset after
         * the item rows.
         */
        private static final int MESSAGE_OPTIONS_COUNT = 6;
        private static final int RESPONDED_INDEX = 0;
        private static final int NOT_RESPONDED_INDEX = 1;
        private static final int NEVER_SENT_INDEX = 2;
        private static final int VOLUNTEER_ITEMS_INDEX = 3;
        private static final int RSVP_INDEX = 4;
        private static final int PUBLISH_RESULTS_INDEX = 5;

        public VolunteerSummaryAdapter(ArrayList<VolunteerItem> volunteerItems, LayoutInflater inflater) {
            this.volunteerItems = volunteerItems;
            this.inflater = inflater;
        }

        @Override
        public int getItemViewType(int position) {
            // With 2 item rows, positions 0 and 1 are items, 2 to 7 are options, and 8 onward are
            // messages.
            return position < volunteerItems.size() ? TYPE_VOLUNTEER_ITEM : position < volunteerItems.size() + MESSAGE_OPTIONS_COUNT ? TYPE_MESSAGE_OPTION : TYPE_MESSAGE;
        }

        @Override
        public int getViewTypeCount() {
            // Three types make the ListView recycle a convertView only into a row of the same
            // type, which the ViewHolder cast and field use below depend on.
            return 3;
        }

        @Override
        public int getCount() {
            // The six option rows are always counted, so the list is never empty even with no
            // items or messages.
            return volunteerItems.size() + messageList.size() + MESSAGE_OPTIONS_COUNT;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItem(int position) {
            // Returns the item text for item rows and "" for option and message rows.
            return position < volunteerItems.size() ? volunteerItems.get(position).itemText : "";
        }

        /**
         * One holder class serves all three row layouts. Only the fields for the row's own type
         * are set, and the rest stay null.
         */
        private class ViewHolder {
            // message option holder
            public TextView messageOptionLabel, messageOptionDetail;
            public View seperatorTop, seperatorBottom, seperatorTopMargin;

            // volunteer item holder
            public TextView textViewItemText;
            public TextView date, dateDisplay, time, timeDisplay;

            // action message holder
            public ImageView icon;
            public ImageView cancelledImage;
            public TextView title, subTitle, timeStamp, badgeView;
            public ImageButton removeButton;
        }

        /**
         * Inflates and caches views on first use, then binds every row from current data. Recycled
         * rows are reset on each bind.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewItemRet = null;
            ViewHolder holder;

            int viewItemType = getItemViewType(position);

            if (convertView == null) {

                holder = new ViewHolder();

                switch (viewItemType) {
                    case TYPE_VOLUNTEER_ITEM:
                        viewItemRet = inflater.inflate(R.layout.listrow_volunteer_item_display, parent, false);
                        holder.textViewItemText = (TextView)viewItemRet.findViewById(R.id.textViewItemText);

                        holder.date = (TextView)viewItemRet.findViewById(R.id.textViewDate);
                        holder.dateDisplay = (TextView)viewItemRet.findViewById(R.id.textViewDateDisplay);

                        holder.time = (TextView)viewItemRet.findViewById(R.id.textViewTime);
                        holder.timeDisplay = (TextView)viewItemRet.findViewById(R.id.textViewTimeDisplay);

                        // The shared item layout has views this screen does not use, so they are
                        // hidden once when the row is inflated.
                        viewItemRet.findViewById(R.id.textViewSummaryNumber).setVisibility(View.GONE);
                        viewItemRet.findViewById(R.id.checkboxSelectItem).setVisibility(View.GONE);
                        viewItemRet.findViewById(R.id.textViewDurationDisplay).setVisibility(View.GONE);
                        viewItemRet.findViewById(R.id.textViewDuration).setVisibility(View.GONE);

                        break;
                    case TYPE_MESSAGE_OPTION:
                        viewItemRet = inflater.inflate(R.layout.listrow_message_options, parent, false);
                        holder.messageOptionLabel = (TextView)viewItemRet.findViewById(R.id.messageOptionLabel);
                        holder.messageOptionDetail = (TextView)viewItemRet.findViewById(R.id.messageOptionDetail);
                        holder.seperatorTopMargin = viewItemRet.findViewById(R.id.viewSeperatorTopMargin);
                        holder.seperatorTop = viewItemRet.findViewById(R.id.viewSeperatorTop);
                        holder.seperatorBottom = viewItemRet.findViewById(R.id.viewSeperatorBottom);
                        break;
                    default:

                        viewItemRet = inflater.inflate(R.layout.listrow_message, parent, false);
                        holder.icon = (ImageView)viewItemRet.findViewById(R.id.icon);
                        holder.title = (TextView)viewItemRet.findViewById(R.id.title);
                        holder.subTitle = (TextView)viewItemRet.findViewById(R.id.subtitle);
                        holder.timeStamp = (TextView)viewItemRet.findViewById(R.id.timestamp);
                        holder.badgeView = (TextView)viewItemRet.findViewById(R.id.badgeView);
                        holder.cancelledImage = (ImageView)viewItemRet.findViewById(R.id.imageViewCancelled);
                        holder.removeButton = (ImageButton)viewItemRet.findViewById(R.id.removeButton);
                        break;
                }

                // The holder is stored on the view so a recycled row skips the findViewById
                // lookups.
                viewItemRet.setTag(holder);

            } else {
                viewItemRet = convertView;
                holder = (ViewHolder)viewItemRet.getTag();
            }

            // style row based on type
            if (viewItemType == TYPE_VOLUNTEER_ITEM) {

                // Indexed into the summary list, which lines up with positions 0 to n-1.
                VolunteerItem volunteerItem = volunteerItems.get(position);

                holder.textViewItemText.setText(volunteerItem.itemText);

                holder.date.setText("Volunteered:");
                holder.dateDisplay.setText(volunteerItem.itemSummary);

                // only display the remaining count if a quantity has been set, else hide
                if (volunteerItem.itemQuantity.length() == 0) {
                    holder.time.setVisibility(View.GONE);
                    holder.timeDisplay.setVisibility(View.GONE);

                } else {
                    // Rows are recycled, so the label and count are made visible again in case an
                    // earlier bind hid them.
                    holder.time.setVisibility(View.VISIBLE);
                    holder.timeDisplay.setVisibility(View.VISIBLE);
                    holder.time.setText("Still Needed:");

                    // difference between the requested quantity and the responses so far
                    int stillNeeded = Integer.parseInt(volunteerItem.itemQuantity) - Integer.parseInt(volunteerItem.itemSummary);

                    if (stillNeeded > 0) {
                     holder.timeDisplay.setText(String.valueOf(stillNeeded));
                    } else {
                        // When all positions are filled, the label is hidden and the count view
                        // stays visible to show the filled message instead of a number.
                        holder.time.setVisibility(View.GONE);
                        holder.timeDisplay.setText("Position(s) Filled");
                    }
                }

            } else if (viewItemType == TYPE_MESSAGE_OPTION) {

                // service displaying the message options
                int countPosition = position - volunteerItems.size();

                // Defaults are set on every bind because recycled rows keep the separator state
                // from their last use. The first option row uses the top margin instead of the top
                // line, and the last one adds the bottom line.
                holder.seperatorTop.setVisibility(View.VISIBLE);
                holder.seperatorBottom.setVisibility(View.GONE);
                holder.seperatorTopMargin.setVisibility(View.GONE);

                if (countPosition == RESPONDED_INDEX) { // Responded
                    holder.seperatorTopMargin.setVisibility(View.VISIBLE);
                    holder.seperatorTop.setVisibility(View.GONE);
                    holder.messageOptionLabel.setText("Responded");
                    // A count of "0" is compared as text and shown as "None".
                    if (respondedCount.equals("0")) {
                        holder.messageOptionDetail.setText("None");
                    } else {
                        holder.messageOptionDetail.setText(respondedCount);
                    }
                } else if (countPosition == NOT_RESPONDED_INDEX) { // Not Responded
                    holder.messageOptionLabel.setText("Not Responded");
                    if (notRespondedCount.equals("0")) {
                        holder.messageOptionDetail.setText("None");
                    } else {
                        holder.messageOptionDetail.setText(notRespondedCount);
                    }
                } else if (countPosition == NEVER_SENT_INDEX) { // Never Sent
                    holder.messageOptionLabel.setText("Never Sent");
                    if (notSentCount.equals("0")) {
                        holder.messageOptionDetail.setText("None");
                    } else {
                        holder.messageOptionDetail.setText(notSentCount);
                    }

                } else if (countPosition == VOLUNTEER_ITEMS_INDEX) { // Display Volunteer Items
                    holder.messageOptionLabel.setText("Volunteer Positions");
                    holder.messageOptionDetail.setText("View");

                } else if (countPosition == RSVP_INDEX) { // RSVP
                    holder.messageOptionLabel.setText("RSVP");
                    if (rsvpSettings.RSVPEnabled) {
                        // Formats the RSVP date as an abbreviated weekday, month and day of month
                        // in the device's default locale.
                        SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
                        holder.messageOptionDetail.setText(formatter.format(rsvpSettings.RSVPDate));
                    } else {
                        holder.messageOptionDetail.setText("No");
                    }

                } else if (countPosition == PUBLISH_RESULTS_INDEX) { // Publish Results

                    holder.messageOptionLabel.setText("Publish Results");
                    // Publishing counts as on when publishToIds is not empty.
                    if (publishToIds.length() > 0) {
                        holder.messageOptionDetail.setText("Yes");
                    } else {
                        holder.messageOptionDetail.setText("No");
                    }

                    holder.seperatorBottom.setVisibility(View.VISIBLE);
                }

            } else if (viewItemType == TYPE_MESSAGE) {

                // Subtracts the item rows and option rows. With 2 items, position 8 maps to
                // message 0.
                int messagePosition = position - volunteerItems.size() - MESSAGE_OPTIONS_COUNT;

                // pull message from list
                Message message = messageList.get(messagePosition);

                // The icon is reset to the default on each bind, so a recycled row does not keep
                // an earlier message's attachment preview.
                holder.icon.setImageResource(R.drawable.actionsmenu_volunteer);
                // INVISIBLE keeps the remove button's space in the layout while hiding it. The
                // cancelled mark is cleared here and shown again below only for cancelled
                // messages.
                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.cancelledImage.setVisibility(View.GONE);

                holder.subTitle.setText(message.msgbody);

                // build date/time stamps for the message
                String dayString = HelpUtils.getDateTimeForMessageList(message.createdat);
                holder.timeStamp.setText(dayString);

                // set title and check read status
                if (message.senderid.equals(message.recipientid)) {
                    holder.title.setText("Sent");
                } else {
                    holder.title.setText("From: " + message.sendername);
                }

                // The badge stays hidden only when this message is read and its thread has no
                // unread messages. Otherwise it shows.
                if(message.readmsg.equalsIgnoreCase("1")){
                    // if message is already read, make sure badge not showing
                    // if message read but thread has unread, show badge
                    if (!message.threadHasUnread) {
                        holder.badgeView.setVisibility(View.GONE);
                    } else {
                        holder.badgeView.setVisibility(View.VISIBLE);
                    }
                }else{
                    holder.badgeView.setVisibility(View.VISIBLE);
                }

                // Attachments are a comma-separated list of ids, and only the first one is used as
                // the row's preview.
                if(!message.attachments.equals("")){

                    String[] attachmentIds = message.attachments.split(",");
                    if(attachmentIds.length > 0){

                        String imgName = attachmentIds[0];
                        Attachment attachment = new Attachment();
                        attachment.setAttachment(imgName);

                        // Only an attachment whose type field reads "image" gets a preview.
                        if(attachment.type.equals("image")){

                            File localImg = new File("data/data/com.bralara.classmessenger/saved_images/"+imgName);
                            // The local copy is used if it exists. Otherwise a download starts,
                            // with this row's position and the activity passed to the helper.
                            if(localImg.exists()){
                                String attachment_image_path = "data/data/com.bralara.classmessenger/saved_images/"+imgName;
                                Bitmap previewBitmap = BitmapFactory.decodeFile(attachment_image_path);
                                // decodeFile returns null for a file it cannot decode, and in that
                                // case the default icon stays.
                                if(previewBitmap != null){
                                    holder.icon.setImageBitmap(previewBitmap);
                                }
                            }else{
                                // download image
                                ImageUtils.downloadImgFromS3(imgName, position, ExActionVolunteerSummaryActivity.this);
                            }

                        }
                    }
                }

                // show cancelled state if the message has been cancelled
                if (!message.status.equals("") && Integer.parseInt(message.status) == 2) {

                    // show cancelled or archive x
                    holder.badgeView.setVisibility(View.GONE);
                    holder.cancelledImage.setVisibility(View.VISIBLE);
                }
            }

            return viewItemRet;
        }

        /**
         * Sends each tap to the screen for its row type, using the same position ranges as
         * getView.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

            int viewType = getItemViewType(position);

            // An item tap gathers the members whose responses include this item and opens the
            // detail screen only when at least one member is found.
            if (viewType == TYPE_VOLUNTEER_ITEM) {

                // get arrays to pass to the detail view
                ArrayList<String> memberIDs = new ArrayList<String>();
                ArrayList<Message> messageResponses = new ArrayList<Message>();

                VolunteerItem volunteerItem = volunteerItems.get(position);

                // iterate list of responses
                for (Message message : messageList) {

                    // if message is a zero status response (not deleted)
                    if (Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {

                        try {

                            // gather responses that match the selected item position
                            JSONObject volunteerData = new JSONObject(message.items);
                            if (volunteerData.has("items")) {
                                JSONArray itemsSelectedJSONArray = volunteerData.getJSONArray("items");

                                // A response counts for this item when its items array has an
                                // entry at the same index that contains "q". For position 1, [{},
                                // {"q":1}] matches and [{"q":2}] does not. The break adds each
                                // message at most once.
                                for (int j = 0; j < itemsSelectedJSONArray.length(); j++) {
                                    JSONObject itemSelectedJSON = itemsSelectedJSONArray.getJSONObject(j);
                                    if (itemSelectedJSON.has("q")) {
                                        if (position == j) {
                                            memberIDs.add(message.senderid);
                                            messageResponses.add(message);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace(); // continue processing the list after exception occurs
                        }

                    }
                }

                // With no matching responders, the tap does nothing.
                if (memberIDs.size() > 0) {

                    Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionSummaryDetailActivity.class);
                    // Message type 14 is passed with every launch from this screen that sets a
                    // type.
                    intent.putExtra("com.bralara.classmessenger.message_type", 14);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", memberIDs);
                    intent.putExtra("com.bralara.classmessenger.selected_item", volunteerItem.itemText);
                    // The detail screen gets the full item list, not the adapter's summary list.
                    intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionVolunteerSummaryActivity.this.volunteerItems);
                    intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
                    startActivity(intent);
                    pushView();
                }

            } else if (viewType == TYPE_MESSAGE_OPTION) {

                int countPos = position - volunteerItems.size();

                // The three count rows share one target screen. membersFor selects the group: 1
                // for responded, 2 for not responded, 3 for never sent.
                if (countPos == RESPONDED_INDEX || countPos == NOT_RESPONDED_INDEX || countPos == NEVER_SENT_INDEX) {

                    // recipient selection of counted members
                    Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionRespondedActivity.class);
                    intent.putExtra("com.bralara.classmessenger.message_type", 14);
                    int membersFor = 0;

                    // Responded
                    if (countPos == RESPONDED_INDEX && !respondedCount.equals("0")) {
                        membersFor = 1;

                        // get messages array needed for List View display
                        ArrayList<Message> messageResponses = new ArrayList<Message>();
                        // Uses the same filter as item taps: subtype 2 responses with status 0.
                        for (Message message : messageList) {
                            // is response and not deleted
                            if (Integer.parseInt(message.msgsubtype) == 2 && !message.status.equals("") && Integer.parseInt(message.status) == 0) {
                                messageResponses.add(message);
                            }
                        }
                        intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionVolunteerSummaryActivity.this.volunteerItems);

                    // Not Responded
                    } else if (countPos == NOT_RESPONDED_INDEX && !notRespondedCount.equals("0")) {
                        membersFor = 2;

                    // Never Sent
                    } else if (countPos == NEVER_SENT_INDEX && !notSentCount.equals("0")) {
                        membersFor = 3;
                    }

                    if (membersFor > 0) {
                        intent.putExtra("com.bralara.classmessenger.responded_type", membersFor);
                        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                        startActivity(intent);
                        pushView();
                    }

                } else if (countPos == VOLUNTEER_ITEMS_INDEX) { // Display Volunteer Items

                    // pass action message items to display activity
                    Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionVolunteerDisplayActivity.class);
                    // The display screen gets the full item list, unlike the rows, which show only
                    // summarized items.
                    intent.putExtra("com.bralara.classmessenger.action_message_items", ExActionVolunteerSummaryActivity.this.volunteerItems);
                    startActivityForResult(intent, 3);
                    pushView();

                } else if (countPos == RSVP_INDEX) { // RSVP

                    Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionRSVPActivity.class);
                    intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                    startActivityForResult(intent, 1);
                    pushView();

                } else if (countPos == PUBLISH_RESULTS_INDEX) { // Publish Results

                    Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, MembersPickerActivity.class);
                    intent.putExtra("com.bralara.classmessenger.publish_to", true);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                    intent.putExtra("com.bralara.classmessenger.message_type", 14);
                    startActivityForResult(intent, 2);
                    pushView();
                }

            } else if (viewType == TYPE_MESSAGE) {

                int messagePosition = position - volunteerItems.size() - MESSAGE_OPTIONS_COUNT;

                Message msg = messageList.get(messagePosition);
                int msgSubType = Integer.parseInt(msg.msgsubtype);
                // An empty status is read as 0 here. The response filters above skip messages with
                // an empty status instead.
                int status = msg.status.equals("") ? 0 : Integer.parseInt(msg.status);

                // mark the message as read
                if (Integer.valueOf(msg.readmsg) == 0) {

                    Message tempMsg = messageList.get(messagePosition);
                    tempMsg.readmsg = "1";

                    // update read status remotely
                    CMNetworking cmNetworking = new CMNetworking(ExActionVolunteerSummaryActivity.this);
                    cmNetworking.updateMsgReadStatus(msg);
                }

                // Decide in which activity we'll send the message
                if (msgSubType == 1) {

                    // A cancelled request (status 2) shows a toast instead of opening.
                    if (status == 2) {
                        HelpUtils.showToast("This Volunteer Request has been cancelled.", ExActionVolunteerSummaryActivity.this);
                    } else {

                        // Start ExActionVolunteerMessageDetailActivity
                        Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionVolunteerMessageDetailActivity.class);
                        intent.putExtra("message", msg);
                        startActivity(intent);
                        pushView();
                    }

                } else if (msgSubType == 2) {

                    if (status == 2) {
                        HelpUtils.showToast("This Volunteer response has been cancelled.", ExActionVolunteerSummaryActivity.this);
                    } else {

                        // Start ExActionVolunteerMessageDetailActivity for a response
                        Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, ExActionVolunteerMessageDetailActivity.class);
                        // The response flag and the full item list let the detail screen show
                        // which items this response chose.
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true); // marks the message as a volunteer response
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", ExActionVolunteerSummaryActivity.this.volunteerItems);
                        intent.putExtra("message", msg);
                        startActivity(intent);
                        pushView();
                    }

                } else if (msgSubType == 4) {

                    // Start MessageDetailActivity for display
                    Intent intent = new Intent(ExActionVolunteerSummaryActivity.this, MessageDetailActivity.class);
                    intent.putExtra("msg_type", 14);
                    intent.putExtra("message", msg);
                    intent.putExtra("isfromlog", false);
                    // The general detail screen is opened for a result with request code 5, unlike
                    // the request and response detail screens, which are started without one.
                    startActivityForResult(intent, 5);
                    pushView();

                }

            }
        }

    }


}
