package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.util.HelpUtils;

public class ActionMeetReplyOptionsDetailActivity extends BaseActivity {
	private static final String TAG = "ActionMeetReplyOptonsDetailActivity";

	public String datetime_meet="";
	public String new_proposed_datetime_meet="";
	static final int DATE_REQUEST = 1;  
	public EditText msgbody; 
	String msgid;
	int responseValue_meet=1; //accept is default
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of "+TAG);

		setContentView(R.layout.activity_action_message_detail_meet_reply);
		customActionBar(R.layout.abs_save);
		
		//hide other crap
		RelativeLayout linead=(RelativeLayout)this.findViewById(R.id.linearLayoutAddmsg);
		ImageButton iconad=(ImageButton)this.findViewById(R.id.shareButton);
		TextView minabstitle=(TextView)this.findViewById(R.id.txtThreadTitle);
		minabstitle.setVisibility(View.GONE);
		iconad.setVisibility(View.GONE);
		linead.setVisibility(View.GONE);
		RelativeLayout dyn=(RelativeLayout)this.findViewById(R.id.linearLayoutDynamic);
		dyn.setVisibility(View.GONE);
		
		//change titlebar
        TextView abstitle=( TextView)this.findViewById(R.id.title);
        abstitle.setText("Meet With Me Options");
		
		RelativeLayout linear_accept = (RelativeLayout)this.findViewById(R.id.linearLayoutAccepted);
		RelativeLayout linear_postpone = (RelativeLayout)this.findViewById(R.id.linearLayoutPostpone);
		RelativeLayout linear_decline = (RelativeLayout)this.findViewById(R.id.linearLayoutDeclined);
		
		datetime_meet = getIntent().getStringExtra("date");
		TextView txtaccept=(TextView)this.findViewById(R.id.titleAccepted);
		txtaccept.setText(datetime_meet);
		TextView txtdecline=(TextView)this.findViewById(R.id.titleDeclined);
		txtdecline.setText("Cancel Meeting");
		
		msgid = getIntent().getStringExtra("msgid");
		final ImageView accomp=(ImageView)this.findViewById(R.id.iconSelectedForAccepted);
		final ImageView postmp=(ImageView)this.findViewById(R.id.iconSelectedForPostpone);
		final ImageView decmp=(ImageView)this.findViewById(R.id.iconSelectedforDeclined);
  		
		postmp.setVisibility(View.INVISIBLE);
		decmp.setVisibility(View.INVISIBLE);
   		
		linear_accept.setOnClickListener(new View.OnClickListener() {      
	    	    public void onClick(View v) {
	    	    
	    	    	if (accomp.isShown()==false)
	    	    	{
	    	    		accomp.setVisibility(View.VISIBLE);
	    	    		postmp.setVisibility(View.INVISIBLE);
	    	    		decmp.setVisibility(View.INVISIBLE);
	    	    		responseValue_meet=1;
	    	    	}
	    	    }  
	    	});
		linear_postpone.setOnClickListener(new View.OnClickListener() {      
   	    public void onClick(View v) {
   	    
   		if (postmp.isShown()==false)
	    	{
   				postmp.setVisibility(View.VISIBLE);
   	    		accomp.setVisibility(View.INVISIBLE);
   	    		decmp.setVisibility(View.INVISIBLE);
   	    		responseValue_meet=3;
   	    	}

	    	
  			//show propose other times select array
   			final String[] timearray = getResources().getStringArray(R.array.selection_time);
   			Intent intent = new Intent(getBaseContext(), ActionDateTimePickerActivity.class);  
			int widgetid = 15;
			intent.putExtra("interval", widgetid); // set 60 or 15 minutes slot
	    	
			startActivityForResult(intent, DATE_REQUEST);   	
   	    }  
   	});
		linear_decline.setOnClickListener(new View.OnClickListener() {      
   	    public void onClick(View v) {
   	    
   	    	if (decmp.isShown()==false)
   	    	{
   	    		decmp.setVisibility(View.VISIBLE);
   	    		accomp.setVisibility(View.INVISIBLE);
   	    		postmp.setVisibility(View.INVISIBLE);
   	    		responseValue_meet=2;
   	    	}
   	    }  
   	});
	}
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	       super.onCreateOptionsMenu(menu); 
	       
	       //send button at top right
	        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {      
	    	    public void onClick(View v) {
	    	    	Intent intent = new Intent(getBaseContext(), ActionMeetReplyOptionsActivity.class);  
	    	    	intent.putExtra("newproposeddate",new_proposed_datetime_meet);
	    	    	intent.putExtra("date",datetime_meet);
	    	    	intent.putExtra("responsevalue",String.valueOf(responseValue_meet));
	    	    	intent.putExtra("msgid",msgid);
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
	        		new_proposed_datetime_meet=HelpUtils.getDateTimeStr(end);
	        }
	    }
	}
}
