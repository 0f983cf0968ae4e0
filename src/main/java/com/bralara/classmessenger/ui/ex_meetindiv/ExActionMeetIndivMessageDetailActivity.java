/*
 * Shows a meeting-times action message as a list under a header with the sender and body. The
 * intent flag is_action_message_response picks the mode. In response mode, msg.items holds one
 * member's answer. That answer is shown as the only row, with its duration copied from the offered
 * slots passed in the intent, and reply and block buttons are enabled. Otherwise msg.items holds
 * the offered slots, which are listed read-only with the message controls hidden.
 * DisplayMeetIndivAdapter renders either mode, and onDropButtonClick handles the reply and block
 * buttons.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.JsonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Implements DropButtonClickHandler so the reply and block buttons, registered in response mode,
 * call back into onDropButtonClick.
 */
public class ExActionMeetIndivMessageDetailActivity extends BaseActivity implements DropButtonClickHandler {
    private final String TAG = "ExActionMeetIndivMessageDetail";

    /**
     * Kept as a field because onDropButtonClick needs its ids, thread title and sender after
     * onCreate returns.
     */
    private Message msg;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivMessageDetail");
        setContentView(R.layout.activity_ex_action_orderform_select);
        customActionBar(R.layout.abs_more);

        // Role and class flags passed to handleRecipientListActions when the current member is the
        // sender.
        boolean isStudent = false, isParent = false, parentMessagingEnabled = false;
        ArrayList<MeetIndivItem> meetIndivItems = new ArrayList<>();

