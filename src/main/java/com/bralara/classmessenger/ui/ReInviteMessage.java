/*
 * Lets the user edit and re-send an invitation text to class members whose ids came in with the
 * launching intent. onCreate loads the layout, fills in a default message and reads the ids and a
 * confirmation flag from the extras. The send, back and home button listeners are attached only in
 * onCreateOptionsMenu. Sending shows a cancellable progress dialog stored in the shared
 * ApplicationController.progress field, then calls CMNetworking. The success callback dismisses
 * that dialog, may show a toast, and closes the screen; the error callback dismisses it and shows
 * a toast.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

/**
 * Re-sends the invitation message to the selected class members
 * 
 */
public class ReInviteMessage extends BaseActivity{

    	// create the log cat TAG 
    	private static final String TAG = "ReInviteMessage";

	 /**
	  * The message field is read when Send is tapped.
	  */
	 EditText msgContent;
	 /**
	  * Set in onCreate from the extras, defaulting to false, so it is never null when the success
	  * callback unboxes it.
	  */
	 private Boolean showConfirmationMessage;

	 /**
	  * The member id string from the intent, passed unchanged to the re-send request.
	  */
	 String classmemberids="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//log on crashlytics
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ReInviteMessage");

		setContentView(R.layout.activity_message_new);

		customActionBar(R.layout.abs_send);

		findViewById(R.id.photoButton).setVisibility(View.GONE);
		findViewById(R.id.icon).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.title)).setText("Re-send Invitation");

		msgContent = (EditText) findViewById(R.id.messageContent);
	     msgContent.setText("Hi. I'm using Class Messenger to keep everyone in sync with what's going on in our class.");
	     // A current class whose classtype parses to 2 is treated as a staffroom, and only the
	     // wording of the default message changes.
	     if ( (ApplicationController.getCurClass() != null) && (Integer.valueOf (ApplicationController.getCurClass().classtype) == 2)){
	     	 msgContent.setText("Hi. I'm using Class Messenger to keep everyone in sync with what's going on in our Staffroom.");
		  }

	     ImageButton dBButton = (ImageButton) findViewById(R.id.dbButton);
	     dBButton.setVisibility(View.GONE);



		(findViewById(R.id.photoButton)).setVisibility(View.GONE);

	     // This assumes the launching intent carries extras; classmemberids can still be null if
	     // that key is absent.
	     Bundle extras = this.getIntent().getExtras();
	     classmemberids = extras.getString("classmemberids");
		 showConfirmationMessage = extras.getBoolean("com.bralara.classmessenger.show_message",
				false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    super.onCreateOptionsMenu(menu);

	    // The send listener is attached here rather than in onCreate, so Send does nothing until
	    // the options menu has been created.
	    try {

		    	//resend invitation to the class members
				findViewById(R.id.sendButton).setOnClickListener(
		                new OnClickListener() {
		                    public void onClick(View v) {
		                    	Log.d(TAG," trying to re-send invitation");

		                    	// A message that is empty or only whitespace, for example "   ",
		                    	// shows a toast and sends no request.
		                    	if (msgContent.getText().toString().trim().isEmpty()){
		                    		HelpUtils.showToast("Please enter a message", ReInviteMessage.this);
		                    	} else {
		                    		// Declared final so the cancel button's listener can reach the
		                    		// request that is in flight.
		                    		final CMNetworking cmn = new CMNetworking(ReInviteMessage.this);
		                        	// The dialog is stored in a static shared field, and both
		                        	// callbacks dismiss whatever dialog that field holds when they
		                        	// run.
		                        	ApplicationController.progress  = new ProgressDialog(ReInviteMessage.this);
		                        	ApplicationController.progress.setMessage("Re-sending Invitation...");
		                        	//add cancel button to progress dialog
		                        	ApplicationController.progress.setButton(ProgressDialog.BUTTON_NEGATIVE,
		                        			"Cancel", new DialogInterface.OnClickListener() {
		                        	    @Override
		                        	    public void onClick(DialogInterface dialog, int which) {
		                        	        // User cancelled the dialog
		                        	    	Log.d(TAG,"dialog cancled");

		                        	    	//cancel request
		                        			if (cmn.getCurrentRequest() != null) {
												cmn.getCurrentRequest().cancel();
											}

		                        	    	// Cancelling only dismisses the dialog; the screen
		                        	    	// stays open so the user can try again.
		                        	    	dialog.dismiss();
		                        				}
		                        			});
		                        	ApplicationController.progress.show();

		                        	Log.d(TAG,"msg body:" +msgContent.getText().toString());
		                        	Log.d(TAG,"classmemberids:" +classmemberids);

		                    	    cmn.resendInvitationToClassMembers(msgContent.getText().toString(),
											classmemberids, new Listener<Object>() {
		                        	      @Override
		                        	      public void onResponse(Object response) {

		                        		      //dialog
		                                      Log.d(TAG,"success response" + response.toString());
		                                      if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

											  // The confirmation toast appears only when the
											  // caller asked for it through the show_message
											  // extra.
											  if (showConfirmationMessage) {
												  Toast toast = Toast.makeText(ReInviteMessage.this,
														  "We have sent a message to the phone number the Member provided.",
														  Toast.LENGTH_LONG);
												  toast.show();
											  }
                                              // The screen closes only on success; on error it
                                              // stays open with the typed message still in place.
                                              finish();
		                        	      }
		                        	    }, new ErrorListener() {
		                        	      @Override
		                        	      public void onErrorResponse(VolleyError error) {
		                        	    	  Log.d(TAG,"error from Reinvite" + error.getMessage());

		                        	    	  //dialog
		                                      if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
		                                      
		                                      // Failure, including a failed network request,
		                                      // leaves the user on the screen to retry.
		                                      HelpUtils.showToast("Sorry, cannot re-send invitation", ReInviteMessage.this);
		                        	      }
		                        	    });
		                    	    
		                    	}
		                    	
		                    }
		                });
	    	

	    } catch (Exception e) {
	    	e.printStackTrace();
	    }


	    // The back and home buttons both just close this screen without sending anything.
	    ImageButton backBtn = (ImageButton) findViewById(R.id.backButton);
	    backBtn.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	finish();
	        }
	    });
	    
		findViewById(R.id.homeButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	    
	    // Returning true shows the menu that the base class created.
	    return true;
	  }
	
}
