/*
 * Lets a class owner edit a class's name, teacher name, description, photo, sign-up mode and
 * parent messaging flag, and shows a staffroom to members without full admin rights as a read-only
 * page with a menu. onCreate wires the views and listeners, then asks the server for the current
 * class again and copies the fresh fields into ApplicationController's current class before
 * calling updateUI. updateUI also runs on every resume and fills the form from that shared current
 * class and from the static attached image held by ImageUtils. On save, a newly attached photo is
 * handed to ImageUtils for upload; otherwise updateClassCallServer posts the form and, on success,
 * writes the values back into the current class.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MoreListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.DeviceUtils;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.cameraDialog;

import java.io.File;
import java.util.HashMap;

public class ClassEditActivity extends BaseActivity {
	CMNetworking cmn;
	public Button saveBtn;
	public ImageButton photoButton;
	public EditText classname;
	public EditText teachername;
	public EditText classdesc;
	Switch signup;
	Switch parentMessaging;
	Switch requireapproval;
	RelativeLayout classcodeLayout;
	public Bitmap downloadedBitmap;
	/**
	 * String form of the registration mode: "0" means sign-up off, "1" sign-up with approval, "2"
	 * sign-up without approval, as mapped in the save handler and read back in updateUI.
	 */
	public String regmode = "";
	public String membersubtype = "";
	public String notification = "";
	public String classPicNameOnS3 = "";
	/**
	 * When not blank, this name replaces the class's stored photo name in the update request and,
	 * after success, in the current class.
	 */
	public String photoName = "";
	Button delete_button;
	public CMClass classdetail;
	/**
	 * Set when the current class's classtype parses to 2; updateUI then uses staffroom labels and
	 * hides parent messaging.
	 */
	boolean isSM = false;
	/**
	 * Set in updateUI from bit 0 of the current member's permissions; decides between the admin
	 * layout and the read-only member layout of a staffroom.
	 */
	boolean hasFA = false;

	private static final String TAG = "ClassEditActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ClassEditActivity");
		
		setContentView(R.layout.activity_classedit_tav);
		customActionBar(R.layout.abs_classedit);
		cmn = new CMNetworking(this);

		// Integer.valueOf throws NumberFormatException if classtype is not a plain integer string.
		if (ApplicationController.getCurClass() != null && Integer.valueOf(ApplicationController.getCurClass().classtype) == 2) {
			isSM = true;
		}

		photoButton = (ImageButton) findViewById(R.id.photoButton);
		classname = (EditText) findViewById(R.id.txtDate1);
		teachername = (EditText) findViewById(R.id.txtDate2);
		classdesc = (EditText) findViewById(R.id.description);
		signup = (Switch) findViewById(R.id.switch1);
		requireapproval = (Switch) findViewById(R.id.switch2);
		parentMessaging = (Switch) findViewById(R.id.switchParentMessaging);
		delete_button = (Button) findViewById(R.id.delete_button);
		saveBtn = (Button) findViewById(R.id.saveButton);
		classcodeLayout = (RelativeLayout) findViewById(R.id.classcodelayout);
		
		 // Sign-up and approval are coupled: toggling sign-up enables approval and sets it to the
		 // same state, so turning sign-up on starts as mode "1". The class code row reads
		 // classdetail, which updateUI has set by then.
		 signup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	            public void onCheckedChanged(CompoundButton buttonView,
	                    boolean isChecked) {
	    			requireapproval.setEnabled(isChecked);
	    			requireapproval.setChecked(isChecked);
	            	if (isChecked) {
						classcodeLayout.setVisibility(View.VISIBLE);
						TextView codeValue = (TextView) findViewById(R.id.classcodeValue);
						codeValue.setText(classdetail.shortcode);
	            	} else {
	    				classcodeLayout.setVisibility(View.GONE);
	            	}
	            }
	        });
		delete_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "delete class clicked");
				deleteButtonAction();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.d(TAG, "save clicked...");
				((Button)v).setEnabled(false);
				
				if (validateTextFields()) {
					try {
						// Example: sign-up on and approval off skips the first branch and gives
						// regmode "2".
						if (signup.isChecked() && requireapproval.isChecked()) {
							regmode = String.valueOf(1);
						} else if (signup.isChecked()) {
							regmode = String.valueOf(2);
						} else {
							regmode = String.valueOf(0);
						}
						Log.d(TAG, "reg mode:" + regmode);
						Log.d(TAG, "before updating our server:"
								+ classPicNameOnS3);
						Log.d(TAG, "before updating our server class description:"
								+ classdesc.getText().toString());

						// A pending photo from the camera dialog goes to ImageUtils for upload
						// instead of the direct update call. popView then runs at once, without
						// waiting for either request to answer.
						if (!ImageUtils.curAttachedImgName.isEmpty()) {
							ImageUtils.storeAnduploadPhotoToS3(ImageUtils.curAttachedImg,
							ImageUtils.curAttachedImgName, ClassEditActivity.this, true);
						} else {
						updateClassCallServer();
						}

						popView();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					((Button)v).setEnabled(true);
				}
			}
		});

		// what is a class code:
		findViewById(R.id.textWhatis).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri adress = Uri.parse("https://www.school-chat.example/faqs/what-is-a-class-code/");
				Intent browser = new Intent(Intent.ACTION_VIEW, adress);
				startActivity(browser);
			}
		});

		// help for the parent messaging switch
		findViewById(R.id.parentMessagingHelp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Uri adress = Uri.parse("https://www.school-chat.example/how-does-parent-to-parent-messaging-work");
				Intent browser = new Intent(Intent.ACTION_VIEW, adress);
				startActivity(browser);
			}
		});

		// The refresh fills the form with server data even when the cached current class is stale.
		HashMap<String, String> params = new HashMap();
		// request class info again to refresh name/teacher etc.
		params.put("classid", ApplicationController.getCurClass().classid);
		cmn.getClass(params, new Response.Listener<Object>() {
			@Override
			public void onResponse(Object response) {
				CMClass classData = (CMClass) response;
				// A response without name or teacher is ignored, as is any error, so the form
				// keeps the cached values.
				if(classData.classname != null && classData.teachername != null) {
					ApplicationController.getCurClass().classname = classData.classname;
					ApplicationController.getCurClass().teachername = classData.teachername;
					ApplicationController.getCurClass().classdesc = classData.classdesc;
					ApplicationController.getCurClass().registrationmode = classData.registrationmode;
					ApplicationController.getCurClass().classproperties = classData.classproperties;
					updateUI();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refilling on resume also shows a photo attached in the camera flow, since
		// ImageUtils.curAttachedImg takes priority in updateUI.
		updateUI();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The attached image lives in static fields on ImageUtils, so both navigation buttons
		// clear it; otherwise the next class edit screen would show and upload it.
		findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// wipe photo name:
				ImageUtils.curAttachedImgName = "";
				ImageUtils.curAttachedImg = null;

				Intent intent = new Intent(getBaseContext(),CMClassActivity.class);
				startActivity(intent);

			}
		});

		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// wipe photo name:
				ImageUtils.curAttachedImgName = "";
				ImageUtils.curAttachedImg = null;
				
				finish();
			}

		});
		
		return true;
	}
	private void updateUI() {

		// Every refill re-enables save, undoing the disable done when a save starts.
		if (saveBtn != null) {
			if (!saveBtn.isEnabled()) {
				saveBtn.setEnabled(true);
			}
		}
		//update images as needed...

		try {
		classdetail = ApplicationController.getCurClass();
		classPicNameOnS3 = classdetail.classphoto;
		classname.setText(classdetail.classname);
		teachername.setText(classdetail.teachername);
		classdesc.setText(classdetail.classdesc);

		final String classphoto = classdetail.classphoto;
		// Example: permissions "3" gives 3 & 1 == 1, so hasFA is true; "2" gives 0, so false.
		hasFA = ApplicationController.getCurClassMember().permissions != null && (Integer.valueOf(ApplicationController.getCurClassMember().permissions) & 1) == 1;
		
		// An empty name means no photo. Otherwise a cached file under saved_images is shown if it
		// decodes; if no file is cached, ImageUtils downloads the photo instead.
		if (!classphoto.equals("")) {
			File localImg = new File("data/data/com.bralara.classmessenger/saved_images/" + classphoto);
			if (localImg.exists()) {
				String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + classphoto;
				Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
				if (bitmap != null) {
					photoButton.setImageBitmap(bitmap);
				}				
			} else {
					ImageUtils.downloadImgFromS3(classphoto,this);				
			}	
		}
		// A newly attached image overrides the stored photo so the user sees what will be
		// uploaded.
		if (ImageUtils.curAttachedImg != null) {
			photoButton.setImageBitmap(ImageUtils.curAttachedImg);			
		}
		
		membersubtype = classdetail.membersubtype;
		// Known subtype codes "1" to "5" become titles; any other value is kept as it is.
		if ("1".equals(membersubtype)) {
			membersubtype = "Teacher";
		}
		if ("2".equals(membersubtype)) {
			membersubtype = "Assistant";
		}
		if ("3".equals(membersubtype)) {
			membersubtype = "Professor";
		}
		if ("4".equals(membersubtype)) {
			membersubtype = "Administrator";
		}
		if ("5".equals(membersubtype)) {
			membersubtype = "Volunteer";
		}
		regmode = String.valueOf(classdetail.registrationmode);
		notification = classdetail.notification;

		 // This syncs the code row with the switch's current state; if setChecked below changes
		 // the state, the sign-up listener updates the row again.
		 if (signup.isChecked()) {
			 classcodeLayout.setVisibility(View.VISIBLE);
			 TextView codeValue = (TextView) findViewById(R.id.classcodeValue);
			 codeValue.setText(classdetail.shortcode);
		 } else {
			 classcodeLayout.setVisibility(View.GONE);
		 }

		// Order matters: checking sign-up fires its listener, which also checks approval, and the
		// next line then sets approval to the real mode. Example: mode "2" turns sign-up on, the
		// listener checks approval, then approval is unchecked.
		signup.setChecked((regmode.equals(String.valueOf(1)) || regmode.equals(String.valueOf(2))));
		requireapproval.setChecked(regmode.equals(String.valueOf(1)));
		requireapproval.setEnabled(signup.isChecked());

		// Parent messaging switch:
		parentMessaging.setChecked(classdetail.parentMessagingEnabled());

		// customize view a bit more if it is a staffroom:
		if (isSM) {
			((TextView) findViewById(R.id.textViewTitle)).setText("Information");
			((TextView) findViewById(R.id.textClassDesc)).setText("Description");
			((TextView) findViewById(R.id.classCodeLabel)).setText("Staffroom Code");

			// hide parent messaging
			findViewById(R.id.parentMessagingSwitchGroup).setVisibility(View.GONE);

			// A full admin of a staffroom keeps the editable form and only gets a relabelled
			// delete button; other members get the read-only layout below.
			if (hasFA) {
				// delete button removes the staffroom, not a class
				Button b = (Button) findViewById(R.id.delete_button);
				b.setText("Delete Staffroom");
			} else {
				// hide menu items for member view -
				customActionBar(R.layout.abs_normal);
				// Hiding sign-up, approval and delete and disabling every field leaves members
				// nothing to change.
				findViewById(R.id.signupSwitchGroup).setVisibility(View.GONE);
				findViewById(R.id.registrationRequiredSwitchGroup).setVisibility(View.GONE);
				((Button) findViewById(R.id.delete_button)).setVisibility(View.GONE);
				// prevent changes - read only
				classname.setEnabled(false);
				teachername.setEnabled(false);
				classdesc.setEnabled(false);
				photoButton.setEnabled(false);

				// add in more button instead of save
				final ImageButton moreBtn = (ImageButton) findViewById(R.id.moreButton);
				// The action bar was swapped to the normal layout, so the more button replaces
				// save for members.
				moreBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d(TAG, "more buttonn clicked");
						final ListView list = new ListView(ClassEditActivity.this);
						String[] more_menu = getResources().getStringArray(R.array.more_menu);
						MoreListAdapter customAdapter;
						customAdapter = new MoreListAdapter(ClassEditActivity.this, more_menu);
						list.setAdapter(customAdapter);
						AlertDialog.Builder builder = new AlertDialog.Builder(ClassEditActivity.this);
						builder.setView(list);
						final AlertDialog dialog = builder.create();

						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.show();

						// Window attributes are changed after show(), pinning the menu to the
						// top-right corner 450 px wide, 70 px down (42 px on tablets), with no
						// dimming behind it.
						WindowManager.LayoutParams wmlp = dialog.getWindow() .getAttributes();
						dialog.setCanceledOnTouchOutside(true);
						wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
						wmlp.x = 0; //x position
						wmlp.y = 70; //y position
						wmlp.width = 450;
						if (DeviceUtils.isTablet(getBaseContext())) {
							wmlp.y = 42;
						}
						wmlp.dimAmount = 0.0f;
						dialog.getWindow().setAttributes(wmlp);

						list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							// arg2 is the tapped row's position, so each branch depends on the
							// order of entries in the more_menu array.
							public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

								if (arg2 == 0) { //my account
									Intent intent = new Intent(ClassEditActivity.this, MoreAccountActivity.class);
									startActivity(intent);
									pushView();
								}
								if (arg2 == 1) { //Demos
									Intent intent = new Intent(ClassEditActivity.this, MoreWebActivity.class);
									intent.putExtra("section","Demos");
									startActivity(intent);
									pushView();
								}
								if (arg2 == 2) { //faq
									Intent intent = new Intent(ClassEditActivity.this, MoreWebActivity.class);
									intent.putExtra("section","FAQ");
									startActivity(intent);
									pushView();
								}
								if (arg2 == 3) { //Send feedback
									HelpUtils.sendEmail(ClassEditActivity.this, new String[]{"feedback@school-chat.example"}, "Send mail...", " Class Messenger Feedback", "");
								}
								if (arg2 == 4) { //About us
									Intent intent = new Intent(ClassEditActivity.this, MoreAboutUsActivity.class);
									intent.putExtra("section","About");
									startActivity(intent);
									pushView();
								}
								if(arg2==5){ // Sign out
									logOut();
								}
								dialog.dismiss();
							}
						}); 
					}
				});
				
			}
		}
		

			// The camera dialog is told whether the class has no photo yet.
			findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					cameraDialog.startDialog(ClassEditActivity.this, classphoto.trim().isEmpty());
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the update request from the current form values plus regmode, which the save handler
	 * has just set.
	 */
	public void updateClassCallServer() {
		
		HashMap<String, String>params = new HashMap();
		params.put("classid",classdetail.classid);
		params.put("classname",classname.getText().toString());
		params.put("teachername",teachername.getText().toString());
		params.put("classdesc",classdesc.getText().toString());
		params.put("registrationmode", regmode);
		if (!photoName.trim().equals("")) {
			params.put("classphoto", photoName);			
		} else {
			params.put("classphoto", classdetail.classphoto);
		}

		// Parent messaging is sent as the whole classproperties value, 1 when the switch is on and
		// 0 when off.
		final int classProperties = parentMessaging.isChecked() ? 1 : 0;
		params.put("classproperties", String.valueOf(classProperties));
		
		Log.d(TAG,"saved image path...call server params:"+params);
		Log.d(TAG,"saved image path...classphotoname:"+classdetail.classphoto);
		
		// The progress dialog is kept in a shared static field so both callbacks can dismiss it.
		ApplicationController.progress = ProgressDialog.show(this, "Save Class","saving class", true);
		cmn.callServerForObjectWithCallback("updateClass", params, new Response.Listener<Object>(){

			@Override
			public void onResponse(Object arg0) {
				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
				}
					Log.d(TAG,"success updating class:"+arg0.toString());
					try {
						// Success copies the saved values into the shared current class so other
						// screens show them without another fetch; the photo name only changes if
						// a new one was set.
						ApplicationController.getCurClass().classname = classname.getText().toString();
						ApplicationController.getCurClass().teachername = teachername.getText().toString();
						ApplicationController.getCurClass().classdesc = classdesc.getText().toString();
						ApplicationController.getCurClass().registrationmode =  Integer.valueOf(regmode);
						ApplicationController.getCurClass().classproperties = classProperties;
						if (!photoName.isEmpty()) {
							ApplicationController.getCurClass().classphoto = photoName;
						}
					} catch (Exception e) {						
						e.printStackTrace();
					}
					finish();
			}

		}, new Response.ErrorListener(){
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Re-enabling save lets the user retry; the toast only appears if a progress
				// dialog was still registered.
				Button saveBtn = (Button) findViewById(R.id.saveButton);
				saveBtn.setEnabled(true);

				if (ApplicationController.progress != null) {
					ApplicationController.progress.dismiss();
					Log.d(TAG, "got error:"+arg0.getMessage());
					HelpUtils.showToast("Cannot update class, please try later.",ClassEditActivity.this);
				}
			}
		

		},Object.class);
		}
	
	/**
	 * Asks for confirmation before sending removeClass; Cancel does nothing.
	 */
	protected void deleteButtonAction(){
		AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ClassEditActivity.this);
		myAlertDialog.setTitle("Delete Class");
		myAlertDialog.setMessage("This will delete the entire Class and remove all Members. To simply remove yourself, please use the Members tab.");
		myAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1){}
		});
		
		myAlertDialog.setPositiveButton("Delete Class", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
			
					
					HashMap<String, String>params = new HashMap();
					try {
						params.put("classid", classdetail.classid);
						cmn.callServerForObjectWithCallback("removeClass", params,
							new Response.Listener<Object>(){
								@Override
								public void onResponse(Object arg0) {	
									if (ApplicationController.progress != null) {
										ApplicationController.progress.dismiss();
									}
									Log.d(TAG,"success remove class:"+arg0.toString());
									
									Intent intent = new Intent(ClassEditActivity.this,CMClassActivity.class);
									// CLEAR_TOP removes the screens above the existing
									// CMClassActivity, so back no longer leads to the deleted
									// class.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);			
								}
							}, new Response.ErrorListener(){
								@Override
								public void onErrorResponse(VolleyError arg0) {
									if (ApplicationController.progress != null) {
										ApplicationController.progress.dismiss();
										Log.d(TAG, "got error:"+arg0.getMessage());

										HelpUtils.showToast("Cannot remove class, please try later.",ClassEditActivity.this);
									}
								}	

							},Object.class);
					
							// The progress dialog is stored after the request is queued, so the
							// callbacks find it once they run.
							ApplicationController.progress = ProgressDialog.show(ClassEditActivity.this, "Remove Class","deleting class", true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		myAlertDialog.show();
	}
	
	/**
	 * Checks both required fields; if both are empty, the teacher error wins because it is checked
	 * second, and focus ends on the teacher field.
	 */
	protected Boolean validateTextFields() {

		String strError = null;
		if (classname.getText().toString().length() == 0) {
			strError = "Please enter a class name";
			classname.requestFocus();
		}
		if (teachername.getText().toString().length() == 0) {
			strError = "Please enter teacher's name";
			teachername.requestFocus();
		}
		if (strError == null) {
			return true;
		} else {
			showAlert(strError);
			return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from the camera or gallery go to cameraDialog, which owns the photo selection
		// flow.
		cameraDialog.handleActivityResult(requestCode, resultCode, data);
	}
}
