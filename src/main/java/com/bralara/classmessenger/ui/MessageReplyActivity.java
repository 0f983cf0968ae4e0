/*
 * Composes a reply to a class message, or edits a pending scheduled or repeating message, and
 * sends or saves it through CMNetworking and the superclass's scheduled-message helpers. onCreate
 * reads the intent extras and the current class and member from ApplicationController. It then
 * builds the header, the attachment rows and the button handlers, and fetches the allowed
 * recipient ids when none were passed in. onCreateOptionsMenu wires the send, back and home
 * buttons, and sending goes through sendReplyMsg, which chooses between scheduled or repeating and
 * immediate paths and between edits and new replies. Image attachments live in the static list
 * ImageUtils.curAttachedImages, which is emptied on entry and on back or home, and whose order
 * matches the rows in the messageAttachments container.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.dropbox.chooser.android.DbxChooser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;
import com.bralara.classmessenger.util.cameraDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Editing state (editingMessage, editingMessageData, originalMessageSettings) and the
 * scheduled-message helpers are not declared here and are reached through the superclass side.
 */
public class MessageReplyActivity extends BaseActivity implements MessageWithAttachment {
	/**
	 * Request code for the Dropbox chooser; onActivityResult uses it to tell chooser results apart
	 * from every other result.
	 */
	static final int DBX_CHOOSER_REQUEST = 0;
	private static final String TAG = "MessageReplyActivity";
	/**
	 * Id of the message being replied to; it is sent as msgid and, when not editing, used to look
	 * up recipients and allowed recipients.
	 */
	private String msgid;
	public EditText msgbody;
	public int msg_type;
	/**
	 * Member id of the original sender; it addresses a new scheduled reply and is used to query
	 * the original message's recipients.
	 */
	public String senderid;
	/**
	 * Sent as the attachments parameter of every reply; it starts empty, and the editing paths
	 * replace that parameter with the stored pending message's attachments.
	 */
	public String attachment_name ="";
	public boolean isfromlog = false;

    /**
     * Thread context from the intent: the reply-all flag picks the server method and feeds
     * recipient grouping, while rootMsgId, threadTitle and blockedMembers feed new scheduled
     * replies.
     */
    private boolean isReplyAll = false;
    private String rootMsgId;
    private String threadTitle;
    private String blockedMembers;
    /**
     * Ids the user may address; when the intent carries none, onCreate starts a fetch that fills
     * this list asynchronously.
     */
    private ArrayList<String> validRecipientIds;
    
    /**
     * Role flags derived from the current member and class, passed to
     * HelpUtils.groupMessageRecipients to decide how recipients are split.
     */
    private boolean isStudent = false;
    private boolean isParent = false;
    private boolean parentMessagingEnabled = false;

    private TextView attachmentLabel;
    private ImageView imgSuccess;
	    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MessageReplyActivity");

        setContentView(R.layout.activity_message_new);
        
        customActionBar(R.layout.abs_send);
		
		// getExtras() is dereferenced directly, so this activity must be started with an extras
		// bundle.
		Bundle extrasIntent = getIntent().getExtras();
		isfromlog = extrasIntent.getBoolean("isfromlog",false);
        
        isReplyAll = extrasIntent.getBoolean("isreplyall", false);
		senderid = extrasIntent.getString("senderid");
		msgid = extrasIntent.getString("msgid");
        rootMsgId = extrasIntent.getString("rootmsgid");
        threadTitle = extrasIntent.getString("threadtitle");
        blockedMembers = extrasIntent.getString("blockedmembers");
		validRecipientIds = extrasIntent.getStringArrayList("validrecipientids");
		
		// find views
		attachmentLabel = (TextView)findViewById(R.id.attachmentLabel);
		imgSuccess = (ImageView)findViewById(R.id.imgSuccess);
		msgbody = (EditText)findViewById(R.id.messageContent);
		
		// display message receipients
		findViewById(R.id.toLayout).setVisibility(View.VISIBLE);
		
		// reset attached images
		ImageUtils.curAttachedImages.clear();
		
