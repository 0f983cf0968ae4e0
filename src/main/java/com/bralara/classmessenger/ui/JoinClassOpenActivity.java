/*
 * Shows a class or staffroom passed in the launching intent, collects the joining user's role,
 * names, notification choices and an optional class code, and sends a "joinClass" request.
 * onCreate fills the labels, picks which role options and sub-forms appear (staffroom when
 * classtype is 2; users with a non-adult age category are held to the student role), and wires the
 * submit button to sendAction. sendAction runs validateAllInputs and, only when it passes, calls
 * sendActionCallServer, which builds the params map and posts it. On success the next screen is
 * JoinClassApproveEndActivity and this activity finishes. The submit button is disabled on tap and
 * re-enabled on the failure paths so the user can retry.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class JoinClassOpenActivity extends BaseActivity
{
	private static final String TAG = "JoinClassOpenActivity";

	private Button submitButton;

	/**
	 * Rebuilt on every server call in sendActionCallServer; the success callback reads it again
	 * later, adding ignoreExistingMember before handing the whole map to the next screen.
	 */
	HashMap<String, String> params;

	private TextView pageTitleLbl;
	private TextView teacherNameLbl;
	private TextView classInfoText;

	private TextView classNameLbl;
	private ImageView classImg;
	private EditText yourName;
	private EditText contactEmail;
	private Switch pushNotificationControl;
	private Switch emailNotificationControl;
	private EditText studentName;
	private EditText classcodeInput;
	RelativeLayout classcodeLayout;

	private Spinner privilegeSpinner;
	/**
	 * True when the stored age category is non-null and not "adult"; the role listener also sets
	 * it when the category is exactly "minor". Decides whether the typed class code is sent as
	 * shortcode.
	 */
	private boolean isMinor = false;

	CMClass classObj;

	/**
	 * Read from the intent extras; picks the button and title wording and is forwarded unchanged
	 * to the end screen.
	 */
	Boolean regModeApprove;

	String classcode = "";

	/**
	 * Set in onCreate when classObj.classtype equals 2, and read by the role mapping, the progress
	 * title and the error toast.
	 */
	boolean isJoinSM = false;// is join staffroom

	private Spinner roleSpinner;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

		setContentView(R.layout.activity_joinclassopen);

		customActionBar(R.layout.abs_addclass);


		classcodeLayout = (RelativeLayout) findViewById(R.id.classcodelayout);
		// The class code row starts hidden and is shown only when a "minor" user picks the student
		// role.
		classcodeLayout.setVisibility(View.GONE);

		findViewById(R.id.layout_privilege).setVisibility(View.GONE);

		SharedPreferenceManager pm = new SharedPreferenceManager(this);

		// May be null; null is treated as not a minor by the check further down.
		String userAgeCategory=pm.getPref("userAgeCategory");
		//used to determine spinner index need to be shown
		
		classNameLbl = (TextView) findViewById(R.id.classNameLbl);
		teacherNameLbl = (TextView) findViewById(R.id.teacherNameLbl);
		classInfoText = (TextView) findViewById(R.id.classInfoText);
		classImg = (ImageView) findViewById(R.id.classImg);
		pageTitleLbl = (TextView) findViewById(R.id.pageTitleLbl);
		submitButton = (Button) findViewById(R.id.submitButton);
		
		yourName = (EditText) findViewById(R.id.txtYourName);
		studentName = (EditText) findViewById(R.id.txtStudentName);
		
		classcodeInput = (EditText) findViewById(R.id.editTextClasscode);
		
		contactEmail = (EditText) findViewById(R.id.contactEmail);
		pushNotificationControl = (Switch) findViewById(R.id.pushNotificationControl);
		emailNotificationControl = (Switch) findViewById(R.id.emailNotificationControl);

		Bundle b = getIntent().getExtras();
		// The launcher must supply both extras: classObj and the bundle are dereferenced below
		// without null checks.
		classObj = (CMClass) getIntent().getSerializableExtra("classObj");

		
		
		regModeApprove = b.getBoolean("regModeApprove");
		
		isJoinSM= Integer.valueOf(classObj.classtype)==2;//showing image to indicator if it is a staffroom
		if(isJoinSM){
			((TextView) this.findViewById(R.id.textViewTitle)).setText("Join this Staffroom");
			((LinearLayout) this.findViewById(R.id.classNameLO)).setBackgroundResource(R.drawable.home_blackarrowbar);
		}

		privilegeSpinner = (Spinner) findViewById(R.id.spinner_privilege);
		roleSpinner = (Spinner) findViewById(R.id.spinner_role);
		
		
		
		// For example "minor", or any other non-null value except "adult", marks the user as a
		// minor.
		if(userAgeCategory!=null&&!userAgeCategory.equals("adult")){
			isMinor=true;  
		}
		Log.d(TAG,"is a minor:"+isMinor);
		
		if(isMinor){
			// Preselects the spinner position stored for member type 4, which sendActionCallServer
			// builds from position 0 (student).
			roleSpinner.setSelection(Constants.getSpinnerPositionByMemberType.get(4));
		}
		
		// For a staffroom the adapter is replaced by three entries, so positions 0, 1 and 2 here
		// correspond to positions 2, 3 and 4 of the class layout; sendActionCallServer maps both
		// sets to the same member subtypes.
		if(isJoinSM){ //hide the student option
			ArrayList<String> list = new ArrayList<String>();  
		    list.add("Teacher");  
		    list.add("Administrator");  
		    list.add("Volunteer");  
		    
		    // create an array adapter to populate dropdownlist  
		    ArrayAdapter<String> ArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);  
		  
		    // set adapter layout  
		    ArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  
		  
		    // attache adapter to spinner  
		    roleSpinner.setAdapter(ArrayAdapter);  
		    
		    // attach listener to spinner  
		    roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
		         
		        @Override  
		        public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {  
		        	Log.d(TAG,"spinner selected:"+parent.getAdapter().getItem(position));  
		        	Log.d(TAG,"spinner selected item:"+position);  
		        	 
		           
		        	// Every staffroom role shows the privilege spinner and hides the student name
		        	// and class code rows, whatever position was chosen.
		        	findViewById(R.id.linearLayoutStudentName).setVisibility(View.GONE); 
		        	findViewById(R.id.layout_privilege).setVisibility(View.VISIBLE);
					classcodeLayout.setVisibility(View.GONE);
		        } 
		        @Override  
		        public void onNothingSelected(AdapterView<?> arg0) {  
		           
		        	Log.d(TAG,"spinner selected: nothing");  
		        }  
		    }); 
			
			((TextView) this.findViewById(R.id.txt3)).setText("Staffroom Info");
		}else //not join Staffroom
		{
		    // attach listener to spinner  
			roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  
				  
		        @Override  
		        public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {  
		        	Log.d(TAG,"spinner selected:"+parent.getAdapter().getItem(position));  
		        	Log.d(TAG,"spinner selected item:"+position);  
		        	
		        	
		        	// A minor picking any role other than position 0 gets a toast and the
		        	// selection is reset; the return skips the layout changes below for that pick.
		        	if(isMinor){
		        		if(position != 0){
		        			HelpUtils.showToast("Sorry. You registered in our system as being under 13 years old. Please contact support@schoolchat.example if this was done in error.", JoinClassOpenActivity.this);
		        			roleSpinner.setSelection(Constants.getSpinnerPositionByMemberType.get(4));
		        			return;
		        		}
		        	}
		        	
		        	
		        	// Position 1 is the parent role: it reveals the student name field, which
		        	// validateAllInputs then requires.
		        	if(position==1){
		        		findViewById(R.id.linearLayoutStudentName).setVisibility(View.VISIBLE);
		        		findViewById(R.id.layout_privilege).setVisibility(View.GONE);
		        		classcodeLayout.setVisibility(View.GONE);  
		        	}
		        	if(position==0){//student
		        		findViewById(R.id.linearLayoutStudentName).setVisibility(View.GONE);
		        		findViewById(R.id.layout_privilege).setVisibility(View.GONE);
		        		classcodeLayout.setVisibility(View.GONE);
		        		// Only the exact value "minor" reveals the class code row; once visible,
		        		// validateAllInputs refuses an empty code.
		        		if("minor".equals(userAgeCategory)){
		        			isMinor=true;    
		        			classcodeLayout.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	// Positions 2, 3 and 4 are the staff roles and show the privilege spinner,
		        	// whose choice becomes the permissions value.
		        	if(position==2||position==3||position==4){//teacher/admin/volunteer
		        		findViewById(R.id.linearLayoutStudentName).setVisibility(View.GONE);
		        		findViewById(R.id.layout_privilege).setVisibility(View.VISIBLE);
		        		classcodeLayout.setVisibility(View.GONE);  
		        	} 
		        } 
		        @Override  
		        public void onNothingSelected(AdapterView<?> arg0) { 
		        	Log.d(TAG,"spinner selected: nothing");    
		        }  
		    }); 
			
		}
		
		
		String classphoto = classObj.classphoto;

		// A cached local copy is used if the file exists; otherwise the photo is fetched and no
		// bitmap is set here. A failed decode leaves the layout's default image.
		if (classphoto != null)
		{
			String imgPath;
			File profPic = new File("data/data/com.bralara.classmessenger/saved_images/" + classphoto);
			if (profPic.exists())
			{
				imgPath = "data/data/com.bralara.classmessenger/saved_images/" + classphoto;
				Log.d(TAG, "imgpath:" + imgPath);
				Bitmap btm = BitmapFactory.decodeFile(imgPath);
				if (btm != null)
				{
					classImg.setImageBitmap(btm);
					classImg.setBackgroundColor(android.graphics.Color.TRANSPARENT);
				}
			}
			else
			{
				Log.d(TAG, "imgpath not exist, download from s3:");
				ImageUtils.downloadImgFromS3(classphoto, this);
				classImg.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			}
		}

		classNameLbl.setText(classObj.classname);
		teacherNameLbl.setText(classObj.teachername);

		// classdesc must be non-null; an empty description shows "not provided" instead.
		if (classObj.classdesc.isEmpty())
		{
			classInfoText.setText("not provided");
		}
		else
		{
			classInfoText.setText(classObj.classdesc);
		}

		if (regModeApprove)
		{
			submitButton.setText("Submit");

			pageTitleLbl.setText("Your Information - Apply Now");

		}
		else
		{
			submitButton.setText("Join");

			pageTitleLbl.setText("Your Information - Join Now");

		}
		
		// Prefills with the current user's email; it is sent only if the email switch is on at
		// submit time.
		contactEmail.setText(CMUser.currentUser().email);
		findViewById(R.id.submitButton).setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Disabled before validation to block double submits while the request
						// runs; sendAction and both server callbacks turn it back on when joining
						// fails.
						submitButton.setEnabled(false);
						sendAction();
					}
				});
		
		// Matches the field's visibility to the switch's initial state; the listener below keeps
		// them in step afterwards.
		if(!emailNotificationControl.isChecked()){
			contactEmail.setVisibility(View.GONE);
		}
		emailNotificationControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				if(isChecked){
					contactEmail.setVisibility(View.VISIBLE);
				}
				else{
					contactEmail.setVisibility(View.GONE);
				}
				
			}
		});
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
		protected void sendAction() {
			
			
			// A false result also covers the all-notifications-off dialog, whose OK button calls
			// sendActionCallServer itself.
			if(! validateAllInputs()){
				submitButton.setEnabled(true);
				return;
			}
			
			sendActionCallServer();
		}

			
	private void sendActionCallServer() {
		
		
		params = new HashMap<String, String>();
		params.put("classid", String.valueOf(classObj.classid));
		params.put("userid", String.valueOf(CMUser.currentUser().userid));

		// Push adds 2, email adds 1, and 8 is always added: push only gives 10, both give 11,
		// neither gives 8.
		int notificationvalue = 0;
		if(pushNotificationControl.isChecked()){
			notificationvalue += 2;
		}
		if(emailNotificationControl.isChecked()){
			notificationvalue += 1;
		}
		// default notification bit is always on
		notificationvalue += 8;

		params.put("notification",
				String.valueOf(notificationvalue));

		

		// The code is always read but sent only for minors; everyone else sends an empty
		// shortcode.
		classcode = ((EditText) this.findViewById(R.id.editTextClasscode))
				.getText().toString();

		if(isMinor){
			params.put("shortcode",classcode);
		}
		else
			params.put("shortcode","");
		
		String membersubtype = "";

		String stuname = "";
		int roleIndex = this.roleSpinner.getSelectedItemPosition();
		// Privilege position 0 yields permissions 1; any other position yields 0.
		boolean hasPrivilege = this.privilegeSpinner.getSelectedItemPosition()==0;
		

		int membertype ;
		int permission=0;
		if(hasPrivilege){
			permission = 1;
		}
		
		// Staff roles in both layouts become membertype 1 with subtype "1", "4" or "5". For
		// example, staffroom position 1 and class position 3 both give subtype "4". Students
		// become 4 and parents 3, with the student name attached only for parents.
		if(isJoinSM){
			membertype = 1;
			if(roleIndex==0){
				membersubtype = String.valueOf(1);
			}
			if(roleIndex==1){
				membersubtype = String.valueOf(4);
			}
			if(roleIndex==2){
				membersubtype = String.valueOf(5);
			}
			
		}else if(roleIndex==1){//parent
			membertype = 3;
			stuname = this.studentName.getText().toString();
		}else if(roleIndex==0){//student
			membertype = 4;
		}else{//teacher/admin/volunteer
			membertype = 1;
			if(roleIndex==2){
				membersubtype = String.valueOf(1);
			}
			if(roleIndex==3){
				membersubtype = String.valueOf(4);
			}
			if(roleIndex==4){
				membersubtype = String.valueOf(5);
			}
		}
		
		
		
		params.put("membertype", String.valueOf(membertype));
		params.put("membersubtype",
				membersubtype); 
		params.put("permissions",
				String.valueOf(permission));
		params.put("membername", yourName.getText().toString());
		params.put("studentname", stuname);
		
		
		
		
		// The address is sent only when email notifications are on; otherwise an empty string goes
		// to the server.
		String emailStr = "";
		if(emailNotificationControl.isChecked()){
			emailStr = this.contactEmail.getText().toString().trim();
		}
		params.put("email", emailStr);
		params.put("phone1", "");
		params.put("birthdate", "");

		CMNetworking cmn = new CMNetworking();

		String progDiagMsg=  "Join the Class";
		if(isJoinSM)
			progDiagMsg=  "Join the Staffroom";
		
		// Kept in the shared ApplicationController.progress field so both the success and the
		// error callback can dismiss it.
		ApplicationController.progress =  ProgressDialog.show(JoinClassOpenActivity.this, progDiagMsg, "Joining...",true);


		Log.d(TAG, "join class params:" + params);
		cmn.callServerForObjectWithCallback("joinClass", params, new Response.Listener<Object>()
		{
			@Override
			public void onResponse(Object response)
			{
				if(ApplicationController.progress!=null){
					ApplicationController.progress.dismiss();
				}
				
				
				// A null response is treated as a failure: the user is told to retry and the
				// button is re-enabled.
				if (response == null)
				{
					HelpUtils.showToast("Sorry, please try again later",JoinClassOpenActivity.this);
					submitButton.setEnabled(true);
					return;
				}
				Log.d(TAG, "success joinning class:" + response.toString());
				
				String responseStr = response.toString();
				String classmemberid;
				try
				{	
					submitButton.setEnabled(true);
					// The outcome is read by substring: text containing "error" but not
					// "existingClassMember" is a failure, and its raw text is shown. A hint about
					// the class code follows when the message mentions an invalid shortcode for a
					// minor.
					if ((responseStr.contains("error") && !responseStr.contains("existingClassMember")))
					{
						Log.d(TAG, " joinning class faile due to:" + response.toString());
						HelpUtils.showToast(responseStr,  JoinClassOpenActivity.this);
						if(responseStr.contains("invalid shortcode for minor"))
						{
							HelpUtils.showToast("Please enter a valid Class Code.", JoinClassOpenActivity.this);
						}
						
					}
					else
					{
						Intent intent = new Intent(JoinClassOpenActivity.this, JoinClassApproveEndActivity.class); 
						boolean isExistingMember=false;
						// On "warningExistingMember" the response is parsed as JSON to get the
						// member id. params then gets ignoreExistingMember=1, and both are handed
						// to the end screen along with the existing-member flag.
						if (responseStr.contains("warningExistingMember"))
						{	
							isExistingMember=true;
							JSONObject jObject =  (JSONObject) new JSONTokener(responseStr).nextValue();
							classmemberid=jObject.getString("warningExistingMember");

							params.put("ignoreExistingMember","1");
							intent.putExtra("paramstoserver", params);
							intent.putExtra("classmemberid", classmemberid);
						}
						 
						
						intent.putExtra("regModeApprove", regModeApprove); // if true, need approve; else join instantly
						intent.putExtra("isjoinsm", isJoinSM);
						intent.putExtra("isexistingmember", isExistingMember);
						startActivity(intent);
						finish();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError volleyError)
			{
				if(ApplicationController.progress!=null){
					ApplicationController.progress.dismiss();
				}
				
				// A network or server error re-enables the button and shows a retry message worded
				// for a staffroom or a class.
				submitButton.setEnabled(true);
				VolleyLog.e(TAG, "got error:" + volleyError.getMessage());
	        	if(isJoinSM)
	        		HelpUtils.showToast("Sorry, you cannot join this Staffroom at this time, please try again later.",JoinClassOpenActivity.this);
				else
					HelpUtils.showToast("Sorry, you cannot join this class at this time, please try again later.",JoinClassOpenActivity.this);
				Log.d(TAG, "error:" + volleyError.getMessage());

			}
		}, Object.class);

		
	}
	

	/**
	 * Checks run in order and stop at the first problem: your name, the student name and class
	 * code when their rows are visible, then the email when email notifications are on. Each of
	 * the first three focuses the field and scrolls the form to it. With both notification
	 * switches off, a dialog is shown and false is returned. Its OK button submits directly via
	 * sendActionCallServer and its Cancel button just closes it.
	 */
	public boolean validateAllInputs(){
		String strError = null;
    	
	    if(!HelpUtils.validEditText(yourName)) {
	    	strError =  "Please enter your name.";
	    	yourName.requestFocus();
	    	int x = yourName.getLeft();
		    int y = yourName.getTop();
	    	((ScrollView)findViewById(R.id.scrollView)).scrollTo(x, y);
	    }
	    else if ( findViewById(R.id.linearLayoutStudentName)
	    		.getVisibility()==View.VISIBLE && !HelpUtils.validEditText(this.studentName)) {
	    	strError =  "Please enter the student's name.";
	    	studentName.requestFocus();
	    	int x = studentName.getLeft();
		    int y = studentName.getTop();
	    	((ScrollView)findViewById(R.id.scrollView)).scrollTo(x, y);
	    }
	    else if ( classcodeLayout.getVisibility()==View.VISIBLE && !HelpUtils.validEditText(classcodeInput)) {
	    	strError =  "Please enter the classcode.";
	    	classcodeInput.requestFocus();
	    	int x = classcodeInput.getLeft();
		    int y = classcodeInput.getTop();
	    	((ScrollView)findViewById(R.id.scrollView)).scrollTo(x, y);
	    }
	    else  if (emailNotificationControl.isChecked() && (contactEmail.getText() == null || contactEmail.getText().toString().trim().length() == 0 || !HelpUtils.validateEmail(contactEmail.getText().toString().trim()))) {
	    		strError =  "Please enter a valid email address.";
	    }
	    else if(!emailNotificationControl.isChecked() && !pushNotificationControl.isChecked()){
	    	AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(this);
	    	 myAlertDialog.setMessage("FYI: All notifications are turned off.");
	    	 myAlertDialog.setPositiveButton("Cancel", new DialogInterface.OnClickListener()
	         {
	             @Override
	             public void onClick(DialogInterface dialog, int which)
	             {
	            	 dialog.cancel();
	             }
	         });
	         myAlertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener()
	         {
	             @Override
	             public void onClick(DialogInterface dialog, int which)
	             {
	            	 dialog.cancel();
	            	 sendActionCallServer();
	             }
	         });
	         myAlertDialog.show();
	         return false;
	    }
	    
	    // A non-null message means a field check failed, so it is shown as an alert and submission
	    // stops.
	    if(strError==null){
	    	return true;
	    }
	    else{
			showAlert(strError);
			return false;
	    }
	}
	public void onRadioButtonClicked(View view) {
	    ((RadioButton) view).isChecked();
	    
	    switch(view.getId()) {
	        default:
	            break;
	    }
	}
}
