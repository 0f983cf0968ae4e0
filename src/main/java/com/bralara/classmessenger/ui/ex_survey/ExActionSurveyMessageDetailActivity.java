/*
 * Shows a survey message in one of two modes: as sent, showing its questions and choices, or as a
 * received response, where the respondent's chosen choice is ticked. onCreate picks the mode from
 * the is_action_message_response extra. In response mode the questions come from the intent, the
 * answers are parsed from msg.items and the reply and block buttons are enabled. Otherwise the
 * questions are parsed from msg.items and those buttons are hidden. Both modes feed the inner
 * DisplayQuestionsAdapter, which reads the activity's isSurveyResponse flag and answeredQuestions
 * map while drawing rows, and onDropButtonClick handles the reply and block actions.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.SurveyQuestionsAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.DropButton;
import com.bralara.classmessenger.util.DropButtonClickHandler;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionSurveyMessageDetailActivity extends BaseActivity implements DropButtonClickHandler {

	private final String TAG = "ExActionSurveyMessageDetail";
	
	private Message msg;
	/**
	 * Maps a question index, as a string, to the chosen choice index, as a string; it is filled
	 * only in response mode.
	 */
	private HashMap<String, String> answeredQuestions;
	private boolean isSurveyResponse;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log (Log.DEBUG, TAG, "onCreate of ExActionSurveyMessageDetail");

		// Reuses the select-choice layout, which supplies the question list and the title view.
		setContentView(R.layout.activity_ex_action_survey_select_choice);
		customActionBar (R.layout.abs_more);
		// Starts empty and is replaced by the intent's list in response mode; in the other mode it
		// is filled from msg.items below.
		ArrayList<SurveyQuestion> surveyQuestions = new ArrayList<SurveyQuestion>();
		answeredQuestions = new HashMap<String, String>();

		boolean isStudent = false;
		boolean isParent = false;
		boolean parentMessagingEnabled = false;
		
		// member type 4 is a student, 3 is a parent
		if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(4)))
			isStudent = true;
		else if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3)))
			isParent = true;

		// A missing current class leaves parent messaging treated as disabled.
		if (ApplicationController.getCurClass() != null && ApplicationController.getCurClass().parentMessagingEnabled())
			parentMessagingEnabled = true;

		msg = (Message) getIntent().getSerializableExtra("message");
		isSurveyResponse = getIntent().getBooleanExtra("com.bralara.classmessenger.is_action_message_response", false);
		if (isSurveyResponse) {
			surveyQuestions = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
		}
		
		ListView surveyQuestionList = (ListView) findViewById(R.id.listViewSurveyQuestions);
		TextView title = (TextView) findViewById(R.id.title);
		
		View header = getLayoutInflater().inflate(R.layout.header_action_message_detail, null);
		// The header is added before setAdapter is called, so it occupies list position 0 ahead of
		// the question rows.
		surveyQuestionList.addHeaderView(header);
		
		// header items
		TextView fromText = (TextView) findViewById(R.id.textViewFrom);
		TextView messageContent = (TextView) findViewById(R.id.textViewMessageContent);
		LinearLayout messageControls = (LinearLayout) findViewById(R.id.messageControls);
		DropButton replyButton = (DropButton) findViewById(R.id.buttonReply);
		DropButton blockButton = (DropButton) findViewById(R.id.buttonBlock);
		
		title.setText(getResources().getString(R.string.title_activity_ex_action_survey_reply));
		fromText.setText("From:  " + msg.sendername);
		messageContent.setText(msg.msgbody);
		
		// When the viewer is not the sender, the recipients row is hidden. When the viewer sent
		// the message, isSelf is set and handleRecipientListActions handles the recipient list.
		if (!ApplicationController.getCurClassMember().classmemberid.equals(msg.senderid)) {
			findViewById(R.id.toLayout).setVisibility(View.GONE);
		} else {
			isSelf = true;
			handleRecipientListActions (msg, isStudent, isParent, parentMessagingEnabled);
		}
		
		if (isSurveyResponse) {
			
			title.setText("Survey Response");
			// show the reply/block buttons (and hide the Reply All button)
			replyButton.hideReplyAll();
			replyButton.setClickHandler(this);
			blockButton.setClickHandler(this);
			
			// fill up the answers
			JsonUtil.parseJSONSurveyAnswers(answeredQuestions, msg.items);
			
		} else {
			
			// hide the reply/block buttons
			messageControls.setVisibility(View.GONE);
			
			// parse the survey questions from the JSON
			try {
				// A JSONException stops parsing at the bad element; questions parsed before it
				// stay in the list and are still shown.
				JSONArray surveyQuestionsJSON = new JSONArray(msg.items);
				
				for (int i=0; i<surveyQuestionsJSON.length(); i++) {
					JSONObject surveyQuestionJSON = surveyQuestionsJSON.getJSONObject(i);
					SurveyQuestion surveyQuestion = new SurveyQuestion(surveyQuestionJSON, false);
					surveyQuestions.add(surveyQuestion);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// fill up the list of survey questions and choices
		DisplayQuestionsAdapter displayQuestionsAdapter = new DisplayQuestionsAdapter(surveyQuestions, (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		surveyQuestionList.setAdapter(displayQuestionsAdapter);	    
	}
	
	@Override
	public void onDropButtonClick(Constants.DropButtonAction buttonAction) {

		if (buttonAction == Constants.DropButtonAction.REPLY) {
			
			Intent intent = new Intent (this, ActionMessageReplyAsGeneralActivity.class);
			intent.putExtra("msgid", msg.msgid);
			intent.putExtra("msgtype", msg.msgtype);
			intent.putExtra("rootmsgid", msg.rootmsgid);
			intent.putExtra("threadtitle", msg.threadtitle);
			intent.putExtra("senderid", msg.senderid);

			// This screen is finished before the reply screen starts, so pressing back from the
			// reply screen does not return here.
			finish();
			startActivity(intent);

		} else if (buttonAction == Constants.DropButtonAction.BLOCK_THREAD) {
			blockThread (msg.rootmsgid);
		} else if (buttonAction == Constants.DropButtonAction.BLOCK_MEMBER) {
			blockMember (msg.senderid);
		}
	}
	
    /**
     * Adapter for displaying the survey questions to the user.
     */ 
    private class DisplayQuestionsAdapter extends SurveyQuestionsAdapter {
      	 
        private class ViewHolder {
            public TextView questionNumber;
            public TextView itemText;
            public CheckBox selectChoice;
            public TextView summaryNumber;
        }
        
		/**
		 * Sets fields declared in SurveyQuestionsAdapter directly rather than passing them to a
		 * superclass constructor.
		 */
		public DisplayQuestionsAdapter(ArrayList<SurveyQuestion> surveyQuestions, LayoutInflater inflater) {
			 this.surveyQuestions = surveyQuestions;
			 this.inflater = inflater;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// A recycled convertView is assumed to have been inflated for the same row type, so
			// its tagged holder has the matching fields set.
			int itemType = getItemViewType (position);
			
			if (convertView == null) {
				holder = new ViewHolder();
				
				// item type 0 is a question, 1 is a choice
                switch (itemType) {
	            	case 0:
						view = inflater.inflate(R.layout.listrow_survey_question_display, parent, false);
	                    holder.questionNumber = (TextView) view.findViewById(R.id.textViewNumberText);
						holder.itemText = (TextView) view.findViewById(R.id.textViewItemText);    	    
	            		break;
					case 1:
						view = inflater.inflate(R.layout.listrow_survey_choice_display, parent, false);
						holder.itemText = (TextView) view.findViewById(R.id.textViewItemText);    	    
						holder.selectChoice = (CheckBox) view.findViewById(R.id.checkboxSelectChoice);
						holder.summaryNumber = (TextView) view.findViewById(R.id.textViewSummaryNumber);
						break;
                }
				
	            // Storing the holder as the tag lets recycled rows skip the findViewById lookups.
	            view.setTag(holder);
			} else {
				// view already defined, retrieve view holder
	            holder = (ViewHolder) view.getTag();
			}
		    
			int surveyQuestionIndex = convertPositionToQuestionIndex (position);
			// set the text
			holder.itemText.setText(getItem(position));
			
			if (itemType == 0) {
				// Numbers are shown 1-based: question index 0 shows "1.".
				holder.questionNumber.setText(String.valueOf(surveyQuestionIndex + 1) + ".");
			} else if (itemType == 1) {
				
				// hide the checkbox and summary number
				holder.selectChoice.setVisibility(View.GONE);
				holder.summaryNumber.setVisibility(View.GONE);
				
				// mark the choice the user selected in the survey response
				if (isSurveyResponse) {
					// The choice's offset below its question: if
					// convertPositionToAbsoluteQuestionIndex gives 3, the question row's position,
					// then the choice at position 4 gets 4 - 3 - 1 = 0, its first choice.
					int choiceIndex = (position - convertPositionToAbsoluteQuestionIndex(position)) - 1;
					
					String questionText = String.valueOf(surveyQuestionIndex);
					
					// The stored answer is parsed as an int and compared with this row's choice
					// index; only an exact match shows the tick.
					if (answeredQuestions.containsKey(questionText) &&
						Integer.parseInt(answeredQuestions.get(questionText)) == choiceIndex) {
						
						// yes, user selected this answer
						holder.selectChoice.setVisibility(View.VISIBLE);
						holder.selectChoice.setChecked(true);
						// Disabled so that the tick only displays the response and cannot be
						// toggled.
						holder.selectChoice.setEnabled(false);
					}
				}
			}
			
			return view;
		}
	}

}
