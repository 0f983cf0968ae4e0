/*
 * Composes or edits a volunteer request (message type 7). The user types a body, then picks a date
 * and time, a duration and a number of people in separate picker screens, and save hands
 * everything to the member picker. Each pick is kept twice: as display text (the *_result fields),
 * which preselects the picker next time, and as the server value (whattime, duration,
 * numofpersons), which save checks and sends. onActivityResult turns returned display text into
 * the server value. When an existing pending message is edited, onCreate does the same from
 * editingMessageData and also offers its removal.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;

public class ActionVolunteerNewActivity extends BaseActivity {

	private final String TAG = ActionVolunteerNewActivity.class.getSimpleName();

	public EditText msgbody;
	public String imgAttached_name;
	public int msg_type = 7; // volunteer request
	/**
	 * Server values. Each stays empty until it is picked or loaded from an edited message, and
	 * save refuses while any of them is empty.
	 */
	public String duration = "";
	public String whattime = "";
	public String numofpersons = "";
	
	/**
	 * Request codes that onActivityResult uses to tell which picker answered; any other code goes
	 * to BaseActivity.
	 */
	static final int DATE_REQUEST = 1;  // The request code
	static final int TIME_REQUEST = 2;  // The request code
	static final int PERSON_REQUEST = 3;  // The request code
	
	private ImageButton personButton;
	private ImageButton timeButton;
	private ImageButton dateButton;
	
	/**
	 * Set on every onCreate and cleared when that screen is destroyed, so getInstance() returns the
	 * live screen, or null when there is none.
	 */
	private static ActionVolunteerNewActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionVolunteerNewActivity");
		
		setContentView(R.layout.activity_action_volunteer_new);
	
		customActionBar(R.layout.abs_addmessage);
		instance = this;
		dateButton = (ImageButton) findViewById(R.id.dateButton);
		personButton = (ImageButton) findViewById(R.id.personButton);
		timeButton = (ImageButton) findViewById(R.id.timeButton);
		msgbody = (EditText) findViewById(R.id.messageContent);
		
		ImageView icon = (ImageView) findViewById(R.id.icon);
		icon.setImageResource(R.drawable.actionsmenu_volunteer);
		
		// editingMessage and editingMessageData come from BaseActivity. When editing, both the
		// display text and the server value of every field are filled, so save passes without new
		// picks.
		if (editingMessage) {
			
			msgbody.setText(editingMessageData.msgbody);
			
			whattime_result = HelpUtils.getDateTimeForLocalTime(editingMessageData.adatetime);
			whattime = HelpUtils.getDateTimeForLocalTimeForSendingToServer(whattime_result);				
			dateButton.setImageResource(R.drawable.icon_calendar_green);
		
			// vduration must parse as an integer or Integer.valueOf throws. The display text is
			// looked up by that number, while the raw string is kept as the server value.
			duration_result = Constants.durationMap.get(Integer.valueOf(editingMessageData.vduration));
			duration = editingMessageData.vduration;
			timeButton.setImageResource(R.drawable.icon_time_green);
		
			// Example: vpersons "1" gives "1 person" and "4" gives "4 people"; onActivityResult
			// later strips the words back to the bare number.
			numofperson_result = editingMessageData.vpersons + (editingMessageData.vpersons.equals("1") ? " person" : " people");
			
			// "13" is the top choice, shown as "13+"
			if (editingMessageData.vpersons.equals("13")){
				numofperson_result = "13+ people";
			}
			
			numofpersons  = editingMessageData.vpersons;
			personButton.setImageResource(R.drawable.icon_people_green);	
	
			// The remove button is shown only in edit mode, and it asks for confirmation before
			// removePendingMessage runs.
			ImageButton removeButton = (ImageButton) findViewById(R.id.removeButton);
			removeButton.setVisibility(View.VISIBLE);
	
			removeButton.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					final TextView message = new TextView(ActionVolunteerNewActivity.this);
					message.setGravity(Gravity.CENTER);
					message.setPadding(20, 20, 20, 20);
					message.setTextSize(16);
					message.setText("Are you sure you want to remove this pending message?");
					
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ActionVolunteerNewActivity.this);
					myAlertDialog.setView(message);
					myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {							
								// Removes the pending message of type 7 for the current class
								// member.
								removePendingMessage(7, ApplicationController.getCurClass().classmemberid);
							}
						}
					);
					myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
							// NO does nothing beyond closing the dialog, because AlertDialog
							// buttons dismiss it on click.
							public void onClick(DialogInterface dialog, int which) {}
						}
					);
					myAlertDialog.show();
				}
			});	
		}
			
		findViewById(R.id.dateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {					
				// The picker gets the current display text as selected, so it opens on the last
				// choice; its answer returns to onActivityResult under DATE_REQUEST.
				Intent in = new Intent(getBaseContext(), ActionDateTimePickerActivity.class);				
				in.putExtra("selected", whattime_result);
				in.putExtra("msgtype", 7);
				startActivityForResult(in, DATE_REQUEST);
			}
		});

		findViewById(R.id.timeButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The duration and people pickers share one selection screen and are told apart
				// only by the array passed and the request code.
				String[] arr = getResources().getStringArray(R.array.selection_time);
				Intent in = new Intent(getBaseContext(), ActionDataSelectionActivity.class);
				in.putExtra("dataArr", arr);
				in.putExtra("selected", duration_result);
				in.putExtra("msgtype", 7);
				startActivityForResult(in, TIME_REQUEST);
			}
		});

		findViewById(R.id.personButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] arr = getResources().getStringArray(R.array.selection_person);
				Intent in = new Intent(getBaseContext(),	ActionDataSelectionActivity.class);
				in.putExtra("dataArr", arr);
				in.putExtra("selected", numofperson_result);
				in.putExtra("msgtype", 7);
				startActivityForResult(in,	PERSON_REQUEST);
			}
		});
		
		findViewById(R.id.switchMessage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMessageSwitcher(ActionVolunteerNewActivity.this, 7, false, false);
			}
		});
		
		boolean isTAV = false;
		// Only a member whose membertype is "1" gets the message settings button.
		if ( ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1)) ) {
			isTAV = true;
		} 	
		
		if (isTAV == true) {
			findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);

			findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMessageSettings(false);
				}
			});
		}
	}

	public static ActionVolunteerNewActivity getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		// A new screen's onCreate can run before the old screen's onDestroy; clearing only when
		// instance is this keeps the newer screen reachable through getInstance.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The save listener is attached when the options menu is built rather than in onCreate.
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// All whitespace is removed before the empty check, so a body of only spaces or
				// newlines counts as empty. The checks run in this order and only the first
				// failure is shown.
				if (msgbody.getText().toString().replaceAll("\\s+", "").isEmpty()){
					HelpUtils.showToast("Please enter a volunteer request message.", ActionVolunteerNewActivity.this);
				} else if (numofpersons.equals("")){
					HelpUtils.showToast("Please select number of people required ",ActionVolunteerNewActivity.this);
				} else if (whattime.equals("")){
					HelpUtils.showToast("Please select a date and time",ActionVolunteerNewActivity.this);
				} else if (duration.equals("")){
					HelpUtils.showToast("Please select a duration",ActionVolunteerNewActivity.this);
				} else {
					// Nothing is sent here; every value goes as an extra to MembersPickerActivity.
					// Keys put twice keep the later value, so msgtype is 7 and attachment is
					// imgAttached_name.
					Intent i = new Intent(ActionVolunteerNewActivity.this, MembersPickerActivity.class);
					i.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
					i.putExtra("msgbody", msgbody.getText().toString());
					i.putExtra("msgtype", msg_type);
					i.putExtra("attachment", ImageUtils.curAttachedImgName);
					i.putExtra("msgbody", msgbody.getText().toString());
					i.putExtra("msgtype", 7);
					i.putExtra("attachment", imgAttached_name);
					i.putExtra("duration", duration);
					i.putExtra("whattime", whattime);
					i.putExtra("numofpersons", numofpersons);
					
					// BaseActivity's scheduling and editing state travels along under
					// package-qualified keys.
					i.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
					i.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
					i.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
					i.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
					i.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
										
					startActivity(i);
				}
			}
			
		});
		return true;
	}
	
	// Display texts of the last picked values
	public String duration_result = "";
	public String whattime_result = "";
	public String numofperson_result = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String result;
		
	    // Check which request we're responding to
	    if (requestCode == DATE_REQUEST) {
	    	// Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	// Extract name value from result extras
	        	result = data.getStringExtra("result");
	            // A successful result with no "result" extra reapplies the previous display text.
	            if (result == null) {
	            	result = whattime_result;
	            }
	            whattime = HelpUtils.getDateTimeForLocalTimeForSendingToServer(result);
	            whattime_result = result;
	            dateButton.setImageResource(R.drawable.icon_calendar_green);
	        }
	        
	    } else if (requestCode == PERSON_REQUEST) {
	    	// Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	// Extract name value from result extras
	            result = data.getStringExtra("result");	            
	            if (result == null) {
	            	result = numofperson_result;
	            }
	            // Example: "13+ people" splits to "13+" and becomes "13", and "1 person" becomes
	            // "1". An empty previous text gives "", so save still asks for the number of
	            // people.
	            numofpersons = result.split(" ")[0].replace("+", "");
	            numofperson_result = result;
	            personButton.setImageResource(R.drawable.icon_people_green);
	      
	        }
	    } else if (requestCode == TIME_REQUEST) {
	    	// Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	// Extract name value from result extras
	            result = data.getStringExtra("result");
	            if (result == null) {
	            	result = duration_result;
	            }
	            // Maps the display text to the value sent to the server. Text with no entry leaves
	            // duration empty, so save asks for a duration.
	            duration = Constants.durationMapForSendRequest.get(result) == null ? "" : Constants.durationMapForSendRequest.get(result)+"";
	            duration_result = result;
	            timeButton.setImageResource(R.drawable.icon_time_green);
	        }
	        
	    } else {
	    	// Codes other than the three picker codes are left to BaseActivity.
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
}
