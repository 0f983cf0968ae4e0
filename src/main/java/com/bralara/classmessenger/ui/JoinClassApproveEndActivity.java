/*
 * Shows the confirmation screen after a join request, with its wording chosen by two boolean
 * intent extras. "isjoinsm" switches the title and body to Staffroom wording. "isexistingmember"
 * switches to a mode with a resend-invite button and a Cancel button; otherwise both buttons are
 * hidden. The resend request shows a progress dialog held in the static
 * ApplicationController.progress, and the success and error listeners both dismiss it. The home
 * and back handlers set in onCreateOptionsMenu both open CMClassActivity and then call popView.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;

public class JoinClassApproveEndActivity extends BaseActivity {
	private static final String TAG = "JoinClassApproveEndActivity";
	/**
	 * Taken from the "isjoinsm" extra in onCreate; defaults to false when the extra is absent.
	 */
	boolean isJoinSM = false;

	@Override
	  public void onCreate(Bundle savedInstanceState) {
	      
	      super.onCreate(savedInstanceState);
	      Crashlytics.log(Log.DEBUG, TAG, "onCreate of " +TAG);
	      
	      setContentView(R.layout.activity_joinclass_approve_end);
	      
	      this.customActionBar(R.layout.abs_normal);
	      // The back button is hidden here, although onCreateOptionsMenu still attaches a click
	      // handler to it.
	      findViewById(R.id.backButton).setVisibility(View.GONE);
	      
	      isJoinSM = getIntent().getBooleanExtra("isjoinsm", false);
	      if (isJoinSM) {
	    	  final TextView tvtitle  = (TextView)findViewById(R.id.textViewTitle);
	    	  final TextView tvbody = (TextView) findViewById(R.id.textViewBody);
	    	  tvtitle.setText("Join this Staffroom");
	    	  tvbody.setText("Your request to join this Staffroom has been sent to the Person in Charge for approval.");
	      }
	      
	    boolean isexistingmember = getIntent().getBooleanExtra("isexistingmember", false);

	    final Button resendInvite = (Button)findViewById(R.id.btnResend);
          final Button continueSignup = (Button)findViewById(R.id.btn_signup);

	    // This branch runs after the Staffroom branch and sets textViewBody again, so for an
	    // existing member its text replaces the Staffroom body.
	    if (isexistingmember == true) {
	    	//change text	    	
	    	((TextView) findViewById(R.id.textViewBody)).setText("There's a Member in this Class with that email/phone number. You may already be signed up.");
	    	((TextView) findViewById(R.id.textView0)).setText("Existing Member?");
	    	((TextView) findViewById(R.id.textView3)).setVisibility(View.GONE);
	    	
	    	//show and attach listener
	    	resendInvite.setOnClickListener(new View.OnClickListener() {
	     			@Override
	     			public void onClick(View arg0) {

	     				// The dialog is stored in the shared static field rather than a local, so
	     				// the Volley listeners below can dismiss it.
	     				ApplicationController.progress = ProgressDialog.show(JoinClassApproveEndActivity.this, "Resend my Invitation", "Sending...", true);
	     				//get info 
	     				String classmemberids = "";
	     				// When the "classmemberid" extra is missing, an empty string is sent
	     				// instead of null.
	     				if (getIntent().getStringExtra("classmemberid") != null) {
	     					classmemberids = getIntent().getStringExtra("classmemberid");
	     				}
	     				Log.d(TAG, "join class classmember id:"+classmemberids);
	     				
	     				//send off networking
	     				CMNetworking cmn = new CMNetworking();
	     				// Passes an empty string as the first argument and the member id string as
	     				// the second, with one listener for success and one for failure.
	     				cmn.resendInvitationToClassMembers("", classmemberids, new Response.Listener<Object>() {
	     					@Override
	     					public void onResponse(Object response) {
	     						//success
	     						Log.d(TAG, "success response" + response.toString());
	     						// The null check guards against the shared progress field having
	     						// been cleared, since other screens also use it.
	     						if (ApplicationController.progress != null)
	     							ApplicationController.progress.dismiss();

	     				    	 ((TextView) findViewById(R.id.textViewBody)).setText("Your invite to this Class has been resent to your email/phone. Please follow the instructions provided.");
	    	     			
	     				    	 ((TextView) findViewById(R.id.textView0)).setVisibility(View.GONE);
	    	     			
	     				    	 ((TextView) findViewById(R.id.textView3)).setVisibility(View.GONE);
	     				    	 // Both buttons are hidden after a successful resend, so this
	     				    	 // screen cannot send the invite a second time.
	     				    	 resendInvite.setVisibility(View.GONE);
	     				    	 continueSignup.setVisibility(View.GONE);
	     				    	 return;
	     					}
	     				}, 
	     				new Response.ErrorListener() {
	     					@Override
	     					public void onErrorResponse(VolleyError error) {
	     						Log.d(TAG, "error from Reinvite" + error.getMessage());
	     						if (ApplicationController.progress != null)
	     							ApplicationController.progress.dismiss();

	     						// On failure both buttons stay visible, so the user can tap resend
	     						// again.
	     						HelpUtils.showToast("Sorry, cannot re-send invitation", JoinClassApproveEndActivity.this);
	     					}
	     				});
	     					     				
	     			}
	     		});
	    	
	    	final HashMap<String, String> params = (HashMap<String, String>) getIntent().getSerializableExtra("paramstoserver"); // get params info
  	    	// In existing-member mode the signup button is relabelled and becomes a way to leave
  	    	// the screen.
  	    	continueSignup.setText("Cancel");
	    	continueSignup.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the class list and finishes this activity, so pressing back from
						// the list does not return to this confirmation.
						Intent intent = new Intent(getBaseContext(), CMClassActivity.class);
						  startActivity(intent);
						  
						  JoinClassApproveEndActivity.this.finish();
					}
				});
	     	
	    } else {
	    	  // Outside existing-member mode neither action applies, so both buttons are removed
	    	  // from the layout.
	    	  resendInvite.setVisibility(View.GONE);
	    	  continueSignup.setVisibility(View.GONE);
	    }
	    
	    Log.d(TAG, "is join sm?" + isJoinSM);

	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	      	      
	      // The home and back buttons are found in the activity's own view hierarchy, and both
	      // handlers do the same thing.
	      findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				Intent intent = new Intent(JoinClassApproveEndActivity.this, CMClassActivity.class);
   				JoinClassApproveEndActivity.this.startActivity(intent);
   				
   				// CMClassActivity is started before popView is called on this screen.
   				JoinClassApproveEndActivity.this.popView();  
   				return;
  			}
  			
  		});
  	findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View arg0) {
  				Intent intent = new Intent(JoinClassApproveEndActivity.this, CMClassActivity.class);
   				JoinClassApproveEndActivity.this.startActivity(intent);
   				
   				JoinClassApproveEndActivity.this.popView();  
   				return;
  			}
  			
  		});
	      	      
	      return true;
	 }

}
