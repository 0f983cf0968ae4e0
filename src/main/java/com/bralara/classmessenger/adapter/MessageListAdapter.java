/*
 * Binds Message objects to listrow_message rows, reusing recycled rows, choosing an icon from the
 * numeric message type and filling title, subtitle, timestamp and an unread badge. Scheduled
 * messages show their next send date and recurrence; other messages show the sender or "Sent",
 * plus a group count only when hosted by MessageActivity. The remove button appears only on the
 * row whose position equals selectedIndex, which callers set, and its click is routed to the
 * hosting activity's warning dialog or delete delegate. A first image attachment replaces the icon
 * from a saved_images file, or ImageUtils is asked to download it when the file is absent.
 */
package com.bralara.classmessenger.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MessageGeneralActivity;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageListDeleteDelegate;

import java.io.File;
import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message> {

	private final String TAG = MessageListAdapter.class.getSimpleName();

	private List<Message> items;
	/**
	 * Overwritten from each message's msgtype in getView, so the value given to a constructor only
	 * lasts until the first row is bound.
	 */
	private int msgType;
	private int msgTypeForDB;
	/**
	 * Holds the button of the most recently bound row only; every getView call overwrites it.
	 */
	public ImageButton removeButton;
	int currentIndex;
	/**
	 * Position whose remove button is shown; -1 matches no position, so every button starts
	 * hidden.
	 */
	public int selectedIndex = -1;
	/**
	 * When true, a read message hides its badge even if its thread still has unread messages.
	 */
	public boolean expandedThreadView = false;
	private Activity activity;
	/**
	 * Like removeButton, this refers to the last row bound, not to any particular message.
	 */
	public ImageView icon;

	public MessageListAdapter(Activity act, int resource, List<Message> items, int msgType) {
		// items is the same list given to super, so getView and the delete callbacks index the
		// entries the adapter counts.
		super(act, resource, items);
		this.items = items;
		this.msgType = msgType;
		this.activity = act;
	}

	public MessageListAdapter(Activity act, int resource, List<Message> items, int msgType, int msgTypeForDB) {
		super(act, resource, items);
		this.items = items;
		this.msgType = msgType;
		this.msgTypeForDB = msgTypeForDB;
		this.activity = act;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;

		// Only a new row is inflated; a recycled convertView keeps its old visibilities and
		// images, which is why each bind below resets them.
		if (v == null) {

            LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.listrow_message, parent, false);
			View badge = v.findViewById(R.id.badgeView);
			if (badge != null) {
				// Saves the layout's own badge background on the badge, because scheduled rows
				// replace it with the settings icon and other rows restore it from this tag.
				badge.setTag(R.id.badgeView, badge.getBackground());
			}

		}

		icon = (ImageView) v.findViewById(R.id.icon);
		Message p = items.get(position);

		// msgtype must be a numeric string or Integer.valueOf throws; a code with no case below
		// leaves whatever icon the recycled row last showed.
		msgType = Integer.valueOf(p.msgtype);
		//set icon by type
		if (msgType == 3) {
			icon.setImageResource(R.drawable.classmenu_homework);
		} else if (msgType == 4) {
			icon.setImageResource(R.drawable.classmenu_reminder);
		} else if (msgType == 1) {
			icon.setImageResource(R.drawable.message_icon);
		} else if (msgType == 5 || msgType == 11) {
			icon.setImageResource(R.drawable.actionsmenu_donate);
		} else if (msgType == 7 || msgType == 14) {
			icon.setImageResource(R.drawable.actionsmenu_volunteer);
		} else if (msgType == 8 || msgType == 15) {
			icon.setImageResource(R.drawable.actionsmenu_survey);
		} else if (msgType == 16) {
			icon.setImageResource(R.drawable.actionsmenu_orderform);
		} else if (msgType == 13) {
			icon.setImageResource(R.drawable.actionsmenu_meetgroup);
		} else if (msgType == 6 || msgType == 12) {
			icon.setImageResource(R.drawable.actionsmenu_meetme);
		} else if (msgType == 9) {
			icon.setImageResource(R.drawable.scholastic_icon_app);
		} else if (msgType == 10) {
			icon.setImageResource(R.drawable.library_icon_app);
		}

		//END - set icon by type

		if (p != null) {

			TextView title = (TextView) v.findViewById(R.id.title);
			TextView subTitle = (TextView) v.findViewById(R.id.subtitle);
			TextView timeStamp = (TextView) v.findViewById(R.id.timestamp);
			TextView badgeView = (TextView) v.findViewById(R.id.badgeView);
			ImageView cancelledImage = (ImageView) v.findViewById(R.id.imageViewCancelled);
			cancelledImage.setVisibility(View.GONE);

			//eventid is use to determine for scheduled msg
			if (!p.eventid.equals("")) {
				title.setText(p.msgbody);
				subTitle.setText("Scheduled: " + HelpUtils.getDateTimeForMessageList(p.nextsenddate));
				String timeLabel = " time";

				// Example: recurrencecount "3" with recurrencetype "9" gives "3 times, daily"; any
				// other type gives weekly, and a count of "1" gives "1 time".
				if (Integer.valueOf(p.recurrencecount) > 1) {
					timeLabel += "s";
					if (p.recurrencetype.equals("9")) {
						timeLabel += ", daily";
					} else {
						timeLabel += ", weekly";
					}
				}

				timeStamp.setText("" + p.recurrencecount + timeLabel);
				// The settings icon replaces the badge background here; the tag saved at inflation
				// lets non-scheduled rows put the original back.
				badgeView.setBackgroundResource(R.drawable.icon_settings);
				badgeView.setVisibility(View.VISIBLE);

			} else {
				//display # of msg in group if existed
				String titleStr = "";
				// The "(n)" suffix applies only under MessageActivity with more than one message
				// in the group, e.g. 4 gives "From: <sender> (4)".
				if (p.numofmsgInGroup > 1
						&& activity instanceof MessageActivity) {
					titleStr = "(" + p.numofmsgInGroup + ")";
					// For these action types the subtitle shows the thread title instead of the
					// message body.
					if (msgType == 7 || msgType == 5 ||
							msgType == 8 || msgType == 15 ||
							msgType == 6 ||
							msgType == 9 || msgType == 10) {
						if (subTitle != null) {
							subTitle.setText(p.threadtitle);
						}
						if (timeStamp != null) {
							timeStamp.setText(HelpUtils.getDateTimeForMessageList(p.createdat));
						}
					} else {
						if (subTitle != null) {
							subTitle.setText(p.msgbody);
						}
						if (timeStamp != null) {
							timeStamp.setText(HelpUtils.getDateTimeForMessageList(p.createdat));
						}
					}

				} else {
					if (subTitle != null) {
						subTitle.setText(p.msgbody);
					}
					if (timeStamp != null) {
						timeStamp.setText(HelpUtils.getDateTimeForMessageList(p.createdat));
					}
				}


				// A sender equal to the recipient marks a message the user sent.
				if (p.senderid.equals(p.recipientid)) {
					if (title != null) {
						title.setText("Sent " + titleStr);
					}
				} else {
					if (title != null) {
						title.setText("From: " + p.sendername + " " + titleStr);
					}

				}
				if (badgeView != null) {
					badgeView.setBackgroundDrawable((Drawable) badgeView.getTag(R.id.badgeView));

					// The badge hides only when the message is read and either its thread has no
					// unread messages or the view is an expanded thread.
					if (p.readmsg.equalsIgnoreCase("1") && (!p.threadHasUnread || this.expandedThreadView)) {
						badgeView.setVisibility(View.GONE);
					} else {
						badgeView.setVisibility(View.VISIBLE);
					}
				}
			}


			// Captured as final so the click listener deletes this row's position.
			final int index = position;

			removeButton = (ImageButton) v.findViewById(R.id.removeButton);
			// Reset on every bind, since a recycled row may have had its button showing.
			removeButton.setVisibility(View.INVISIBLE);

			// Selection takes priority; otherwise status 2 or validActionMessage false hides the
			// button and badge and shows the cancelled image.
			if (position == selectedIndex) {
				removeButton.setVisibility(View.VISIBLE);

			} else if ((!p.status.equals("") && Integer.parseInt(p.status) == 2) || (p.validActionMessage != null && p.validActionMessage == false)) {//cancelled or no longer valid

				removeButton.setVisibility(View.GONE);
				badgeView.setVisibility(View.GONE);
				cancelledImage.setVisibility(View.VISIBLE);

			}
			// A new listener replaces the recycled button's old one on each bind.
			removeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks count only while the button is visible; the two message activities
					// get the adapter, list and index for a confirmation dialog, a
					// MessageListDeleteDelegate deletes at once, and any other host ignores the
					// click.
					if (v.getVisibility() == View.VISIBLE) {
						if (activity instanceof MessageActivity) {
							MessageActivity act = (MessageActivity) activity;
							act.showWarningDialog(MessageListAdapter.this, items, index);
						} else if (activity instanceof MessageGeneralActivity) {
							MessageGeneralActivity act = (MessageGeneralActivity) activity;
							act.showWarningDialog(MessageListAdapter.this, items, index);
						} else if (activity instanceof MessageListDeleteDelegate) {

							MessageListDeleteDelegate act = (MessageListDeleteDelegate) activity;

							act.deleteMessageAtIndex(index);

						}
					}

				}

			});
            // attachments is comma-separated and only its first entry is tried, e.g. "a.jpg,b.pdf"
            // uses "a.jpg" if Attachment types it as image.
            if(icon != null && !p.attachments.equals("")){

                //show the first image attachment as the icon
                String[] attachments = p.attachments.split(",");
                if(attachments.length > 0){

                    String cachedImg = attachments[0];
                    Attachment attachment = new Attachment();
                    attachment.setAttachment(cachedImg);

                    if(attachment.type.equals("image")) {

                        //check exist image
                        File imgPathLocation = new File("data/data/com.bralara.classmessenger/saved_images/" + cachedImg);
                        if (imgPathLocation.exists()) {
                            String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + cachedImg;
                            Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

                            // decodeFile gives null for an unreadable file, which leaves the type
                            // icon in place.
                            if (bitmap != null) {
                                icon.setImageBitmap(bitmap);
                            }
                        } else {
                            // The row keeps the type icon for this bind while ImageUtils is asked
                            // to fetch the image.
                            ImageUtils.downloadImgFromS3(cachedImg, activity);

                        }

                    }

                }

            }
            

		}

		return v;
	}
}
