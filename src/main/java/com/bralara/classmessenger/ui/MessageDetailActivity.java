/*
 * Displays one message passed in as a serializable extra: it sets role flags, picks a header title
 * and icon from the message type, shows the sender, the linkified body and one view per
 * attachment, then swaps the action bar for a resend or reply layout. When the message was not
 * sent by the current member, it asks the server which recipients may be replied to and uses the
 * answer to narrow the reply drop button; the same list is later handed to the reply screen.
 * Attachment views are tagged with their index in onCreate so that setAttachedImg can find them
 * when a bitmap arrives. The shared ApplicationController.progress dialog is shown before the
 * recipient request and dismissed by both of its callbacks and by showInWebView.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity to show messages in detail view. The message data model passed as serializable object is displayed with its sender, body and attachments.
 * 
 */
public class MessageDetailActivity extends BaseActivity implements MessageWithAttachment, DropButtonClickHandler{
	
	
	//Message attachment
	public List<Attachment> items;
	
	/**
	 * Tag attached to the Crashlytics log lines written by this activity.
	 */
	private final static String TAG = "MessageDetailActivity";
	
	/**
	 * Message being shown, read from the "message" extra; every click handler and server callback
	 * below reads it.
	 */
	public Message msg;
	/**
	 * Set from the "isfromlog" extra, defaulting to false; when true, the back button reopens
	 * MessageActivity before finishing.
	 */
	boolean isfromlog = false;
	/**
	 * isStudent and isParent come from the current member's type string, and
	 * parentMessagingEnabled from the current class; all three are passed to
	 * handleRecipientListActions.
	 */
	private boolean isParent;
	private boolean isStudent;
	private boolean parentMessagingEnabled;
	
