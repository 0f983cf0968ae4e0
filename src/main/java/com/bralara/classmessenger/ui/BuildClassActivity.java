/*
 * Form for creating a class, or a staffroom when the buildsm extra is true, which relabels the
 * form and hides the parent messaging option. Save runs addClass. With a photo attached, it stores
 * the name and starts the upload through ImageUtils. Otherwise addClassCallServer validates the
 * fields, builds the createClass parameters from the text fields and switches, and calls the
 * server through CMNetworking while a progress dialog shows. The photo button and onActivityResult
 * both go through cameraDialog, and this screen reads the attached image from ImageUtils' static
 * fields.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.cameraDialog;

import java.util.HashMap;

public class BuildClassActivity extends BaseActivity {
			
	private static final String TAG = BuildClassActivity.class.getSimpleName();

	TextView teacherText, terms;
	Switch openRegControl, teacherApprovalControl, parentMessaging;
	CheckBox checkBox;
	Bitmap bitmap;

	int GALLERY_PICTURE = 101;
	int CAMERA_REQUEST = 102;
	
	boolean uploadSucess;
	public ImageButton photoButton;
	public String classPicNameOnS3 = "";
	/**
	 * photoName is sent as classphoto; it stays empty unless addClass found an attached image.
	 */
	public String photoName ="";
	TextView classNameText;
	public boolean isBuildStaffMessenger = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of BuildClassActivity");		
		setContentView(R.layout.activity_buildclass);
		customActionBar(R.layout.abs_buildclass);
	
		classNameText = ((TextView)findViewById(R.id.classNameText));
		teacherText = (TextView) findViewById(R.id.teacherText);
		openRegControl = (Switch) findViewById(R.id.openRegControl);
		teacherApprovalControl = (Switch) findViewById(R.id.teacherApprovalControl);
		parentMessaging = (Switch) findViewById(R.id.switchParentMessaging);
		terms = (TextView)findViewById(R.id.terms);
		checkBox = (CheckBox) findViewById(R.id.checkBox);
		
		photoButton = (ImageButton)findViewById(R.id.photoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An image already attached in ImageUtils opens the dialog with isAddingNew false.
				boolean isAddingNew = true;
				if (ImageUtils.curAttachedImg != null){
					isAddingNew = false;
				}
				cameraDialog.startDialog(BuildClassActivity.this, isAddingNew);
			}
		});
		
		terms.setText(Html.fromHtml("I have read and agreed to the <br> <a href=http://www.brightnote.example/tos>Terms of Service and Privacy Policy</a>"));
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Teacher approval can be toggled only while open registration is on. Switching open
		// registration sets approval to the same state, so turning it on starts with approval on.
		teacherApprovalControl.setClickable(false);
		openRegControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				teacherApprovalControl.setClickable(isChecked);
				teacherApprovalControl.setChecked(isChecked);
			}
		});
		
		findViewById(R.id.parentMessagingHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        Uri adress = Uri.parse("https://www.brightnote.example/how-does-parent-to-parent-messaging-work");
		        Intent browser = new Intent(Intent.ACTION_VIEW, adress);
		        startActivity(browser);
			}
		});
		
		// Staff mode only changes labels and hides parent messaging here; addClassCallServer also
		// sends classtype 2 for it.
		isBuildStaffMessenger = getIntent().getBooleanExtra("buildsm", false);
		if(isBuildStaffMessenger)
		{
			((TextView)findViewById(R.id.textView1)).setText("Build a Staffroom");
			((TextView)findViewById(R.id.textView2)).setText("Information");
			classNameText.setHint("Name your Staffroom");
			teacherText.setHint("Who runs it?");
			((TextView)findViewById(R.id.copy)).setText(getResources().getText(R.string.buildSM_description));
			findViewById(R.id.parentMessagingSwitchGroup).setVisibility(View.GONE);
			}		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
							
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                addClass();
			}
		});

		return true;
	}
	
	protected void addClass(){
        try{
            // With an image attached, only the upload starts here and addClassCallServer is not
            // called in this branch. Any exception from either path is caught and printed, so save
            // then shows nothing.
            if(ImageUtils.curAttachedImgName.isEmpty() == false){
                photoName = ImageUtils.curAttachedImgName;
                ImageUtils.storeAnduploadPhotoToS3(ImageUtils.curAttachedImg, ImageUtils.curAttachedImgName, this, true);
            }
            else{
                addClassCallServer();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
	}
	
	public void addClassCallServer(){
        Boolean isValid = validateTextFields();
		if (isValid) {
            Log.d(TAG, "classPicNameOnS3:" + classPicNameOnS3);
			HashMap<String,String> params = new HashMap<>();
			params.put("classname", classNameText.getText().toString());
			params.put("teachername", teacherText.getText().toString());
			params.put("teacherid", String.valueOf(CMUser.currentUser().userid));
			params.put("classdesc", "");
			params.put("classphoto", photoName);
			// classtype is "2" for a staffroom and "1" for a class; classproperties is "1" only
			// when parent messaging is on.
			params.put("classtype", isBuildStaffMessenger?String.valueOf(2):String.valueOf(1));
			int classProperties = parentMessaging.isChecked() ? 1 : 0;
			params.put("classproperties", String.valueOf(classProperties));
			// registrationmode is "1" for open with approval, "2" for open without approval and
			// "0" for closed. The switches cannot leave approval on with registration closed,
			// because turning open registration off also clears approval.
			if (openRegControl.isChecked() && teacherApprovalControl.isChecked()) {
				params.put("registrationmode", String.valueOf(1));
			} else if (openRegControl.isChecked()) {
				params.put("registrationmode",  String.valueOf(2));
			} else {
				params.put("registrationmode", String.valueOf(0));
				
			}
			// The progress dialog is stored in the static ApplicationController.progress rather
			// than a local, so it outlives this method.
			new CMNetworking(BuildClassActivity.this).callServer(
					"createClass", params);
			if(isBuildStaffMessenger)
			ApplicationController.progress = ProgressDialog.show(BuildClassActivity.this, "Creating Staffroom", "Creating...", true);
			else
			ApplicationController.progress = ProgressDialog.show(BuildClassActivity.this, "Creating Class", "Creating...", true);
		}
	}

	protected boolean validateTextFields() {
		String strError = null;
		// Checks run in the order name, teacher, terms, and trim makes whitespace-only text count
		// as empty. Only the first failure is shown and focused; the terms check moves no focus.
		if (classNameText.getText().toString().trim().length() == 0) {
			strError = "Please enter the name of this class";
            classNameText.requestFocus();
		} else if (teacherText.getText().toString().trim().length() == 0) {
			strError = "Please enter a teacher's name.";
            teacherText.requestFocus();
		} else if (!checkBox.isChecked()) {
			strError = "You must agree to the Terms of Service and Privacy Policy.";
		}

		if (strError != null ) {
			HelpUtils.showToast(strError, this);			
			return false;
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, is also passed to cameraDialog after
		// BaseActivity has seen it.
		super.onActivityResult(requestCode, resultCode, data);
		cameraDialog.handleActivityResult(requestCode, resultCode, data);
	}
}
