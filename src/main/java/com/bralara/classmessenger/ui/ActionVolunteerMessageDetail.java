/*
 * Shows one volunteer-request message taken from the Intent extra "message", choosing among three
 * layouts. The choice depends on its response code, the "isfirstmsg" extra and the current class
 * member type. Plain responses list their attachments, and images arrive later through
 * setAttachedImg, matched by the index tag given to each attachment view. Member type 1 sees the
 * request details with reply and share actions. Other members get studentReplyView, where they
 * accept or decline and send through CMNetworking. The progress dialog shown on send lives in
 * ApplicationController.progress, and showInWebView dismisses it.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is used to display a view of the selected volunteer Action message.
 */
public class ActionVolunteerMessageDetail extends BaseActivity implements MessageWithAttachment {
    /**
     * Request code that onActivityResult checks; only a result carrying this code and RESULT_OK
     * updates mydatetime_meet.
     */
    static final int DATE_REQUEST  = 1;
	private static final String TAG = "ActionVolunteerMessageDetail";
	/**
	 * Filled only in the plain response view; each attachment's position in this list is also the
	 * tag of its view, which setAttachedImg uses to find the view.
	 */
	public List<Attachment> items;
	public Message msg;
	ArrayList<String> myList;
	/**
	 * Reply choice sent as the "response" parameter: "1" accepts and is the default, "2" declines;
	 * the accept and decline rows in studentReplyView set it.
	 */
	String responseValue = "1";
	/**
	 * Empty until a DATE_REQUEST result arrives, then holds the "result" date after
	 * HelpUtils.getDateTimeStr has converted it.
	 */
	String mydatetime_meet = "";
	public boolean isfromlog = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionVolunteerMessageDetail");
		
		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
	

		items = new ArrayList<Attachment>();

	
	
		Intent intent = getIntent();
		
		// getSerializable returns null when the "message" extra is absent, and then msg.toString()
		// below throws NullPointerException.
		msg = (Message)intent.getExtras().getSerializable("message");
		
		Log.d(TAG, "my msg:"+msg.toString());
		// Integer.valueOf throws NumberFormatException for a non-numeric msgtype; the value is
		// only passed on to studentReplyView.
		int msgType = Integer.valueOf(msg.msgtype);
		Log.d(TAG, "time:"+msg.adatetime);
		
		// adatetime is converted in place before any layout reads it, so every branch below shows
		// the local-time value.
		msg.adatetime = HelpUtils.getDateTimeForLocalTime(msg.adatetime);
		
		
		View shareBtn = null;
		Button sendBtn;
		TextView title; 
		ImageView icon;
		
		 
	
		
		String attachments;
		
		
		// Stays 0 if the current class or its membertype cannot be read or parsed, which routes
		// the user to the student reply view below.
		int membertype = 0;
		try{
		membertype = Integer.valueOf(ApplicationController.getCurClass().membertype);
		}catch(Exception e){
			e.printStackTrace();
		}
		
		boolean isfirstmsg = getIntent().getBooleanExtra("isfirstmsg", false);
		
		Log.d(TAG, "request has response msg:"+msg.toString());
		Log.d(TAG, "request has response msg is first msg:"+isfirstmsg);
		
