/*
 * Displays one survey message received as a serialized Message extra. It picks the action bar,
 * labels and visible controls from two things: whether the current class's membertype is 1, and
 * whether the message's sender equals its recipient. Each comma-separated attachment becomes a
 * view tagged with its index, and setAttachedImg later finds that view by tag to fill in the
 * loaded bitmap. showItemBars turns the message's item string into bars with the stored 1-based
 * response marked. In clickable mode it also wires the send button to post the chosen answer and
 * an optional note to the server.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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

public class ActionSurveyMessageDetail extends BaseActivity implements MessageWithAttachment {

	/**
	 * Request code that onActivityResult matches to store a converted date string in
	 * mydatetime_meet.
	 */
	static final int DATE_REQUEST = 1;
	private static final String TAG = "ActionSurveyMessageDetail";
	EditText addMsg;
	public List<Attachment> items;
	public Message msg;
	TextView msgBody;
	ArrayList<String> myList;
	List<String> selectedList_survey;

	String mydatetime_meet = "";
	ArrayList<MessageSummary> summarylist;
	ListView surveylistView;
	public boolean isfromlog=false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionSurveyMessageDetail");
		isfromlog = this.getIntent().getBooleanExtra("isfromlog", false);
		

		items = new ArrayList<Attachment>();
		Intent intent = getIntent();
		
		// The "message" extra is required; without it msg is null and the lines below throw.
		msg = (Message) intent.getExtras().getSerializable("message");
		
		Log.d(TAG,"my msg:"+msg.toString());
		int msgtype = Integer.valueOf(msg.msgtype);
		boolean isfirstmsg = this.getIntent().getBooleanExtra("isfirstmsg",false);
		int membertype=0;
		// membertype stays 0 when there is no current class or its membertype is not numeric, and
		// 0 takes the non-1 branch below.
		try{
			membertype=Integer.valueOf(ApplicationController.getCurClass().membertype);
		}catch(Exception e){
			e.printStackTrace();
		}
		selectedList_survey = new ArrayList<String>();
		summarylist = new ArrayList<MessageSummary>();
		// Without a summarylist extra the list is rebuilt from msg.items: ["Yes","No"] loses its
		// brackets and quotes to become Yes,No and splits into two entries titled Yes and No; an
		// empty items string yields one entry with an empty title.
		if(!this.getIntent().getExtras().containsKey("summarylist")){
			
			ArrayList<String> origlist = new ArrayList<String>(Arrays.asList(msg.items.replace("[", "").replace("]", "").replace("\"", "").split(",")));
			for(String eachitem:origlist){
				MessageSummary item = new MessageSummary();
				item.title=eachitem;
				summarylist.add(item);
			}
			
		}else{
			summarylist = (ArrayList<MessageSummary>)getIntent().getExtras().getSerializable("summarylist");
		}
		
		setContentView(R.layout.activity_action_message_detail_survey);
		

		TextView from = (TextView) this.findViewById(R.id.txtFrom);
		msgBody = (TextView) this.findViewById(R.id.txtBody);
		TextView title = (TextView) this.findViewById(R.id.title);
		ImageView msgtypeImage = (ImageView) findViewById(R.id.icon);
		surveylistView=(ListView)findViewById(R.id.surveylistView);
		
		Drawable d = getResources().getDrawable(R.drawable.actionsmenu_survey);
		msgtypeImage.setImageDrawable(d);
		addMsg = (EditText) findViewById(R.id.txtAdd);
		addMsg.setVisibility(View.GONE);

		// Empty segments are skipped, so an empty attachments string adds nothing, and "a,,b" adds
		// two attachments.
		String[] attachmentArr = msg.attachments.split(",");
		Attachment mAttach;
		for (String attachment : attachmentArr) {
			if (!attachment.equals("")) {
				mAttach = new Attachment();
				mAttach.setAttachment(attachment);
				items.add(mAttach);
			}
		}
		// tag serves both as the child index in messageAttachments and as the view's tag;
		// setAttachedImg relies on that tag to match a loaded image to its view.
		int tag = 0;

		for (Attachment it : items) {
			View mView = ImageUtils.getAttachmentView(this, it, tag);
			mView.setTag(tag);
			ViewGroup vg = (ViewGroup) findViewById(R.id.messageAttachments);
			vg.addView(mView, tag,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
			tag++;
		}
		final Button toBtn = (Button) findViewById(R.id.toButton);

		if (membertype==1) {// TAV
			// Sender equal to recipient is treated as a message this member sent.
			if (msg.senderid.equals(msg.recipientid)) {// tav sent msg
				customActionBar(R.layout.abs_normal);

				final TextView recipientTxt = (TextView) findViewById(R.id.textRecipients);
				recipientTxt.setVisibility(View.GONE);
				
				toBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The button's own text holds the toggle state, so any change to either
						// label must be made in both places.
						if (toBtn.getText().toString().equals("close list")) {
							toBtn.setText("show list");
							recipientTxt.setVisibility(View.GONE);
						} else {
							toBtn.setText("close list");
							recipientTxt.setVisibility(View.VISIBLE);

							if (msg.senderid.equals(msg.recipientid)) {// tav
					                                            // sent
								HelpUtils.getRecipientsForMessage(msg.msgid,msg.senderid,recipientTxt,ActionSurveyMessageDetail.this);
							} else {
								recipientTxt.setText("Me");
							}
						}

					}

				});

				from.setText("From: Me");
				TextView msgTxt = (TextView)this.findViewById(R.id.msgContent);
				msgTxt.setText(msg.msgbody);
				Linkify.addLinks(msgTxt, Linkify.WEB_URLS);
				msgBody.setVisibility(View.GONE);
				title.setText("Survey");

				if (isfirstmsg) {

					findViewById(R.id.shareButton)
							.setVisibility(View.GONE);

					// The sender sees the results read-only, with no checkmark.
					showItemBars(msg.response, false, false);

				} else {

					Log.d(TAG, "not the first sent message");
					findViewById(R.id.shareButton)
							.setVisibility(View.VISIBLE);

				}

			} else {// tav received msg

				findViewById(R.id.toLayout).setVisibility(View.GONE);

				customActionBar(R.layout.abs_reply);

				from.setText("From: " + msg.sendername);

				// The check is on the raw items string, so "[]" counts as non-empty and still
				// shows bars.
				if (!msg.items.isEmpty()) {
					showItemBars(msg.response, false, true);
					findViewById(R.id.shareButton)
							.setVisibility(View.GONE);
				}

				msgBody.setText(msg.msgbody);
				title.setText("Survey Response");
				(findViewById(R.id.sendButton))
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								Intent intent = new Intent(
										ActionSurveyMessageDetail.this,
										ActionMessageReplyAsGeneralActivity.class);
								intent.putExtra("msgid", msg.msgid);
								intent.putExtra("msgtype", msg.msgtype);
								intent.putExtra("rootmsgid", msg.rootmsgid);
								intent.putExtra("threadtitle", msg.threadtitle);
								intent.putExtra("senderid", msg.senderid);
								// finish() runs before the reply screen opens, so going back from
								// the reply skips this detail screen.
								finish();
								startActivity(intent);

							}

						});
			}

		} else {// parent msgs

			findViewById(R.id.toLayout).setVisibility(View.GONE);

			if (msg.senderid.equals(msg.recipientid)) {// all sent messages

				customActionBar(R.layout.abs_normal);

				from.setText("From: Me");

				msgBody.setText(msg.msgbody);
				title.setText("Survey Response");

				if (!msg.items.isEmpty()) {
					showItemBars(msg.response, false, true);
					findViewById(R.id.shareButton)
							.setVisibility(View.GONE);
				}

			} else {// received msg

				customActionBar(R.layout.abs_reply);

				// A group of exactly one message is treated as an unanswered request. abs_send
				// replaces the abs_reply bar set just above, and the clickable bars and note field
				// are shown.
				if (msg.numofmsgInGroup == 1) {// survey request (unanswered)
					                            // by parent

					customActionBar(R.layout.abs_send);

						
					title.setText("Survey");

					from.setText(msg.msgbody);
					msgBody.setVisibility(View.GONE);

					findViewById(R.id.shareButton)
							.setVisibility(View.GONE);

					showItemBars(msg.response, true, false);//boolean clickable
					addMsg.setVisibility(View.VISIBLE);

				} else {// survey request (answered by parent, but not on the
					// survey detail page of the first msg group)

					if (isfirstmsg) {

						customActionBar(R.layout.abs_normal);
						title.setText("Survey Request");
						from.setText("From: " + msg.sendername);

						from.append("\nNeeded by: " + msg.adatetime);

						from.append("\n\n" + msg.msgbody);

						msgBody.setVisibility(View.GONE);

						findViewById(R.id.shareButton)
								.setVisibility(View.GONE);

						showItemBars(msg.response, false, false);

					} else {// survey response (with all choices)
						from.setText("From: " + msg.sendername);
						msgBody.setText(msg.msgbody);
						title.setText("Survey Response");

						(findViewById(R.id.sendButton))
								.setOnClickListener(new View.OnClickListener() {

									public void onClick(View v) {

										Intent intent = new Intent(
												ActionSurveyMessageDetail.this,
												ActionMessageReplyAsGeneralActivity.class);
										intent.putExtra("msgid", msg.msgid);
										intent.putExtra("msgtype", msg.msgtype);
										intent.putExtra("rootmsgid",msg.rootmsgid);
										intent.putExtra("threadtitle",msg.threadtitle);
										intent.putExtra("senderid", msg.senderid);
										finish();
										startActivity(intent);
									}

								});
					}
				}
			}
		}

	}

	private void showItemBars(final String response, boolean clickable,
			boolean showcheckmark) {

		ArrayList<String> tempitemlist = new ArrayList<String>();
		Log.d(TAG, "all items original from server:" + msg.items);
		

		Log.d(TAG, "all items:" + tempitemlist.toString());

		// response is 1-based, so "2" marks index 1. A null or non-numeric response throws
		// NumberFormatException out of this method.
		int selectedindex = Integer.valueOf(response)-1;
		// Quotes are stripped per item after splitting, which gives the same choices as onCreate:
		// ["Red","Blue"] becomes Red and Blue. A comma inside a choice splits it in two.
		String[] tempArr = msg.items.replace("[", "").replace("]", "").split(",");
		for (int i = 0; i < tempArr.length; i++) {
			Log.d(TAG,"this item:"+tempArr[i]);
			String tempitem = tempArr[i].replace("\"", "");
			tempitemlist.add(tempitem);
		}

		final MessageItemBarsAdapter customAdapter = new MessageItemBarsAdapter(
				this, R.layout.list_survey_detail, selectedindex, tempitemlist,
				showcheckmark, clickable);
		surveylistView.setAdapter(customAdapter);

		// Only the clickable mode sets the send listener here; in the other modes sendButton keeps
		// any listener onCreate gave it.
		if (clickable) {
			findViewById(R.id.sendButton)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {

								// A negative checkedPosition means no bar has been picked yet.
								if (customAdapter.checkedPosition < 0) {
									HelpUtils.showToast(
											"Please select a choice",
											ActionSurveyMessageDetail.this);
								} else {

									HashMap<String, String> params = new HashMap<String, String>();
									params.put("msgtype", msg.msgtype);
									params.put("msgid", msg.msgid);
									// The answer is sent as the current class member, not as the
									// message's sender.
									params.put("senderid", ApplicationController.getCurClass().classmemberid);

									// Converts back to 1-based: a checked position of 0 is sent as
									// "1", mirroring the -1 applied to selectedindex.
									params.put(
											"response",
											String
													.valueOf((customAdapter.checkedPosition + 1)));
									
									params.put("msgbody",
											addMsg.getText().toString());

									CMNetworking mCMNet = new CMNetworking(
											ActionSurveyMessageDetail.this);
									mCMNet.callServer("replyToSurveyMessage", params);

									// The dialog is stored in a shared static field so it can be
									// dismissed elsewhere, for example in showInWebView below.
									ApplicationController.progress = ProgressDialog.show(
											ActionSurveyMessageDetail.this,
											"Send Message", "sending... ",
											true);
								}
							} catch (Exception e) {
								// Any exception while building the request or calling the server
								// ends here and shows a retry message.
								e.printStackTrace();
								HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", ActionSurveyMessageDetail.this);
							}
						}

					});
		}

	}


	@Override
	public void showInWebView(String imgLocalPath) {

		// Closes the shared progress dialog if one is still open before leaving for the web view.
		if (ApplicationController.progress != null && ApplicationController.progress.isShowing())
			ApplicationController.progress.dismiss();		
		Intent intent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
		intent.putExtra("url", imgLocalPath);
		startActivity(intent);
		pushView();

	}

	@Override
	public void setAttachedImg(Bitmap result, int order) {

		if (result != null) {
			ViewGroup vg = (ViewGroup) findViewById(R.id.messageAttachments);
			// order is the Integer tag set in onCreate; findViewWithTag matches it by equals. A
			// null bitmap is ignored.
			RelativeLayout rl = (RelativeLayout) vg.findViewWithTag(order);
			ImageView imgAttach = (ImageView) rl
					.findViewById(R.id.imgAttachment);
			
			imgAttach.setLayoutParams(ImageUtils.getImageDimensionsForScreenWidth(ActionSurveyMessageDetail.this, result));
			imgAttach.setImageBitmap(result);

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful DATE_REQUEST result is used; the raw string is converted by
		// HelpUtils.getDateTimeStr before it is stored.
		if (requestCode == DATE_REQUEST) {
			if (resultCode == RESULT_OK) {
				String result = data.getStringExtra("result");
				
				Log.d(TAG,"date set as;"+data.getStringExtra("result"));
				String convertedDateStr=HelpUtils.getDateTimeStr(result);
				Log.d(TAG,"date set as converted:"+ convertedDateStr);
				mydatetime_meet = convertedDateStr;
			}
		}
	}

	/**
	 * Returning true lets the menu show; no items are added here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

}
