package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.ServerRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shown when a join request was declined. It offers permanent removal of the membership.
 */
public class JoinClassDeclinedActivity extends BaseActivity {
	private static final String TAG = "JoinClassDeclinedActivity";
	RequestQueue requestQueue;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	    Crashlytics.log(Log.DEBUG, TAG, "onCreate of " +TAG);
		setContentView(R.layout.activity_joinclass_declined);

		this.customActionBar(R.layout.abs_normal);

		findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				deleteClassAction();
			}
		});
		
		// Class type 2 switches the text to Staffroom wording. Without a current class, the layout
		// text stays.
		if (ApplicationController.getCurClass() != null 
				&& Integer.valueOf(ApplicationController.getCurClass().classtype).intValue() == 2) {
			// localize info for staffroom
			((TextView) findViewById(R.id.textView2)).setText("Your request to join the Staffroom has been declined by the Person in Charge.");
			((TextView) findViewById(R.id.textView3)).setText("If you believe this was done in error, you should submit a new request to join.");
			((Button) findViewById(R.id.buttonDelete)).setText("Delete");
		}
		

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
  
    
    /**
     * Asks the server to permanently remove the current class membership
     */
    protected void deleteClassAction() {
    	// Any exception while building or queueing is printed and an alert is shown. In that case no
    	// progress dialog is shown.
    	try {
    		
    		// prep data
    		HashMap<String, String> params = new HashMap<String, String>();
    		// Requires a current class. A null getCurClass throws here, and the catch below
    		// reports it.
    		params.put("classmemberid", ApplicationController.getCurClass().classmemberid);
    		String url = "removeMemberPermanently";

    		// prepare the Request
    		ServerRequest request = new ServerRequest(url, params,createSuccessListener(), createErrorListener());
    		// add to queue
    		requestQueue = ApplicationController.getInstance().getRequestQueue();
    		requestQueue.add(request);
    		// present progress bar
    		ProgressDialog progress = ProgressDialog.show(this, "Removing Class", "Removing Class...", true);
    		// Stored in the static field because both listeners dismiss it without a null check.
    		// Volley delivers callbacks on the main thread, so this assignment runs before either
    		// listener.
    		ApplicationController.progress = progress;
    	} catch(Exception e) {
    		e.printStackTrace();
    		showAlert("We cannot remove the class at this time. Please try again later or check your connection settings.");
    	}
    	return;
    }
    
    private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// dismiss progress
				ApplicationController.progress.dismiss();

				// An "error" key means the server refused. An alert is shown and the screen stays
				// open.
				if (response.has("error")) {
						String errorMsg = "We cannot remove the class at this time. Please try again later or check your connection settings.";
						showAlert(errorMsg);
				} else {
					// Handle the Server Response here.
					JoinClassDeclinedActivity.this.finish();
					JoinClassDeclinedActivity.this.popView();
				}
			}
		} ;
	}

	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors dismiss the dialog, log and show an alert.
				ApplicationController.progress.dismiss();
				VolleyLog.e(TAG, "error:" + error.getMessage());
				Log.d(TAG, "error:" + error.getMessage());
				showAlert("We cannot remove the class at this time. Please try again later or check your connection settings.");
			}
		};
	}
	

}