		// Layout choice: response "0" with isfirstmsg false gives the plain response view with
		// attachments; response "0" with isfirstmsg true, or any other response, goes to the
		// volunteer request branch.
		if (msg.response.equals("0") && !isfirstmsg) {

			Log.d(TAG, "request has response :"+msg.response);

			setContentView(R.layout.activity_action_message_detail);
			
			//this just displays the reply
		
			customActionBar(R.layout.abs_normal);
			
			
			TextView msgtitle = (TextView)findViewById(R.id.messageTitle);
			TextView msgcontent = (TextView)findViewById(R.id.messageContent);
		
			// Equal sender and recipient ids mark the user's own message, which is labelled "From:
			// Me" here and in the other branches.
			if(msg.senderid.equals(msg.recipientid)){
				 msgtitle.setText("From: Me");
			
			}else{
				msgtitle.setText("From: "+msg.sendername);
				
			}
			
			msgcontent.setText(msg.msgbody);
			// Runs after setText so that web URLs in the body become clickable links.
			Linkify.addLinks(msgcontent , Linkify.WEB_URLS);

			title = (TextView)findViewById(R.id.title);
			icon = (ImageView)findViewById(R.id.icon);
			// Get icon of Volunteer Request
			title.setText("Volunteer Response");
			Drawable d5 = getResources().getDrawable(R.drawable.actionsmenu_volunteer);
			icon.setImageDrawable(d5);
			
			
			// The reply action bar replaces the normal one only for messages from someone else;
			// the inner test repeats the same condition.
			if(!msg.senderid.equals(msg.recipientid)){
			customActionBar(R.layout.abs_reply);
			if(!msg.senderid.equals(msg.recipientid)){
				findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
					
						
						// The reply screen gets the message and root ids, thread title and sender;
						// finish() takes this detail screen off the back stack.
						Intent intent = new Intent(ActionVolunteerMessageDetail.this, ActionMessageReplyAsGeneralActivity.class);
						intent.putExtra("msgid", msg.msgid);
						intent.putExtra("msgtype", msg.msgtype);
						intent.putExtra("rootmsgid", msg.rootmsgid);
						intent.putExtra("threadtitle", msg.threadtitle);
						intent.putExtra("senderid", msg.senderid);
						
						
						finish();
						startActivity(intent);
					}
				});
				}
			}
			
			
			attachments = msg.attachments;
			
			
			// Pieces that are empty are skipped, so "a.jpg,,b.jpg" yields two attachments and an
			// empty attachments string yields none.
			String[] attachmentList = attachments.split(",");
			
			for (String attachment : attachmentList){
				if (!attachment.equals("")){
					Attachment a = new Attachment();
					a.setAttachment(attachment);	
					items.add(a);
				}
			}
			
		
			// Display attachment images
			int i = 0;
			for (Attachment item : items) {
				// The same index i is the view's tag and its child position. For example, the
				// second attachment gets tag 1 at position 1, and setAttachedImg later finds it
				// with findViewWithTag(1).
				View v = ImageUtils.getAttachmentView(ActionVolunteerMessageDetail.this, item, i);    		   		
				v.setTag(i);
				
				ViewGroup attachmentsContainer = (ViewGroup) findViewById(R.id.messageAttachments);
				attachmentsContainer.addView(v, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				i++;

			}
			
			// Needs toButton and textRecipients in the layout set above.
			setRecipients();

		
		}else{
				// Set first so the findViewById calls below resolve against the volunteer layout,
				// unless a branch replaces it.
				setContentView(R.layout.activity_action_message_detail_volunteer);
			
		// Member type 1 sees the request details; any other value, including the fallback 0, goes
		// to studentReplyView.
		if(membertype == 1){
			
			
			customActionBar(R.layout.abs_reply);
			if(msg.senderid.equals(msg.recipientid)){
				
				
				// An own request with vpersons "0" swaps to the plain detail layout and returns
				// early, so the share wiring at the end of onCreate never runs for it.
				if(msg.vpersons.equals("0")){	
					
					Log.d(TAG, "msg detail view:"+msg.toString());

					setContentView(R.layout.activity_action_message_detail);
				
					customActionBar(R.layout.abs_normal);
					
					
					
					TextView msgtitle = (TextView)findViewById(R.id.messageTitle);
					TextView msgcontent = (TextView)findViewById(R.id.messageContent);
				
					
					msgtitle.setText("From: Me");
					
					msgcontent.setText(msg.msgbody);
				

					title = (TextView)findViewById(R.id.title);
					icon = (ImageView)findViewById(R.id.icon);
					// Get icon of Volunteer Request
					title.setText("Volunteer Response");
					Drawable d5 = getResources().getDrawable(R.drawable.actionsmenu_volunteer);
					icon.setImageDrawable(d5);
					
					setRecipients();
					return;
				
				} else{
				
				customActionBar(R.layout.abs_normal);
				
				/**
				 * don't display share button for student requests
				 */
				
				shareBtn = findViewById(R.id.shareButton);
				shareBtn.setVisibility(View.GONE);
				
				title = (TextView)findViewById(R.id.title);
				 title.setText("Volunteer Request");
				
				setRecipients();
			
				}        	
			}else{
				
				// A request from someone else has no recipient row to show.
				View tolayout = findViewById(R.id.toLayout);
				tolayout.setVisibility(View.GONE);
			
			}
			
			//display volunteer request header	
			title = (TextView)findViewById(R.id.title);
			icon = (ImageView)findViewById(R.id.icon);
			
			
			
			title.setText(R.string.msg_type_volunteer);
			icon.setImageResource(R.drawable.actionsmenu_volunteer);
			
			
			TextView titleView = (TextView)findViewById(R.id.txt);
			TextView contentView = (TextView)findViewById(R.id.txtBody);
			
			if(msg.senderid.equals(msg.recipientid)){
				titleView.setText("From: Me ");
			}else{
				titleView.setText("From:  "+msg.sendername);
			}
			
			contentView.setText(msg.msgbody);
			
			// Response "2" turns the accepted indicator into the declined mark and label; other
			// values keep the layout's default.
			if(msg.response.equals("2")){
			ImageView selectbox = (ImageView)findViewById(R.id.iconAccepted);
			selectbox.setImageDrawable(getResources().getDrawable(R.drawable.x_mark_on));	
			
			TextView responsetxt = (TextView)findViewById(R.id.titleAccepted);
			responsetxt.setText("Declined");
			}
				
			
			// Own requests hide this row.
			if(msg.senderid.equals(msg.recipientid))
			{
				RelativeLayout linearLayout = (RelativeLayout)findViewById(R.id.linearLayout1);
				linearLayout.setVisibility(View.GONE);
			}
			
	
			
			TextView tvpersons = (TextView)findViewById(R.id.titleVpersons);
			// vpersons and vduration are parsed to ints and used as keys into Constants lookups; a
			// non-numeric value throws NumberFormatException.
			tvpersons.setText(Constants.getNumberofPeople.get(Integer.valueOf(msg.vpersons)));
			
			
			TextView tvadate = (TextView)findViewById(R.id.titleAdate);
			tvadate.setText(msg.adatetime);
			
			TextView tvduration = (TextView)findViewById(R.id.titleDuration);
			tvduration.setText(Constants.durationMap.get(Integer.valueOf(msg.vduration)));
			
			sendBtn = (Button) findViewById(R.id.sendButton);
	        // sendButton may be missing from whichever action bar layout was set above, hence the
	        // null check before wiring it.
	        if (sendBtn != null) {
	            sendBtn.setOnClickListener(new View.OnClickListener() {
	                public void onClick(View v) {
	                    Intent intent = new Intent(ActionVolunteerMessageDetail.this, ActionMessageReplyAsGeneralActivity.class);
	                    intent.putExtra("msgid", msg.msgid);
	                    intent.putExtra("msgtype", msg.msgtype);
	                    intent.putExtra("rootmsgid", msg.rootmsgid);
	                    intent.putExtra("threadtitle", msg.threadtitle);
	                    intent.putExtra("senderid", msg.senderid);
	                    startActivity(intent);
	                    finish();
	                }
	            });
	        }
			
			
			
	        
		}else{

		
		View tolayout = findViewById(R.id.toLayout);
		tolayout.setVisibility(View.GONE);
		Log.d(TAG, "num of msg in group:"+msg.numofmsgInGroup);
		 
		// Replaces both the content view and the action bar, so the volunteer layout set above is
		// discarded.
		studentReplyView(msgType);
		
		}
		 // Share wiring runs only for member type 1 and needs a shareButton in the current layout.
		 if(membertype==1){
		 
		if(msg.senderid.equals(msg.recipientid)){
			
			findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					String url = msg.msgbody;
				
				    String attachments = msg.attachments;
					String[] attachmentList = attachments.split(",");
					
					for (String attachment : attachmentList){
						if (!attachment.equals("")){
							// Each non-empty attachment name is appended to the media directory.
							// Body "Help" with attachments "a.jpg" becomes "Help\n\n" +
							// kAPIMediaDir() + "a.jpg\n\n".
							url += "\n\n"+Config.kAPIMediaDir()+attachment+"\n\n";   	
						}
					}
					
					
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, url);
					sendIntent.setType("text/plain");
					startActivity(Intent.createChooser(sendIntent, "Title of the dialog the system will open"));
					
				}
			});
		}else{
			View viewShareBtn = findViewById(R.id.shareButton);
			// INVISIBLE keeps the button's space in the action bar, unlike GONE.
			viewShareBtn.setVisibility(View.INVISIBLE);
		}

		}
		}
	}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // data is read only for DATE_REQUEST with RESULT_OK, and it must then carry a "result" extra.
    if (requestCode == DATE_REQUEST && resultCode == RESULT_OK) {

    	String result=data.getStringExtra("result"); 
    	Log.d(TAG, "date set as;"+data.getStringExtra("result"));
    	String convertedDate = HelpUtils.getDateTimeStr(result);
    	Log.d(TAG, "date set as converted:"+convertedDate);
    	this.mydatetime_meet=convertedDate;
    }
}
	
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);
	return true;
}

