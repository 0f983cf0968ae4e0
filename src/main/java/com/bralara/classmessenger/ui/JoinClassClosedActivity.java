/*
 * Shows the details of a class passed in the serializable "classObj" extra and lets the user send
 * a note asking the teacher for an invite. Tapping submit disables the button and calls
 * sendAction. sendAction checks that the note is not empty, builds userid, classid and msgbody
 * params, and queues a ServerRequest to "requestInviteToClass" on the shared Volley queue. Both
 * listeners re-enable the button. The success listener shows a toast chosen by whether the JSON
 * has an "error" key, then opens CMClassActivity in either case. The error listener only logs.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.ServerRequest;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class JoinClassClosedActivity extends BaseActivity {
	private static final String TAG = "JoinClassClosedActivity";

	private TextView classNameLbl;
	private TextView teacherUsernameLbl;
	private TextView teacherNameLbl;
	private TextView teacherName2Lbl;
	private TextView classInfoText;
	private EditText noteText;
	private ImageView classImg;
	private Button submitButton;

	// references
	RequestQueue requestQueue;
	/**
	 * Rebuilt on every sendAction call, so values from an earlier attempt are not kept.
	 */
	HashMap<String, String> params;
	CMClass classObj;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Crashlytics.log(Log.DEBUG, TAG, "onCreate of " +TAG);
		setContentView(R.layout.activity_joinclassclosed);

		this.customActionBar(R.layout.abs_addclass);

		classNameLbl = (TextView) findViewById(R.id.classNameLbl);
		teacherUsernameLbl = (TextView) findViewById(R.id.teacherUsernameLbl);
		teacherNameLbl = (TextView) findViewById(R.id.teacherNameLbl);
		teacherName2Lbl = (TextView) findViewById(R.id.teacherName2Lbl);
		classInfoText = (TextView) findViewById(R.id.classInfoText);
		noteText = (EditText) findViewById(R.id.noteText);
		classImg = (ImageView) findViewById(R.id.classImg);
		submitButton = (Button) findViewById(R.id.submitButton);

		// retrieve vars
		Bundle extras = getIntent().getExtras();
		// The "classObj" extra is required: the toString call just below dereferences it.
		classObj = (CMClass) getIntent().getSerializableExtra("classObj");

		Log.d(TAG, classObj.toString());

		String classimg = classObj.classphoto;

		// fill
		classNameLbl.setText(classObj.classname);
		teacherUsernameLbl.setText(classObj.teacherusername);
		teacherNameLbl.setText(classObj.teachername);
		// The teacher's name fills two labels in the layout.
		teacherName2Lbl.setText(classObj.teachername);

		classInfoText.setText(classObj.classdesc);


		findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Disabling the button blocks a second submission while a request is pending. It
				// is enabled again on a failed validation or by either listener.
				submitButton.setEnabled(false);
				
				sendAction();
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Cancel closes the screen without contacting the server.
				JoinClassClosedActivity.this.finish();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	protected void sendAction() {

		// Re-enables the button that the click handler disabled, so the user can fix the note and
		// retry.
		if (!validateContactFields()) {
			submitButton.setEnabled(true);
			return;
		}

		// everything OK, send msg to server
		params = new HashMap<String, String>();
		// Needs a current user; a null CMUser.currentUser() throws here before any request is
		// queued.
		params.put("userid", String.valueOf(CMUser.currentUser().userid)); 
		params.put("classid", String.valueOf(classObj.classid)); 
		// The note is sent as typed. validateContactFields has already rejected it when
		// HelpUtils.validEditText reports it invalid.
		params.put("msgbody", noteText.getText().toString()==null?"":noteText.getText().toString());

		String serverEndpt = "requestInviteToClass";

		// present networking
		ServerRequest req = new ServerRequest(serverEndpt, params,createSuccessListener(), createErrorListener());

		// Uses the application-wide request queue held by the ApplicationController singleton.
		requestQueue = ApplicationController.getInstance().getRequestQueue();
		requestQueue.add(req);
	}

	private Response.Listener<JSONObject> createSuccessListener() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			   submitButton.setEnabled(true);

				// A failure can come back as a normal response whose JSON contains an "error" key.
				// That case reaches this listener, not the error listener.
				if (response.has("error")) {
						String errorMsg = "We could not send the message at this time. Please try again later or check your connection settings.";
						HelpUtils.showToast(errorMsg, JoinClassClosedActivity.this);
				} else {
					HelpUtils.showToast("Your message has been sent to the Teacher of this Class", JoinClassClosedActivity.this);					
				}
				// Navigation to the class list happens whether or not the server reported an
				// error. This activity is not finished, so it stays on the back stack.
				Intent intent = new Intent(getBaseContext(), CMClassActivity.class);
				  startActivity(intent);
			}
		} ;
	}

	private Response.ErrorListener createErrorListener() {
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
			   // On a network failure the user stays on this screen with the button enabled and no
			   // message shown.
			   submitButton.setEnabled(true);
				VolleyLog.e(TAG, "error:" + error.getMessage());
				Log.d(TAG, "error:" + error.getMessage());
			}
		};
	}

	protected boolean validateContactFields() {

		String error = null; 

		// The only check is on the note field; error stays null when the note passes.
		if (HelpUtils.validEditText(noteText) == false)
			error="Please enter a note for the teacher.";		
		
		if (error != null) {
			// Shows the first validation message, and sendAction then stops without sending.
			showAlert(error);
			return false;
		}

		return true;
	}

}
