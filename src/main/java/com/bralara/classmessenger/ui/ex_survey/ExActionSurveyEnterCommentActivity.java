/*
 * Lets a recipient answer a survey action message, add a comment and send the response. onCreate
 * reads the message, the questions, an optional class summary and any earlier answers from the
 * launching intent. The questions label opens ExActionSurveySelectChoiceActivity for a result, and
 * onActivityResult replaces the answer map with the map that screen returns. The send button is
 * wired in onCreateOptionsMenu and refuses to send until every question index has an answer. It
 * then posts the response, and on success it opens MessageActivity and closes both this screen and
 * the survey reply screen.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ExActionSurveyEnterCommentActivity extends BaseActivity {

	private final String TAG = "ExActionSurveyEnterComment";
	
	private Message message;
	private ArrayList<SurveyQuestion> surveyQuestions;
	private ArrayList<SurveyQuestion> surveySummary;
	/**
	 * Keys are question positions written as decimal strings, such as "0" for the first question,
	 * because the send check looks them up with String.valueOf(i).
	 */
	HashMap<String, String> answeredQuestions;
	boolean showClassSummary;
	EditText messageContent;
	TextView surveyQuestionsText;
	
    /**
     * Request code that onActivityResult matches to recognise answers coming back from the choice
     * screen.
     */
    private static final int REQUEST_ANSWER_SURVEY = 1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log (Log.DEBUG, TAG, "onCreate of ExActionSurveyEnterComment");

		setContentView(R.layout.activity_ex_action_survey_enter_comment);
		customActionBar (R.layout.abs_send);
		
        // get input data
        message = (Message) getIntent().getSerializableExtra("message");
        surveyQuestions = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
        showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
        surveySummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
        // Unchecked cast of an extra that may be absent on a first visit; the null case is handled
        // just below.
        answeredQuestions = (HashMap<String, String>) getIntent().getSerializableExtra("com.bralara.classmessenger.answered_questions");
        
        // An empty map keeps the size check, the send loop's containsKey and the extra handed to
        // the choice screen from ever seeing null.
        if (answeredQuestions == null) {
        	answeredQuestions = new HashMap<String, String>();
        }
		
		messageContent = (EditText) findViewById(R.id.editTextMessageContent);
		LinearLayout classSummarySection = (LinearLayout) findViewById(R.id.sectionClassSummary);
		TextView classSummaryText = (TextView) findViewById(R.id.textViewClassSummary);
		surveyQuestionsText = (TextView) findViewById(R.id.textViewSurveyQuestions);
		
		if (!showClassSummary) {
			// hide the class summary section
			classSummarySection.setVisibility(View.GONE);
		}
		
		if (answeredQuestions.size() > 0) {
			// questions were answered, so the button now says "See Answers"
			surveyQuestionsText.setText("See Answers");
		}

		surveyQuestionsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	Intent intent = new Intent (ExActionSurveyEnterCommentActivity.this, ExActionSurveySelectChoiceActivity.class);
				intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
				// Passing the current map lets the choice screen show the choices already picked.
				intent.putExtra("com.bralara.classmessenger.answered_questions", answeredQuestions);
				// flag this as a returning intent so we know that the results of the survey activity will be sent to this activity
				intent.putExtra("com.bralara.classmessenger.return_intent", true);
				
				startActivityForResult(intent, REQUEST_ANSWER_SURVEY);
				pushView();
			}
		});
		
		// Opens the same choice screen in class-summary mode with startActivity rather than for a
		// result, so nothing done there changes the answers held here.
		classSummaryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
	        	Intent intent = new Intent (ExActionSurveyEnterCommentActivity.this, ExActionSurveySelectChoiceActivity.class);
	        	intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
	        	intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
	        	intent.putExtra("com.bralara.classmessenger.class_summary", surveySummary);
	        	intent.putExtra("com.bralara.classmessenger.is_class_summary", true);

				startActivity(intent);
				pushView();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// get results from prior activity
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_ANSWER_SURVEY) {
				
				// The returned map replaces the old one rather than merging with it, so an answer
				// missing from the returned map is dropped here.
				answeredQuestions = (HashMap<String, String>) data.getSerializableExtra("com.bralara.classmessenger.answered_questions");
				surveyQuestionsText.setText("See Answers");
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Looks up the send button and attaches its listener each time the options menu is
		// created.
		super.onCreateOptionsMenu (menu);
		
		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	// verify that all questions are answered
            	for (int i=0; i<surveyQuestions.size(); i++) {
            		
            		// Every index from 0 to size-1 must be a key: with three questions, "0", "1"
            		// and "2" must all be present, and if "1" is missing the toast shows and
            		// nothing is sent.
            		if (!answeredQuestions.containsKey(String.valueOf(i))) {
            			HelpUtils.showToast("Please answer the survey questions", ExActionSurveyEnterCommentActivity.this);
            			return;
            		}
            	}
            	
            	// The dialog is kept in a static field on ApplicationController, and both network
            	// callbacks dismiss it through that field after a null check.
            	ApplicationController.progress = new ProgressDialog (ExActionSurveyEnterCommentActivity.this);
            	ApplicationController.progress.setMessage("Sending Message...");
            	ApplicationController.progress.show();

                CMNetworking cmn = new CMNetworking (ExActionSurveyEnterCommentActivity.this);
            	HashMap<String, String> params = new HashMap<String, String>();
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
        		params.put("msgbody", ExActionSurveyEnterCommentActivity.this.messageContent.getText().toString().trim());
        		// The answers go out as the string form of a JSON array built from the question
        		// list together with the answer map.
        		params.put("items", JsonUtil.getJSONArrayFromSurveyAnswers(surveyQuestions, answeredQuestions).toString());
        		
        		cmn.respondToSurveyAction(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                    	if (ApplicationController.progress != null)
                    		ApplicationController.progress.dismiss();
                		
                		// Only a response that parses as a JSON object with an "error" key stops
                		// here. A body that is not a JSON object falls through the empty catch and
                		// continues down the success path.
                		try {
                			JSONObject json = new JSONObject (response);
                			
                			// did the server return an error?
                			if (json.has("error")) {
                				CMServiceErrorHelper.showAPIErrorMsg (json.getString("error"), ExActionSurveyEnterCommentActivity.this);
                				return;
                			}
                		} catch (JSONException e) {
                		}
                		
                		// success
                		Intent intent = new Intent (ExActionSurveyEnterCommentActivity.this, MessageActivity.class);
                		// Opens MessageActivity with msg_type 0 and the current member's id.
                		intent.putExtra("msg_type", 0);
                		intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                		startActivity (intent);
                		
                		// The reply screen is reached through its static instance so that it is
                		// closed along with this one.
                		if (ExActionSurveyReplyActivity.getInstance() != null)
                			ExActionSurveyReplyActivity.getInstance().finish();
                		finish();
                    }
                    
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        	Crashlytics.log (Log.ERROR, TAG, error.getMessage());  
                            VolleyLog.e(TAG, "error from respondToSurveyAction: " + error.getMessage());  
                            
                            if (ApplicationController.progress != null)
                            	ApplicationController.progress.dismiss();
                            // After a network failure this screen stays open with the answers and
                            // comment still in place, so sending can be tried again.
                            CMServiceErrorHelper.showNetworkErrorMsg (ExActionSurveyEnterCommentActivity.this);
                        }
                     }
                    );
            }
        });
		
		return true;
	}

}