        // A membertype of "4" sets isStudent and "3" sets isParent; any other value leaves both
        // false.
        if (ApplicationController.getCurClassMember().membertype.equals(
                String.valueOf(4))) {
            isStudent = true;
        } else if (ApplicationController.getCurClassMember().membertype.equals(
                String.valueOf(3))) {
            isParent = true;
        }
        // The null check lets this screen open even when no current class is set.
        if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled()) {
            parentMessagingEnabled = true;
        }

        msg = (Message) getIntent().getSerializableExtra("message");
        // The offered slots are read from the intent only in response mode; otherwise the empty
        // list stands until msg.items is parsed below.
        boolean isResponse =
                getIntent().getBooleanExtra(
                        "com.bralara.classmessenger.is_action_message_response", false);
        if (isResponse) {
            meetIndivItems = getIntent().getParcelableArrayListExtra(
                    "com.bralara.classmessenger.action_message_items");
        }

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        ListView meetIndivList = (ListView) findViewById(R.id.listViewOrderForm);

        // The header is added to the ListView before setAdapter is called, which older ListView
        // versions require.
        View header =
                getLayoutInflater().inflate(R.layout.header_action_message_detail, null);
        meetIndivList.addHeaderView(header);

        TextView fromText = (TextView) findViewById(R.id.textViewFrom);
        TextView messageContent = (TextView) findViewById(R.id.textViewMessageContent);

        LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
        DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
        DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);

        title.setText(getResources().getString(
                R.string.title_activity_ex_action_meetindiv_reply));
        icon.setImageResource(R.drawable.actionsmenu_meetme);
        fromText.setText("From:  " + msg.sendername);
        messageContent.setText(msg.msgbody);

        // When someone else sent the message, the recipient section is hidden; for the sender,
        // isSelf is set and the recipient list actions are set up with the role flags.
        if (!ApplicationController.getCurClassMember().classmemberid.equals(msg.senderid)) {
            findViewById(R.id.toLayout).setVisibility(View.GONE);
        } else {
            isSelf = true;
            handleRecipientListActions(msg, isStudent, isParent, parentMessagingEnabled);
        }

        if (isResponse) {
            title.setText(getResources().getString(
                    R.string.title_activity_ex_action_meetindiv_enter_comment));
            // Reply-all is hidden on the reply button, and both buttons report back to this
            // activity.
            replyButton.hideReplyAll();

            replyButton.setClickHandler(this);
            blockButton.setClickHandler(this);

            // The stored answer is parsed from the message's items JSON.
            MeetIndivItem meetIndivItemSelected =
                    JsonUtil.parseJSONMeetIndivItemSelected(msg.items);
            // Take the duration from the matching offered timeslot
            if (!meetIndivItemSelected.noneWork && !meetIndivItemSelected.dontNeedToMeet) {
                // Slots are matched by equal epoch values. Example: if the answer's epoch equals
                // an offered slot with itemDuration 30, the answer gets 30; with no match, the
                // parsed duration is kept.
                for (MeetIndivItem item : meetIndivItems) {
                    if (item.getEpoch() == meetIndivItemSelected.getEpoch()) {
                        meetIndivItemSelected.itemDuration = item.itemDuration;
                        break;
                    }
                }
            }
            // The same list is reused to hold only the answer, so the adapter shows exactly one
            // row in response mode.
            meetIndivItems.clear();
            meetIndivItems.add(meetIndivItemSelected);

        } else {
            // The original message has no reply controls here, and its items JSON is parsed as the
            // full list of offered slots.
            messageControls.setVisibility(View.GONE);
            meetIndivItems = JsonUtil.parseJSONMeetIndivItems(msg.items);
        }

        // The adapter receives the list, the mode and a system LayoutInflater used to inflate
        // rows.
        DisplayMeetIndivAdapter displayMeetIndivAdapter =
                new DisplayMeetIndivAdapter(meetIndivItems, isResponse, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        meetIndivList.setAdapter(displayMeetIndivAdapter);
    }

    @Override
    public void onDropButtonClick(Constants.DropButtonAction buttonAction) {
        // Reply opens the general reply screen with this message's ids, thread title and sender,
        // finishing this activity first. Blocking a thread uses rootmsgid and blocking a member
        // uses senderid; other actions are ignored.
        if (buttonAction == Constants.DropButtonAction.REPLY) {
            Intent intent = new Intent(this, ActionMessageReplyAsGeneralActivity.class);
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

    /**
     * Renders one row per item in the list it was given; getItem returns an empty string, so rows
     * are reached only through getView by position, and each id is the position itself.
     */
    private class DisplayMeetIndivAdapter extends BaseAdapter {

        private ArrayList<MeetIndivItem> meetIndivItems;
        private boolean isResponse;

        private LayoutInflater inflater;

        public DisplayMeetIndivAdapter(ArrayList<MeetIndivItem> _items, boolean _res, LayoutInflater _inf) {
            meetIndivItems = _items;
            isResponse = _res;
            inflater = _inf;
        }

        @Override
        public int getCount() {
            return meetIndivItems.size();
        }

        @Override
        public String getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // using the viewholder method, the app only needs to find
            // the views once, instead of every time the listview needs to be
            // redrawn
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.listrow_meet_indiv_item_display, parent, false);
                holder.textViewItemText = (TextView) convertView
                        .findViewById(R.id.textViewItemText);
                holder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
                holder.summary = (TextView) convertView
                        .findViewById(R.id.textViewSummaryNumber);
                holder.duration = (TextView) convertView
                        .findViewById(R.id.textViewDuration);
                holder.durationDisplay = (TextView) convertView
                        .findViewById(R.id.textViewDurationDisplay);
                holder.member = (TextView) convertView
                        .findViewById(R.id.textViewMember);
                holder.memberDisplay = (TextView) convertView
                        .findViewById(R.id.textViewMemberDisplay);

                holder.sectionTitle = (RelativeLayout) convertView.findViewById(R.id.sectionTitle);
                holder.sectionListRow = (LinearLayout) convertView.findViewById(R.id.sectionListRow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            MeetIndivItem meetIndivItem = meetIndivItems.get(position);

            // Summary and member views are never used on this screen and are hidden on every call,
            // because recycled rows keep earlier visibility.
            holder.summary.setVisibility(View.GONE);
            holder.member.setVisibility(View.GONE);
            holder.memberDisplay.setVisibility(View.GONE);

            if (isResponse) {
                holder.selectItem.setEnabled(false);
                holder.selectItem.setChecked(true);

                if (meetIndivItem.noneWork) {
                    holder.duration.setVisibility(View.GONE);
                    holder.durationDisplay.setVisibility(View.GONE);
                    holder.textViewItemText.setText("None of these work for me");

                } else if (meetIndivItem.dontNeedToMeet) {
                    holder.duration.setVisibility(View.GONE);
                    holder.durationDisplay.setVisibility(View.GONE);
                    holder.textViewItemText.setText("I don't need to meet");
                    holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_salmon));
                } else {
                    // A slot row shows the weekday, month and day, then the 12-hour time with
                    // AM/PM, joined by " @ ", plus a duration such as "30 minutes".
                    SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
                    String dateString = displayDateFormat.format(meetIndivItem.itemDate);

                    SimpleDateFormat timeDisplayFormat = new SimpleDateFormat("h:mm a");
                    String timeString = timeDisplayFormat.format(meetIndivItem.itemDate);

                    holder.textViewItemText.setText(dateString + " @ " + timeString);
                    holder.durationDisplay.setText(meetIndivItem.itemDuration + " minutes");
                }

            } else {
                SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
                String dateString = displayDateFormat.format(meetIndivItem.itemDate);

                SimpleDateFormat timeDisplayFormat = new SimpleDateFormat("h:mm a");
                String timeString = timeDisplayFormat.format(meetIndivItem.itemDate);

                holder.textViewItemText.setText(dateString + " @ " + timeString);
                holder.durationDisplay.setText(meetIndivItem.itemDuration + " minutes");

                // In the offered-slot list the checkbox is hidden, so rows are display only.
                holder.selectItem.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Caches the row's child views in the row's tag, so lookups happen once per inflated row.
         */
        private class ViewHolder {
            public TextView textViewItemText;
            public CheckBox selectItem;
            public TextView summary;
            public TextView duration;
            public TextView durationDisplay;
            public TextView member;
            public TextView memberDisplay;
            public RelativeLayout sectionTitle;
            public LinearLayout sectionListRow;
        }
    }
}