		// member types: 4 = student, 3 = parent
		if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(4))) {
			isStudent = true;
		} else if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3))) {
			isParent = true;
		}
		
		// Parent messaging only counts when a current class exists; a null class leaves the flag
		// false.
		if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled()) {
			parentMessagingEnabled = true;
		}
		
		// The message type selects the header icon and title; types other than 1, 2, 3, 4 and 15
		// keep the layout's defaults.
		msg_type = extrasIntent.getInt("msgtype");

		// display title
		ImageView icon = (ImageView)findViewById(R.id.icon);
		TextView title = (TextView)findViewById(R.id.title);
		switch (msg_type) {
			case 1:
				icon.setImageResource(R.drawable.message_icon);
				title.setText("Message Reply");
				break;
			case 2:
				icon.setImageResource(R.drawable.classmenu_wdwdt);
				title.setText("WDWDT? Reply");
				break;
			case 3:
				icon.setImageResource(R.drawable.classmenu_homework);
				title.setText("Homework Reply");
				break;
			case 4:
				icon.setImageResource(R.drawable.classmenu_reminder);
				title.setText("Reminder Reply");
				break;
			case 15:
				icon.setImageResource(R.drawable.actionsmenu_survey);
				title.setText("Survey Reply");
				break;
			default:
				break;
		}
		
		// When true, the screen edits a pending message instead of composing a fresh reply: SAVE
		// replaces SEND, the photo button is hidden and a remove button appears.
		if (editingMessage) {
			// display existing message data
			msgbody.setText(editingMessageData.msgbody);
            
			// show save instead of send
			updateActionBarButtonText(R.id.sendButton, "SAVE");
			
			// display message attachments
			ArrayList<Attachment> items = new ArrayList<Attachment>();
			// Attachment names are comma separated and empty pieces are skipped, so "a.pdf,,b.jpg"
			// yields two attachments and an empty string yields none.
			String[] attachmentsList = editingMessageData.attachments.split(",");
			for (String attachmentString : attachmentsList) {
				if (!attachmentString.equals("")) {
					Attachment attachment = new Attachment();
					attachment.setAttachment(attachmentString);
					items.add(attachment);
				}
			}
			
			// Display Attachments
            int attachmentIndex = 0;
            for (Attachment attachment : items) {
            	// Each row is tagged with its Integer index so setAttachedImg can later find it
            	// with findViewWithTag and fill in the thumbnail.
            	View attachmentView = ImageUtils.getAttachmentView(MessageReplyActivity.this, attachment, attachmentIndex);
            	attachmentView.setTag(attachmentIndex);
    			ViewGroup insertPoint = (ViewGroup)findViewById(R.id.messageAttachments);
    			insertPoint.addView(attachmentView, attachmentIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            	attachmentIndex++;
            }
            // Worked example: one attachment gives "1 Attachment:" and three give "3
            // Attachments:"; with none the label keeps its layout text.
            if (attachmentIndex > 0) {
            	attachmentLabel.setText(attachmentIndex + " Attachment" + ((attachmentIndex > 1) ? "s" : "" )  + ":");
            }
            
			// photo button is hidden when editing
			findViewById(R.id.photoButton).setVisibility(View.GONE);
			
			// adjust dropbox button margin
			RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)findViewById(R.id.dbButton).getLayoutParams());
			// With the photo button gone, the Dropbox button gets a right margin of 20 pixels.
			params.setMargins(0, 0, 20, 0);
			findViewById(R.id.dbButton).setLayoutParams(params);
			
			// show removal button
			ImageButton removeButton = (ImageButton)findViewById(R.id.removeButton);
			removeButton.setVisibility(View.VISIBLE);
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// confirm removal
					final TextView withdrawMessage = new TextView(MessageReplyActivity.this);
					withdrawMessage.setGravity(Gravity.CENTER);
					withdrawMessage.setPadding(20, 20, 20, 20);
					withdrawMessage.setTextSize(16);
					withdrawMessage.setText("Are you sure you want to remove this pending message?");
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MessageReplyActivity.this);
					myAlertDialog.setView(withdrawMessage);
					// Confirming calls removePendingMessage with the current class's member id, so
					// getCurClass() must be non-null at that point; "NO" just closes the dialog.
					myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// remove pending message
							removePendingMessage(msg_type, ApplicationController.getCurClass().classmemberid);
						}
					});
					myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					myAlertDialog.show();
				}
			});
		}
		
		findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Four images is the cap: sizes 0 to 3 open the camera dialog, and size 4 or more
				// shows the notice instead.
				if (ImageUtils.curAttachedImages.size() >= 4) {
					final TextView maxImgMessage = new TextView(MessageReplyActivity.this);
					maxImgMessage.setGravity(Gravity.CENTER);
					maxImgMessage.setPadding(20, 20, 20, 20);
					maxImgMessage.setTextSize(16);
					maxImgMessage.setText("You can only attach up to 4 images to a message.");
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MessageReplyActivity.this);
					myAlertDialog.setView(maxImgMessage);
					myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					myAlertDialog.show();
				} else {
					cameraDialog.startDialogForMultipleImages(MessageReplyActivity.this);
				}
			}
		});

		final Button toBtn = (Button) findViewById(R.id.toButton);
		final TextView recipientTxt = (TextView) findViewById(R.id.textRecipients);
		recipientTxt.setVisibility(View.GONE);
		toBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button text doubles as the toggle state, "close list" meaning the list is
				// showing. Each opening fetches the recipients again rather than reusing an
				// earlier result.
				if(toBtn.getText().toString().equals("close list"))
				{
					toBtn.setText("show list");
					recipientTxt.setVisibility(View.GONE);
				}
				else
				{
					toBtn.setText("close list");
					recipientTxt.setVisibility(View.VISIBLE);
					CMNetworking cmn = new CMNetworking(MessageReplyActivity.this);
					// An edit looks up recipients by the pending event id; a fresh reply looks
					// them up by the original message and sender, with the sender included.
					if (editingMessage) {
						HashMap<String, String> sndparams = new HashMap<String, String>();
						sndparams.put("eventid", editingMessageData.eventid);
						
						cmn.getAllRecipientsForMsgEvent(sndparams, new Response.Listener<Object[]>() {
							@Override
							public void onResponse(Object[] response) {
								// Grouping splits names into valid and invalid against
								// validRecipientIds; if the allowed-recipient fetch has not
								// answered yet, that list may still be empty.
								HashMap<String, String> result = HelpUtils.groupMessageRecipients(validRecipientIds, response, isReplyAll, senderid, editingMessage, isStudent, isParent, parentMessagingEnabled);

								String validRecipientsStr = result.get("validRecipientsStr");
								String invalidRecipientsStr = result.get("invalidRecipientsStr");
								String recipientsStr = result.get("recipientsStr");
								String glue = result.get("glue");

								recipientTxt.setText(recipientsStr, TextView.BufferType.SPANNABLE);
								// The red strikethrough runs from just after the valid names plus
								// the glue to the end. Example: valid part length 8, glue length 2
								// and whole string length 13 give a span from 10 to 13, the last
								// three characters.
								if (invalidRecipientsStr.length() > 0) {
									Spannable greySpanText = (Spannable) recipientTxt.getText();
									greySpanText.setSpan( new StrikethroughSpan(), validRecipientsStr.length()+glue.length(), recipientsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									greySpanText.setSpan( new ForegroundColorSpan(Color.RED), validRecipientsStr.length()+glue.length(), recipientsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}

							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// On failure the text view stays visible with its previous
								// content, and the button still reads "close list".
								Log.d(TAG, "error from get message" + error.getMessage());							
							}
						});
					}
					else {
						HashMap<String, String> sndparams = new HashMap<String, String>();
						sndparams.put("msgid", msgid);
						sndparams.put("classmemberid", senderid);
						sndparams.put("include_sender", "1");
						cmn.getAllRecipientsForMessage(sndparams, new Response.Listener<Object[]>() {
							@Override
							public void onResponse(Object[] response) {
								HashMap<String, String> result = HelpUtils.groupMessageRecipients(validRecipientIds, response, isReplyAll, senderid, editingMessage, isStudent, isParent, parentMessagingEnabled);

								String validRecipientsStr = result.get("validRecipientsStr");
								String invalidRecipientsStr = result.get("invalidRecipientsStr");
								String recipientsStr = result.get("recipientsStr");
								String glue = result.get("glue");

								recipientTxt.setText(recipientsStr, TextView.BufferType.SPANNABLE);
								if (invalidRecipientsStr.length() > 0) {
									Spannable greySpanText = (Spannable) recipientTxt.getText();
									greySpanText.setSpan( new StrikethroughSpan(), validRecipientsStr.length()+glue.length(), recipientsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									greySpanText.setSpan( new ForegroundColorSpan(Color.RED), validRecipientsStr.length()+glue.length(), recipientsStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
							   Log.d(TAG, "error from get message" + error.getMessage());							
							}
						});
					}
				}
			}
		});
		// Set up Dropbox Chooser
		final DbxChooser mChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");
		findViewById(R.id.dbButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "dropbox button clicked");
				// The chooser is asked for a preview link, and the pick comes back through
				// onActivityResult under DBX_CHOOSER_REQUEST.
				mChooser.forResultType(DbxChooser.ResultType.PREVIEW_LINK)
						.launch(MessageReplyActivity.this, DBX_CHOOSER_REQUEST);
			}
		});
		
		// member type 1 = teacher
		boolean isTAV = false;
		if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) {
			isTAV = true;
		}
		
		// Only teachers get the settings button; showMessageSettings(false) is handled outside
		// this class.
		if (isTAV) {
			findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
			findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessageSettings(false);
				}
			});
		}

		if (validRecipientIds == null) {
			// The dialog is kept on ApplicationController so the response callbacks below, and
			// showInWebView, can dismiss it.
			ApplicationController.progress = ProgressDialog.show(MessageReplyActivity.this, "Loading Message", "loading...", true);
			
			// Get all allowable recipients for the message
			HashMap<String, String> paras = new HashMap<String, String>();
			paras.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
			if (editingMessage) {
				// use the root message when editing
				paras.put("msgid", editingMessageData.rootmsgid);
			}
			else {
				paras.put("msgid", msgid);
			}

			// The list is created empty before the request, so later readers never see null;
			// entries appear once the response is parsed.
			validRecipientIds = new ArrayList<String>();
			CMNetworking cmn = new CMNetworking(this);
			cmn.getAllowedRecipientsForClassMemberAndMessage(paras, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// dismiss progress
					if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
						ApplicationController.progress.dismiss();
					}
					
					// parse valid user ids
					try {
						// Only a top-level JSON array is read, each element stored in its string
						// form; an object or scalar response adds nothing.
						Object json = new JSONTokener(response).nextValue();
						if (json instanceof JSONArray) {
							if (json != null) {
								JSONArray recipients = (JSONArray)json;
								for (int i = 0; i < recipients.length(); i++) {
									validRecipientIds.add(recipients.get(i).toString());
								}
							}
						}
					} catch (JSONException e) {
						// unparseable response leaves the list empty
					}
				}
			}, new Response.ErrorListener() {
				// A network error only dismisses the dialog, so validRecipientIds stays empty.
				@Override
				public void onErrorResponse(VolleyError error) {
					// dismiss progress
					if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
						ApplicationController.progress.dismiss();
					}
				}
			});
		}
		
		// Initialize chooser for Google Drive
		initGoogleDriveChooser();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The action-bar buttons are wired here, after the menu is created, rather than in
		// onCreate.
		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Whitespace is stripped only for this check: a body made of spaces and newlines
				// counts as empty, but a valid body is sent unchanged.
				if(msgbody.getText().toString().replaceAll("\\s+","").isEmpty())
					HelpUtils.showToast("Please enter a message.", MessageReplyActivity.this);
				else
				{
					// With an image attached, the largest one goes to ImageUtils.showImageOptions
					// at index 0 and sendReplyMsg is not called here; without images the reply is
					// sent at once.
					Bitmap largestImage = ImageUtils.getLargestImage();
					if (largestImage != null) {
						ImageUtils.showImageOptions(0, largestImage, false, MessageReplyActivity.this);
					} else {
						sendReplyMsg();
					}
				}
			}
		});
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The image list is static and outlives this activity, so it is emptied before
				// finishing.
				ImageUtils.curAttachedImages.clear();
				finish();
			}
		});
		findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ImageUtils.curAttachedImages.clear();
				finish();
			}
		});
		return true;
	}
	
	/**
	 * Dismisses any shared progress dialog, then opens ScholasticWebViewActivity with the given
	 * local image path as its url.
	 */
	@Override
	public void showInWebView(String imgLocalPath) {
    	// dismiss progress
		if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
    		ApplicationController.progress.dismiss();
    	}
		
		Intent doWebView = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
		doWebView.putExtra("url", imgLocalPath);
		startActivity(doWebView);
		pushView();
	}
	
	// show the image in the attachment view at the given position
	@Override
    public void setAttachedImg(Bitmap bitmap, int imageIndex) {
    	// The target row is found by the Integer tag set when existing attachments were listed,
    	// and the thumbnail is sized by ImageUtils.getImageDimensionsForScreenWidth; a null bitmap
    	// changes nothing.
    	if (bitmap != null) {
	    	ViewGroup insertPoint = (ViewGroup)findViewById(R.id.messageAttachments);
			View attachmentView = (RelativeLayout) insertPoint.findViewWithTag(imageIndex);
			ImageView attachedImage = (ImageView) attachmentView.findViewById(R.id.imgAttachment);
	    	
			// set thumbnail
			attachedImage.setLayoutParams(ImageUtils.getImageDimensionsForScreenWidth(this, bitmap));
		    attachedImage.setImageBitmap(bitmap);
    	}
    }

	/**
	 * Builds the reply parameters, then takes one of four paths: a scheduled or repeating edit, a
	 * new scheduled or repeating reply, an immediate send of an edited pending message whose
	 * original settings were enabled, or an immediate plain reply. Any exception while building or
	 * dispatching is printed and swallowed.
	 */
	public void sendReplyMsg() {
		try {
			HashMap<String, String> paras = new HashMap<String, String>();
			paras.put("msgtype", String.valueOf(msg_type));
			paras.put("msgid", msgid);
			// This is the current user's member id in the class, unlike the senderid field, which
			// holds the original sender.
			paras.put("senderid", ApplicationController.getCurClass().classmemberid);
			paras.put("msgbody", msgbody.getText().toString());
			paras.put("attachments", this.attachment_name);
			Log.d(TAG, "reply paras:" + paras.toString());
			
			// Both scheduled or repeating branches show a "Save Message" dialog, and their
			// callbacks dismiss it.
			if (isScheduledOrRepeatingMessage()) {
	        	ApplicationController.progress = ProgressDialog.show(this, "Save Message", "saving... ", true);
	    		if (editingMessage) {
	    			// save pending message with fields in paras
	    			// other scheduled/repeat message fields are in editingMessageData
					paras.put("recipientids", editingMessageData.recipientids);
					paras.put("threadtitle", editingMessageData.threadtitle);
					paras.put("attachments", editingMessageData.attachments);
					
					updateScheduledOrRepeatingMessage(paras, this, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// dismiss progress
							if (ApplicationController.progress != null) {
								ApplicationController.progress.dismiss();
							}
							
							// anything other than a JSON error response is treated as success
							try {
								JSONObject jso = new JSONObject(response);
								if (jso.has("error")) {
									// handle error message
									CMServiceErrorHelper.showAPIErrorMsg(jso.getString("error"), MessageReplyActivity.this);
									return;
								}
							} catch (JSONException e) {
								// non-JSON response is treated as success
							}
							
							// go to scheduled or repeating message list
							Intent scheduledRepeatingMessages = new Intent(MessageReplyActivity.this, PendingMessageActivity.class);
							// PendingMessageActivity gets msg_type 0 and the member id; CLEAR_TOP
							// returns to an instance already in the back stack instead of stacking
							// a new one, and this screen then finishes.
							scheduledRepeatingMessages.putExtra("msg_type", 0);
							scheduledRepeatingMessages.putExtra("classmember_id", ApplicationController.getCurClass().classmemberid);
							scheduledRepeatingMessages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MessageReplyActivity.this.startActivity(scheduledRepeatingMessages);
							MessageReplyActivity.this.finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Crashlytics.log(Log.ERROR, TAG, error.getMessage());  
		    	    		VolleyLog.e(TAG, "error from createMsgEvent: " + error.getMessage());
		    	    		// dismiss progress
				            if (ApplicationController.progress != null) {
				            	ApplicationController.progress.dismiss();
				            }
		    	    		CMServiceErrorHelper.showNetworkErrorMsg(MessageReplyActivity.this);
						}
					});
	    		}
	    		else {
	    			// new reply with scheduled/repeating options
	        		paras.put("rootmsgid", rootMsgId);
	        		// The reply is addressed to the original sender; true and isReplyAll are
	        		// passed on to createScheduledOrRepeatingMessage.
	        		paras.put("recipientids", senderid);
	        		paras.put("threadtitle", threadTitle);
	        		paras.put("blockedmembers", blockedMembers);

	    			createScheduledOrRepeatingMessage(paras, true, isReplyAll, this, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// dismiss progress
							if (ApplicationController.progress != null) {
								ApplicationController.progress.dismiss();
							}
							
							// Image state is reset as soon as any response arrives, before the
							// error check, so an API error also leaves no attached images; the
							// error listener does the same.
							ImageUtils.curAttachedImgName = "";
			    			ImageUtils.curAttachedImg = null;
							ImageUtils.curAttachedImages.clear();
		
							// anything other than a JSON error response is treated as success
							try {
								JSONObject jso = new JSONObject(response);
								if (jso.has("error")) {
									// handle error message
									CMServiceErrorHelper.showAPIErrorMsg(jso.getString("error"), MessageReplyActivity.this);
									return;
								}
							} catch (JSONException e) {
								// non-JSON response is treated as success
							}
							
							// go to scheduled or repeating message list
							Intent scheduledRepeatingMessages = new Intent(MessageReplyActivity.this, PendingMessageActivity.class);
							scheduledRepeatingMessages.putExtra("msg_type", 0);
							scheduledRepeatingMessages.putExtra("classmember_id", ApplicationController.getCurClass().classmemberid);
							scheduledRepeatingMessages.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							MessageReplyActivity.this.startActivity(scheduledRepeatingMessages);
							MessageReplyActivity.this.finish();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Crashlytics.log(Log.ERROR, TAG, error.getMessage());  
		    	    		VolleyLog.e(TAG, "error from createMsgEvent: " + error.getMessage());
		    	    		// dismiss progress
				            if (ApplicationController.progress != null) {
				            	ApplicationController.progress.dismiss();
				            }
				            ImageUtils.curAttachedImgName = "";
			    			ImageUtils.curAttachedImg = null;
							ImageUtils.curAttachedImages.clear();
		    	    		CMServiceErrorHelper.showNetworkErrorMsg(MessageReplyActivity.this);
						}
					});
			            
	            	
				}
	        } else {
	        	ApplicationController.progress = ProgressDialog.show(this, "Send Message",
	        			"sending... ", true);
        		// Dropping the pending event needs both an edit and enabled original settings. An
        		// edit without them falls through to the plain reply below, sent against msgid.
        		if (editingMessage && originalMessageSettings != null && originalMessageSettings.settingsEnabled) {
        			// remove the pending event, then send it as a general message
        			paras.put("msgtype", editingMessageData.msgtype);
        			paras.put("threadtitle", editingMessageData.threadtitle);
        			paras.put("recipientids", editingMessageData.recipientids);
        			paras.put("rootmsgid", editingMessageData.rootmsgid);
        			paras.put("attachments", editingMessageData.attachments);
        			paras.put("blockedmembers", editingMessageData.blockedmembers);
        			
        			// A final copy lets both anonymous callbacks reach the parameters.
        			final HashMap<String, String> callbackParams = new HashMap<String, String>(paras);

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("eventid", editingMessageData.eventid);
					
					CMNetworking cmn = new CMNetworking(this);
					// The general message is sent from inside the removal callbacks, so it goes
					// out only after the removal request has answered, whichever way.
					cmn.removeMsgEvent(params, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
			        		// send the message now
							CMNetworking cmn = new CMNetworking(MessageReplyActivity.this);
							cmn.callServer("sendGeneralMessage", callbackParams);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
		        		    // send the message even if removal failed
		        		    CMNetworking cmn = new CMNetworking(MessageReplyActivity.this);
							cmn.callServer("sendGeneralMessage", callbackParams);
						}
					});
        		}
        		else {
        			// new reply message
        			paras.put("threadtitle", threadTitle);
        			CMNetworking cmn = new CMNetworking(this);
        			String serverMethod = "replyToGeneralMessage";
        			// Example: isReplyAll true calls replyAllToGeneralMessage, and false calls
        			// replyToGeneralMessage.
        			if (isReplyAll) {
        				serverMethod = "replyAllToGeneralMessage";
        			}
            		cmn.callServer(serverMethod,paras);
        		}
	        	
	        }
			
   		} catch (Exception e){
   			e.printStackTrace();
   		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dropbox results are handled here alone and never reach the superclass; a cancelled pick
        // changes nothing, and a successful one appends the link on a new line of the body.
        if (requestCode == DBX_CHOOSER_REQUEST) {
            if (resultCode == RESULT_OK) {
                DbxChooser.Result result = new DbxChooser.Result(data);
                Log.d("main", "Link to selected file: " + result.getLink());
                msgbody.append("\n" + result.getLink());
            
        	}
        }else{
        	super.onActivityResult(requestCode, resultCode, data);
        	// Every other result goes to the superclass first. A successful result under request
        	// code 10 then relabels the send button SAVE or SEND by the scheduled or repeating
        	// check, and the camera helper sees every non-Dropbox result.
        	if (requestCode == 10 && resultCode == RESULT_OK) {
                if (isScheduledOrRepeatingMessage()) {
        			updateActionBarButtonText(R.id.sendButton, "SAVE");
        		}
                else {
                	updateActionBarButtonText(R.id.sendButton, "SEND");
                }
            }
            cameraDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }
	
	@Override
	protected void setGoogleDriveFileLink(String link) {
		// Google Drive links land on a new line at the end of the body, just as Dropbox links do.
		msgbody.append("\n" + link);
	}

	/**
	 * Called with a newly chosen image: flashes the success icon, adds a thumbnail row with its
	 * own remove button and refreshes the label. The image must already be in curAttachedImages,
	 * since the row's position is derived from that list's size.
	 */
	public void imageAttachmentSelected(Bitmap bitmap) {
		// show success icon
		imgSuccess.setVisibility(View.VISIBLE);
		// The success icon stays opaque for 1000 ms, fades out over the next 1000 ms, and is
		// hidden when the fade ends.
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
	    anim.setStartOffset(1000);
	    anim.setDuration(1000);
	    anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				imgSuccess.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationStart(Animation arg0) {
			}
	    });
	    imgSuccess.setAnimation(anim);
		
		// generate view for attachment
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View attachmentView = inflater.inflate(R.layout.row_image_attachment, null);
		
		// set thumbnail
		ImageView attachedImage = (ImageView) attachmentView.findViewById(R.id.imgAttachment);
	    // Thumbnails are scaled by ImageUtils.resizeBitmapMaxWidth to a maximum width of 768.
	    attachedImage.setImageBitmap(ImageUtils.resizeBitmapMaxWidth(bitmap, 768));
	    
	    // configure removal
	    final ImageButton attachmentRemoveButton = (ImageButton)attachmentView.findViewById(R.id.removeButton);
	    // The tapped button's parent is the attachment row itself, and that row is what fades and
	    // is removed.
	    attachmentRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// remove message attachment
				final RelativeLayout view = (RelativeLayout) v.getParent();
				final ViewGroup insertPoint = (ViewGroup)findViewById(R.id.messageAttachments);
				
				// configure animation for removal
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(300);
			    anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation arg0) {
						// The row's position in the container equals the image's index in
						// curAttachedImages. The image and its row leave together when the 300 ms
						// fade ends, so the position is read then.
						int imagePosition = insertPoint.indexOfChild(view);
						ImageUtils.curAttachedImages.remove(imagePosition);
						insertPoint.removeViewAt(imagePosition);
						updateAttachmentLabel();
					}
					@Override
					public void onAnimationRepeat(Animation arg0) {
					}
					@Override
					public void onAnimationStart(Animation arg0) {
					}
			    });
			    
			    // animate removal, and hide removal button immediately upon tap so it can't be tapped again
			    attachmentRemoveButton.setVisibility(View.GONE);
			    view.startAnimation(anim);
			}
		});
	    
	    // insert attachment into list
	    ViewGroup insertPoint = (ViewGroup)findViewById(R.id.messageAttachments);
        // Example: after a third image is appended the list size is 3 and the row goes in at
        // position 2, so row positions stay equal to image indices.
        insertPoint.addView(attachmentView, ImageUtils.curAttachedImages.size()-1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		updateAttachmentLabel();
	}
	
	/**
	 * Shows the count from curAttachedImages, for example "2 Attachments:" for two images, or
	 * hides the label when the list is empty. Only images are counted, not the attachments listed
	 * while editing.
	 */
	private void updateAttachmentLabel() {
		// update attachment label
		if (ImageUtils.curAttachedImages.size() == 0) {
			attachmentLabel.setVisibility(View.GONE);
		}
		else {
			attachmentLabel.setVisibility(View.VISIBLE);
			attachmentLabel.setText(ImageUtils.curAttachedImages.size() + " Attachment" + ((ImageUtils.curAttachedImages.size() > 1) ? "s" : "" )  + ":");
		}
	}

}
