/*
 * Shows one class message in detail and lets the current member answer it. The layout depends on
 * the message's numeric type, the member type of the current class, whether the thread holds one
 * message, and whether the sender is the recipient. onCreate reads the serialized Message from the
 * launching Intent. A message whose response is "0" and that is not flagged as first gets a plain
 * read-only view with an optional attached image. Other messages go to per-type branches: member
 * type 1 gets a read or reply-forwarding view, and other members go through studentReplyView,
 * whose compose views keep the member's choice in instance fields that their send buttons read
 * when building the request for CMNetworking.callServer. The meet view's postpone option starts a
 * date picker for result, and onActivityResult writes the converted date into the field that the
 * meet send button sends.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageItemBarsAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Every branch of onCreate and studentReplyView calls setContentView before its findViewById
 * calls, so each lookup resolves against the layout chosen for that branch.
 */
public class ActionMessageDetailActivity extends BaseActivity{
	/**
	 * Set once in onCreate from the "message" extra and read by every click listener, so each
	 * listener sends the ids of the message on screen.
	 */
	public Message msg;
	/**
	 * Request code passed to startActivityForResult for the date picker; onActivityResult ignores
	 * results carrying any other code.
	 */
	static final int DATE_REQUEST = 1;  // The request code
	/**
	 * Volunteer reply chosen by the accept and decline rows: "1" for accept, "2" for decline. It
	 * starts at "1", so sending without tapping either row sends an accept.
	 */
	String responseValue = "1";
	String responseValue_donate = "";
	/**
	 * Zero-based row index of the last survey item checked. The send button adds one, so the first
	 * row goes out as "1", and an untouched list also sends "1".
	 */
	int choicNum_survey = 0;
	/**
	 * Meet reply chosen by the rows: 1 accept, 2 decline, 3 postpone. -1 means no row was tapped,
	 * and it is then sent as "-1".
	 */
	int responseValue_meet = -1;
	/**
	 * Date and time sent with a meet reply; seeded from the message's adatetime and replaced by
	 * onActivityResult when the picker returns.
	 */
	String mydatetime_meet = "";
	/**
	 * Titles of donate items the student has checked, in click order. The same list object is
	 * handed to MessageItemBarsAdapter and later serialized as a JSON array by the send button.
	 */
	List<String> selectedList_donate = new ArrayList<String>();
	public ImageView imageAttached;
	/**
	 * Donate item titles in row order, so a click index maps straight to its title when adding to
	 * or removing from selectedList_donate.
	 */
	ArrayList<String> myList;
	private static final String TAG = "ActionMessageDetailActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionMessageDetailActivity");
		
		Intent intent = this.getIntent();
		// The launcher must put a serializable Message under "message"; the cast fails with a
		// ClassCastException for any other type.
		msg = (Message) intent.getExtras().getSerializable("message");
		Log.d(TAG, "my msg:" + msg.toString());
		// The type codes handled below are 5, 6, 7 and 8, shown with the donate, meet, volunteer
		// and survey titles. This parse is outside any try, so a non-numeric msgtype ends onCreate
		// with a NumberFormatException.
		int msgType = Integer.valueOf(msg.msgtype);
		int membertype = 0;
		// If the current class can't be read or its membertype isn't numeric, the catch leaves
		// membertype at 0, so the member gets the non-1 branches the comments call student.
		try {
			membertype = Integer.valueOf(ApplicationController.getCurClass().membertype);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// Defaults to false when the launcher omits the extra, which sends a response-"0" message
		// to the read-only view.
		boolean isfirstmsg=getIntent().getBooleanExtra("isfirstmsg", false);
		Log.d(TAG, "request has response msg:" + msg.toString());
		Log.d(TAG, "request has response msg is first msg:" + isfirstmsg);

		// A message whose response is "0" and that is not marked as first gets the plain read-only
		// view for every type; all other messages go to the type-specific branches below.
		if(msg.response.equals("0") && !isfirstmsg)
		{
			Log.d(TAG, "request has response :" + msg.response);
			//show brief msg detail
			setContentView(R.layout.activity_action_message_detail);
			customActionBar(R.layout.abs_normal);
			
			TextView msgtitle=(TextView) findViewById(R.id.messageTitle);
			TextView msgcontent=(TextView) findViewById(R.id.messageContent);
			
			// A message whose sender id equals its recipient id is treated as the member's own and
			// labelled "From: Me", here and in the other views.
			if(msg.senderid.equals(msg.recipientid)) msgtitle.setText("From: Me");
			else msgtitle.setText("From: " + msg.sendername);
			msgcontent.setText(msg.msgbody);
			 // Turns web addresses in the body into tappable links; it runs after setText because
			 // linkifying empty text would find nothing.
			 Linkify.addLinks(msgcontent, Linkify.WEB_URLS);
			
			TextView title = (TextView) findViewById(R.id.title);
			ImageView icon = (ImageView) findViewById(R.id.icon);
			// These four checks only change the header; any other type keeps whatever the layout
			// declares.
			if(msgType==6) {
		    	title.setText("Meet with Me Reply");
		    	Drawable d4 = getResources().getDrawable(R.drawable.actionsmenu_meetme);
				icon.setImageDrawable(d4);
			}
	    	if(msgType==5) {
	    		title.setText("Donate Reply");
	    		Drawable d4 = getResources().getDrawable(R.drawable.actionsmenu_donate);
				icon.setImageDrawable(d4);
	    	}
	    	if(msgType==8) {
	    		title.setText("Survey Reply");
	    		Drawable d4 = getResources().getDrawable(R.drawable.actionsmenu_survey);
				icon.setImageDrawable(d4);
	    	}
	    	if(msgType==7) {
	    		title.setText("Volunteer Reply");
	    		Drawable d4 = getResources().getDrawable(R.drawable.actionsmenu_volunteer);
				icon.setImageDrawable(d4);
	    	}
	    	
			imageAttached=(ImageView)findViewById(R.id.imgAttached);
			// Attachment names are file names under the app's saved_images directory. The stored
			// name is shown first, and a medium variant, if the name has one, is layered over it.
			if(!msg.attachments.equals("")){
				File smallfile=new File("data/data/com.bralara.classmessenger/saved_images/"+msg.attachments);
				if(smallfile.exists()){
					String imgPath="data/data/com.bralara.classmessenger/saved_images/"+msg.attachments;
					Log.d(TAG, "imgpath:" + imgPath);
					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					if (bitmap != null) {
						int imgWidth = bitmap.getWidth();
						// Integer division of screen width by image width: a 1080-pixel screen and
						// a 400-pixel image give 2 (not 2.7), which is passed to resizeBitmap as
						// the factor.
						int scale = ImageUtils.getScreenWidth(ActionMessageDetailActivity.this) / imgWidth;
						bitmap=ImageUtils.resizeBitmap(bitmap, scale);
						
					}
					// Checked again because resizeBitmap's result replaces the decoded bitmap.
					if (bitmap != null) {
						imageAttached.setImageBitmap(bitmap);
					}
				}
				// Names with "-small" have a medium variant. replace swaps every "small" in the
				// name, so "a1-small.jpg" becomes "a1-medium.jpg". A cached medium file replaces
				// the small image just set; otherwise the medium file is requested through
				// downloadImgFromS3.
				if(msg.attachments.contains("-small")){
					String mediumImgName= msg.attachments.replace("small" ,"medium");
					smallfile=new File("data/data/com.bralara.classmessenger/saved_images/" + mediumImgName);
					if(smallfile.exists()){
						String imgPath="data/data/com.bralara.classmessenger/saved_images/" + mediumImgName;
						Log.d(TAG, "imgpath:" + imgPath);
						Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
						if (bitmap != null) {
							int imgWidth = bitmap.getWidth();
							int scale = ImageUtils.getScreenWidth(ActionMessageDetailActivity.this) / imgWidth;
							bitmap=ImageUtils.resizeBitmap(bitmap, scale);
							
						}
						// Uses the same integer scale as the small image, so the two variants go
						// through the same resize step.
						if (bitmap != null)imageAttached.setImageBitmap(bitmap);
					}else
					{
						ImageUtils.downloadImgFromS3(mediumImgName,this);
					}
				}
			}
			// Tapping the image opens the original-size variant, found by the same swap of "small"
			// to "orig", e.g. "a1-small.jpg" to "a1-orig.jpg"; a name without "-small" is used
			// unchanged.
			if(!msg.attachments.isEmpty()){
				imageAttached.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						String origImgName = msg.attachments;
						if(origImgName.contains("-small")) {
							origImgName =origImgName.replace("small" ,"orig");
						}
						File origFile=new File("data/data/com.bralara.classmessenger/saved_images/"+origImgName);
						if(origFile.exists()){
							String imgPath="data/data/com.bralara.classmessenger/saved_images/"+origImgName;
							Log.d(TAG, "imgpath to pass:" + imgPath);
							// Decoded only to confirm the file is a readable image; the web view
							// receives the local path, not this bitmap.
							Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
							if (bitmap != null) {
								showInWebView(imgPath);
							}
						}else{
							// The dialog is stored in the shared ApplicationController.progress
							// field rather than a local, so code outside this activity can reach
							// it once the download finishes; the Cancel button only dismisses the
							// dialog.
							ApplicationController.progress = new ProgressDialog(ActionMessageDetailActivity.this);
							ApplicationController.progress.setMessage("downloading original image...");
							ApplicationController.progress.setCancelable(false);
							ApplicationController.progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
							        new DialogInterface.OnClickListener() {
							            @Override
							            public void onClick(DialogInterface dialog, int which) {
							                Log.d(TAG, "dialog cancled");
							                dialog.dismiss();
							            }
							        });
							ApplicationController.progress.show();
							ImageUtils.downloadImgFromS3(origImgName,ActionMessageDetailActivity.this);
						}					
					}			
								
				});
			}
			
			// Only messages from someone else get the reply bar; its send button opens the general
			// reply screen with the message id and type.
			if(!msg.senderid.equals(msg.recipientid)){
				customActionBar(R.layout.abs_reply);
				if(!msg.senderid.equals(msg.recipientid)) {
					findViewById(R.id.sendButton).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Log.d(TAG, "msg attachment:" + msg.attachments);
								Intent reply = new Intent(ActionMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
								reply.putExtra("msgid", msg.msgid);
								reply.putExtra("msgtype", msg.msgtype);
								ActionMessageDetailActivity.this.startActivity(reply);
							}
						}
					);
				}
			}
			
			
		}else{// show different replying view according to msg type
		   
			// Types 5, 7 and 8 split on member type 1 versus others, and type 6 always goes to
			// studentReplyView. These are separate ifs, not else-ifs, so each path that doesn't
			// return falls through to the sharing block at the end.
			if(msgType==5) {
				
				// For member type 1, every branch of this type returns, so the sharing block below
				// is never reached for type 5.
				if (membertype == 1) {
					//teacher should show donate msg detail
					setContentView(R.layout.activity_action_message_detail_donate);
					customActionBar(R.layout.abs_reply);
					TextView title = (TextView) findViewById(R.id.title);
					ImageView icon = (ImageView) findViewById(R.id.icon);
					title.setText(R.string.msg_type_donate);
					icon.setImageResource(R.drawable.actionsmenu_donate);
					TextView titleView = (TextView) findViewById(R.id.txtFrom);
					TextView contentView = (TextView) findViewById(R.id.txtBody);
					
					titleView.setText("From:  " +  msg.sendername);
					contentView.setText(msg.msgbody);
					
					ListView listview = (ListView) findViewById(R.id.donatelistView);
					ArrayList<String> itemList = new ArrayList<String>();

					// Items arrive as an array string. Stripping the brackets, splitting on commas
					// and dropping quotes turns ["Pens","Paper"] into Pens and Paper. An empty
					// string or [] yields one empty row, and a title that contains a comma is
					// split into two rows.
					String items = msg.items;
					Log.d(TAG, "items:" + items);
					items  = items.replace("[", "").replace("]", "");
					
					String[] itemArray = items.split(",");
					for (int i = 0; i < itemArray.length; i++)
					{
						Log.d(TAG, "this item:" + itemArray[i]);
						String itemtitle = itemArray[i].replace("\"", ""); 
						itemList.add(itemtitle);
					}
					// The list here is display-only through a plain ArrayAdapter; no click handler
					// is attached.
					listview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemList));
					// One message in the thread means the original request itself: its sender,
					// deadline and body are merged into the header text, and no reply is offered.
					if(msg.numofmsgInGroup==1) {
						//the thread has just one message
						Log.d(TAG, "this is the first donate msg from teaher");
						title.setText("Donate");

						//set prompt message
						if(msg.senderid.equals(msg.recipientid)) titleView.setText("From: Me");
						else titleView.setText("From: " + msg.sendername);
						titleView.append("\nNeeded by: "+msg.adatetime +"\n\n"+ msg.msgbody);
						contentView.setVisibility(View.GONE);
						
						customActionBar(R.layout.abs_normal);
						return;
					}else if(msg.senderid.equals(msg.recipientid)){
						// An own message in a longer thread keeps the body view's space but hides
						// it (INVISIBLE, not GONE) and shows the deadline and body under the
						// header instead.
						contentView.setVisibility(View.INVISIBLE);
						//the thread has multiple messags, now replying management
						titleView.append("\nNeeded by: "+msg.adatetime +"\n\n"+ msg.msgbody);
						customActionBar(R.layout.abs_normal);
						return;
					}else { 
						// A reply from someone else: sharing is hidden and the send button
						// forwards to the general reply screen.
						Log.d(TAG, "a from donate msg" + msg.items);

						//teacher can only reply here
						findViewById(R.id.shareButton).setVisibility(View.INVISIBLE);
						
						Button replyBtn = (Button) findViewById(R.id.sendButton);
						// The null check guards a view set that lacks the button, so wiring it
						// can't throw.
						if(replyBtn!=null) replyBtn.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent reply = new Intent(ActionMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
									reply.putExtra("msgid", msg.msgid);
									reply.putExtra("msgtype", msg.msgtype);
									ActionMessageDetailActivity.this.startActivity(reply);
								}
							}
						);
						return;
					}
				}else{// student, reply msg handler
					studentReplyView(msgType);
				}
			}
			
			if(msgType==7) {
				if (membertype == 1) {
					//teacher should show volunteer msg detail
					setContentView(R.layout.activity_action_message_detail_volunteer);
					customActionBar(R.layout.abs_reply);
					if(msg.senderid.equals(msg.recipientid)){//::teacher sended a volunteer msg themself
						if(msg.vpersons.equals("0")){
							Log.d(TAG, "msg detail view:" + msg.toString());
							setContentView(R.layout.activity_action_message_detail);
							customActionBar(R.layout.abs_normal);
							
							TextView msgtitle=(TextView) findViewById(R.id.messageTitle);
							TextView msgcontent=(TextView) findViewById(R.id.messageContent);
							
							msgtitle.setText("From: Me");
							msgcontent.setText(msg.msgbody);
							
							TextView title = (TextView) findViewById(R.id.title);
							ImageView icon = (ImageView) findViewById(R.id.icon);
							title.setText("Volunteer Response");
							Drawable d4 = getResources().getDrawable(R.drawable.actionsmenu_volunteer);
							icon.setImageDrawable(d4);
							
							return;
						}else {
							customActionBar(R.layout.abs_normal);
							findViewById(R.id.shareButton).setVisibility(View.GONE);
							
							TextView title = (TextView) findViewById(R.id.title);
							title.setText("Volunteer Request");
						}
					}	
					// Reached for every type-7 message for member type 1 except the own message
					// with vpersons "0"; it fills the header, sender and body.
					TextView title = (TextView) findViewById(R.id.title);
					ImageView icon = (ImageView) findViewById(R.id.icon);
					title.setText(R.string.msg_type_volunteer);
					icon.setImageResource(R.drawable.actionsmenu_volunteer);
			
					TextView titleView = (TextView) findViewById(R.id.txt);
					TextView contentView = (TextView) findViewById(R.id.txtBody);
					
					if(msg.senderid.equals(msg.recipientid))titleView.setText("From: Me");
					else titleView.setText("From: "+msg.sendername);
					contentView.setText(msg.msgbody);
					
					// Response "2" reuses the accepted row to show a declined mark and label.
					if (msg.response.equals("2")) {
						ImageView iconAccepted = (ImageView) findViewById(R.id.iconAccepted);
						iconAccepted.setImageDrawable(getResources().getDrawable(R.drawable.x_mark_on));
						TextView titleDeclined = (TextView) findViewById(R.id.titleAccepted);
						titleDeclined.setText("Declined");
					}
					
					// Own messages hide the linearLayout1 row.
					if(msg.senderid.equals(msg.recipientid)) ((RelativeLayout)findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
					
					TextView titleVpersons = (TextView) findViewById(R.id.titleVpersons);
					titleVpersons.setText(msg.vpersons+" people");
					
					TextView titleAdate = (TextView) findViewById(R.id.titleAdate);					
					titleAdate.setText(msg.adatetime);
					
					TextView titleDuration = (TextView) findViewById(R.id.titleDuration);
					// vduration is parsed to an int key into Constants.durationMap, so a
					// non-numeric value throws here.
					titleDuration.setText(Constants.durationMap.get(Integer.valueOf(msg.vduration)));
					
					Button replyBtn = (Button) findViewById(R.id.sendButton);
					if(replyBtn!=null) replyBtn.setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent reply = new Intent(ActionMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
								reply.putExtra("msgid", msg.msgid);	
								reply.putExtra("msgtype", msg.msgtype);
								ActionMessageDetailActivity.this.startActivity(reply);
							}
						}
					);
				} else {
					//student should reply to a volunteer msg
					Log.d(TAG, "num of msg in group:" + msg.numofmsgInGroup);
					studentReplyView(msgType);
				}
			}			
				
			if(msgType==8) {	
				if (membertype == 1) {
					//teacher should show survey msg detail
					setContentView(R.layout.activity_action_message_detail_survey);
					customActionBar(R.layout.abs_reply);
					
					TextView title = (TextView) findViewById(R.id.title);
					ImageView icon = (ImageView) findViewById(R.id.icon);
					title.setText(R.string.msg_type_survey);
					icon.setImageResource(R.drawable.actionsmenu_survey);
					
					TextView titleView = (TextView) findViewById(R.id.txtFrom);
					TextView contentView = (TextView) findViewById(R.id.txtBody);
							
					if(msg.senderid.equals(msg.recipientid))titleView.setText("From: Me");
					else titleView.setText("From: "+msg.sendername);
					contentView.setText(msg.msgbody);
					
						
					ListView listview = (ListView) findViewById(R.id.surveylistView);
					ArrayList<String> itemList = new ArrayList<String>();
					
					String items = msg.items;
					Log.d(TAG, "items:" + items);
					items  = items.replace("[", "").replace("]", "");
					
					String[] itemArray = items.split(",");
					for (int i = 0; i < itemArray.length; i++)
					{
						Log.d(TAG, "this item:" + itemArray[i]);
						String itemtitle = itemArray[i].replace("\"", ""); 
						itemList.add(itemtitle);
					}
					
					// A single-message thread does nothing here and falls through to the sharing
					// block, which wires share for an own message.
					if(msg.numofmsgInGroup==1) {
						//the thread has just one message

					}
					else if(msg.senderid.equals(msg.recipientid)){
						//the thread has multiple messags, now replying management
						contentView.setVisibility(View.INVISIBLE);
						// Own message in a longer thread: the body moves under the header, and the
						// separate body view is hidden but keeps its space.
						titleView.append("\n"+ msg.msgbody);
						
						findViewById(R.id.shareButton).setVisibility(View.INVISIBLE);
						customActionBar(R.layout.abs_normal);
						return;
					}else { 
						Log.d(TAG, "a from donate msg" + msg.items);

						//teacher can only reply here
						findViewById(R.id.shareButton).setVisibility(View.INVISIBLE);
						
						Button replyBtn = (Button) findViewById(R.id.sendButton);
						if(replyBtn!=null) replyBtn.setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent reply = new Intent(ActionMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
									reply.putExtra("msgid", msg.msgid);
									reply.putExtra("msgtype", msg.msgtype);
									ActionMessageDetailActivity.this.startActivity(reply);
								}
							}
						);
						return;
					}
				} else {
					//student should reply to a survey msg
				   studentReplyView(msgType);
				}			
			}	
			
			// Type 6 goes to studentReplyView whatever the member type.
			if(msgType==6) {
				//student should reply to a meet with me msg
				studentReplyView(msgType);
			}	
			
			//for teacher, sharing of own msg
			if(membertype==1){		
				// Runs for member type 1 only when the branch above did not return: the type 7 and
				// 8 paths that fall through, and every type 6 message. Own messages get a share
				// action; others have the share button hidden.
				if(msg.senderid.equals(msg.recipientid)){
					findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							String message = msg.msgbody;
							// The shared text is the body, a blank line, then the media directory
							// joined with the attachment name, e.g. kAPIMediaDir() +
							// "a1-small.jpg". With no attachment, only the directory is appended.
							message += "\n\n" + Config.kAPIMediaDir() + msg.attachments + "\n\n";
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message );
							// createChooser shows the system app picker with the given title.
							startActivity(Intent.createChooser(shareIntent, "Title of the dialog the system will open"));
						}
					});
				}else findViewById(R.id.shareButton).setVisibility(View.INVISIBLE);
				
				
			}
		}
	}
	
	/**
	 * Opens the web view activity on a local file path passed as its "url" extra, then calls
	 * pushView.
	 */
	public void showInWebView(String imgLocalPath) {
		Intent myIntent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
		Log.d(TAG, "url for jpg:" + imgLocalPath);
		myIntent.putExtra("url", imgLocalPath);
		startActivity(myIntent);
		pushView();
	}
	
	/**
	 * Builds the compose view for a reply to a type 7, 5, 8 or 6 message and wires its send button
	 * to the matching server call. Each type then narrows the view by thread size and sender: one
	 * message leaves the compose form, an own message in a longer thread shows that reply
	 * read-only, and someone else's shows their text with no input.
	 */
	public void studentReplyView(int msgType) {
		//student get the msg detail for volunteer				
		if(msgType==7) {
			Log.d(TAG, "request has response:" + msg.response);
			Log.d(TAG, "request has response vperson:" + msg.vpersons);
			 setContentView(R.layout.activity_action_message_detail_volunteer_reply);
			 customActionBar(R.layout.abs_send);
			
			 TextView title = (TextView) findViewById(R.id.title);
			 ImageView icon = (ImageView) findViewById(R.id.icon);
			 title.setText(R.string.msg_type_volunteer);
			 icon.setImageResource(R.drawable.actionsmenu_volunteer);
			
			 final TextView threadtitleview = (TextView) findViewById(R.id.txtThreadTitle);
			 final EditText bodyview = (EditText) findViewById(R.id.txtBody);
			
			 threadtitleview.setText(msg.threadtitle);
			 	
			 TextView titleVpersons = (TextView) findViewById(R.id.titleVpersons);
			 titleVpersons.setText(msg.vpersons+" people");
			
			 TextView titleAdate = (TextView) findViewById(R.id.titleAdate);					
			 titleAdate.setText(msg.adatetime);
			
			 TextView titleDuration = (TextView) findViewById(R.id.titleDuration);
			 titleDuration.setText(Constants.durationMap.get(Integer.valueOf(msg.vduration)));
			 
			 final ImageView selectbox=(ImageView)findViewById(R.id.iconSelected);
			 final ImageView selectbox2=(ImageView)findViewById(R.id.iconSelectedforDeclined);
			 // Only the decline mark is hidden at start; the accept mark keeps the layout's
			 // visibility, while responseValue starts at "1".
			 selectbox2.setVisibility(View.INVISIBLE);
			
			
			 final RelativeLayout acceptBar=(RelativeLayout)findViewById(R.id.linearLayoutAccepted);
			 final RelativeLayout declineBar=(RelativeLayout)findViewById(R.id.linearLayoutDeclined);
			
			 acceptBar.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								// Tapping an already marked row does nothing. Tapping the other
								// row moves the mark and sets responseValue, so at most one of the
								// two marks is shown.
								if(selectbox.isShown()){

								}else{
									selectbox.setVisibility(View.VISIBLE);
									selectbox2.setVisibility(View.INVISIBLE);
									responseValue="1";
								}
							}
						});
					
			 declineBar.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if(selectbox2.isShown()){

								}else{
									selectbox2.setVisibility(View.VISIBLE);
									selectbox.setVisibility(View.INVISIBLE);
									responseValue="2";
								}
							}
						});
					
			 // Sends msgid, the current member's class member id, the chosen response and the
			 // typed text to replyToVolunteerMessage, then shows a blocking progress dialog held
			 // in ApplicationController.progress. Any exception, including one from getCurClass,
			 // is only printed, and then no dialog appears.
			 findViewById(R.id.sendButton).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
						        try{
						        	HashMap<String, String> params = new HashMap<String, String>();
									params.put("msgid", msg.msgid);
									params.put("senderid", ApplicationController.getCurClass().classmemberid);
									params.put("response",responseValue);
									params.put("msgbody", bodyview.getText().toString());
									
									new CMNetworking(ActionMessageDetailActivity.this ).callServer("replyToVolunteerMessage", params);   

									ApplicationController.progress = ProgressDialog.show(ActionMessageDetailActivity.this, "Send Message",
											"sending... ", true);
								
						        }catch(Exception e){
						        	e.printStackTrace();

						        }
					        }
						});
			 // One message in the thread leaves the compose form as built.
			 if(msg.numofmsgInGroup==1) {
				//the thread has just one message
			 }

			 else if(msg.senderid.equals(msg.recipientid)){
				 //the thread has multiple messags, now replying management					
				 threadtitleview.setText("From: Me");
				 bodyview.setVisibility(View.GONE);
				 selectbox.setVisibility(View.GONE);
				 selectbox2.setVisibility(View.GONE);
				
				 // For an own reply, only the chosen row stays, with its click listener removed:
				 // "1" shows accept, and any other response shows decline.
				 if(msg.response.equals("1")){
					 acceptBar.setVisibility(View.VISIBLE);
					 acceptBar.setOnClickListener(null);
					 declineBar.setVisibility(View.GONE);
				 }else{
					 acceptBar.setVisibility(View.GONE);
					 declineBar.setVisibility(View.VISIBLE);
					 declineBar.setOnClickListener(null);
				 }
				 customActionBar(R.layout.abs_normal);
			 }else{ //This is a from msg, normal students only can see the content
				// the thread has multiple messags, now replying management
				threadtitleview.setText("From: "+msg.sendername+"\n\n"+msg.msgbody);
				bodyview.setVisibility(View.GONE);
				acceptBar.setVisibility(View.GONE);
				declineBar.setVisibility(View.GONE);
				customActionBar(R.layout.abs_normal);
			 }
			}
				
			if(msgType==5) {
				//student should reply to a donate msg
				Log.d(TAG, "request has response:" + msg.response);
					
				// Donate and survey share this layout; the donate variant appends the deadline
				// after the layout's own text.
				setContentView(R.layout.activity_action_message_detail_donate_and_survey_reply);
				customActionBar(R.layout.abs_send);
					
				TextView title = (TextView) findViewById(R.id.title);
				ImageView icon = (ImageView) findViewById(R.id.icon);
				title.setText(R.string.msg_type_donate);
			    icon.setImageResource(R.drawable.actionsmenu_donate);
			    
			    ((ImageView) findViewById(R.id.shareButton)).setVisibility(View.GONE);
			    													
				final TextView threadTitle = (TextView) findViewById(R.id.txtTitle);
				threadTitle.setText(msg.msgbody);
					
				final TextView neededBy = (TextView) findViewById(R.id.txtNeededBy);
				neededBy.append(msg.adatetime);
					
				final EditText content = (EditText) findViewById(R.id.txtBody);
					
				ListView listview = (ListView) findViewById(R.id.myListView);
				// Recreated on each call, so indexes match the rows of this list view.
				myList=new ArrayList<String>();
				
				String items = msg.items;
				Log.d(TAG, "items:" + items);
				items  = items.replace("[", "").replace("]", "");
				
				String[] itemArray = items.split(",");
				for (int i = 0; i < itemArray.length; i++)
				{
					Log.d(TAG, "this item:" + itemArray[i]);
					String itemtitle = itemArray[i].replace("\"", ""); 
					myList.add(itemtitle);
			    }
				// MessageItemBarsAdapter receives selectedList_donate, so the adapter and the
				// click handler below work on the same list.
				listview.setAdapter(new MessageItemBarsAdapter(this, R.layout.list_donate_detail, selectedList_donate, myList, true));
					
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	@Override
		        	public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) 
		        	{
		        		Log.d(TAG, "donate item clicked:" + index);
		        		ImageView checkmark = (ImageView) v.findViewById(R.id.checkedImg);		        		
		        		// The visible checkmark in the clicked row is the toggle state: a visible
		        		// mark means remove the title, and a hidden one means add it. remove drops
		        		// only the first equal string.
		        		if (checkmark.isShown()) {
		        			Log.d(TAG, "item removed at:" + index);
		        			checkmark.setVisibility(View.INVISIBLE);
							selectedList_donate.remove(myList.get(index));
		        		}
		        		else {
		        			Log.d(TAG, "item added at:" + index);
		        			checkmark.setVisibility(View.VISIBLE);
		        			selectedList_donate.add(myList.get(index));
		        		}
		        	}
		
		        });
					
				findViewById(R.id.sendButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
					        try{										
													
					        	HashMap<String, String> params = new HashMap<String, String>();
					        				        	
					        	params.put("msgtype", msg.msgtype);
								params.put("msgid", msg.msgid);
								params.put("senderid", ApplicationController.getCurClass().classmemberid);
								params.put("response","1");
								params.put("msgbody", content.getText().toString());
								// Checked titles go out as a JSON array in click order, e.g.
								// ["Paper","Pens"]; response is always "1" for donations.
								params.put("items", new JSONArray(selectedList_donate).toString()) ;
								
								new CMNetworking(ActionMessageDetailActivity.this).callServer("replyToDonateMessage", params);
								ApplicationController.progress = ProgressDialog.show(ActionMessageDetailActivity.this, "Send Message",
										"sending... ", true);
								
					        }catch(Exception e){
					        	e.printStackTrace();

					        }
				        }
					}
				);
					
				if(msg.numofmsgInGroup==1) {
					//the thread has just one message
				}
				else if(msg.senderid.equals(msg.recipientid)){
					//the thread has multiple messags, now replying management
					threadTitle.setText("From: Me");
					// Own reply in a longer thread: the typed text is shown but can't take focus,
					// and item clicks are removed.
					neededBy.setVisibility(View.GONE);
					content.setText(msg.msgbody);
					content.clearComposingText();
					content.setFocusable(false);
					 listview.setOnItemClickListener(null);
					 
					 customActionBar(R.layout.abs_normal);
				}else{
					//the thread has multiple messags, now replying management
					//student can only see what the class admin said				
					threadTitle.setText("From: "+msg.sendername);
					// Another member's reply shows their body after the deadline, with the input
					// hidden and item clicks removed.
					neededBy.append("\n\n"+ msg.msgbody);
					content.setVisibility(View.GONE);
					listview.setOnItemClickListener(null);
					customActionBar(R.layout.abs_normal);
				}
			}
				
			if(msgType==8) {
				//student should reply to a survey msg
				Log.d(TAG, "request has response:" + msg.response);
					
				setContentView(R.layout.activity_action_message_detail_donate_and_survey_reply);
				customActionBar(R.layout.abs_send);
					
				TextView title = (TextView) findViewById(R.id.title);
				ImageView icon = (ImageView) findViewById(R.id.icon);
				title.setText(R.string.msg_type_survey);
				icon.setImageResource(R.drawable.actionsmenu_survey);
				  
				((ImageView) findViewById(R.id.shareButton)).setVisibility(View.GONE);
													
				final TextView threadTitle = (TextView) findViewById(R.id.txtTitle);
				threadTitle.setText(msg.msgbody);
					
				final TextView neededBy = (TextView) findViewById(R.id.txtNeededBy);
				// Surveys carry no deadline, so this view is hidden, unless the last branch reuses
				// it for another member's text.
				neededBy.setVisibility(View.GONE);
					
				final EditText content = (EditText) findViewById(R.id.txtBody);
					
				ListView listview = (ListView) findViewById(R.id.myListView);
				ArrayList<String> myList=new ArrayList<String>();
				
				String items = msg.items;
				Log.d(TAG, "items:" + items);
				items  = items.replace("[", "").replace("]", "");
				
				String[] itemArray = items.split(",");
				for (int i = 0; i < itemArray.length; i++)
				{
					Log.d(TAG, "this item:" + itemArray[i]);
					String itemtitle = itemArray[i].replace("\"", ""); 
					myList.add(itemtitle);
			    }
				// Passes null as the selected list and false where the donate view passes true;
				// survey selection lives in choicNum_survey instead.
				listview.setAdapter(new MessageItemBarsAdapter(this, R.layout.list_donate_detail, null, myList, false));
					
				// Single-choice mode is set, but the checkmarks are toggled by the click handler
				// below, not by the list's checked state.
				listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        	@Override
		        	public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) 
		        	{
		        		Log.d(TAG, "survey item clicked:" + index);
		        		ImageView checkmark = (ImageView) v.findViewById(R.id.checkedImg);		        		
		        		// Only the tapped row's checkmark toggles. Checking a second row leaves
		        		// the first mark shown, and unchecking leaves choicNum_survey unchanged,
		        		// so the last row checked is what is sent.
		        		if (checkmark.isShown()) {
		        			Log.d(TAG, "item removed at:" + index);
		        			checkmark.setVisibility(View.INVISIBLE);
		        		}
		        		else {
		        			Log.d(TAG, "item added at:" + index);
		        			checkmark.setVisibility(View.VISIBLE);
		        			choicNum_survey=index;
		        			
		        		}
		        	}
		
		        });
					
				findViewById(R.id.sendButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
					        try{						
						       	HashMap<String, String> params = new HashMap<String, String>();
						        				        	
						       	params.put("msgtype", msg.msgtype);
								params.put("msgid", msg.msgid);
								params.put("senderid", ApplicationController.getCurClass().classmemberid);
								// Zero-based index plus one: the third row (index 2) sends "3".
								params.put("response",String.valueOf(choicNum_survey+1));
								params.put("msgbody", content.getText().toString());								
								new CMNetworking(ActionMessageDetailActivity.this).callServer("replyToSurveyMessage", params);
								ApplicationController.progress = ProgressDialog.show(ActionMessageDetailActivity.this, "Send Message",
										"sending... ", true);
								
					        }catch(Exception e){
					        	e.printStackTrace();

					        }
				        }
					}
				);
				if(msg.numofmsgInGroup==1) {
				//the thread has just one message
					
				}
				else if(msg.senderid.equals(msg.recipientid)){
					//the thread has multiple messags, now replying management
					threadTitle.setText("From: Me");
					neededBy.setVisibility(View.GONE);
					content.setText(msg.msgbody);
					content.clearComposingText();
					// Own reply: the text can't take focus and row clicks are removed, so the
					// answer can't be changed here.
					content.setFocusable(false);
					 listview.setOnItemClickListener(null);
					 
					 customActionBar(R.layout.abs_normal);
				}else{
					//the thread has multiple messags, now replying management
					//student can only see what the class admin said				
					threadTitle.setText("From: "+msg.sendername);
					// Another member's reply reuses the hidden deadline view to show their body.
					neededBy.setVisibility(View.VISIBLE);
					neededBy.setText(msg.msgbody);
					content.setVisibility(View.GONE);
					listview.setOnItemClickListener(null);
					 
					customActionBar(R.layout.abs_normal);
				}
			}
				
			if(msgType==6){
				Log.d(TAG, "request has response:" + msg.response);
				Log.d(TAG, "request has response num og msg in group:" + msg.numofmsgInGroup);
				// Parsed before any layout is set, so a non-numeric response throws here. Its
				// value picks the status shown for longer threads.
				int responseVal=Integer.valueOf(msg.response);
	
				setContentView(R.layout.activity_action_message_detail_meet_reply);
				customActionBar(R.layout.abs_send);
				// In a single-message thread, the status rows are hidden and the student picks
				// accept, postpone or decline. The three marks start hidden, and each tap shows
				// one mark and hides the other two.
				if(msg.numofmsgInGroup==1){
					//the thread has just one message, get ready for student
					((LinearLayout)	findViewById(R.id.linearLayout)).setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.linearLayoutDynamic)).setVisibility(View.GONE);
					
					final TextView threadtitleview = (TextView) findViewById(R.id.txtThreadTitle);
					final EditText bodyview = (EditText) findViewById(R.id.txtBody);
					
					threadtitleview.setText(msg.threadtitle);
					
					// Seeds the send date with the message's date, so a reply without a postpone
					// still carries a date.
					mydatetime_meet=msg.adatetime;
					
					final RelativeLayout acceptedBar=(RelativeLayout)findViewById(R.id.linearLayoutAccepted);
					final RelativeLayout postponeBar=(RelativeLayout)findViewById(R.id.linearLayoutPostpone);
					final RelativeLayout declineBar=(RelativeLayout)findViewById(R.id.linearLayoutDeclined);
					
					final ImageView acceptMark=(ImageView)findViewById(R.id.iconSelectedForAccepted);
					final ImageView postponeMark=(ImageView)findViewById(R.id.iconSelectedForPostpone);
					final ImageView declineMark=(ImageView)findViewById(R.id.iconSelectedforDeclined);
					
					acceptMark.setVisibility(View.INVISIBLE);
					postponeMark.setVisibility(View.INVISIBLE);
					declineMark.setVisibility(View.INVISIBLE);
					acceptedBar.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if(acceptMark.isShown()){
									
								}else{
									acceptMark.setVisibility(View.VISIBLE);
									postponeMark.setVisibility(View.INVISIBLE);
									declineMark.setVisibility(View.INVISIBLE);
									responseValue_meet=1;
								}
							}
						});	
					postponeBar.setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								if(postponeMark.isShown()){

								}else{
									postponeMark.setVisibility(View.VISIBLE);
									acceptMark.setVisibility(View.INVISIBLE);
									declineMark.setVisibility(View.INVISIBLE);
									responseValue_meet=3;
								}
								
								//choose date
								getResources().getStringArray(R.array.selection_time);
								
								// Every postpone tap, even when already marked, opens the date
								// picker for result; the chosen date reaches mydatetime_meet
								// through onActivityResult under DATE_REQUEST.
								Intent intent = new Intent(getBaseContext(), ActionDateTimePickerActivity.class );
				        		
				        		ActionMessageDetailActivity.this.startActivityForResult(intent, DATE_REQUEST);
								
							}
						});	
					declineBar.setOnClickListener(
							new View.OnClickListener() {
								public void onClick(View v) {
									if(declineMark.isShown()){

									}else{
										declineMark.setVisibility(View.VISIBLE);
										acceptMark.setVisibility(View.INVISIBLE);
										postponeMark.setVisibility(View.INVISIBLE);
										responseValue_meet=2;
									}
								}
							});
					
					// Sends the chosen response code, the date in mydatetime_meet and the typed
					// text to replyToMeetMessage. With no date picked, the message's own adatetime
					// is sent; with no row tapped, the response is "-1".
					findViewById(R.id.sendButton).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Log.d(TAG, "response value:" + responseValue_meet);
								Log.d(TAG, "response value date time:" + mydatetime_meet);
								
								 try{							
									HashMap<String, String> params = new HashMap<String, String>();
								        				        	
									params.put("msgtype", msg.msgtype);
									params.put("msgid", msg.msgid);
									params.put("senderid", ApplicationController.getCurClass().classmemberid);
									params.put("response",String.valueOf(responseValue_meet));
									params.put("adatetime", mydatetime_meet);							
									params.put("msgbody", bodyview.getText().toString());
									
									new CMNetworking(ActionMessageDetailActivity.this).callServer("replyToMeetMessage", params);
									ApplicationController.progress = ProgressDialog.show(ActionMessageDetailActivity.this, "Send Message",
											"sending... ", true);
										
								}catch(Exception e){
								   	e.printStackTrace();

								}
					        }
						}
					);	
				}
				else{
					//the thread has multiple messags, see replying management
					
					((RelativeLayout)findViewById(R.id.linearLayoutAccepted)).setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.linearLayoutPostpone)).setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.linearLayoutDeclined)).setVisibility(View.GONE);
					((RelativeLayout)findViewById(R.id.linearLayoutAddmsg)).setVisibility(View.GONE);
					
					// Longer thread: the choice rows and message box are hidden, and a single
					// status row reflects responseVal.
					ImageButton sharedBtn=(ImageButton) findViewById(R.id.shareButton);
					
					TextView threadtitleview = (TextView) findViewById(R.id.txtThreadTitle);
					// An own message shows "From: Me" under the plain bar; another member's shows
					// sender and body under the reply bar.
					if(msg.senderid.equals(msg.recipientid))  {
						customActionBar(R.layout.abs_normal);
						threadtitleview.setText("From: Me");
					}else{
						customActionBar(R.layout.abs_reply);
						threadtitleview.setText("From: "+msg.sendername+"\n"+msg.msgbody);
					}
					
					TextView dynamicStatus = (TextView) findViewById(R.id.titleDynamic);
					TextView subdynamicStatus = (TextView) findViewById(R.id.subtitleDynamic);
					ImageView iconStatus = (ImageView) findViewById(R.id.iconDynamic);
					// Status mapping: 0 shows the proposed date with a calendar icon and hides the
					// sub line, 1 is Accepted, 2 Declined, 3 Proposed date, 4 Canceled. Any other
					// value keeps the check mark and the layout's text.
					Drawable d2 = getResources().getDrawable(R.drawable.check_mark_on);
					if(responseVal==0) {
						dynamicStatus.setText(msg.adatetime);
						subdynamicStatus.setVisibility(View.GONE);
						d2 = getResources().getDrawable(R.drawable.calendar);
					}
					if(responseVal==1) {
						dynamicStatus.setText("Accepted");
						d2 = getResources().getDrawable(R.drawable.check_mark_on);
					}
					if(responseVal==2) {
						dynamicStatus.setText("Declined");
						d2 = getResources().getDrawable(R.drawable.x_mark_on);
					}
					// For responses other than 3, another member's message gets a send button that
					// opens the general reply screen with only the message id.
					if(responseVal!=3){
						if(!msg.senderid.equals(msg.recipientid)){
							findViewById(R.id.sendButton).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Log.d(TAG, "response value:" + responseValue_meet);
										Log.d(TAG, "response value date time:" + mydatetime_meet);
										
										Intent reply = new Intent(ActionMessageDetailActivity.this, ActionMessageReplyAsGeneralActivity.class);
										reply.putExtra("msgid", msg.msgid);
										ActionMessageDetailActivity.this.startActivity(reply);
								        }
								}
							);	
						}
					}
					// Response 3 hides sharing, and another member's message gets a send button
					// that opens ActionMeetReplyOptionsActivity with the proposed date and message
					// id.
					if(responseVal==3) {
						sharedBtn.setVisibility(View.GONE);
						dynamicStatus.setText("Proposed date");
						d2 = getResources().getDrawable(R.drawable.student_small);
						if(!msg.senderid.equals(msg.recipientid)){
							findViewById(R.id.sendButton).setOnClickListener(
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Log.d(TAG, "response value:" + responseValue_meet);
										Log.d(TAG, "response value date time:" + mydatetime_meet);
										
										Intent reply = new Intent(ActionMessageDetailActivity.this, ActionMeetReplyOptionsActivity.class);
										reply.putExtra("date", msg.adatetime);
										reply.putExtra("msgid", msg.msgid);
										ActionMessageDetailActivity.this.startActivity(reply);
										
								    }
								}
							);	
						}
					}
					if(responseVal==4){
						dynamicStatus.setText("Canceled");
						d2 = getResources().getDrawable(R.drawable.x_mark_on);
					}
					// Always set, but shown only when responseVal isn't 0.
					subdynamicStatus.setText(msg.adatetime);
					iconStatus.setImageDrawable(d2);
						
				}
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only picker results with RESULT_OK are used; a cancelled picker leaves mydatetime_meet
	    // unchanged.
	    if (requestCode == DATE_REQUEST) {
	        if (resultCode == RESULT_OK) {
	        	String result = data.getStringExtra("result");
	        	Log.d(TAG, "date set as;" + data.getStringExtra("result"));
	        	// The picker's "result" string is reformatted by HelpUtils.getDateTimeStr before
	        	// it replaces the date that the meet send button sends.
	        	String convertedDate = HelpUtils.getDateTimeStr(result);
				Log.d(TAG, "date set as converted:" + convertedDate);
	        	// A date time has been chosen
				mydatetime_meet=convertedDate;
	        	
	        }
	    }
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true keeps the menu displayed; no items are added here.
		super.onCreateOptionsMenu(menu);
    	return true;
	}
	
	
}
