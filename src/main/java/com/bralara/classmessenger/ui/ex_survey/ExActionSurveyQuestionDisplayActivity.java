/*
 * Shows a read-only list of survey questions and their choices, passed in through the launching
 * intent, and lets the user ask to edit the survey. onCreate reads the question list extra,
 * relabels the layout's send button as "Edit" and binds a DisplayQuestionsAdapter to the list
 * view. The Edit button's click listener is attached in onCreateOptionsMenu. Confirming the
 * warning dialog returns RESULT_OK to the caller and closes the screen, while cancelling leaves
 * everything as it is. The adapter uses SurveyQuestionsAdapter's row types and position mapping,
 * but hides the checkbox and summary count on choice rows, so nothing can be answered here.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.SurveyQuestionsAdapter;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.BaseActivity;

import java.util.ArrayList;

public class ExActionSurveyQuestionDisplayActivity extends BaseActivity {
    private final String TAG = "ExActionSurveyQuestionDisplay";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_ex_action_survey_select_choice);
        customActionBar(R.layout.abs_reply);

        Intent intent = getIntent();
        ArrayList<SurveyQuestion> surveyQuestions;
        // When the extra is missing this yields null, and the adapter is then built with that null
        // list.
        surveyQuestions = intent.getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
        ListView surveyQuestionList = (ListView) findViewById(R.id.listViewSurveyQuestions);
        Button sendButton = (Button)findViewById(R.id.sendButton);
        TextView titleText = (TextView)findViewById(R.id.title);
        titleText.setText(getResources().getString(R.string.title_activity_ex_action_survey_question_display));
        // The layout's send button is reused as the Edit button; its click handling is set up in
        // onCreateOptionsMenu, not here.
        sendButton.setText("Edit");

        DisplayQuestionsAdapter displayQuestionsAdapter = new DisplayQuestionsAdapter(surveyQuestions, (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) );
        surveyQuestionList.setAdapter(displayQuestionsAdapter);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The Edit listener is attached here, so it takes effect only once the system has called
        // onCreateOptionsMenu; returning true lets the menu be shown.
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TextView alertTxt = new TextView(ExActionSurveyQuestionDisplayActivity.this);
                alertTxt.setGravity(Gravity.CENTER);
                alertTxt.setPadding(20, 20, 20, 20);
                alertTxt.setTextSize(16);
                alertTxt.setText("WARNING: editing this Survey cancels any responses and requests a new response from all recipients. Do you want to continue?");
                AlertDialog.Builder editAlertDialog = new AlertDialog.Builder(ExActionSurveyQuestionDisplayActivity.this);
                editAlertDialog.setView(alertTxt);
                // Confirming reports RESULT_OK to whichever activity started this one for a result
                // and closes the screen; the caller decides what the edit leads to.
                editAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_OK);
                        finish();
                    }
                });
                // The empty handler means Cancel only closes the dialog, and the screen stays
                // open.
                editAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                editAlertDialog.show();
            }
        });
        return true;
    }
    /**
     * Sets the surveyQuestions and inflater fields it inherits from SurveyQuestionsAdapter;
     * getView relies on the parent's getItemViewType, getItem and convertPositionToQuestionIndex
     * to map list positions to questions and choices.
     */
    private class DisplayQuestionsAdapter extends SurveyQuestionsAdapter {
        public DisplayQuestionsAdapter(ArrayList<SurveyQuestion> surveyQuestions, LayoutInflater inflater) {
            this.surveyQuestions = surveyQuestions;
            this.inflater = inflater;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            int itemViewType = getItemViewType(position);

            // Rows are inflated and their child views looked up only when nothing is recycled. The
            // holder is stored as the view's tag so that recycled rows skip findViewById. Only the
            // fields for the row's own type are filled, so the other type's fields stay null.
            if (convertView == null) {
                holder = new ViewHolder();
                switch(itemViewType) {
                    case 0: // question row
                        convertView = inflater.inflate(R.layout.listrow_survey_question_display, parent, false);

                        holder.questionNumber = ((TextView)convertView.findViewById(R.id.textViewNumberText));
                        holder.itemText = ((TextView)convertView.findViewById(R.id.textViewItemText));
                        break;
                    case 1: // choice row

                        convertView = inflater.inflate(R.layout.listrow_survey_choice_display, parent, false);
                        holder.itemText = ((TextView)convertView.findViewById(R.id.textViewItemText));
                        holder.selectChoice = ((CheckBox)convertView.findViewById(R.id.checkboxSelectChoice));
                        holder.summaryNumber = ((TextView)convertView.findViewById(R.id.textViewSummaryNumber));
                        break;
                }
                convertView.setTag(holder);
            } else {
                // Relies on ListView handing back a recycled view of the same item type, so the
                // holder carries the fields this row type uses.
                holder = (ViewHolder) convertView.getTag();
            }
            // For a question row the index becomes a 1-based label; for example, index 0 shows
            // "1." and index 2 shows "3.".
            final int surveyQuestionIndex = convertPositionToQuestionIndex(position);
            holder.itemText.setText(getItem(position));

            if(itemViewType == 0) {
                holder.questionNumber.setText(String.valueOf(surveyQuestionIndex + 1) + ".");
            } else if (itemViewType == 1) {
                // Choice rows are display-only on this screen, so the selection checkbox and the
                // summary count are hidden.
                holder.selectChoice.setVisibility(View.GONE);
                holder.summaryNumber.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView questionNumber;
            public TextView itemText;
            public CheckBox selectChoice;
            public TextView summaryNumber;
        }
    }

}
