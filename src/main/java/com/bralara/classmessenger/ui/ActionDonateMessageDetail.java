/*
 * Shows one donation message from a class thread. For a parent answering a new donation request,
 * it also lets them pick items and send a reply. onCreate reads the Message and an optional
 * summary list from the intent and builds attachment views keyed by index. It then picks a layout
 * from the member type, whether sender equals recipient, the group count and the isfirstmsg flag.
 * showItemBars fills the item list; in clickable mode, row taps toggle titles in
 * selectedList_donate, which the send button passes to replyToDonateCallServer. The
 * MessageWithAttachment callbacks, setAttachedImg and showInWebView, update the attachment views
 * and the shared progress dialog.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageItemBarsAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.MessageSummary;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class ActionDonateMessageDetail extends BaseActivity implements MessageWithAttachment {

	private static final String TAG = "ActionDonateMessageDetail";

	/**
	 * Attachments parsed from the comma-separated msg.attachments string in onCreate; the list
	 * position of each one becomes the tag of its view.
	 */
	public List<Attachment> items;
	
	
	/**
	 * Free-text note, visible only in the parent's new-request branch; when it is non-empty its
	 * text replaces the counted summary sent to the server.
	 */
	EditText addMsg;

	public Message msg;

	ListView donatedlistView;

	TextView msgBody;
    TextView msgContent;
	TextView msgFrom;

	ArrayList<String> myList;

	/**
	 * Titles the parent has ticked. The clickable adapter and the row listener share this list,
	 * and replyToDonateCallServer serializes it as the donated items.
	 */
	List<String> selectedList_donate;

	/**
	 * Every item the request offers, one title per entry; either passed in by the caller or
	 * rebuilt from msg.items in onCreate.
	 */
	ArrayList<MessageSummary> summarylist;

	/**
	 * Filled only by onActivityResult with the local-time form of a picked date.
	 */
	String mydatetime_meet = "";

	public boolean isfromlog = false;

	/**
	 * Request code that onActivityResult matches before reading a date result.
	 */
	static final int DATE_REQUEST = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionDonateMessageDetail");

		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
		items = new ArrayList<>();


		Intent intent = getIntent();
		// The intent must carry a serializable Message under "message"; the log line below
		// dereferences it at once.
		msg = (Message) intent.getExtras().getSerializable("message");
		Log.d(TAG, "my msg:" + msg.toString());

		// Integer.valueOf throws NumberFormatException here if msgtype is not integer text.
		final int msgtype = Integer.valueOf(msg.msgtype);

		boolean isfirstmsg = getIntent().getBooleanExtra("isfirstmsg", false);
		
		// Stays 0 when the current class or its membertype cannot be read, so such failures fall
		// into the non-teacher branch below.
		int membertype = 0;
		try {
			membertype = Integer.valueOf(ApplicationController
					.getCurClass().membertype);
		} catch (Exception e) {
			e.printStackTrace();
		}

		selectedList_donate = new ArrayList<String>();
		summarylist = new ArrayList<MessageSummary>();
		// Without a passed list, titles come from msg.items by stripping brackets and quotes and
		// splitting on commas, e.g. ["pens","glue"] becomes pens and glue; an empty string yields
		// one entry with an empty title.
		if (!getIntent().getExtras().containsKey("summarylist")) {
			// make your own summarylist
			ArrayList<String> mylist = new ArrayList<String>(Arrays.asList(msg.items
					.replace("[", "").replace("]", "").replace("\"", "").split(
							",")));

			for (String str : mylist) {
				MessageSummary s = new MessageSummary();
				s.title = str;
				summarylist.add(s);
			}
		} else {
			// Unchecked cast; the caller must have put an ArrayList of MessageSummary under this
			// key.
			summarylist = (ArrayList<MessageSummary>) getIntent().getExtras().getSerializable("summarylist");
		}

		// The layout has to be set before any findViewById call below, or those lookups return
		// null.
		setContentView(R.layout.activity_action_message_detail_donate);

		msgFrom = (TextView) findViewById(R.id.txtFrom);
		msgBody = (TextView) findViewById(R.id.txtBody);
        msgContent = (TextView) findViewById(R.id.msgContent);

		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		donatedlistView = (ListView) findViewById(R.id.donatelistView);
		Drawable d1 = getResources().getDrawable(
				R.drawable.actionsmenu_donate);
		icon.setImageDrawable(d1);
		
		addMsg = (EditText) findViewById(R.id.txtAdd);
		addMsg.setVisibility(View.GONE);

		
		// attachment stuff
		
		//break down attachments into a list of String objects
        String[] attacharr = msg.attachments.split(",");
        // Empty pieces are skipped, so an empty attachments string adds no attachment views.
        for (String attach : attacharr){
            if (!attach.equals("")) {
                Attachment att = new Attachment();
                att.setAttachment(attach);
                items.add(att);
            }
        }

        // The index doubles as the view tag and as the insert position, which is how
        // setAttachedImg later finds the right view for image i.
        int index = 0;
        for (Attachment currItem : items){
            View v = ImageUtils.getAttachmentView(ActionDonateMessageDetail.this, currItem, index);
            v.setTag(index);   //allows me to find it on the next pass and update it
            ViewGroup vg = (ViewGroup) findViewById(R.id.messageAttachments);
            vg.addView(v, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); //adds it in proper order
            index++;
        }
		
	
		

		// Membertype 1 takes the teacher layouts; every other value, including the fallback 0,
		// takes the parent layouts.
		if (membertype == 1) {

			// teacher view for donate message
			if (msg.senderid.equals(msg.recipientid)) {

				// teacher donate response

				customActionBar(R.layout.abs_normal);

				final Button toBtn = (Button) findViewById(R.id.toButton);
				final TextView recipientTxt = (TextView) findViewById(R.id.textRecipients);
				recipientTxt.setVisibility(View.GONE);
				// The button's own text holds the open or closed state, and each time the list is
				// opened the recipients are fetched again into recipientTxt.
				toBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (toBtn.getText().toString().equals("close list")) {
							toBtn.setText("show list");
							recipientTxt.setVisibility(View.GONE);
						} else {

							toBtn.setText("close list");
							recipientTxt.setVisibility(View.VISIBLE);
							if (msg.senderid.equals(msg.recipientid)) {
								HelpUtils.getRecipientsForMessage(msg.msgid,
										msg.senderid, recipientTxt,
										ActionDonateMessageDetail.this);
							} else {
								recipientTxt.setText("Me");
							}

						}
					}

				});
				msgFrom.setText("From: Me");
				msgContent.setText(msg.msgbody);
				title.setText("Donate Response");

				// A first message in the thread is the teacher's own request, so it replaces the
				// title set above and shows the due date instead of a body.
				if (isfirstmsg) {

					// teacher donate request before parent donate
					// response

					title.setText("Donate Request");
					msgFrom.append("\nNeeded by: "
							+ HelpUtils.getDateTimeForLocalTime(msg.adatetime));
					msgBody.setVisibility(View.GONE);

					findViewById(R.id.shareButton).setVisibility(View.GONE);

					// Read-only bars without checkmarks, so the teacher sees the offered items and
					// no selection.
					showItemBars(msg.items, false , false);

				}
			} else {
				// teacher donate response
				findViewById(R.id.toLayout).setVisibility(View.GONE);
                msgContent.setVisibility(View.GONE);

				customActionBar(R.layout.abs_reply);

				msgFrom.setText("From: " + msg.sendername);
				// Bars are drawn only when the response lists items; they are checkmarked to show
				// what the sender chose.
				if (!msg.items.isEmpty()){
					showItemBars(msg.items, false,true);
					findViewById(R.id.shareButton).setVisibility(View.GONE);
				}

				msgBody.setText(msg.msgbody);
				title.setText("Donate Response");

				// send button (reply)
				findViewById(R.id.sendButton).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// call reply action activity here
								Intent replyAction = new Intent(
										ActionDonateMessageDetail.this,
										ActionMessageReplyAsGeneralActivity.class);
								replyAction.putExtra("msgid", msg.msgid);
								replyAction.putExtra("msgtype", msg.msgtype);
								replyAction.putExtra("rootmsgid", msg.rootmsgid);
								replyAction.putExtra("threadtitle",
										msg.threadtitle);
								replyAction.putExtra("senderid", msg.senderid);
								// finish runs before the reply screen starts, so this detail
								// screen is not left on the back stack behind it.
								finish();
								ActionDonateMessageDetail.this
										.startActivity(replyAction);
							}
						});
			}
		} else {
            // Parent branches; the recipient toggle row is hidden in all of them.
            findViewById(R.id.toLayout).setVisibility(View.GONE);

			if (msg.senderid.equals(msg.recipientid)) {
				// parent donate response

				customActionBar(R.layout.abs_normal);
				msgFrom.setText("From: Me");
				msgBody.setText(msg.msgbody);
				title.setText("Donate Response");

				if (!msg.items.isEmpty())
                {
					showItemBars(msg.items, false,true);
					findViewById(R.id.shareButton).setVisibility(View.GONE);
				}

			} else {
				customActionBar(R.layout.abs_reply);
				
				
				// A group with exactly one message is a request nobody has answered yet; abs_send
				// replaces the abs_reply bar set just above.
				if (msg.numofmsgInGroup == 1) {
					// parent check new donate request that has no donated
					// response by teacher
					// teacher donate request
					customActionBar(R.layout.abs_send);
					title.setText("Donate Request");
					msgFrom.setText(msg.msgbody + "\nNeeded by: "
							+ HelpUtils.getDateTimeForLocalTime(msg.adatetime));
					msgBody.setVisibility(View.GONE);
					
					findViewById(R.id.shareButton).setVisibility(View.GONE);

					// The only clickable case, which also installs the donate send handler inside
					// showItemBars and shows the note field.
					showItemBars(msg.items, true,false);
					addMsg.setVisibility(View.VISIBLE);
					
				} else {

					// parent donate response
					if (isfirstmsg) {

						// parent donate response when recipient of thread

						customActionBar(R.layout.abs_normal);
						title.setText("Donate Request");
						msgFrom.setText("From: " + msg.sendername);
						msgFrom.append("\nNeeded by: "
								+ HelpUtils
										.getDateTimeForLocalTime(msg.adatetime)
								+ "\n\n" + msg.msgbody);
						msgBody.setVisibility(View.GONE);
						
						findViewById(R.id.shareButton).setVisibility(View.GONE);

						showItemBars(msg.items, false,false);

					} else {

						// parent donate response when sender of thread

						msgFrom.setText("From: " + msg.sendername);
						msgBody.setText(msg.msgbody);
						title.setText("Donate Response");

						// send button (reply)
						findViewById(R.id.sendButton).setOnClickListener(
								new View.OnClickListener() {
									public void onClick(View v) {
										// call reply action activity here
										Intent replyAction = new Intent(
												ActionDonateMessageDetail.this,
												ActionMessageReplyAsGeneralActivity.class);
										replyAction.putExtra("msgid", msg.msgid);
										replyAction.putExtra("msgtype",
												msg.msgtype);
										replyAction.putExtra("rootmsgid",
												msg.rootmsgid);
										replyAction.putExtra("threadtitle",
												msg.threadtitle);
										replyAction.putExtra("senderid",
												msg.senderid);
										finish();
										ActionDonateMessageDetail.this
												.startActivity(replyAction);
									}
								});
					}

				}
			}
            // Web addresses in the three text views become tappable links; this runs only for the
            // parent layouts.
            Linkify.addLinks(msgContent, Linkify.WEB_URLS);
            Linkify.addLinks(msgBody, Linkify.WEB_URLS);
            Linkify.addLinks(msgFrom, Linkify.WEB_URLS);
		}
	}

    /**
     * Parses the item string the same way onCreate does into mylist, and collects all offered
     * titles from summarylist into tmplist. Clickable mode hands the adapter the live
     * selectedList_donate, while read-only mode hands it the parsed mylist as the checked titles.
     * For example, items ["pens"] against summaries pens and glue shows both rows, with pens
     * checked when checkmarks are on.
     */
    private void showItemBars(String items, boolean isClickable, boolean showCheckmark){
        final ArrayList<String> mylist = new ArrayList<String>(Arrays.asList(items
                .replace("[", "").replace("]", "").replace("\"", "").split(
                ",")));
        final ArrayList<String> tmplist = new ArrayList<String>();

        for (MessageSummary str : summarylist) {
            tmplist.add(str.title);
        }

        Log.d(TAG, "selected:" + mylist.toString());
        Log.d(TAG, "all items:" + tmplist.toString());

        // Clickable rows draw their checkmarks from selectedList_donate, so a redrawn row still
        // shows its selection.
        MessageItemBarsAdapter mycustomadapter = new MessageItemBarsAdapter(this,
                R.layout.list_donate_detail, isClickable ? selectedList_donate : mylist, tmplist, showCheckmark || isClickable);
        donatedlistView.setAdapter(mycustomadapter);

        // Rows are looked up by position in tmplist, so row order must follow summarylist order
        // for the toggled title to match the tapped row.
        if (isClickable) {
            // on click listener - item selection
            donatedlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> myadapter, View v,
                                        int position, long mylng) {
                    Log.d(TAG, "donate item clicked:" + position);
                    ImageView imageasset = (ImageView) v
                            .findViewById(R.id.checkedImg);
                    // The selected list holds the selection state, so tapping a row toggles it and
                    // sets the checkmark to match.
                    if (selectedList_donate.contains(tmplist.get(position))) {
                        Log.d(TAG, "item removed at:" + position);
                        imageasset.setVisibility(View.INVISIBLE);
                        selectedList_donate.remove(tmplist.get(position));
                    } else {
                        Log.d(TAG, "item added at:" + position);
                        imageasset.setVisibility(View.VISIBLE);
                        selectedList_donate.add(tmplist.get(position));
                    }
                }
            });

            // send button (reply)
            findViewById(R.id.sendButton).setOnClickListener(
                    new View.OnClickListener() {

                        public void onClick(View v) {

                            // An empty selection is sent only after confirmation, with the fixed
                            // text "No thank you" and an empty items array.
                            if (selectedList_donate.isEmpty()) {
                                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
                                        ActionDonateMessageDetail.this);
                                myAlertDialog
                                        .setMessage("Please confirm that you are not donating any items");
                                myAlertDialog.setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface arg0,
                                                                int arg1) {

                                                replyToDonateCallServer("No thank you");

                                            }

                                        });

                                myAlertDialog.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.cancel();
                                            }
                                        });

                                myAlertDialog.show();

                            } else {

                                String responseForServer = "";
                                // Typed text wins; otherwise the message counts the picks, e.g.
                                // three ticked items and no text send "Donating 3 items".
                                if (addMsg.getText().toString().isEmpty()) {

                                    if (selectedList_donate.size() == 1) {
                                        responseForServer = "Donating one item";
                                    } else {
                                        responseForServer = "Donating "
                                                + selectedList_donate.size()
                                                + " items";
                                    }

                                } else {
                                    responseForServer = addMsg.getText()
                                            .toString();
                                }

                                replyToDonateCallServer(responseForServer);

                            }

                        }
                    });
        }
    }

	/**
	 * Builds the form map for the replyToDonateMessage call: the message id and type, the current
	 * class member as sender, response "1", the text chosen by the send handler, and the selected
	 * titles as a JSON array string such as ["pens","glue"]. The progress dialog is stored in
	 * ApplicationController.progress, where showInWebView can dismiss it.
	 */
	private void replyToDonateCallServer(String rspForServer) {

		try {
			HashMap<String, String> mydata = new HashMap<String, String>();
			mydata.put("msgtype", msg.msgtype);
			mydata.put("msgid", msg.msgid);
			mydata.put("senderid", ApplicationController.getCurClass().classmemberid);
			mydata.put("response", "1");
			mydata.put("msgbody", rspForServer);
			
			JSONArray donatedItemsAsJson = new JSONArray(
					selectedList_donate);
			
			
			Log.d(TAG,
					"reply donate items as json:"
							+ donatedItemsAsJson.toString());
			
			mydata.put("items",
					donatedItemsAsJson.toString());

			new CMNetworking(ActionDonateMessageDetail.this).callServer(
					"replyToDonateMessage", mydata);

			
			ApplicationController.progress = ProgressDialog
					.show(this,
							"Send Message",
							"sending... ", true);
		} catch (Exception e) {
			// Any failure while building or sending the request is printed and reported in an
			// alert, and no progress dialog is shown.
			e.printStackTrace();
			HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", ActionDonateMessageDetail.this);
		}

	}

	@Override
	public void showInWebView(String localImagePath) {

		// The progress dialog is shared through ApplicationController, so it is dismissed only if
		// one exists and is still showing.
		if (ApplicationController.progress != null && ApplicationController.progress.isShowing()){
			ApplicationController.progress.dismiss();
		}

		// The local image path is handed to the web view screen under the "url" extra.
		Intent ff = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
		ff.putExtra("url", localImagePath);
		startActivity(ff);
		pushView();

	}

    /**
     * A null bitmap is ignored. Otherwise i must be an index tagged in onCreate, and the image
     * view is resized to the screen width before the bitmap is set.
     */
    @Override
    public void setAttachedImg(Bitmap bm, int i){
        //instead of creating a new instance, lets work off of what we have
        if (bm != null) {
            ViewGroup vg = (ViewGroup) findViewById(R.id.messageAttachments);
            RelativeLayout rl = (RelativeLayout) vg.findViewWithTag(i);
            ImageView imgView = (ImageView) rl.findViewById(R.id.imgAttachment);
            imgView.setLayoutParams(ImageUtils.getImageDimensionsForScreenWidth(this, bm));
            imgView.setImageBitmap(bm);
        }
    }

	/**
	 * Only a successful DATE_REQUEST result is used; data must then carry a "result" string, which
	 * is converted to local time and kept in mydatetime_meet.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == DATE_REQUEST) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				String myresult = data.getStringExtra("result");
				Log.d(TAG, "date set as;" + data.getStringExtra("result"));

				String dateTimeInLocalTime = HelpUtils
						.getDateTimeStr(myresult);

				Log.d(TAG, "date set as converted:" + dateTimeInLocalTime);
			
				mydatetime_meet = dateTimeInLocalTime;

			}
		}
	}


	/**
	 * Adds no items of its own; returning true lets whatever the superclass added be shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		return true;
	}


}