/**
 * The recipient text starts hidden, and toButton toggles it by comparing its own label with "close
 * list". Each time the list opens for an own message, the recipients are fetched into the TextView
 * again; for others' messages it just shows "Me".
 */
private void setRecipients(){
	
	final Button toBtn = (Button)findViewById(R.id.toButton);
	final TextView recipientTxt = (TextView)findViewById(R.id.textRecipients);
	recipientTxt.setVisibility(View.GONE);
	
	toBtn.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
						
			
			if(toBtn.getText().toString().equals("close list")){
				toBtn.setText("show list");
				recipientTxt.setVisibility(View.GONE);
			
			}else{
				
				toBtn.setText("close list");
				recipientTxt.setVisibility(View.VISIBLE);
				if(msg.senderid.equals(msg.recipientid)){
					HelpUtils.getRecipientsForMessage(msg.msgid, msg.senderid, recipientTxt, ActionVolunteerMessageDetail.this);
				}else{
					recipientTxt.setText("Me");
				}
	        	}
			
		                             	
		                             	
		}
	});
	
}

/**
 * Builds the reply form with accept and decline rows and a body field, and wires sending. In a
 * group with other than one message it turns the form into a read-only display.
 */
public void studentReplyView(int msgType){
	
	Log.d(TAG, "request has response:"+msg.response);
	Log.d(TAG, "request has response vperson:"+msg.vpersons);
	
	
	setContentView(R.layout.activity_action_message_detail_volunteer_reply);
	customActionBar(R.layout.abs_send);
	
	// Get title of Action
	TextView title = (TextView)findViewById(R.id.title);
	ImageView icon = (ImageView)findViewById(R.id.icon);
	
	title.setText(R.string.msg_type_volunteer);
	icon.setImageResource(R.drawable.actionsmenu_volunteer);

	TextView threadtitleview = (TextView)findViewById(R.id.txtThreadTitle);
	final EditText bodyview = (EditText)findViewById(R.id.txtBody);
	
	threadtitleview.setText(msg.threadtitle);
	
	
	TextView origMsgBodyview = (TextView)findViewById(R.id.textOrigMsgBody);
	// The original body is shown only when the message is the user's own.
	if(msg.recipientid.equals(msg.senderid)){
		origMsgBodyview.setText(msg.msgbody);	
	}
	
	
	TextView tvpersons = (TextView)findViewById(R.id.titleVpersons);
	tvpersons.setText(Constants.getNumberofPeople.get(Integer.valueOf(msg.vpersons)));
	
	
	TextView tvadate = (TextView)findViewById(R.id.titleAdate);
	tvadate.setText(msg.adatetime);
	
	TextView tvduration = (TextView)findViewById(R.id.titleDuration);
	tvduration.setText(Constants.durationMap.get(Integer.valueOf(msg.vduration)));
	
	final ImageView selectbox = (ImageView)findViewById(R.id.iconSelected);
	final ImageView selectbox2 = (ImageView)findViewById(R.id.iconSelectedforDeclined);
	// The decline mark starts hidden, which matches the default responseValue "1".
	selectbox2.setVisibility(View.INVISIBLE);
	
	final RelativeLayout acceptLin = (RelativeLayout)findViewById(R.id.linearLayoutAccepted);
	final RelativeLayout declineLin = (RelativeLayout)findViewById(R.id.linearLayoutDeclined);
	
	acceptLin.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		// Tapping an already selected row does nothing; isShown is also false while any ancestor
		// is hidden.
		if(!selectbox.isShown()){
		selectbox.setVisibility(View.VISIBLE);
		selectbox2.setVisibility(View.INVISIBLE);
		responseValue = "1";
		}
	}});	
	
	declineLin.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			if(!selectbox2.isShown()){
		selectbox2.setVisibility(View.VISIBLE);
		selectbox.setVisibility(View.INVISIBLE);
		responseValue = "2";
					}
	  }});
	
	View sendButton = findViewById(R.id.sendButton);
	sendButton.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
			
				try{		
					
					HashMap<String, String> params = new HashMap<String, String>();
					
					params.put("msgid", msg.msgid);
					params.put("senderid", ApplicationController.getCurClass().classmemberid);
					params.put("response", responseValue);
					params.put("msgbody", bodyview.getText().toString());
					
					// The reply goes out with the current class member as sender and responseValue
					// "1" or "2"; any exception is printed and reported in an alert, and no progress
					// dialog is shown then.
					new CMNetworking(ActionVolunteerMessageDetail.this).callServer("replyToVolunteerMessage", params);	
				
				
				// Kept in ApplicationController.progress so showInWebView can dismiss it; if
				// callServer throws, this line is skipped and no dialog appears.
				ApplicationController.progress = ProgressDialog.show(ActionVolunteerMessageDetail.this, "Send Message", "sending... ", true);
			
				}catch (Exception e){
				e.printStackTrace();	
				HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", ActionVolunteerMessageDetail.this);
				}
		
		
		
	}
});	
	
	
	// Any group size other than one makes the form read-only. Own messages keep only the chosen
	// response row, with its click listener removed; others' messages show sender and body in the
	// title view.
	if(msg.numofmsgInGroup !=1){
		if(msg.senderid.equals(msg.recipientid)){
			threadtitleview.setText("From: Me");
			
			bodyview.setVisibility(View.GONE);
			selectbox.setVisibility(View.GONE);
			selectbox2.setVisibility(View.GONE);
			// Response "1" shows the accepted row; any other value shows the declined row.
			if(msg.response.equals("1")){
			acceptLin.setVisibility(View.VISIBLE);
			acceptLin.setOnClickListener(null);
			declineLin.setVisibility(View.GONE);
			}else{
			acceptLin.setVisibility(View.GONE);			
			declineLin.setVisibility(View.VISIBLE);	
			declineLin.setOnClickListener(null);				
			}
	
			customActionBar(R.layout.abs_normal);
		}else{
			threadtitleview.setText("From: "+msg.sendername+"\n\n"+msg.msgbody);
			bodyview.setVisibility(View.GONE);
			acceptLin.setVisibility(View.GONE);
			declineLin.setVisibility(View.GONE);	
		
			customActionBar(R.layout.abs_normal);
		}
	}
}


@Override
public void showInWebView(String url){
	
	// The null check covers the case where no send has stored a dialog yet.
	if(ApplicationController.progress != null && ApplicationController.progress.isShowing()){
		ApplicationController.progress.dismiss();    							
	}
	
	Intent intent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
	intent.putExtra("url", url);
	startActivity(intent);
	pushView();

}

/**
 * Set the image loaded to an (ImageView) UI element
 */
@Override
public void setAttachedImg(Bitmap bitMap, int i) {
	// A null bitmap is ignored; i must equal the tag set when the attachment view was added in
	// onCreate.
	if(bitMap!=null){
	ViewGroup attachmentsContainer = (ViewGroup) findViewById(R.id.messageAttachments);
	RelativeLayout layout = (RelativeLayout) attachmentsContainer.findViewWithTag(i);
	ImageView imgAttachment = (ImageView) layout.findViewById(R.id.imgAttachment);
	
	// The ImageView is sized from the bitmap for the screen width before the image is set.
	imgAttachment.setLayoutParams(ImageUtils.getImageDimensionsForScreenWidth(this, bitMap));
	imgAttachment.setImageBitmap(bitMap);
	}
}


}
