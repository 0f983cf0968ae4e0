/*
 * Shows one class member's profile screen and saves it: role, permission level, notification
 * channels, photo, blocking and, when members edit themselves, Do Not Disturb settings. onCreate
 * fills the form from the serialized member in the intent extras, or starts a blank member in add
 * mode when there are none. It then hides or disables controls depending on who is viewing: the
 * viewer's own member type and full-authority bit, whether they edit themselves, and whether the
 * class is a staffroom. On save, validateInputs gates uploadImageAndUpdateServer, which leads to
 * updateServer; that posts addMember or updateMember and may chain a block/unblock call or a Do
 * Not Disturb update across all classes. Most network callbacks dismiss the shared progress dialog
 * held in ApplicationController.progress before acting on the response.
 */
package com.bralara.classmessenger.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;
import com.bralara.classmessenger.util.cameraDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MemberInfoActivity extends BaseActivity{
	private static final String TAG = "MemberInfoActivity";
	/**
	 * Switches mirror bits of the member's notification value: email is bit 1, push bit 2, extra
	 * privacy bit 8, and parent messaging is on when bit 16 is clear.
	 */
	Switch email_switch, push_switch, ex_privacy_switch, parentMessaging, blockMember ;
	Spinner permissionRole, contactRole;
	RelativeLayout parentMessagingSwitchGroup;
	/**
	 * The member being shown; a fresh ClassMember in add mode, otherwise the one passed as
	 * "selectedmember".
	 */
	public ClassMember contactdetail;
	/**
	 * True when the activity was opened with no extras; it hides delete and resend and makes
	 * updateServer call addMember instead of updateMember.
	 */
	boolean addMember = false;
	EditText emailTxt,contactname,studentname;
	LinearLayout studentbox,privilegebox,namebox;
	public ImageButton photoBtn;
	/**
	 * Photo file name sent as the "photo" parameter on save; starts as the member's existing
	 * photo, if any.
	 */
	public String memberPhotoName = "";
	/**
	 * Whether the signed-in member's permissions have bit 1 set; with editingSelf it decides what
	 * the viewer may change.
	 */
	boolean curMemberHasFullAuth = false;
	/**
	 * Set when the current class has classtype 2; the role spinner then lists three staff roles
	 * instead of the parent/non-parent layout.
	 */
	boolean isSM = false;
	boolean editingSelf = false;
	/**
	 * Blocked state when the screen opened; a save only calls block or unblock when the switch
	 * differs from it.
	 */
	boolean memberBlockedByUser = false;
	CMNetworking cmn;

	private Switch switchDndManual, switchDndWeekendsOff, switchDndScheduled;
	private EditText editTextDndStart, editTextDndEnd;
	/**
	 * The original* dates are the schedule loaded from the server, kept so dndSettingsChanged can
	 * tell whether the user altered it.
	 */
	private Date dndScheduleStart, dndScheduleEnd, originalDndScheduleStart, originalDndScheduleEnd;
	private boolean originalDndManual = false, originalDndScheduled = false, originalDndWeekendsOff = false;
	/**
	 * JSON sent as dnd_settings on update, kept so the later all-classes request can reuse the
	 * same string.
	 */
	private String dndSettingsString;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of MemberInfoActivity");
		setContentView(R.layout.activity_member_info);

		customActionBar(R.layout.abs_normal);
		cmn = new CMNetworking(this);

		namebox=(LinearLayout)findViewById(R.id.contactNameLayout);
		contactname=(EditText)findViewById(R.id.txtContactName);
		studentname=(EditText)findViewById(R.id.txtStudentName);
		contactRole=(Spinner)findViewById(R.id.spinner_role);
		permissionRole=(Spinner)findViewById(R.id.spinner_privilege);
		studentbox=(LinearLayout)findViewById(R.id.linearLayoutStudentName);
		privilegebox=(LinearLayout)findViewById(R.id.linearLayoutPrivilege);
		parentMessagingSwitchGroup=(RelativeLayout)findViewById(R.id.parentMessagingSwitchGroup);
		email_switch=(Switch)findViewById(R.id.switch_email);
		push_switch=(Switch)findViewById(R.id.switch_push);
		ex_privacy_switch=(Switch)findViewById(R.id.switch_extraPrivacy);
		parentMessaging=(Switch)findViewById(R.id.switchParentMessaging);
		blockMember=(Switch)findViewById(R.id.switchBlockMember);

		LinearLayout dndContainer = (LinearLayout) findViewById(R.id.dndContainer);
		final LinearLayout dndScheduledContainer = (LinearLayout) findViewById(R.id.dndScheduledContainer);
		switchDndManual = (Switch) findViewById(R.id.switchDndManual);
		switchDndWeekendsOff = (Switch) findViewById(R.id.switchDndWeekendsOff);
		switchDndScheduled = (Switch) findViewById(R.id.switchDndScheduled);
		editTextDndStart = (EditText) findViewById(R.id.editTextDndStart);
		editTextDndEnd = (EditText) findViewById(R.id.editTextDndEnd);

		final TextView noContactText = (TextView) findViewById(R.id.textViewNoContactDevices);
		studentbox.setVisibility(View.GONE);
		// With no extras the screen adds a new member; otherwise it edits the member passed by the
		// caller.
		if(getIntent().getExtras() == null){
			contactdetail = new ClassMember();
			addMember = true;
			findViewById(R.id.btnDelete).setVisibility(View.GONE);
			findViewById(R.id.btnResendInvite).setVisibility(View.GONE);
			ex_privacy_switch.setChecked(false);
		}else{
			findViewById(R.id.textBottom).setVisibility(View.GONE);
			contactdetail = (ClassMember) getIntent().getExtras().getSerializable("selectedmember");
		}

		// class type 2 is a staffroom
		if (ApplicationController.getCurClass() != null  && Integer.valueOf(ApplicationController.getCurClass().classtype) == 2) {
			isSM = true;
		}

		// memberHasFullAuth
		curMemberHasFullAuth =  ApplicationController.getCurClassMember().permissions != null && ((Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) == 1);

		// Compares member ids; in add mode the new ClassMember's id is compared, so editingSelf
		// depends on how ClassMember initialises it.
		editingSelf = ApplicationController.getCurClassMember().classmemberid.equals(contactdetail.classmemberid);

		// When no current class is set, only the member-type check applies, so a non-parent member
		// still has the group hidden.
		if ((ApplicationController.getCurClass() != null && !ApplicationController.getCurClass().parentMessagingEnabled()) || Integer.parseInt(contactdetail.membertype) != 3) {
			// parent messaging only applies to parents in classes that enable it
			parentMessagingSwitchGroup.setVisibility(View.GONE);
		}

		// only other existing members can be blocked
		if (!editingSelf && !addMember) {
			// Only read for other existing members; for self or add mode the flag stays false and
			// the switch is left unchanged.
			memberBlockedByUser = ApplicationController.getCurClassMember().memberHasBeenBlocked(contactdetail.classmemberid);
			blockMember.setChecked(memberBlockedByUser);
		}

		// Integer.valueOf throws if the notification string is null or not numeric, so members
		// must arrive with a numeric value.
		int notivalue = Integer.valueOf(contactdetail.notification);

		// initial values of notification buttons
		parentMessaging.setChecked((notivalue & 16)  != 16);
		ex_privacy_switch.setChecked(((notivalue & 8) == 8));

		// An extra-privacy member seen by someone else gets locked notification switches and a
		// hidden email row; when editing themselves, only the description text is hidden.
		if(ex_privacy_switch.isChecked()){
			if(!editingSelf){
				email_switch.setEnabled(false);
				push_switch.setEnabled(false);
				ex_privacy_switch.setEnabled(false);
				findViewById(R.id.layout_email).setVisibility(View.GONE);
			}else{
				findViewById(R.id.textViewExtraPrivacyDesc).setVisibility(View.GONE);
			}

		}else{
			findViewById(R.id.textViewExtraPrivacyDesc).setVisibility(View.GONE);
		}

		Button saveBtn = (Button) findViewById(R.id.btnSave);
		 
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(validateInputs()){
					uploadImageAndUpdateServer();
				}
			}
		});

		int membertype = Integer.valueOf(ApplicationController.getCurClassMember().membertype);
		// A null permission string is replaced with "0" on the shared current member, so the
		// Integer.valueOf below cannot fail.
		if(ApplicationController.getCurClassMember().permissions == null ){
			ApplicationController.getCurClassMember().permissions = "0";
		}
		int permission = Integer.valueOf(ApplicationController.getCurClassMember().permissions);

		// Resend invite and the bottom text stay visible only for a type 1 viewer whose
		// permissions have bit 1 set; later code may still hide them.
		if (membertype!=1  ||  ((permission & 1)!=1)){
			findViewById(R.id.btnResendInvite).setVisibility(View.GONE);
			findViewById(R.id.textBottom).setVisibility(View.GONE);
		}

		// member types: 1 = teacher/admin/volunteer, 3 = parent, 4 = non-parent
		final int selectedMemberType = Integer.valueOf(contactdetail.membertype);
		if(selectedMemberType == 1){
			studentbox.setVisibility(View.GONE);

			// Privilege spinner position 0 means full authority (permissions "1"); any other value
			// selects position 1.
			if(contactdetail.permissions.equals("1")){
				permissionRole.setSelection(0);
			}else{
				permissionRole.setSelection(1);
			}
		}
		else if(selectedMemberType == 3 ){
			privilegebox.setVisibility(View.GONE);
			((EditText)findViewById(R.id.txtStudentName)).setText(contactdetail.studentname);
		}
		else if(selectedMemberType == 4 ){
			studentbox.setVisibility(View.GONE);
			privilegebox.setVisibility(View.GONE);
		}

		// The checks below also run when the spinner is set in code, and each one undoes a
		// forbidden choice by setting the other position again.
		permissionRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(!addMember ){
					// Stops members without full authority from choosing full authority for
					// themselves; the toast wording depends on isSM.
					if( (position == 0) && contactdetail.permissions.equals("0") && editingSelf ){
                        if (isSM)
							HelpUtils.showToast("Sorry, you cannot grant yourself Full Authority. Please contact the Teacher who runs this Staffroom to make the change", MemberInfoActivity.this);
						else
							HelpUtils.showToast("Sorry, you cannot grant yourself Full Authority. Please contact the Teacher who runs this class to make the change", MemberInfoActivity.this);
						permissionRole.setSelection(1);
					}else if((position == 1) && contactdetail.permissions.equals("1") && HelpUtils.onlyOneTAVwithFullAuthorityInClass() && Integer.valueOf(contactdetail.status) != 3) {
						HelpUtils.showToast("There must be one person with Full Authority in every class", MemberInfoActivity.this);
						permissionRole.setSelection(0);
					}

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Staffroom roles map to membertype 1 with positions 0, 1 and 2; updateServer turns these
		// into subtypes 1, 4 and 5.
		if (isSM) {
			final ArrayList<String> itemList = new ArrayList<>();
			itemList.add("Teacher");
			itemList.add("Administrator");  
			itemList.add("Volunteer");

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, itemList);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			contactRole.setAdapter(spinnerArrayAdapter);

			contactRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Staffroom roles never need a student name; the privilege row shows only for
					// self-editing or full-authority viewers.
					studentbox.setVisibility(View.GONE);

					if(editingSelf || curMemberHasFullAuth){
						privilegebox.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		else {
			contactRole.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
					// An age category of "minor" saved in shared preferences marks the signed-in
					// user as under 13; a missing value counts as not minor.
					String userAgeCategory = new SharedPreferenceManager(MemberInfoActivity.this).getPref("userAgeCategory");
					boolean isMinor = false;
					if(userAgeCategory != null){
						if(userAgeCategory.equals("minor")) {
							isMinor = true;
						}
					}
					// A minor editing their own non-parent record cannot pick another role; the
					// spinner goes back to the position that Constants maps from their current
					// member type.
					if (editingSelf && !addMember && isMinor && selectedMemberType == 4 && position != 0) {
						HelpUtils.showToast("Sorry. You registered in our system as being under 13 years old. Only a Teacher can change your role. Please contact them to make this change.", MemberInfoActivity.this);
						contactRole.setSelection(Constants.getSpinnerPositionByMemberType.get(selectedMemberType));
					} else {

						// A full-authority viewer changing a minor non-parent's role gets a
						// warning; OK keeps the new role, Cancel restores the old spinner
						// position.
						if (curMemberHasFullAuth && !editingSelf && !addMember && contactdetail.age_category.equals("minor") && selectedMemberType == 4 && position != 0) {
							AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MemberInfoActivity.this);
							myAlertDialog.setTitle("Registered Minor");
							myAlertDialog.setMessage("This member is registered as being under 13 years old.  By clicking OK, you will change their role and make them an adult in our system.");
							myAlertDialog.setPositiveButton("OK", null);

							myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									contactRole.setSelection(Constants.getSpinnerPositionByMemberType.get(selectedMemberType));


								}
							});

							myAlertDialog.show();
						}

						// Positions 2 to 4 are teacher-type roles. They are allowed for
						// full-authority viewers, in add mode, or when the member is already type
						// 1; otherwise the choice is reverted and handling stops.
						if (position == 2 || position == 3 || position == 4) {
							if (curMemberHasFullAuth || addMember || (selectedMemberType != 3 && selectedMemberType != 4)) {
								studentbox.setVisibility(View.GONE);

								if (editingSelf || curMemberHasFullAuth) {
									privilegebox.setVisibility(View.VISIBLE);
								}
							} else {
								HelpUtils.showToast("Sorry. You cannot change your role like that. Please contact the Teacher and request the change.", MemberInfoActivity.this);
								contactRole.setSelection(Constants.getSpinnerPositionByMemberType.get(selectedMemberType));
								return;
							}
						}
						// Position 1 is the parent role: it needs a student name and has no
						// privilege row, and it may show the parent messaging switch.
						if (position == 1) {
							privilegebox.setVisibility(View.GONE);
							studentbox.setVisibility(View.VISIBLE);

							if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled() && (editingSelf || curMemberHasFullAuth)) {
								parentMessagingSwitchGroup.setVisibility(View.VISIBLE);
							}
						} else {
							parentMessagingSwitchGroup.setVisibility(View.GONE);
						}

						// Position 0 is the non-parent role, which needs neither a student name
						// nor a privilege level.
						if (position == 0) {
							studentbox.setVisibility(View.GONE);
							privilegebox.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
		}

		// Puts the spinner on the member's saved role after the listeners are attached, so the
		// role listener also adjusts the visible boxes for it. Teacher-type members are placed by
		// subtype, others by member type.
		if(!addMember){
			if (isSM)
				contactRole.setSelection(Constants.getSpinnerPositionByMemberSubTypeForSM.get(Integer.valueOf(contactdetail.membersubtype)));
			else
				if (Integer.valueOf(contactdetail.membertype) == 1)
					contactRole.setSelection(Constants.getSpinnerPositionByMemberSubType.get(Integer.valueOf(contactdetail.membersubtype)));
				else
					contactRole.setSelection(Constants.getSpinnerPositionByMemberType.get(Integer.valueOf(contactdetail.membertype)));
		}

		contactname.setText(contactdetail.fullname);


		emailTxt = (EditText)findViewById(R.id.txt_email);
		emailTxt.setText(contactdetail.email);

		findViewById(R.id.textViewWhatis).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri adress = Uri.parse("https://www.help-center.example/faqs/what-is-extra-privacy/");
				Intent browser = new Intent(Intent.ACTION_VIEW, adress);
				startActivity(browser);
			}
		});

		findViewById(R.id.parentMessagingHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Uri adress = Uri.parse("https://www.help-center.example/how-does-parent-to-parent-messaging-work");
				Intent browser = new Intent(Intent.ACTION_VIEW, adress);
				startActivity(browser);
			}
		});

		// Full-authority viewers get a notice for existing members with no contact devices; a
		// stored phone1 gets the text-messaging message, otherwise the notice opens a help page.
		if (curMemberHasFullAuth && !addMember && contactdetail.memberHasNoContactDevices())
		{
			if (contactdetail.phone1 != null && contactdetail.phone1.length() > 0)
				noContactText.setText("* This Member was using text messaging which is no longer supported.  Please add an email address for them or click 'Resend welcome message' so they can create an account.");
			else {
				noContactText.setClickable(true);
				noContactText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri adress = Uri.parse("http://www.help-center.example/faqs/what-does-member-has-no-contact-information-mean/");
						Intent browser = new Intent(Intent.ACTION_VIEW, adress);
						startActivity(browser);
					}
				});
			}
			noContactText.setVisibility(View.VISIBLE);			
		}
		// A member with userid 0 cannot have push notifications turned on from this screen.
		if(contactdetail.userid == 0){
			push_switch.setEnabled(false);
		}

		email_switch.setChecked((notivalue & 1) == 1);
		push_switch.setChecked((notivalue & 2) == 2);
		// The email field is shown only while email notifications are on, both at start and
		// through the listener below.
		if(!email_switch.isChecked()){
			emailTxt.setVisibility(View.GONE);
		}

		email_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {									
					emailTxt.setVisibility(View.VISIBLE);														
				}else{
					emailTxt.setVisibility(View.GONE);
				}
			}
		});		

		findViewById(R.id.btnResendInvite).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

				// An invite needs the email switch on or a phone1 of at least 7 characters; with
				// email on, the address must also be present and valid.
				if(!email_switch.isChecked() && (contactdetail.phone1 == null || contactdetail.phone1.length() < 7)){
					HelpUtils.showToast("An invitation cannot be sent unless an email address is provided", MemberInfoActivity.this);
				}else {
					if (email_switch.isChecked()) {
						if (emailTxt.getText().toString().isEmpty()) {
							HelpUtils.showToast("Please enter an email address.", MemberInfoActivity.this);
							return;
						}

						if (!HelpUtils.validateEmail(emailTxt.getText().toString())) {
							HelpUtils.showToast("Please enter a valid email address.", MemberInfoActivity.this);
							return;
						}

					}

					Intent intent = new Intent(MemberInfoActivity.this, ReInviteMessage.class);
					intent.putExtra("classmemberids", contactdetail.classmemberid);
					// Flags the invite screen to show its message when email is off and a phone
					// number is on file.
					if(!email_switch.isChecked() && contactdetail.phone1 != null && contactdetail.phone1.length() > 1){
						intent.putExtra("com.bralara.classmessenger.show_message",true);
					}
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// only existing members with status 0 can be removed
		if(!addMember && Integer.valueOf(contactdetail.status) == 0){

			findViewById(R.id.btnDelete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String alertTitle = "Remove Class Member";
					String alertMessage = "Are you sure you want to remove this member from the class?";

					if (editingSelf){
						if (isSM) {
							// building popup box
							alertTitle = "Leave the Staffroom";
							alertMessage = "Are you sure you want to remove yourself from the Staffroom?";

							// When the leaving member is the only one with full authority, the
							// warning says the whole staffroom or class will be deleted.
							if(HelpUtils.onlyOneTAVwithFullAuthorityInClass() && ((Integer.valueOf(contactdetail.permissions) & 1) == 1)){
								alertMessage = "Warning: All members of the Staffroom will be removed and the Staffroom deleted";
							}
						} else {
							// building popup box
							alertTitle = "Leave the Class";
							alertMessage = "Are you sure you want to remove yourself from the class?";

							if(HelpUtils.onlyOneTAVwithFullAuthorityInClass() && ((Integer.valueOf(contactdetail.permissions) & 1) == 1)){
								alertMessage = "Warning: All members of the class will be removed and the class deleted";
							}
						}
					} else if (isSM)
					{
						alertTitle = "Remove Staffroom Member";
						alertMessage = "Are you sure you want to remove this member from the Staffroom?";
					}

					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(MemberInfoActivity.this);
					myAlertDialog.setTitle(alertTitle);
					myAlertDialog.setMessage(alertMessage);
					myAlertDialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0,
								int arg1) {
							return;
						}
					});

					myAlertDialog.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0,
								int arg1) {
							try {

								// Only the member id is sent; the response is treated as an error
								// whenever its text contains "error", and that text is shown as
								// is.
								final HashMap<String, String> params = new HashMap<>();
								params.put("classmemberid", contactdetail.classmemberid);
								cmn.callServerForObjectWithCallback(
										"removeMember", params,
										new Response.Listener<Object>() {

											@Override
											public void onResponse(Object response) {
												if(ApplicationController.progress!= null){
													ApplicationController.progress.dismiss();
												}
												if(response == null){
													HelpUtils.showToast("Sorry, please try again later", MemberInfoActivity.this);
													return;
												}

												String responseStr = response.toString();
												try {

													if(responseStr.contains("error")){
														HelpUtils.showToast(responseStr, MemberInfoActivity.this);
													}else{
														// A member who removed themselves is sent to
														// CMClassActivity before this screen closes, since
														// they no longer belong to the class.
														if (editingSelf) {
															Intent intent = new Intent(MemberInfoActivity.this, CMClassActivity.class);
															startActivity(intent);
														}
														MemberInfoActivity.this.finish();
													}
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
										},
										new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												if(ApplicationController.progress!= null){
													ApplicationController.progress.dismiss();
												}
												VolleyLog.e(TAG, "got error:"+error.getMessage());
												HelpUtils.showToast("Sorry, you cannot delete this classmember at this time, please try again later.", MemberInfoActivity.this);
											}
										}, Object.class);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

					myAlertDialog.show();

				}
			});

		}else{

			findViewById(R.id.btnDelete).setVisibility(View.GONE);

		}
		photoBtn = (ImageButton) findViewById(R.id.photoButton);
		// Assumes photo is non-null. A cached image under saved_images is decoded and shown;
		// otherwise ImageUtils is asked to download it with this activity.
		if(!contactdetail.photo.isEmpty()){
			memberPhotoName = contactdetail.photo;
			File file = new File("data/data/com.bralara.classmessenger/saved_images/"+contactdetail.photo);
			if(file.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile("data/data/com.bralara.classmessenger/saved_images/"+contactdetail.photo);
				if(bitmap != null){
					photoBtn.setImageBitmap(bitmap);
				}
			}else{
				ImageUtils.downloadImgFromS3(contactdetail.photo, this);
			}
		}

		photoBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The dialog is told whether the member has no photo yet, judged from the trimmed
				// memberPhotoName.
				cameraDialog.startDialog(MemberInfoActivity.this, memberPhotoName.trim().isEmpty());
			}
		});

		// Viewers who are neither the member nor full-authority get a read-only view with
		// notification, privacy, privilege and admin actions hidden. Because this runs after the
		// earlier code, it overrides any visibility set above.
		if (!editingSelf && !curMemberHasFullAuth) {
			findViewById(R.id.linearLayoutPrivilege).setVisibility(View.GONE);
			findViewById(R.id.layout_extraPrivacy).setVisibility(View.GONE);
			findViewById(R.id.textViewExtraPrivacyDesc).setVisibility(View.GONE);
			findViewById(R.id.parentMessagingSwitchGroup).setVisibility(View.GONE);
			findViewById(R.id.textView2).setVisibility(View.GONE);//"notification"
			findViewById(R.id.emailNotificationContainer).setVisibility(View.GONE);
			findViewById(R.id.layout_email).setVisibility(View.GONE);
			findViewById(R.id.pushNotificationContainer).setVisibility(View.GONE);
			findViewById(R.id.textBottom).setVisibility(View.GONE);
			findViewById(R.id.btnResendInvite).setVisibility(View.GONE);
			findViewById(R.id.btnDelete).setVisibility(View.GONE);
			findViewById(R.id.photoButton).setEnabled(false);
			findViewById(R.id.txtContactName).setEnabled(false);
			findViewById(R.id.spinner_role).setEnabled(false);
			findViewById(R.id.txtStudentName).setEnabled(false);
		} else if (editingSelf) {
			findViewById(R.id.blockMemberSwitchGroup).setVisibility(View.GONE);
			findViewById(R.id.btnResendInvite).setVisibility(View.GONE);
		}

		// Do Not Disturb can be set only for yourself; for everyone else the whole container is
		// hidden.
		if(editingSelf){
			findViewById(R.id.dndHelp).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Uri adress = Uri.parse("https://www.help-center.example/faqs/do-you-have-an-office-hours-or-do-not-disturb-feature/");
					Intent browser = new Intent(Intent.ACTION_VIEW, adress);
					startActivity(browser);
				}
			});

			// scheduled DND
			dndScheduledContainer.setVisibility(View.GONE);
			switchDndScheduled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						dndScheduledContainer.setVisibility(View.VISIBLE);
					} else {
						dndScheduledContainer.setVisibility(View.GONE);
					}
				}
			});

			editTextDndStart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					LayoutInflater layoutInflater = LayoutInflater.from(MemberInfoActivity.this);
					final View alertDateTimePicker = layoutInflater.inflate(R.layout.alert_date_time_picker, null);
					alertDateTimePicker.findViewById(R.id.datePicker).setVisibility(View.GONE);
					final TimePicker timePicker = (TimePicker) alertDateTimePicker.findViewById(R.id.timePicker);

					// The picker starts at the chosen start time, or at the current time if none
					// has been picked or loaded yet.
					Calendar calendar = Calendar.getInstance();
					if (dndScheduleStart != null)
						calendar.setTime(dndScheduleStart);
					timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
					timePicker.setIs24HourView(false);

					AlertDialog.Builder dateTimeAlertDialog = new AlertDialog.Builder(MemberInfoActivity.this);
					dateTimeAlertDialog.setView(alertDateTimePicker);
					dateTimeAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int minute = timePicker.getCurrentMinute();
							int hour = timePicker.getCurrentHour();

							// Only hour and minute matter: the date is today and seconds and
							// milliseconds are zeroed, so validation and change checks compare
							// hour and minute alone.
							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, hour);
							cal.set(Calendar.MINUTE, minute);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							dndScheduleStart = cal.getTime();
							updateDndScheduleStartDateDisplay();
						}
					});
					dateTimeAlertDialog.setNegativeButton("Cancel", null);
					dateTimeAlertDialog.show();
				}
			});
			editTextDndEnd.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutInflater layoutInflater = LayoutInflater.from(MemberInfoActivity.this);
					final View alertDateTimePicker = layoutInflater.inflate(R.layout.alert_date_time_picker, null);
					alertDateTimePicker.findViewById(R.id.datePicker).setVisibility(View.GONE);
					final TimePicker timePicker = (TimePicker) alertDateTimePicker.findViewById(R.id.timePicker);

					// Same as the start picker, but for the end time.
					Calendar calendar = Calendar.getInstance();
					if (dndScheduleEnd != null)
						calendar.setTime(dndScheduleEnd);
					timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
					timePicker.setIs24HourView(false);

					AlertDialog.Builder dateTimeAlertDialog = new AlertDialog.Builder(MemberInfoActivity.this);
					dateTimeAlertDialog.setView(alertDateTimePicker);
					dateTimeAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int minute = timePicker.getCurrentMinute();
							int hour = timePicker.getCurrentHour();

							Calendar cal = Calendar.getInstance();
							cal.set(Calendar.HOUR_OF_DAY, hour);
							cal.set(Calendar.MINUTE, minute);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							dndScheduleEnd = cal.getTime();
							updateDndScheduleEndDateDisplay();
						}
					});
					dateTimeAlertDialog.setNegativeButton("Cancel", null);
					dateTimeAlertDialog.show();
				}
			});

			// dnd_settings is a JSON string; a missing key counts as off, and a JSON error leaves
			// the switches in their default state.
			if (contactdetail.dnd_settings != null && contactdetail.dnd_settings.length() > 0) {
				try {
					JSONObject dndSettings = new JSONObject(contactdetail.dnd_settings);
					switchDndManual.setChecked(dndSettings.has("dndManual") && dndSettings.getBoolean("dndManual"));
					switchDndWeekendsOff.setChecked(dndSettings.has("dndWeekendsOff") && dndSettings.getBoolean("dndWeekendsOff"));
					switchDndScheduled.setChecked(dndSettings.has("dndScheduled") && dndSettings.getBoolean("dndScheduled"));

					// Snapshot of the loaded flags for dndSettingsChanged, taken before the user
					// can touch the switches.
					originalDndManual = switchDndManual.isChecked();
					originalDndWeekendsOff = switchDndWeekendsOff.isChecked();
					originalDndScheduled = switchDndScheduled.isChecked();

					// Start and end are read only when the schedule flag is on; otherwise they
					// stay null until picked.
					if (switchDndScheduled.isChecked()) {
						if (dndSettings.has("dndScheduleStart")) {
							// Stored times are UTC; display uses the device zone, so a stored
							// 22:00:00 shows as 10:00 PM at UTC and 5:00 PM at UTC-5. A parse
							// failure leaves that time unset.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							try {
								dndScheduleStart = simpleDateFormat.parse(dndSettings.getString("dndScheduleStart"));
								originalDndScheduleStart = simpleDateFormat.parse(dndSettings.getString("dndScheduleStart"));
								updateDndScheduleStartDateDisplay();
							} catch (ParseException e) {

							}
						}
						if (dndSettings.has("dndScheduleEnd")) {
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							try {
								dndScheduleEnd = simpleDateFormat.parse(dndSettings.getString("dndScheduleEnd"));
								originalDndScheduleEnd = simpleDateFormat.parse(dndSettings.getString("dndScheduleEnd"));
								updateDndScheduleEndDateDisplay();
							} catch (ParseException e) {

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else{
			dndContainer.setVisibility(View.GONE);
		}

}
	@Override
	public void onResume() {
		super.onResume();

		if (ApplicationController.getCurClassMember() == null) {
			ApplicationController.setCurClassMember(ApplicationController.getCurClassMember());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The custom action bar's back button is wired here and closes the screen like Cancel.
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		return true;
	}

	/**
	 * With no image attached the update goes straight to updateServer; otherwise the stored image
	 * and memberPhotoName are passed to ImageUtils along with this activity.
	 */
	private void uploadImageAndUpdateServer() {

		if (ImageUtils.curAttachedImgName.isEmpty()) {
			updateServer();
		}else {
			// upload the pic to S3 and then update server
			ImageUtils.storeAnduploadPhotoToS3(ImageUtils.curAttachedImg, memberPhotoName, this, false);
		}
	}

	/**
	 * Sends the viewer's own id and the target's id. Both calls share one success listener that
	 * saves the returned blocked list on the current member and then closes the screen, even if
	 * the response had an error or no list.
	 */
	private void blockOrUnblockMember() {
		HashMap<String, String> params = new HashMap<>();
		params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
		params.put("blockcmid", contactdetail.classmemberid);

		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(ApplicationController.progress!= null){
					ApplicationController.progress.dismiss();
				}

				try {
					JSONObject jsonResponse = new JSONObject(response);

					if (jsonResponse.has("error")) {
						CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), MemberInfoActivity.this);
					} else if (jsonResponse.has("blockedmembers")) {
						// keep local copy of blocked list up to date
						String updatedBlockedMembers = jsonResponse.getString("blockedmembers");
						ApplicationController.getCurClassMember().blockedmembers = updatedBlockedMembers;
					}
				} catch (JSONException e) {}

				MemberInfoActivity.this.finish();
			}
		};

		// Calls the server only when the switch differs from the state at open; if both match,
		// neither branch runs and nothing is sent.
		if (memberBlockedByUser && !blockMember.isChecked()) {
			ApplicationController.progress = ProgressDialog.show(MemberInfoActivity.this, "Unblocking Member", "unblocking...", true);
			cmn.unblockClassMember(params,
					successListener,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if(ApplicationController.progress!= null){
								ApplicationController.progress.dismiss();
							}
							HelpUtils.showToast("We cannot unblock the member at this time. Please try again later or check your connection settings.",
									MemberInfoActivity.this);
						}
					});
		}
		else if (!memberBlockedByUser && blockMember.isChecked()){
			ApplicationController.progress = ProgressDialog.show(MemberInfoActivity.this, "Blocking Member", "blocking...", true);
			cmn.blockClassMember(params,
					successListener,
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if(ApplicationController.progress!= null){
								ApplicationController.progress.dismiss();
							}
							HelpUtils.showToast("We cannot block the member at this time. Please try again later or check your connection settings.",
									MemberInfoActivity.this);
						}
					});
		}
	}

	/**
	 * Viewers who are neither the member nor full-authority can only change the block switch, so
	 * only that is sent. Otherwise the whole form is posted as addMember or updateMember.
	 */
	public void updateServer() {
		try {
			if (!editingSelf && !curMemberHasFullAuth) {
				if ((memberBlockedByUser && !blockMember.isChecked()) || (!memberBlockedByUser && blockMember.isChecked())) {
					blockOrUnblockMember();
				} else
					finish();
			}

			else {
				// Rebuilds the notification bits. Example: push on, email off, extra privacy on,
				// parent messaging off gives 2|8|16 = 26.
				int i1 = (push_switch.isChecked() ? 2 : 0) | (email_switch.isChecked() ? 1 : 0);
				int i2 = (ex_privacy_switch.isChecked() ? 8 : 0) | 0;
				int i3 = (parentMessaging.isChecked() ? 0 : 16);
				String notification = String.valueOf((i1 | i2 | i3));

				String membertype;
				String membersubtype = "0";
				int permission = 0;
				// Outside staffrooms the role position maps as 0 non-parent (type 4), 1 parent
				// (type 3), and 2, 3, 4 teacher-type (type 1) with subtypes 1, 4, 5.
				int type1 = contactRole.getSelectedItemPosition();
				String studentName = "";

				// permissions job title can be define for each teacher in the class
				if (isSM) {
					membertype = String.valueOf(1);

					if (type1 == 0) {
						membersubtype = String.valueOf(1);
					}
					if (type1 == 1) {
						membersubtype = String.valueOf(4);
					}
					if (type1 == 2) {
						membersubtype = String.valueOf(5);
					}

					// Privilege position 0 saves permissions 1 (full authority); position 1 saves
					// 0.
					int permissions = ((Spinner) findViewById(R.id.spinner_privilege))
							.getSelectedItemPosition();

					if (permissions == 0) {
						permission = 1;
					} else if (permissions == 1) {
						permission = 0;
					}
				}
				else if (type1 == 1)
				{
					// parent
					membertype = String.valueOf(3);
					studentName = ((EditText) findViewById(R.id.txtStudentName)).getText().toString().trim();

				} else if (type1 == 0) {

					// non-parent
					membertype = String.valueOf(4);

				} else {

					membertype = String.valueOf(1);

					// permissions job title can be define for each teacher in the class
					if (type1 == 2) {
						membersubtype = String.valueOf(1);
					}
					if (type1 == 3) {
						membersubtype = String.valueOf(4);
					}
					if (type1 == 4) {
						membersubtype = String.valueOf(5);
					}

					int permissions = ((Spinner) findViewById(R.id.spinner_privilege))
							.getSelectedItemPosition();

					if (permissions == 0) {
						permission = 1;
					} else if (permissions == 1) {
						permission = 0;
					}
				}

				HashMap<String, String> params = new HashMap<>();
				params.put("membername", contactname.getText().toString().trim());
				params.put("membertype", String.valueOf(membertype));
				params.put("membersubtype", String.valueOf(membersubtype));
				params.put("permissions", String.valueOf(permission));
				params.put("notification", notification);
				// The address is sent only when email notifications are on; otherwise an empty
				// string is sent.
				params.put("email", email_switch.isChecked() ? emailTxt.getText().toString()
						.trim() : "");
				params.put("photo", memberPhotoName);
				params.put("studentname", studentName);
				params.put("birthdate", "");

				// For add new classmember

				if (addMember) {
					// Without a current class there is no classid to send, so nothing is posted
					// and the screen stays open.
					if (ApplicationController.getCurClass() == null) {
						HelpUtils.showToast("Cannot add classmember.", this);
					} else {
						params.put("classid", ApplicationController.getCurClass().classid);

						ApplicationController.progress = ProgressDialog.show(MemberInfoActivity.this,
								"Add New Member", "adding...", true);
						cmn.callServerForObjectWithCallback(
								"addMember", params,
								new Response.Listener<Object>() {

									@Override
									public void onResponse(Object response) {
										if (ApplicationController.progress != null) {
											ApplicationController.progress.dismiss();
										}
										if (response == null) {
											HelpUtils.showToast("Sorry, please try again later", MemberInfoActivity.this);
											return;
										}
										String responseStr = response.toString();
										try {

											if (responseStr.contains("error")) {
												HelpUtils.showToast(responseStr, MemberInfoActivity.this);
											} else {
												finish();
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								},
								new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										if (ApplicationController.progress != null) {
											ApplicationController.progress.dismiss();
										}
										VolleyLog.e(TAG, "got error:" + error.getMessage());
										HelpUtils.showToast("Sorry, you cannot add a classmember at this time, please try again later.", MemberInfoActivity.this);
									}
								}, Object.class);
					}

				}// For update classmember
				else {

					params.put("classmemberid", contactdetail.classmemberid);

					// Only self-edits send dnd_settings, holding the three flags plus optional
					// offset and schedule fields.
					if (editingSelf) {
						JSONObject dndSettings = new JSONObject();
						dndSettings.put("dndManual", switchDndManual.isChecked());
						dndSettings.put("dndWeekendsOff", switchDndWeekendsOff.isChecked());
						dndSettings.put("dndScheduled", switchDndScheduled.isChecked());

						if (switchDndWeekendsOff.isChecked()) {
							Calendar cal = Calendar.getInstance();
							// The device's current UTC offset is sent in minutes; at UTC-5 that is
							// -18000000 ms, which gives -300.
							dndSettings.put("tzOffsetMinutes", TimeUnit.MINUTES.convert(cal.getTimeZone().getOffset(cal.getTime().getTime()), TimeUnit.MILLISECONDS));
						}

						if (switchDndScheduled.isChecked()) {
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

							// validateInputs has already required both times when scheduling is
							// on, so neither date is null here.
							dndSettings.put("dndScheduleStart", simpleDateFormat.format(dndScheduleStart));
							dndSettings.put("dndScheduleEnd", simpleDateFormat.format(dndScheduleEnd));
						}

						dndSettingsString = dndSettings.toString();
						params.put("dnd_settings", dndSettingsString);
					}

					ApplicationController.progress = ProgressDialog.show(MemberInfoActivity.this, "Update Member", "updating...", true);
					cmn.callServerForStringWithCallback(
							"updateMember", params,
							new Response.Listener<String>() {

								@Override
								public void onResponse(String response) {
									if (ApplicationController.progress != null) {
										ApplicationController.progress.dismiss();
									}
									if (response == null) {
										HelpUtils.showToast("Sorry, please try again later", MemberInfoActivity.this);
									}
									try {

										if (response.contains("error")) {
											HelpUtils.showToast(response , MemberInfoActivity.this);
										} else {
											// A self-edit copies the returned notification and
											// dnd_settings onto the shared current member so the
											// rest of the app sees the new values.
											if (editingSelf) {
												Gson gson = new Gson();
												final ClassMember classMemberResponse = gson.fromJson(response, ClassMember.class);

												ApplicationController.getCurClassMember().notification = classMemberResponse.notification;
												ApplicationController.getCurClassMember().dnd_settings = classMemberResponse.dnd_settings;
												// Members in more than one class who changed Do Not
												// Disturb are asked whether to apply the same JSON
												// to all their classes; each answer ends by closing
												// the screen.
												if (classMemberResponse.has_multiple_classes && dndSettingsChanged()) {
													AlertDialog.Builder alertDialog = new AlertDialog.Builder(MemberInfoActivity.this);
													alertDialog.setMessage("Would you like to apply these Do Not Disturb changes to all your existing Classes?");
													alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															ApplicationController.progress = ProgressDialog.show(MemberInfoActivity.this, "Update Classes", "updating...", true);
															HashMap<String, String> params = new HashMap<String, String>();
															params.put("dnd_settings", dndSettingsString);
															params.put("userid", String.valueOf(classMemberResponse.userid));
															// The all-classes request reuses dndSettingsString
															// and the user id from the update response; on
															// success the screen closes.
															cmn.setDNDForAllClasses(params, new Response.Listener<String>() {
																@Override
																public void onResponse(String response) {
																	finish();
																}
															}, new Response.ErrorListener() {
																@Override
																public void onErrorResponse(VolleyError error) {
																	if (ApplicationController.progress != null) {
																		ApplicationController.progress.dismiss();
																	}

																	Crashlytics.log("setDNDForAllClasses got error:" + error.getMessage());
																	HelpUtils.showToast("We are unable to update the information at this time. Please try again later or check your connection settings.", MemberInfoActivity.this);
																}
															});
														}
													});

													alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															finish();
														}
													});
													alertDialog.show();
												} else {
													finish();
												}
											} else if ((!editingSelf && memberBlockedByUser && !blockMember.isChecked())
													|| (!memberBlockedByUser && blockMember.isChecked())) {
												blockOrUnblockMember();
											} else
												finish();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							},
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (ApplicationController.progress != null) {
										ApplicationController.progress.dismiss();
									}
									VolleyLog.e(TAG, "got error:" + error.getMessage());
									HelpUtils.showToast("Sorry, you cannot update this classmember at this time, please try again later.", MemberInfoActivity.this);
								}
							}
					);
				}
			}
		}catch (Exception e){
			e.printStackTrace();

		}

	}

	/**
	 * Returns true only when every check passes. With both notification channels off it returns
	 * false but shows a notice whose "Ok" button carries on with the save; its "Cancel" button
	 * just closes the notice.
	 */
	public boolean validateInputs() {
		if (contactname.getText().toString().isEmpty()) {
			HelpUtils.showToast("Please enter a name.", this);

		} else if (studentbox.getVisibility()==View.VISIBLE && studentname != null
				&& studentname.getText().toString().trim().isEmpty()) {
			HelpUtils.showToast("Please enter student name.", this);

		} else if (!email_switch.isChecked() && !push_switch.isChecked()) {
			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setMessage("FYI: All notifications are turned off.");
			confirm.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					uploadImageAndUpdateServer();
				}
			});
			confirm.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			confirm.show().show();
		} else {
			if (email_switch.isChecked()) {
				if (emailTxt.getText().toString().isEmpty()) {
					HelpUtils.showToast("Please enter an email address.", this);
					return false;
				}

				if (!HelpUtils.validateEmail(emailTxt.getText().toString())) {
					HelpUtils.showToast("Please enter a valid email address.", this);
					return false;
				}
			}
			// A self-edit with scheduling on needs both times, and they must differ.
			if (editingSelf && switchDndScheduled.isChecked()) {
				if (dndScheduleStart == null || dndScheduleEnd == null) {
					HelpUtils.showToast("Enter Do Not Disturb start and end time.", this);
					return false;
				}
				Calendar startCal = Calendar.getInstance();
				startCal.setTime(dndScheduleStart);
				Calendar endCal = Calendar.getInstance();
				endCal.setTime(dndScheduleEnd);

				// Both dates carry the day they were picked or loaded, so only hour and minute are
				// compared; 9:00 PM against 9:00 PM is rejected.
				if (endCal.get(Calendar.MINUTE) == startCal.get(Calendar.MINUTE) && endCal.get(Calendar.HOUR_OF_DAY) == startCal.get(Calendar.HOUR_OF_DAY)) {
					HelpUtils.showToast("Do Not Disturb start and end times can not be the same.", this);
					return false;
				}
			}

			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Passes photo pick or capture results to cameraDialog, which started those activities
		// from startDialog.
		cameraDialog.handleActivityResult(reqCode, resultCode, data);
	}

	/**
	 * Formats in the device zone on a 12-hour clock; for example 21:30 shows as "9:30 PM".
	 */
	private void updateDndScheduleStartDateDisplay() {
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("h:mm a");
		editTextDndStart.setText(displayDateFormat.format(dndScheduleStart));
	}

	private void updateDndScheduleEndDateDisplay() {
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("h:mm a");
		editTextDndEnd.setText(displayDateFormat.format(dndScheduleEnd));
	}

	/**
	 * True when any flag differs from what was loaded, or when scheduling is on and the start or
	 * end hour or minute differs from the loaded time.
	 */
	private boolean dndSettingsChanged() {

		// Scheduling turned on now but off at load returns here, so the code below, which reads
		// the original dates, runs only when scheduling was on before and is on now.
		if (originalDndManual != switchDndManual.isChecked() || originalDndWeekendsOff != switchDndWeekendsOff.isChecked() || originalDndScheduled != switchDndScheduled.isChecked())
			return true;

		if (switchDndScheduled.isChecked()) {
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(dndScheduleStart);
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(dndScheduleEnd);
			Calendar originalStartCal = Calendar.getInstance();
			originalStartCal.setTime(originalDndScheduleStart);
			Calendar origininalEndCal = Calendar.getInstance();
			origininalEndCal.setTime(originalDndScheduleEnd);

			if (endCal.get(Calendar.MINUTE) != origininalEndCal.get(Calendar.MINUTE) || endCal.get(Calendar.HOUR_OF_DAY) != origininalEndCal.get(Calendar.HOUR_OF_DAY)
					|| startCal.get(Calendar.MINUTE) != originalStartCal.get(Calendar.MINUTE) || startCal.get(Calendar.HOUR_OF_DAY) != originalStartCal.get(Calendar.HOUR_OF_DAY)) {
				return true;
			}
		}

		return false;
	}
}