	/**
	 * Filled only when the allowed-recipients response is a JSON array, so it stays empty until
	 * that reply arrives; it is passed to MessageReplyActivity as "validrecipientids".
	 */
	private ArrayList<String> validRecipientIds; 
	
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);

		// Setting Crashlytics Log
		Crashlytics.log(Log.DEBUG,TAG,"onCreate of MessageDetailActivity");

         // The layout must be set before any findViewById call below; abs_normal is the default
         // action bar and may be replaced by abs_send or abs_reply further down.
         setContentView(R.layout.activity_message_detail);
         
         customActionBar(R.layout.abs_normal);
         
         Intent intent = getIntent();
         Bundle extras = intent.getExtras();
         
         isfromlog = extras.getBoolean("isfromlog",false);
         
         
         // getting the data passed in extra bundle.
         msg = (Message)extras.getSerializable("message"); 
         
         // setting crashlytics log for the message object passed
         Crashlytics.log(Log.DEBUG,TAG,"message passed:"+msg.toString());
         
         // The type is compared as a string, so "4" sets isStudent, "3" sets isParent, and any
         // other value leaves both false.
         String memberType = ApplicationController.getCurClassMember().membertype;
         if(memberType.equals(String.valueOf(4))) {
        	 isStudent = true;
         } else if (memberType.equals(String.valueOf(3))) {
        	 isParent = true;
         }
         
         // parentMessagingEnabled stays false when there is no current class.
         if (ApplicationController.getCurClass() != null) {
        	 if (ApplicationController.getCurClass().parentMessagingEnabled()) {
        		 parentMessagingEnabled = true;
        	 }
         }
                                   
         TextView message = null;
         TextView title =null;
         
         items = new ArrayList<Attachment>();
         
         validRecipientIds = new ArrayList<String>();
         
         title = (TextView) findViewById(R.id.messageTitle);
         message = (TextView) findViewById(R.id.messageContent);
         
         // Declared final because the server response and error listeners below disable or narrow
         // it.
         final DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
         replyButton.setClickHandler(this);
         
         DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);
         // Students never see the block button, and only non-students get it wired to
         // onDropButtonClick.
         if (isStudent) {
        	 blockButton.setVisibility(View.GONE);
         } else {
            blockButton.setClickHandler(this);
         }
         
         TextView titleTV = (TextView)findViewById(R.id.title);
         ImageView icon = (ImageView) findViewById(R.id.icon);
         
         // msgtype is parsed as an integer; types not listed here keep whatever title and icon the
         // layout defines.
         switch (Integer.valueOf(msg.msgtype)) {
			case 1:
				titleTV.setText("Message");
				icon.setImageResource(R.drawable.message_icon);
				break;
			case 2:
				titleTV.setText("WDWDT?");
				icon.setImageResource(R.drawable.classmenu_wdwdt);
				break;
			case 3:
				titleTV.setText(R.string.msg_type_homework);
				icon.setImageResource(R.drawable.classmenu_homework);
				break;
			case 4:
				titleTV.setText(R.string.msg_type_reminder);
				icon.setImageResource(R.drawable.classmenu_reminder);
				break;
			case 10:
				titleTV.setText("Resources");
				icon.setImageResource(R.drawable.library_icon_app);
				break;
			case 15:
					titleTV.setText("Survey Response");
					icon.setImageResource(R.drawable.actionsmenu_survey);
					break;
		 }
         	         
         // if message.senderid equals current classmemberID then flag isself TRUE
         String curClassmemberId = "";
         if (ApplicationController.getCurClassMember() != null) {
        	 curClassmemberId = ApplicationController.getCurClassMember().classmemberid;
         }
         
         isSelf = (curClassmemberId !="" && msg.senderid.equals(curClassmemberId));
         
         // Hide the message controls since the message is from self, no actions needed
         if (isSelf) {
        	 // The sender's own messages get no reply or block controls.
        	 findViewById(R.id.messageControls).setVisibility(View.GONE);
         }
         
         message.setText(msg.msgbody);
         // Turns web URLs in the body into tappable links.
         Linkify.addLinks(message,Linkify.WEB_URLS);
         
         String fromStr = msg.sendername;
         // An empty sender name falls back to "Me" for own messages, otherwise to the current
         // member's email.
         if (fromStr.isEmpty()) { 
 			 if (isSelf) {
 				 fromStr = "Me";
 			 } else {
 				 fromStr = ApplicationController.getCurClassMember().email;
 			 }
         }
         
         title.setText("From:  " + fromStr);
      
         //  slicing attachments from the message attachment iD's
         
         String [] attachments = msg.attachments.split(",");
         
         // Java's split drops trailing empty strings, so "a.jpg,,b.pdf" gives "a.jpg", "", "b.pdf"
         // and the empty entry is skipped, leaving two attachments; an empty attachments string
         // yields no items.
         for (String str: attachments) {
        	 
        	 if (!(str.equals("")))
        	 {
	        	 Attachment att = new Attachment();
	        	 // adding into items list for later displayed as imageview
	        	 att.setAttachment(str);
	        	 items.add(att);
        	 }
        	 
         }
         
         // count is both the child position in the container and the view tag, so the views stay
         // in the same order as items.
         int count = 0;
         
         //  Renders both the attachments and the image attached with it as imageview
         
        for (Attachment att: items)
		{
		    View attachmentView = ImageUtils.getAttachmentView(this,att, count);
		    // setAttachedImg later finds this view through findViewWithTag(count), so the tag must
		    // match the index passed to getAttachmentView.
		    attachmentView.setTag(count);
		    ViewGroup messageAttachmentView = (ViewGroup) findViewById(R.id.messageAttachments);
		    messageAttachmentView.addView(attachmentView, count, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		    count++;
		}
		        
		    // Replace the Reply button with a send button when member type 1 views its own message
		   if (isSelf || msg.msgtype.equals(String.valueOf(10))) {
			   // Resend is offered only to member type 1, and only when the message is a root
			   // message; a type 10 message qualifies even if someone else sent it.
			   if (ApplicationController.getCurClassMember() != null && Integer.valueOf(ApplicationController.getCurClassMember().membertype) == 1) {
				   
				   // only root messages can be resent
				   if (msg.msgid.equals(msg.rootmsgid)) {
					   // The header is forced to "From:  Me" because a resend goes out as the
					   // current member.
					   title.setText("From:  Me");
						// abs_send supplies the sendButton that is relabelled RESEND here.
						customActionBar(R.layout.abs_send);
						Button sendBtn = (Button)findViewById(R.id.sendButton);
						sendBtn.setTextSize(14.0f);
						sendBtn.setText("RESEND");
						sendBtn.setOnClickListener(new View.OnClickListener() {
	
					        @Override
					        public void onClick(View v) {
					        	// Launch the Choose Recipients with the whole message to resend it
					        	Intent intent = new Intent(MessageDetailActivity.this, MembersPickerActivity.class);
					        	// The whole message is handed to MembersPickerActivity, with
					        	// msgtype converted to an Integer and "resend" set so recipients
					        	// can be picked again.
					        	intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
					        	intent.putExtra("msgbody", msg.msgbody);
					        	intent.putExtra("msgtype", Integer.valueOf(msg.msgtype));
					        	intent.putExtra("attachment", msg.attachments);
					        	intent.putExtra("resend", true);
					        	
					        	startActivity(intent);
									
								// Finishing keeps back navigation from returning to this screen
								// after a resend is started.
								finish();
					        }
					    });
				   }
			   }
		   } else {
			   // Messages from others use the reply action bar with its send button hidden; own
			   // messages that fail the resend checks keep abs_normal.
			   customActionBar(R.layout.abs_reply);
			   findViewById(R.id.sendButton).setVisibility(View.GONE);
		   }
		       
		    handleRecipientListActions(msg, isStudent, isParent, parentMessagingEnabled);
		    
    		// Builds the share text from the body plus one media URL per attachment; for example,
    		// body "Hi" with "a.jpg" becomes "Hi\n\n" + media dir + "a.jpg\n\n".
    		findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View v) {
    				// Display a share options dialog
    				
    				String strShareMsg = msg.msgbody;
    				
    				String [] sharedAttachments = msg.attachments.split(",");
    				
    				// add in all the links to media files that are attached and set the share message string
    		         for (String str: sharedAttachments) {
    		        	 if (!(str.equals(""))){
    		        		 strShareMsg += "\n\n"+Config.kAPIMediaDir()+str+"\n\n";
    		        	 }
    		         }
	    				
	    			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	    			sharingIntent.setType("text/plain");
	    			sharingIntent.putExtra(Intent.EXTRA_TEXT,strShareMsg);
	    			startActivity(Intent.createChooser(sharingIntent,
	    					"Title of the dialog the system will open"));

				}
    		});
    		
    		findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
    			@Override
				public void onClick(View v) {
    				// Deletion is keyed by the message id alone.
    				deleteMessage(msg.msgid);
				}
    		});
    		
    		
    		// Fetch the recipients this member may reply to for this message
    		if (!isSelf) {
    			
    			// setting up a progressbar dialog till data is fetched from server
                ApplicationController.progress = ProgressDialog.show(MessageDetailActivity.this, "Loading Message", "loading...", true);
                
    			// The recipient lookup is sent only for messages from others, keyed by the current
    			// member and the message id.
    			HashMap<String, String> params = new HashMap<String, String>();
    	        params.put("classmemberid",ApplicationController.getCurClassMember().classmemberid);
    	        params.put("msgid", msg.msgid);
    	        CMNetworking cmn = new CMNetworking(this);
    	        cmn.getAllowedRecipientsForClassMemberAndMessage(params,new Response.Listener<String>() {
    	
    	    		@Override
    				public void onResponse(String response) {
    					
    					// dismissing the progress bar before showing any alert msg.
    					if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
    						// The dialog is dismissed first so that any toast shown afterwards is
    						// not hidden behind it.
    						ApplicationController.progress.dismiss();
   	            		}
    										
    					try {
    						// nextValue tells an error object apart from an array of recipient
    						// ids.
    						Object json = new JSONTokener(response).nextValue();
    						
    						if (json instanceof JSONObject) {
    							// An object without an "error" key leaves the reply button as it
    							// was.
    							if (((JSONObject) json).has("error"))
    							{
    								// when cannot load the record because of some server issue.
    								replyButton.setDisabled();
    								
    								HelpUtils.showToast("We cannot load the message at this time. Please try again later or check your connection settings.", MessageDetailActivity.this);
    							}
    						} else if (json instanceof JSONArray) {
    								if (json != null) {
    									for (int i=0; i<((JSONArray)json).length(); i++){ 
    										// Each element is stored as a string; duplicates are
    										// kept.
    										validRecipientIds.add(((JSONArray)json).get(i).toString());
    									}
    								}
    								
    	    						// Check if there are valid recipients other than the sender of the message.
    	    						if ((validRecipientIds.size() == 1) && (validRecipientIds.contains(msg.senderid))) {
    	    							// With sender "12": ["12"] hides reply-all; ["5","7"]
    	    							// hides plain reply; ["12","5"] matches no branch, so both
    	    							// options stay.
    	    							replyButton.hideReplyAll(); // Reply only, since one recipient is original sender.
    	    						} else if ((validRecipientIds.size() >= 1) && (!validRecipientIds.contains(msg.senderid))) { 
    	    							replyButton.hideReply(); // reply to all recipients (excluding original), but cannot reply to original sender
    	    						} else if (validRecipientIds.size() == 0) {
    	    							// No allowed recipients means no reply at all.
    	    							replyButton.setDisabled();
    	    						}
    								
    							}
    					} catch (JSONException e) {
    						// A parse failure ends the callback quietly; the dialog is already
    						// gone and the button keeps its state.
    						return;
    					}
    	            }

    	        }, new Response.ErrorListener() {
    	        	
    	        	@Override
    	        	public void onErrorResponse(VolleyError error) {
    	        		if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
							ApplicationController.progress.dismiss();
	            		}
    					
    					// disable replies when the server request fails
    					replyButton.setDisabled();
						// Shows the same message as a server-side "error" response.
						HelpUtils.showToast("We cannot load the message at this time. Please try again later or check your connection settings.", MessageDetailActivity.this);
    	        		return;
    					
    				}
    	        });
        
    		}
          
    }

	/**
	 * Callback used by attachment views to open a local path or URL in ScholasticWebViewActivity
	 * as its "url" extra.
	 */
	@Override
	public void showInWebView(String imgLocalpath)
	{
		// dismissed any progress dialog if visible.
		if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
			ApplicationController.progress.dismiss();
		}
		
		Intent intent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
		intent.putExtra("url",imgLocalpath);
		this.startActivity(intent);
		
		// pushView runs after the new activity starts.
		pushView();
	}
	
	/**
	 * count is the tag set in onCreate; it returns quietly when the bitmap is null, the container
	 * is missing, or no view has that tag.
	 */
	@Override
	public void setAttachedImg(final Bitmap bitmap, final int count)
	{
		// To set the image to ImageView form LocalPath
		
		if (bitmap==null)
		{
			return;
		}
		
		final ViewGroup messageAttachmentView = (ViewGroup) findViewById(R.id.messageAttachments);
		
		if (messageAttachmentView==null)
		{
			return;
		}
		
		RelativeLayout rl = (RelativeLayout) messageAttachmentView.findViewWithTag(count); 
		
		if (rl==null)
		{
			return;
		}
		
		ImageView imgView = (ImageView) rl.findViewById(R.id.imgAttachment);
		// The ImageView is resized to fit the screen width for this bitmap before the bitmap is
		// set.
		imgView.setLayoutParams(ImageUtils.getImageDimensionsForScreenWidth(this, bitmap));
		imgView.setImageBitmap(bitmap);
		
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       
        super.onCreateOptionsMenu(menu);

		// The back button is wired here, after the menu is created, rather than in onCreate.
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View v) {
	        	
	        	// When opened with "isfromlog", leaving this screen reopens MessageActivity with
	        	// msg_type 0.
	        	if(isfromlog)
	        	{
	        		Intent in = new Intent(getBaseContext(), MessageActivity.class);
	        		in.putExtra("msg_type", 0);
	        		startActivity(in);
	        		}
	        	
	        	finish();
	        	// popView runs after finish, matching the pushView done when screens are opened.
	        	popView();
	        }
	    });
		return true;
        	
	}

	@Override
	public void onDropButtonClick(Constants.DropButtonAction buttonAction) {
		
		// Reply and reply-all share this branch; only the general reply path tells them apart.
		if ((buttonAction == Constants.DropButtonAction.REPLY) || (buttonAction == Constants.DropButtonAction.REPLY_ALL)) {
			
			// For surveys, the reply option will take to a survey response page
			if (Integer.parseInt(msg.msgtype) == 15) {
				
				// Survey replies go to ActionMessageReplyAsGeneralActivity with msgtype left as a
				// string, and this activity finishes first.
				Intent reply = new Intent(MessageDetailActivity.this,ActionMessageReplyAsGeneralActivity.class);
				reply.putExtra("msgid", msg.msgid);
				reply.putExtra("msgtype", msg.msgtype);
				reply.putExtra("rootmsgid", msg.rootmsgid);
				reply.putExtra("threadtitle", msg.threadtitle);
				reply.putExtra("senderid", msg.senderid);
				finish();
				startActivity(reply);
				
			} else {
				
				// For general messages, reply option will take to general reply screen
				Intent reply = new Intent(MessageDetailActivity.this,MessageReplyActivity.class);
				reply.putExtra("msgid", msg.msgid);
				reply.putExtra("senderid", msg.senderid);
				// Here msgtype is sent as an Integer, unlike the survey path, and this activity
				// stays on the back stack.
				reply.putExtra("msgtype", Integer.valueOf(msg.msgtype));
				reply.putExtra("rootmsgid", msg.rootmsgid);
				reply.putExtra("threadtitle", msg.threadtitle);
				// Reads the flag again from the intent; it matches the isfromlog field.
				reply.putExtra("isfromlog", getIntent().getBooleanExtra("isfromlog", false));
				reply.putExtra("blockedmembers", msg.blockedmembers);
				// Passes whatever recipient ids the server has returned so far.
				reply.putStringArrayListExtra("validrecipientids", validRecipientIds);
				
				// Tell the reply screen to reply to all valid recipients
				if (buttonAction == Constants.DropButtonAction.REPLY_ALL) {
					// "isreplyall" is only added for reply-all; for plain reply the extra is
					// absent.
					reply.putExtra("isreplyall", true);
				}
				
				startActivity(reply);
			}
			
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_THREAD) {

			// Blocks the conversation identified by its root message id
			
			blockThread(msg.rootmsgid);
		
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_MEMBER) {

			// Blocks the sender of the message
			
			blockMember(msg.senderid);
		
		} else if (buttonAction == Constants.DropButtonAction.DISABLED) {
			
			// The DISABLED action only shows a toast.
			HelpUtils.showToast("This person is not accepting incoming messages right now.", this);
		}

	}
}
