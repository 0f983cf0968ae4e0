/*
 * Composes a survey: the question is typed into msgbody, and the choices are edited in
 * ActionItemSelectionActivity and returned to onActivityResult, which replaces surveyItems. The
 * save button, wired in onCreateOptionsMenu, requires both a question and at least one choice. It
 * then hands them, with the choices as a JSON array string, and the message settings to
 * MembersPickerActivity. When editingMessage is set, the fields are preloaded from
 * editingMessageData and a remove button deletes the pending message after confirmation.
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
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionSurveyNewActivity extends BaseActivity {

	/**
	 * Request code that onActivityResult matches to accept the choice list from the picker.
	 */
	static final int ITEM_REQUEST = 1;
	private ImageButton itemButton;

	public EditText msgbody;
	/**
	 * Replaced as a whole by each picker result rather than edited in place.
	 */
	public List<String> surveyItems = new ArrayList<String>();
	/**
	 * Set in onCreate, so getInstance returns the most recently created screen, or null before the
	 * first one and once that screen is destroyed.
	 */
	private static ActionSurveyNewActivity instance;

	public static ActionSurveyNewActivity getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only when it still points to this screen, so destroying an older
		// screen leaves a newer one reachable.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	private final String TAG = "ActionSurveyNewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionSurveyNewActivity");
		setContentView(R.layout.activity_action_survey_new);
		customActionBar(R.layout.abs_addmessage);
		instance = this;
		itemButton = (ImageButton) findViewById(R.id.itemButton);
		msgbody=(EditText)findViewById(R.id.messageContent);
		
		// The stored items are parsed as a JSON array. On a JSONException surveyItems keeps the
		// entries parsed before the error, and the icon stays unchanged.
		if(editingMessage){
			msgbody.setText(editingMessageData.msgbody);
			try {
				JSONArray jsonItems = new JSONArray(editingMessageData.items);
				for (int i = 0; i < jsonItems.length(); ++i)
					surveyItems.add(jsonItems.getString(i));
				// The green icon shows that choices exist.
				itemButton.setImageResource(R.drawable.icon_gallery_green);
			} catch (JSONException e) {}
			
			ImageButton removeButton = (ImageButton) findViewById(R.id.removeButton);
			removeButton.setVisibility(View.VISIBLE);
			removeButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					TextView title = new TextView(ActionSurveyNewActivity.this);
					title.setGravity(Gravity.CENTER);
					title.setPadding(20, 20, 20, 20);
					title.setTextSize(16);
					title.setText("Are you sure you want to remove this pending message?");
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
							ActionSurveyNewActivity.this);
					myAlertDialog.setView(title);
					
					myAlertDialog.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
								
							public void onClick(DialogInterface arg0, int arg1) {
								
								// 8 is the same msgtype this screen passes to the item picker, the
								// message switcher and the members picker.
								removePendingMessage(8, ApplicationController.getCurClass().classmemberid);

							}

						});
					
					// "NO" only closes the dialog.
					myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface,
											int i) {
									}
							});
					
					myAlertDialog.show();
					
				}
			});
		}
		
		itemButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// On first use, the picker opens with two blank choices. These blanks go only to
				// the picker; surveyItems changes only when a picker result replaces it.
				ArrayList<String> dataArr = new ArrayList<String>(surveyItems);
				if(dataArr.isEmpty()){
					dataArr.add("");
					dataArr.add("");
				}
				Intent intent = new Intent(getBaseContext(),ActionItemSelectionActivity.class);
				// dataArr is an ArrayList copy of surveyItems, so it is passed as is.
				intent.putExtra("dataArr", dataArr);
				intent.putExtra("msgtype", 8);
				startActivityForResult(intent, ITEM_REQUEST);

			}
		});
		
		findViewById(R.id.switchMessage).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showMessageSwitcher(ActionSurveyNewActivity.this,8, false, false);
			}
		});
		
		// Only a member whose membertype is "1" gets the settings button.
		boolean isTAV = (ApplicationController.getCurClassMember().membertype
				.equals(String.valueOf(1)));
		if (isTAV) {			
			findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
			findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showMessageSettings(false);
				}
			});
		}
		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The save listener is set each time the options menu is created, replacing any earlier
		// one.
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// Whitespace is stripped before the check, so a question of only spaces or
					// newlines is rejected.
					if (msgbody.getText().toString().replaceAll("\\s+", "").isEmpty())
						HelpUtils.showToast("Please enter a survey question.", ActionSurveyNewActivity.this);
					else if (surveyItems.isEmpty())
						HelpUtils.showToast("Please create a list of choices", ActionSurveyNewActivity.this);
					else {
						Log.d(TAG, "survey items:" + surveyItems);
						Intent nextIntent = new Intent(ActionSurveyNewActivity.this,MembersPickerActivity.class);
						
						nextIntent.putExtra("senderid",ApplicationController.getCurClassMember().classmemberid);
						nextIntent.putExtra("msgbody", msgbody.getText().toString());
						nextIntent.putExtra("attachment",ImageUtils.curAttachedImgName);
						
						nextIntent.putExtra("msgtype",8);
						// ["Yes","No"] is sent as the string ["Yes","No"], the same JSON array
						// format onCreate parses back when editing.
						nextIntent.putExtra("surveyItems",new JSONArray(surveyItems).toString());
						nextIntent.putExtra(	"com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
						nextIntent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
						nextIntent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
				    	nextIntent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
				    	nextIntent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
						startActivity(nextIntent);
					}
				}
			});
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == ITEM_REQUEST){
			if(resultCode == RESULT_OK){
				// The picker returns a String array that fully replaces the previous choices;
				// other request codes go to the base class.
				String[] items = data.getStringArrayExtra("result");
				surveyItems = new ArrayList<String>(Arrays.asList(items));
				itemButton.setImageResource(R.drawable.icon_gallery_green);
			}
		}else super.onActivityResult(requestCode, resultCode, data);
	}

}
