/*
 * Collects a username, password, email address and birth date, checks them in order, and sends a
 * registration request through CMNetworking. The birth date comes back from a date picker through
 * onActivityResult. A user under 13 who gave no class code gets a class-code field, and the birth
 * date and a start time are saved in shared preferences so that onResume can keep that field shown
 * and the date locked until the time runs out. A user 18 or older is offered a demo class, whose
 * names come back from a second activity. Each path that submits ends in registerCallServer, which
 * builds the request map and shows a progress dialog.
 */
package com.bralara.classmessenger.ui.auth;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.RegistrationIntentService;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.ui.DatePickerActivity;
import com.bralara.classmessenger.ui.DemoClassInputActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class RegisterActivity extends Activity {

    /**
     * The submit handler fills these fields, and registerCallServer reads them later, possibly
     * only after a dialog or another activity returns, so they cannot be locals of the click
     * handler.
     */
    public String username_str ="";
    public String password_str ="";
    private EditText username, password, password_confirm, emailaddress ;
    private Button dobButton;
    /**
     * Birth date text, expected in yyyy-MM-dd form by isMinor and shouldAddDemoClasses; it stays
     * null until the date picker returns or onResume restores a saved value.
     */
    private String dob;
    /**
     * Request codes that let onActivityResult tell the date picker result apart from the demo
     * class input result.
     */
    private static final int REQUEST_DATE = 1;
    private static final int REQUEST_DEMO_INPUT = 2;
    private String emailaddress_str = "";
    private RelativeLayout classcodelayout; 
    /**
     * Filled from the DemoClassInputActivity result and sent only when registerCallServer is
     * called with withDemoClasses true.
     */
    private String demoClassName = "";
    private String demoClassTeacherName = "";

	private static final String TAG = "Reg Activity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // sharePref must exist before onResume runs, because onResume reads the saved birth date
        // and start time from it.
        sharePref = new SharedPreferenceManager(this);
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.abs_default);
        classcodelayout = (RelativeLayout)findViewById(R.id.classcodelayout);
        // 8 is View.GONE, so the class code field stays hidden until a minor submits without a
        // code.
        classcodelayout.setVisibility(8);
        
        username = (EditText)findViewById(R.id.txtUserName);
        password = (EditText)findViewById(R.id.txtPassword);
        password_confirm = (EditText)findViewById(R.id.txtPasswordConfirm);
        emailaddress = (EditText) findViewById(R.id.txtEmail);
        dobButton = (Button)findViewById(R.id.dobButton);
        
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() 
        {
        	@Override
        	public void onClick(View view) 
        	{
        		finish();
        	}
        });
        findViewById(R.id.dobButton).setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
               Intent intent = new Intent(getBaseContext(), DatePickerActivity.class);
               // Passes the current birth date so the picker can open on the earlier choice; it is
               // null on the first open.
               intent.putExtra("selectedDate", dob);
               startActivityForResult(intent, REQUEST_DATE);
            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
        {
        	@Override
        	public void onClick(View view) 
        	{
        		// validate user
        		username_str =username.getText().toString().trim();
        		password_str = password.getText().toString();
        		String password_confirm_str = password_confirm.getText().toString();
        		emailaddress_str = emailaddress.getText().toString();
        		// The checks run in a fixed order: username, password, confirmation, email, birth
        		// date. The first one that fails shows a toast and returns without contacting the
        		// server.
        		if (username_str ==null || username_str.length() == 0) {
            		HelpUtils.showToast("Please enter your username", RegisterActivity.this);
            		return;
            	}
        		// Allows 1 to 50 letters, digits or the characters _ . @ - +; for example
        		// "j.doe+1" passes, while "j doe" fails because of the space.
        		if (!username_str.matches("^[0-9a-zA-Z_\\.@\\-\\+]{1,50}$")) {
            		HelpUtils.showToast("Username may only contain A-Z, 0-9, and the characters: @ . - _ +", RegisterActivity.this);
            		return;
            	}
        		
        		if (password_str == null || password_str.length() == 0)
        		{
        			HelpUtils.showToast("Please enter a password.", RegisterActivity.this);
        			return;
        		}
        		// The two fields are compared as typed, without trimming.
        		if (!password_str.equals(password_confirm_str))
        		{
        			HelpUtils.showToast("Please confirm your password.", RegisterActivity.this);
        			return;
        		}
        		if (emailaddress.getText().toString().isEmpty()) 
        		{
        			 HelpUtils.showToast("Please enter an email address.", RegisterActivity.this);
        			 emailaddress.requestFocus();
        			 return;
        		}
        		if (!HelpUtils.validateEmail(emailaddress.getText().toString())) 
        		{
        			 HelpUtils.showToast("Please enter an email address", RegisterActivity.this);
        			 emailaddress.requestFocus();
        			 return;
        		}
        		if (dob == null || dob.length() == 0) {
            		HelpUtils.showToast("Please provide your date of birth.", RegisterActivity.this);
            		return;
            	}
        		EditText classcodeTxt = (EditText)findViewById(R.id.editTextClasscode);
        		// The class code is read on every submit, even while its field is hidden, and is
        		// then usually empty.
        		classcode = classcodeTxt.getText().toString();
        		// For a minor without a code, registration stops here. regSucess is set false so
        		// onResume will not hide the field. The start time and birth date are saved so the
        		// field and the locked date return if the activity is left and resumed.
        		if(isMinor(dob) && classcode.isEmpty())
        		{
        			ApplicationController.regSucess = false;
        			isMinor = true;
        			// 0 is View.VISIBLE; disabling the date button keeps the saved birth date from
        			// being changed while a code is pending.
        			classcodelayout.setVisibility(0);
        			dobButton.setEnabled(false);
        			sharePref.putLongPref("startTime",System.currentTimeMillis());
        			sharePref.putPref("dob", dob);
        			HelpUtils.showToast("A Class Code is required to complete your registration", RegisterActivity.this);
        			return;
        		}
        		else {
        			isMinor = false;
        			// Only users 18 or older see the dialog; ages 13 to 17, and minors who entered
        			// a code, register at once.
        			if (shouldAddDemoClasses(dob)) {
        				AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(RegisterActivity.this);
        				myAlertDialog.setTitle("Create a Demo Class?");
        				myAlertDialog.setMessage("Teachers: If you'd like to 'test drive' the software, we can put a Demo Class in your account.\n\nParents & Students: You don't really need to do this so just choose 'Skip'.");
        				// The negative button is the "Yes" choice; it puts registration off until
        				// the demo input activity returns to onActivityResult.
        				myAlertDialog.setNegativeButton("Yes, create demo", new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						Intent intent = new Intent(RegisterActivity.this, DemoClassInputActivity.class);
        						startActivityForResult(intent, REQUEST_DEMO_INPUT);
        					}
        				});
        				myAlertDialog.setPositiveButton("Skip", new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
        	                	registerCallServer(false);
        	                    dialog.cancel();
        	                }
        	            });
        				myAlertDialog.show();
        			} else {
        				registerCallServer(false);
        			}
        		}
        	}
        });
    }
    
    /**
     * Every field the request sends is put into the map, with empty strings for the profile fields
     * this screen does not collect. shortcode is the typed class code or "". withdemoclasses is
     * "1" or "0".
     */
    private void registerCallServer(boolean withDemoClasses) {
    	HashMap<String,String> params = new HashMap<String,String>();
		params.put("username", username_str.trim());
		params.put("password",password_str.trim());
		params.put("email", emailaddress_str.trim());
		params.put("birthdate", dob);
		params.put("firstname", "");
		params.put("lastname","");
		params.put("phone1", "");
		params.put("phone2","");
		params.put("profile", "");
		params.put("location","");
		params.put("shortcode",classcode);
        params.put("withdemoclasses", withDemoClasses ? "1" : "0");
        if (withDemoClasses) {
            params.put("democlassname", demoClassName);
            params.put("teachername", demoClassTeacherName);
            // The RSVP date comes from a newly built RSVPSettings, so it uses that class's default
            // remind time.
            params.put("rsvpdate", (new RSVPSettings()).getRemindTimeForAPI());
            SharedPreferenceManager spManager = new SharedPreferenceManager(this);
            // Sets the demo_in_progress flag in preferences before the request is sent.
            spManager.putBooleanPref("demo_in_progress", true);
        }
		SharedPreferenceManager spManager = new SharedPreferenceManager(this);
		String gcmToken = spManager.getPref(RegistrationIntentService.GCM_REGISTRATION_TOKEN);
		// Without a stored GCM token, deviceid is sent as an empty string instead of being left
		// out of the map.
		if (gcmToken == null || gcmToken.length()<=0){
			Crashlytics.log(Log.DEBUG, TAG, "GCM IS NOT REGISTERED");
			params.put("deviceid", "");
		}else {
			Crashlytics.log(Log.DEBUG, TAG, "GCM is registered:"+gcmToken);
			params.put("deviceid", gcmToken);	
		}
		// devicetype is sent as the text "13" on every call.
		params.put("devicetype",String.valueOf(13));

		// keep the password out of the log
		HashMap<String,String> loggedParams = new HashMap<String,String>(params);
		loggedParams.remove("password");
		Log.d(TAG, "register paras:"+ loggedParams);
		CMNetworking client = new CMNetworking(RegisterActivity.this);
		client.callServer("registerUser", params);
		// The progress dialog is kept in ApplicationController.progress instead of a local, so
		// code outside this method can reach it after the request is started.
		ApplicationController.progress = ProgressDialog.show(RegisterActivity.this,"Register User","registering...",true);
    }
    
    public void onResume(){
    	super.onResume();
    	// The button is enabled first; the branch below may disable it again when a class code is
    	// still pending.
    	dobButton.setEnabled(true);
    	if(sharePref.getPref("dob") == null)
    	{
    		Log.d(TAG, "not a minor");
    	}
    	else
    	{
			
			long start = sharePref.getLongPref("startTime");
			long current = System.currentTimeMillis();
			// Whole hours since the class code prompt: a resume 1 hour 59 minutes after gives 1,
			// so the field stays, while 2 hours after gives 2 and the prompt times out.
			long timeadded=(current-start)/(1000*60*60);
			
			String previous_dob = sharePref.getPref("dob");
			// The saved birth date is not removed here, so this check runs again on every later
			// resume.
			if(timeadded > 1 || ApplicationController.regSucess)
			{
				Log.d(TAG, "time out");
				classcodelayout.setVisibility(8);
				dobButton.setEnabled(true);
			}
			else
			{
				classcodelayout.setVisibility(0);
				dobButton.setText(previous_dob);
				dobButton.setEnabled(false);
				// Restores dob so the next submit uses the saved date, because the button cannot
				// be used to pick a new one.
				dob = previous_dob;
			}
    	}
    	
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.register, menu);
        return true;
    }
    
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == REQUEST_DATE) {
            // Handle result
            if (resultCode == Activity.RESULT_OK) {
                // The returned text is used as dob without any change, so the picker must return
                // yyyy-MM-dd for the age checks to parse it.
                String result = data.getStringExtra("result");
                dobButton.setText(result);
                dob = result;
                
                Log.d(TAG, "difference birth date"+ dob);
            }
        } else if (requestCode == REQUEST_DEMO_INPUT) {
            if (resultCode == Activity.RESULT_OK) {
                demoClassName = data.getStringExtra("com.bralara.classmessenger.demo_class_name");
                demoClassTeacherName = data.getStringExtra("com.bralara.classmessenger.demo_teacher_name");
                registerCallServer(true);
            } else {
                registerCallServer(false);
            }
        }
    };
    
    // Users younger than 13 need a class code to register.
    public boolean isMinor(String dob)
    {
    	try
    	{
    		String myFormatString = "yyyy-MM-dd";
    		SimpleDateFormat sdf = new SimpleDateFormat(myFormatString);
    		sdf.setTimeZone(TimeZone.getDefault());
    		   Date dateObj1 = sdf.parse(dob);
               Date dateObj2 = new Date();
               // Age is whole days divided by 365, with no allowance for leap days: 4744 days
               // gives 12 and counts as a minor, while 4745 gives 13. A future date gives zero or
               // negative days, so it also counts as a minor.
               int dateDifference = (int) ((dateObj2.getTime() - dateObj1.getTime()) / (1000 * 60 * 60 * 24));
               Log.d(TAG, "difference:"+ dateDifference);
               if(dateDifference/365 < 13)
            	   return true;
               else return false;
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	 // Any exception, such as a null dob or text not in yyyy-MM-dd form, falls through to
    	 // false, so the user is treated as not a minor.
    	 return false;
    }
    
    // Users 18 or over are offered demo classes.
    public boolean shouldAddDemoClasses(String dob)
    {
    	try
    	{
    		String myFormatString = "yyyy-MM-dd";
    		SimpleDateFormat sdf = new SimpleDateFormat(myFormatString);
    		sdf.setTimeZone(TimeZone.getDefault());
    		   Date dateObj1 = sdf.parse(dob);
               Date dateObj2 = new Date();
               int dateDifference = (int) ((dateObj2.getTime() - dateObj1.getTime()) / (1000 * 60 * 60 * 24));
               Log.d(TAG, "difference:"+ dateDifference);
               // The threshold is 18 × 365 = 6570 days; as in isMinor, a date that cannot be
               // parsed returns false, so no demo dialog is shown.
               if(dateDifference/365 >= 18)
            	   return true;
               else
                   return false;
    	}
    	catch (Exception e) {
			e.printStackTrace();
		}
    	 return false;
    }
    
		/**
		 * Holds the last class code read on submit; registerCallServer sends it as shortcode.
		 */
		String classcode ="";
		boolean isMinor = false;
		SharedPreferenceManager sharePref;
}
