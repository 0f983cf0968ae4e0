/*
 * Composes a new survey action message, or edits an existing one, on top of ExActionNewActivity.
 * The layout and message type 15 are set before the parent's onCreate runs. When editing,
 * surveyQuestions is filled from the edited message's items JSON. Option row 0 opens
 * ExActionSurveyEditQuestionsActivity, and the list that screen returns replaces the current
 * questions. The save button checks for a welcome text, at least one question and the
 * RSVP-after-schedule rule, then passes everything to MembersPickerActivity to choose recipients.
 * A static field lets other screens reach the current instance.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionNewActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionSurveyNewActivity extends ExActionNewActivity {

	private final String TAG = "ExActionSurveyNew";
	/**
	 * Serves both as the position of the questions row in messageOptions and as the request code
	 * matched in onActivityResult; actionRowClicked starts the editor with the literal 0, which
	 * must equal it.
	 */
	private static final int SURVEY_QUESTIONS_INDEX = 0;
	/**
	 * Holds the most recently created instance for other screens to reach. It is cleared when
	 * that instance is destroyed.
	 */
	private static ExActionSurveyNewActivity instance;
	
	private ArrayList<SurveyQuestion> surveyQuestions;
    
	public static ExActionSurveyNewActivity getInstance() {
		return instance;
	}

	@Override
	protected void onDestroy() {
		// The field is cleared only if it still points at this instance, so destroying an older
		// instance cannot clear a newer one.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Both values are set before super.onCreate so they are already in place while the
    	// parent's onCreate runs.
    	contentView = R.layout.activity_ex_action_survey_new;
    	// message type 15 is a survey action message
    	messageType = 15;
    	super.onCreate(savedInstanceState);
		Crashlytics.log (Log.DEBUG, TAG, "onCreate of ExActionSurveyNew");

        instance = this;
        
        surveyQuestions = new ArrayList<SurveyQuestion>();
        textMessageContent.setHint("Enter a short welcome message for your Survey");
        
        if (editingMessage) {
			// parse the survey questions from the JSON
			try {
				// As with any JSONException here, parsing stops at the bad element and the
				// questions read before it are kept.
				JSONArray surveyQuestionsJSON = new JSONArray(editingMessageData.items);
				
				for (int i=0; i<surveyQuestionsJSON.length(); i++) {
					JSONObject surveyQuestionJSON = surveyQuestionsJSON.getJSONObject(i);
					SurveyQuestion surveyQuestion = new SurveyQuestion(surveyQuestionJSON, false);
					surveyQuestions.add(surveyQuestion);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // set the menu item for the survey questions
        String itemDetail = "Create Questions";
        // The row shows "Create Questions" for a new survey and "Edit Questions" once any question
        // exists, for example when editing a survey with two questions.
        if (surveyQuestions.size() > 0)
        	itemDetail = "Edit Questions";
        Pair<String, String> item = new Pair<String, String>("Survey Questions", itemDetail);

    	// Overwrites the existing row 0 of the parent's option list, then redraws the list.
    	messageOptions.set(SURVEY_QUESTIONS_INDEX, item);
    	messageOptionsAdapter.notifyDataSetChanged();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parent handles its own request codes first, then the questions result is checked
		// here.
		super.onActivityResult(requestCode, resultCode, data);

		// get results from prior activity
		if (resultCode == RESULT_OK) {
			if (requestCode == SURVEY_QUESTIONS_INDEX) {
				// The returned list replaces the current one, and the label switches to "Edit
				// Questions" without checking whether that list has any questions.
				surveyQuestions = data.getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
				
				// survey questions were updated, update the view
		        Pair<String, String> item = new Pair<String, String>("Survey Questions", "Edit Questions");
		    	messageOptions.set(SURVEY_QUESTIONS_INDEX, item);
		    	messageOptionsAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void actionRowClicked() {
    	Intent intent = new Intent (ExActionSurveyNewActivity.this, ExActionSurveyEditQuestionsActivity.class);
    	intent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
		startActivityForResult(intent, 0);
		pushView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu (menu);
		
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {

      		  String messageContent = textMessageContent.getText().toString().trim();      		
      		  // Only the first failing check shows a toast: empty text, then no questions, then
      		  // the RSVP and schedule order. The member picker opens only when all three checks
      		  // pass.
      		  if (messageContent.length() == 0)
      			  HelpUtils.showToast("Please enter a welcome message for your survey.", ExActionSurveyNewActivity.this);
      		  else if (surveyQuestions.size() == 0)
      			  HelpUtils.showToast("Please enter at least one survey question.", ExActionSurveyNewActivity.this);
      		  else if (!validateRSVPandScheduledDate()) 
      			  HelpUtils.showToast("The RSVP date/time must be AFTER the scheduled date/time.", ExActionSurveyNewActivity.this);
      		  else {

              	// bring up member picker screen
              	Intent intent = new Intent (ExActionSurveyNewActivity.this, MembersPickerActivity.class);
             	// The member picker receives the sender, the trimmed text, an empty attachment,
             	// type 15, the questions and the inherited RSVP, recipient, scheduling, settings
             	// and editing state.
             	intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
        		intent.putExtra("msgbody", messageContent);
          		intent.putExtra("attachment", "");
          		intent.putExtra("msgtype", 15);
              	intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
              	intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
              	intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
              	intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
              	intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
              	intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
              	intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
            	intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
        		startActivity (intent);
      		  }
          }
      });
		
		return true;
	}

}
