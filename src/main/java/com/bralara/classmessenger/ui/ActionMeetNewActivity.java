package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;

public class ActionMeetNewActivity extends BaseActivity {
	private static final String TAG = "ActionMeetNewActivty";

	private static ActionMeetNewActivity instance=null;
    
    public static ActionMeetNewActivity getInstance() {
        
        return instance;
  
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public String datetime_meet="";
    static final int DATE_REQUEST = 1;  
   
    public EditText msgbody; 
    private ImageButton dateButton;
    private String datetimeMeetRaw="";
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of "+TAG);

		setContentView(R.layout.activity_action_meet_new);
		customActionBar(R.layout.abs_addmessage);
		
	    instance=this;	
	    this.dateButton = (ImageButton)this.findViewById(R.id.dateButton);
	    msgbody=(EditText)this.findViewById(R.id.messageContent);
	    
	    if (this.editingMessage) {
	    	msgbody.setText(this.editingMessageData.msgbody);
	    	datetimeMeetRaw = HelpUtils.getDateTimeForLocalTime(this.editingMessageData.adatetime);
	    	datetime_meet = HelpUtils.getDateTimeForLocalTimeForSendingToServer(datetimeMeetRaw);
	    	this.dateButton.setImageResource(R.drawable.icon_calendar_green);
	    	
	    	ImageButton removeButton = (ImageButton)this.findViewById(R.id.removeButton);
	    	removeButton.setVisibility(View.VISIBLE);
	    	removeButton.setOnClickListener(new View.OnClickListener() {      
	    	    public void onClick(View v) {
	    	    	
	    	    	final AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ActionMeetNewActivity.this);
    	    		TextView messageView = new TextView(ActionMeetNewActivity.this);
    	    		messageView.setGravity(Gravity.CENTER);
    	    		messageView.setPadding(20, 20, 20, 20);
    	    		messageView.setTextSize(16);
    	    		messageView.setText("Are you sure you want to remove this pending message?");
    	    		myAlertDialog.setView(messageView);
    		
    				myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface arg0, int arg1) {      
    						// 6 is the meet message type
    						ActionMeetNewActivity.this.removePendingMessage(6, ApplicationController.getCurClass().classmemberid);
    					}
    				});
    				myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {      
    					public void onClick(DialogInterface dialogInterface, int i) {
    								}
    				});
    				myAlertDialog.show();
	    	    }  
	    	});
	    }
	    
	    this.dateButton.setOnClickListener(new View.OnClickListener() {      
    	    public void onClick(View v) {
    	    	Intent intent = new Intent(getBaseContext(), ActionDateTimePickerActivity.class);    	  
    	    	int widgetid = 15;
	    		intent.putExtra("interval", widgetid); // set 60 or 15 minutes slot
				intent.putExtra("msgtype", 6);
				intent.putExtra("selected", datetimeMeetRaw);

	    		startActivityForResult(intent, DATE_REQUEST);  
    	    }  
    	});

		findViewById(R.id.switchMessage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMessageSwitcher(ActionMeetNewActivity.this, 6, false, false);
			}
		});

		//check role, show appropriate icons
		boolean isTAV=false;
		if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) isTAV=true;

		if (isTAV)
		{
	    	findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
			findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showMessageSettings(false);
				}
			});
		}
	}
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	       super.onCreateOptionsMenu(menu); 
	       
	       //send button at top right
	        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {      
	    	    public void onClick(View v) {
	    	    	
	    	    	if (msgbody.getText().toString().replaceAll("\\s+","").isEmpty())
	    			{
	    				HelpUtils.showToast("Please enter a meeting description.",ActionMeetNewActivity.this);
	    				return;
	    			}
	    			if (datetime_meet.isEmpty())
	    			{
	    				HelpUtils.showToast("Please choose a meeting time ",ActionMeetNewActivity.this);
	    				return;
	    			}
	    			
	    	    	//open members activity
	    	    	Intent intent = new Intent(ActionMeetNewActivity.this, MembersPickerActivity.class);  
	    			intent.putExtra("senderid",ApplicationController.getCurClassMember().classmemberid);
	    			intent.putExtra("msgbody",msgbody.getText().toString());
	    			intent.putExtra("attachment",ImageUtils.curAttachedImgName);
	    			intent.putExtra("msgtype",6);
	    			intent.putExtra("datetime",datetime_meet);
	    			intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
	    			intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
	    			intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
	    			intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
	    			intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
	    			startActivity(intent);  
	    	    	
	    	    }  
	    	});
		   
	       return true;
	   }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Check which request we're responding to
	    if (requestCode == DATE_REQUEST) {
	        // Make sure the request was successful
	        if (resultCode == RESULT_OK) {    
	        		String end = data.getStringExtra("result");
	        		datetimeMeetRaw = end;
	        		datetime_meet=HelpUtils.getDateTimeForLocalTimeForSendingToServer(end);
	        		dateButton.setImageResource(R.drawable.icon_calendar_green);
	        }
	        
	    } else {
	    	super.onActivityResult( requestCode,  resultCode,  data);
	    }
	}
}
