/*
 * Shows an action message that was received, or one the user sent, loads its full details from the
 * server and adjusts the screen to fit them. onCreate reads the message from the intent and sets
 * up one of two layouts: editing a sent response, or reply and block drop buttons. It then
 * requests the message by id while a shared progress dialog is showing. The success callback
 * copies action fields into the message, decides whether reply and the class summary are shown,
 * and passes the JSON to setMessageData for subclasses. Message text is limited to ten visible
 * lines, with a read more toggle.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionReplyActivity extends BaseActivity implements DropButtonClickHandler {

	protected Message message;
	/**
	 * Layout resource id given to setContentView at the start of onCreate, so a subclass has to
	 * assign it before this onCreate runs.
	 */
	protected int contentView;

	protected TextView messageContent;
	private static final int MAX_MESSAGE_LINES = 10;
 	private final String TAG = "ExActionReply";
 	private final String NO_MESSAGE_TEXT = "No message was provided";
 	protected TextView readMore;
 	protected EditText messageContentEdit;
 	protected RelativeLayout buttonsLayout;
 	/**
 	 * Line count measured after layout while the cap is 100 lines; the read more animation expands
 	 * to this value.
 	 */
 	protected int messageContentFullLines = 0;
 	protected boolean showClassSummary = false;
 	/**
 	 * Taken from the intent flag. When true, onCreate uses the reply action bar and hides the
 	 * reply and block controls, and the RSVP prefix is skipped.
 	 */
 	protected boolean editingSentResponse = false;
 	/**
 	 * Flipped only by toggleEditingMode; true while the edit box and its buttons are showing.
 	 */
 	protected boolean editingMode = false;
 	
 	/**
 	 * Set only when the measured text exceeds MAX_MESSAGE_LINES; toggleEditingMode reads it to
 	 * decide whether the read more link comes back.
 	 */
 	protected boolean readMoreEnabled = false;
 	protected boolean fullTextShowing;
 	/**
 	 * Set when the server reports requesterIsBlocked as "true", at the same time the reply button
 	 * is disabled.
 	 */
 	protected boolean requesterIsBlocked = false;
 	/**
 	 * Set when recipient_type is 1. Reply and the completion section are then hidden, and the RSVP
 	 * label addresses members instead of the reader.
 	 */
 	protected boolean isPublishToOnly = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionReply");
		setContentView(contentView);

		// Every step below dereferences this message, so the intent has to carry it.
		message = (Message) getIntent().getSerializableExtra("message");
		editingSentResponse = getIntent().getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);
		messageContent = (TextView)findViewById(R.id.textViewMessageContent);
		messageContentEdit = (EditText)findViewById(R.id.editTextMessageContent);
		readMore = (TextView)findViewById(R.id.textViewReadMore);
		
		TextView fromText = (TextView) findViewById(R.id.textViewFrom);
		final LinearLayout sectionCompleteActionMessage = (LinearLayout) findViewById(R.id.sectionCompleteActionMessage);
		final LinearLayout classSummarySection = (LinearLayout) findViewById(R.id.sectionClassSummary);
		 buttonsLayout = (RelativeLayout) findViewById(R.id.layoutButtons);
		 Button cancelButton = (Button) findViewById(R.id.buttonCancel);
		 final LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
		 final DropButton replyButton = (DropButton)findViewById(R.id.buttonReply);
		 final DropButton blockButton = (DropButton)findViewById(R.id.buttonBlock);
		 Button deleteButton = (Button)findViewById(R.id.buttonDelete);
		 
		if (editingSentResponse) {
			customActionBar(R.layout.abs_reply);
			messageControls.setVisibility(View.GONE);
			Button sendButton = (Button) findViewById(R.id.sendButton);
			sendButton.setText("Edit");
			isSelf = true;
			// msgsubtype is parsed as an integer, so a non-numeric value throws here. Subtype 5
			// shows the sender and hides the To row; any other subtype shows "Me" and the
			// recipient list.
			if(Integer.parseInt(message.msgsubtype) == 5) {
				fromText.setText("From:  " + message.sendername);
				findViewById(R.id.linearLayoutTo).setVisibility(View.GONE);
			} else {
				fromText.setText("From:  Me");
				findViewById(R.id.linearLayoutTo).setVisibility(View.VISIBLE);
				handleRecipientListActions(message, false, false, false);
			}
		} else {
			customActionBar(R.layout.abs_more);
			
			replyButton.hideReplyAll();
			replyButton.setClickHandler(this);
			blockButton.setClickHandler(this);
			
			fromText.setText("From:  " + message.sendername);
		}
		// Hidden by default; the response callback shows it only when the current member's id
		// appears in publishto.
		classSummarySection.setVisibility(View.GONE);

		// An empty body is replaced by a placeholder so the text view is not left blank.
		if (message.msgbody.length() == 0) {
			messageContent.setText(NO_MESSAGE_TEXT);
		} else {
			messageContent.setText(message.msgbody);
		}
		// Measure once the text is set; this is repeated later if the RSVP prefix lengthens the
		// text.
		updateMessageHeight();
		
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleEditingMode();
			}
			
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 deleteMessage(message.msgid);
			}
		});
		
		// The dialog is kept in a static field on ApplicationController, so both callbacks reach
		// it there and check it for null before dismissing.
		ApplicationController.progress = new ProgressDialog(this);
		ApplicationController.progress.setMessage("Loading Message...");
		ApplicationController.progress.show();
		
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("msgid", message.msgid);
        params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
        
        
		CMNetworking cmn = new CMNetworking(this);
		cmn.getMessageWithId(params, new Response.Listener<String>() {	
			public void onResponse(String response) {

				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}
				try {
					JSONObject responseDataJSON = new JSONObject(response);
					if(responseDataJSON.has("error")){
						CMServiceErrorHelper.showAPIErrorMsg(responseDataJSON.getString("error"), ExActionReplyActivity.this);
					} else {
						if(responseDataJSON.has("recipient")) {
							JSONObject recipientDataJSON = responseDataJSON.getJSONObject("recipient");
							// recipient_type arrives as a string and is parsed before being
							// compared with 1.
							if(recipientDataJSON.has("recipient_type") && Integer.parseInt(recipientDataJSON.getString("recipient_type")) == 1) {
								replyButton.setVisibility(View.GONE);
								sectionCompleteActionMessage.setVisibility(View.GONE);
								isPublishToOnly = true;
							}
							
						}
						if(responseDataJSON.has("action")) {
							JSONObject actionDataJSON = responseDataJSON.getJSONObject("action");
							
							if(actionDataJSON.has("publishto")) {
								message.publishto = actionDataJSON.getString("publishto");
							}
							
							if(actionDataJSON.has("summary")) {
								message.summary = actionDataJSON.getString("summary");
							}
							
							if(actionDataJSON.has("rsvpdate")) {
								message.rsvpdate = actionDataJSON.getString("rsvpdate");
								// Only a non-empty date adds a prefix in front of the current
								// text, e.g. "Please respond by: " plus the formatted date, a
								// blank line, then the body. The text gains at least two lines, so
								// its height is measured again.
								if(message.rsvpdate.length() > 0) {
									RSVPSettings rsvpSettings = new RSVPSettings();
									rsvpSettings.setRSVPDate(message.rsvpdate);
									
									if(!editingSentResponse) {
										final SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMMM d");
										String RSVPLabel = "Please respond by: ";
										if(isPublishToOnly) {
											RSVPLabel = "Members should respond by: ";
										}
										messageContent.setText(RSVPLabel + displayDateFormat.format(rsvpSettings.RSVPDate) + "\n\n" + messageContent.getText());
										updateMessageHeight();
									}
								} 
							} 
							
							if(actionDataJSON.has("remindfreq")) {
								message.remindfreq = actionDataJSON.getString("remindfreq");
							}
							
							if(actionDataJSON.has("remindtime")) {
								message.remindtime = actionDataJSON.getString("remindtime");
							}
							
							// publishto is a comma list. For example "12,,34" splits into "12",
							// "", "34"; empty entries are skipped, and a match with the current
							// member's id shows the class summary.
							String[] publishTo = message.publishto.split(",");
							for(String publishToString : publishTo) {
								if(!publishToString.equals("") && publishToString.equals(ApplicationController.getCurClassMember().classmemberid)) {
									showClassSummary = true;
									classSummarySection.setVisibility(View.VISIBLE);
								} 
							}
						}
						if(responseDataJSON.has("requesterIsBlocked") && responseDataJSON.getString("requesterIsBlocked").equals("true")) {
							replyButton.setDisabled();
							requesterIsBlocked = true;
						}
						
						// Reached only when the response has no "error" key. A JSONException at
						// any step above lands in the empty catch, which skips the remaining
						// updates and this call.
						setMessageData(responseDataJSON);
					}
				} catch(JSONException e) { }
			}
		}, new Response.ErrorListener() {
	        @Override
	        public void onErrorResponse(VolleyError error) {
	        	if(ApplicationController.progress != null){
	        		ApplicationController.progress.dismiss();
	        	}

	        	// The error callback only logs, so the screen keeps the data that came from the
	        	// intent.
	        	Log.d(TAG, "getMessageWithId got error:" + error.getMessage());
	        }
	    });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// sendButton belongs to the custom action bar loaded in onCreate for editing a sent
		// response; here it is wired to enter or leave editing mode.
		if (editingSentResponse) {
			findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleEditingMode();
				}
			});
		}
		
		return true;
	}
	
	/**
	 * Hook that receives the whole successful response JSON after the base class has applied its
	 * own fields.
	 */
	protected void setMessageData(JSONObject messageData) {
		/* To be overridden by child classes */
	}
	
	protected void replyButtonClicked() {
		/* To be overridden by child classes */
	}
	
	/**
	 * Called by the drop buttons. DISABLED comes from the reply button after it was disabled for a
	 * blocked requester.
	 */
	public void onDropButtonClick(Constants.DropButtonAction buttonAction) {
		if (buttonAction == Constants.DropButtonAction.REPLY) {
			replyButtonClicked();
		} else if(buttonAction == Constants.DropButtonAction.BLOCK_THREAD) {
			blockThread(message.rootmsgid);
		} else if(buttonAction == Constants.DropButtonAction.BLOCK_MEMBER) {
			blockMember(message.senderid);
		} else if (buttonAction == Constants.DropButtonAction.DISABLED) {
			HelpUtils.showToast("This person is not accepting incoming messages right now.", this);
		}
	}
	
	/**
	 * Swaps the read-only text for the edit box and back. The flag flips after the hooks run, so
	 * editingModeEnabled still sees editingMode as false.
	 */
	private void toggleEditingMode() {
		if (editingMode) {
			messageContent.setVisibility(View.VISIBLE);
			
			if (readMoreEnabled)
				readMore.setVisibility(View.VISIBLE);
			
			findViewById(R.id.sendButton).setVisibility(View.VISIBLE);
			messageContentEdit.setVisibility(View.GONE);
			buttonsLayout.setVisibility(View.GONE);
			editingModeDisabled();
		} else {
			messageContent.setVisibility(View.GONE);
			readMore.setVisibility(View.GONE);
			findViewById(R.id.sendButton).setVisibility(View.GONE);
			messageContentEdit.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);
			editingModeEnabled();
		}
		
		editingMode = !editingMode;
	}
	
	protected void editingModeEnabled() {}
	
	protected void editingModeDisabled() {}
	
	/*
	 * Max of MAX_MESSAGE_LINES visible at a given time
	 */
	protected void updateMessageHeight() {
		// Raising the cap lets getLineCount report the full length; post defers the count until
		// the view has been laid out.
		this.messageContent.setMaxLines(100);
		this.messageContent.post(new Runnable() {
			@Override
			public void run() {
				messageContentFullLines = messageContent.getLineCount();
				// For example, 14 lines is more than 10: the view is clamped to 10 lines with an
				// ellipsis, and the link animates maxLines between 10 and 14 over 200 ms.
				if (messageContentFullLines > MAX_MESSAGE_LINES) {
					readMoreEnabled = true;
					messageContent.setMaxLines(MAX_MESSAGE_LINES);
					messageContent.setEllipsize(TextUtils.TruncateAt.END);
					fullTextShowing = false;
					
					readMore.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (fullTextShowing) {
								readMore.setText("Read more");
								messageContent.setEllipsize(TextUtils.TruncateAt.END);
								ObjectAnimator animation = ObjectAnimator.ofInt(messageContent, "maxLines", MAX_MESSAGE_LINES);
								animation.setDuration(200).start();
							} else {
								readMore.setText("Read less");
								messageContent.setEllipsize(null);
								ObjectAnimator animation = ObjectAnimator.ofInt(messageContent, "maxLines", messageContentFullLines);
								animation.setDuration(200).start();
							}
							
							fullTextShowing = !fullTextShowing;
						}
					});
				} else {
					// Short text hides the link and leaves readMoreEnabled unchanged.
					readMore.setVisibility(View.GONE);
				}
			}
		});
	}
	

}
