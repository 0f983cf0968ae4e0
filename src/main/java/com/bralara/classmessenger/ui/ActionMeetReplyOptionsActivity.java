package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.CMNetworking;

import java.util.HashMap;

public class ActionMeetReplyOptionsActivity extends BaseActivity {
	private static final String TAG = "ActionMeetReplyOptionsActivity";

	public String datetime_meet="";
	public String new_proposed_datetime_meet="";
	static final int replyoptionsRequest = 1;  
	public EditText msgbody; 
	public String msgid="";
	public String responsevalue="";
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of "+TAG);

        setContentView(R.layout.activity_action_meet_reply_options);
		customActionBar(R.layout.abs_send);
		this.msgbody=(EditText)this.findViewById(R.id.messageContent);
		datetime_meet = getIntent().getStringExtra("date");		
		new_proposed_datetime_meet = getIntent().getStringExtra("newproposeddate");
		msgid = getIntent().getStringExtra("msgid");
		responsevalue = getIntent().getStringExtra("responsevalue");
		TextView datetxt=(TextView)this.findViewById(R.id.selectedDateText);	
		TextView uptxt=(TextView)this.findViewById(R.id.dateDisplayText);
		datetxt.setText(datetime_meet);
		
		if (getIntent().getStringExtra("newproposeddate")==null) 
			new_proposed_datetime_meet=datetime_meet;

		if (responsevalue!=null)
		{
			if ((Integer.valueOf(responsevalue)==2))
			{
				uptxt.setText("Decline");
				datetxt.setText(datetime_meet);
			}
			if ((Integer.valueOf(responsevalue)==1))
			{
				uptxt.setText("Accept or select a different option");
				datetxt.setText(datetime_meet);
			}
			if ((Integer.valueOf(responsevalue)==3))
			{
				datetxt.setText("Propose "+new_proposed_datetime_meet);
				uptxt.setText(datetime_meet);
			}
			
		}
		else
		{
			responsevalue=String.valueOf(1);
		}
		
		findViewById(R.id.optionsButton).setOnClickListener(new View.OnClickListener() {      
    	    public void onClick(View v) {
		    	Intent intent = new Intent(getBaseContext(), ActionMeetReplyOptionsDetailActivity.class);  
		    	intent.putExtra("date",datetime_meet);
		    	intent.putExtra("msgid",msgid);
		    	startActivityForResult(intent, replyoptionsRequest);   
    	    }  
		});
	   
	}
	
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	       
		   super.onCreateOptionsMenu(menu); 
	       
	       //send button at top right
	        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {      
	    	    public void onClick(View v) {
	    	    
	    	    	Log.d(TAG, " trying to send meet reply with option msg");
		    		Log.d(TAG, " trying to send meet reply with option msg response:"+responsevalue);
		    		Log.d(TAG, " trying to send meet reply with option msg new date:"+new_proposed_datetime_meet);

					HashMap<String, String> params = new HashMap<String, String>();
					try {
	    	    		// 6 is the meet message type
	    	    		params.put("msgtype", String.valueOf(6));
	    	    		params.put("msgid", msgid);
	    	    		params.put("senderid", ApplicationController.getCurClass().classmemberid);
	    	    		params.put("response", responsevalue);
	    	    		params.put("adatetime", new_proposed_datetime_meet);
	    				params.put("msgbody", msgbody.getText().toString());
	    	    		
	    	    		CMNetworking cmnetworking = new CMNetworking(ActionMeetReplyOptionsActivity.this);
	    	    		cmnetworking.callServer("replyToMeetMessage", params);
	    	    		ApplicationController.progress = ProgressDialog.show(ActionMeetReplyOptionsActivity.this, "Send Message","sending... ",true);
	    			
	    			}catch (Exception e) {
	    		        e.printStackTrace();
	    		    }
	    			
	    	    
	    	    }  
	    	});
		   
	       return true;
	   }
	
}
