/*
 * An Android screen that lists a survey's questions and their choices as one flat list and runs in
 * one of three modes chosen by intent extras. In answer mode, checkboxes record one choice per
 * question. In read-only mode, only each question's stored choice shows a checkbox. In
 * class-summary mode, each choice shows a count, and tapping a choice with a nonzero count fetches
 * and opens the members who picked it. onCreate reads all state from the launching intent.
 * onCreateOptionsMenu wires cancel and save only in answer mode, and the inner adapter both
 * renders rows and, in summary mode, handles taps using a respondent cache shared with
 * showSurveyRespondantsForQuestion.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.SurveyQuestionsAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ExActionSurveySelectChoiceActivity extends BaseActivity {

    private final String TAG = "ExActionSurveySelectChoice";

    private ArrayList<SurveyQuestion> surveyQuestions;
    /**
     * Summary questions whose surveyChoicesAnswers hold per-choice counts as strings; shown only
     * when isClassSummary is set, otherwise only forwarded to the next screen.
     */
    private ArrayList<SurveyQuestion> surveySummary;
    /**
     * Never read by this screen's own logic; it is only passed on to the comment screen on save.
     */
    private boolean showClassSummary;
    private boolean isClassSummary;
    private boolean readOnlyMode;
    /**
     * When true, save hands the answers back to the caller through setResult; when false, save
     * forwards them to ExActionSurveyEnterCommentActivity.
     */
    private boolean returnIntent;
    /**
     * Maps a zero-based question index to a zero-based choice index, both as decimal strings, for
     * example "0" -> "2". There is one key per question, so picking another choice for the same
     * question overwrites the earlier one.
     */
    private HashMap<String, String> answeredQuestions;
    private Message message;
    /**
     * Sent as the msgid parameter when fetching respondents in summary mode.
     */
    private String threadID;
    /**
     * Cache of respondents keyed by (question index, choice index) strings, filled only when a
     * fetch returns a non-empty array.
     */
    HashMap<Pair<String, String>, ClassMember[]> surveyRespondantsForQuestion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionSurveySelectChoice");

        setContentView(R.layout.activity_ex_action_survey_select_choice);
        // Created before any adapter is built, since summary taps read and write it.
        surveyRespondantsForQuestion = new HashMap<>();

        message = (Message)getIntent().getSerializableExtra("message");
        surveyQuestions = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
        surveySummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
        showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
        returnIntent = getIntent().getBooleanExtra("com.bralara.classmessenger.return_intent", false);
        isClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.is_class_summary", false);
        // The extra may be absent, in which case the cast yields null and the check below replaces
        // it.
        answeredQuestions = (HashMap<String, String>)getIntent().getSerializableExtra("com.bralara.classmessenger.answered_questions");
        readOnlyMode = getIntent().getBooleanExtra("com.bralara.classmessenger.read_only_mode", false);
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        // An empty map lets the adapter's containsKey checks and the save validation run without a
        // null check when the caller sent no earlier answers.
        if(answeredQuestions == null) {
            answeredQuestions = new HashMap<>();
        }

        //get list view
        ListView surveyQuestionList = (ListView) findViewById(R.id.listViewSurveyQuestions);

        //get adapter
        DisplayQuestionsAdapter displayQuestionsAdapter;

        // Summary mode binds surveySummary and is the only mode that registers the adapter as the
        // item click listener. The transparent selector suppresses the row highlight on tap.
        if(isClassSummary) {
            //customize action bar
            customActionBar(R.layout.abs_more);
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.title_activity_ex_action_survey_select_choice_summary));

            displayQuestionsAdapter = new DisplayQuestionsAdapter(surveySummary, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
            surveyQuestionList.setSelector(android.R.color.transparent);
            surveyQuestionList.setAdapter(displayQuestionsAdapter);
            surveyQuestionList.setOnItemClickListener(displayQuestionsAdapter);
        }
        else {
            // Read-only gets its own title and no row highlight. Answer mode uses
            // abs_message_settings, and onCreateOptionsMenu looks up cancelButton and saveButton
            // by id in this activity.
            if(readOnlyMode) {
                customActionBar(R.layout.abs_more);
                ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.title_activity_ex_action_survey_reply));
                surveyQuestionList.setSelector(android.R.color.transparent);
            }
            else {
                customActionBar(R.layout.abs_message_settings);
            }

            // Answer and read-only modes both bind surveyQuestions and register no item click
            // listener.
            displayQuestionsAdapter = new DisplayQuestionsAdapter(surveyQuestions, (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE));
            surveyQuestionList.setAdapter(displayQuestionsAdapter);
        }
    }


    /**
     * The early return in summary and read-only modes skips looking up the cancel and save
     * buttons, so those modes never wire them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if(isClassSummary || readOnlyMode) { //no cancel/save buttons in either case
            return true;
        }

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes without setResult, so a caller waiting for a result receives
                // RESULT_CANCELED and the answers are dropped.
                finish();
                popView();
            }
        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if all questions answered
                for(int i = 0; i < surveyQuestions.size(); i++) {
                    // Every index from 0 to size-1 must have a key, and the first gap stops the
                    // save with a 1-based number. For example, with three questions and keys "0"
                    // and "2", the toast asks for question 2.
                    if(!answeredQuestions.containsKey(String.valueOf(i))) {
                        HelpUtils.showToast("Please answer survey question " + (i + 1), ExActionSurveySelectChoiceActivity.this);
                        return;
                    }
                }

                if(returnIntent) {
                    // This local Intent shadows the boolean field of the same name inside this
                    // block.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.bralara.classmessenger.answered_questions", answeredQuestions);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                    popView();
                }
                else {
                    // Forwards every piece of survey state to the comment screen; finish runs
                    // after startActivity so this screen leaves the back stack.
                    Intent intent = new Intent(ExActionSurveySelectChoiceActivity.this, ExActionSurveyEnterCommentActivity.class);
                    intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    intent.putExtra("com.bralara.classmessenger.class_summary", surveySummary);
                    intent.putExtra("com.bralara.classmessenger.answered_questions", answeredQuestions);
                    intent.putExtra("message", message);

                    startActivity(intent);
                    pushView();

                    finish();
                }
            }
        });

        return true;
    }


    /**
     * Called only after the cache holds an entry for index, either from a cache hit or just after
     * storing a non-empty response, so the lookup is not null here. The array is copied into an
     * ArrayList because putParcelableArrayListExtra takes an ArrayList. itemText is the tapped
     * choice's text.
     */
    private void showSurveyRespondantsForQuestion(Pair<String, String> index, String itemText) {
        ClassMember[] respondantsRaw = surveyRespondantsForQuestion.get(index);
        ArrayList<ClassMember> respondants = new ArrayList<>(Arrays.asList(respondantsRaw));

        Intent intent = new Intent(this, ExActionSummaryDetailActivity.class);
        intent.putExtra("com.bralara.classmessenger.message_type", 16);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.class_members", respondants);
        intent.putExtra("com.bralara.classmessenger.selected_item", itemText);

        startActivity(intent);
        pushView();
    }


    /**
     * Builds on SurveyQuestionsAdapter's getItemViewType (0 for question rows and 1 for choice
     * rows, per the layouts inflated below), getItem and its two position-conversion methods.
     * Inside this class, surveyQuestions resolves to the inherited field set in the constructor,
     * so in summary mode it holds surveySummary rather than the activity's list.
     */
    private class DisplayQuestionsAdapter extends SurveyQuestionsAdapter implements AdapterView.OnItemClickListener {


        public DisplayQuestionsAdapter(ArrayList<SurveyQuestion> surveyQuestions, LayoutInflater inflater) {
            this.surveyQuestions = surveyQuestions;
            this.inflater = inflater;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            int type = getItemViewType(position);



            // Each recycled view is inflated once per type, with its child views cached in a
            // ViewHolder tag. Question rows fill only questionNumber and itemText, and choice rows
            // fill itemText, selectChoice and summaryNumber.
            if(convertView == null) {

                holder = new ViewHolder();
                switch (type)
                {
                    case 0:
                        convertView = inflater.inflate(R.layout.listrow_survey_question_display, parent, false);
                        holder.questionNumber = (TextView)convertView.findViewById(R.id.textViewNumberText);
                        holder.itemText = (TextView)convertView.findViewById(R.id.textViewItemText);
                        break;

                    case 1:
                        convertView = inflater.inflate(R.layout.listrow_survey_choice_display, parent, false);
                        holder.itemText = (TextView)convertView.findViewById(R.id.textViewItemText);
                        holder.selectChoice = (CheckBox)convertView.findViewById(R.id.checkboxSelectChoice);
                        holder.summaryNumber = (TextView)convertView.findViewById(R.id.textViewSummaryNumber);
                        break;
                }
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            int surveyQuestionIndex = convertPositionToQuestionIndex(position);
            // This is the choice's zero-based index within its question. If
            // convertPositionToAbsoluteQuestionIndex returns 4 for row 5, the result is 5-4-1=0,
            // the first choice.
            int positionInQuestion = position - convertPositionToAbsoluteQuestionIndex(position) - 1;

            final String surveyQuestionIndexString = String.valueOf(surveyQuestionIndex);
            final String positionInQuestionString = String.valueOf(positionInQuestion);

            holder.itemText.setText(getItem(position));

            if(type == 0) {
                // The question number is shown 1-based, so index 0 is labelled "1.".
                holder.questionNumber.setText(String.valueOf(surveyQuestionIndex + 1) + ".");
            }
            else if(type == 1) {
                // Summary rows swap the checkbox for the count string stored at the same choice
                // index.
                if(isClassSummary) {
                    holder.selectChoice.setVisibility(View.GONE);
                    holder.summaryNumber.setVisibility(View.VISIBLE);

                    SurveyQuestion surveyQuestion = surveyQuestions.get(surveyQuestionIndex);
                    holder.summaryNumber.setText(surveyQuestion.surveyChoicesAnswers.get(positionInQuestion));
                }
                else {
                    // Both visibilities are reset on every bind because a recycled row keeps
                    // whatever state its previous position left.
                    holder.selectChoice.setVisibility(View.VISIBLE);
                    holder.summaryNumber.setVisibility(View.GONE);

                    if(readOnlyMode){
                        // In read-only mode, the stored choice shows a checked, disabled box, and
                        // every other choice hides its box while keeping its text.
                        if(answeredQuestions.containsKey(surveyQuestionIndexString) && Integer.parseInt(answeredQuestions.get(surveyQuestionIndexString)) == positionInQuestion) {
                            holder.selectChoice.setChecked(true);
                            holder.selectChoice.setEnabled(false);
                        }
                        else {
                            holder.selectChoice.setVisibility(View.GONE);
                        }
                    }
                    else {
                        // The checked state is set explicitly both ways because a recycled
                        // checkbox would otherwise keep the last row's tick.
                        if(answeredQuestions.containsKey(surveyQuestionIndexString) && Integer.parseInt(answeredQuestions.get(surveyQuestionIndexString)) == positionInQuestion) {
                            holder.selectChoice.setChecked(true);
                        } else {
                            holder.selectChoice.setChecked(false);
                        }

                        // The listener is replaced on every bind so it captures this row's
                        // indexes. Storing the choice overwrites the question's earlier answer,
                        // and notifyDataSetChanged rebinds all rows so the old box unticks, giving
                        // one choice per question.
                        holder.selectChoice.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                answeredQuestions.put(surveyQuestionIndexString, positionInQuestionString);
                                DisplayQuestionsAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }

            return convertView;
        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps only act in summary mode, the only mode that registers this listener.
            if(!isClassSummary) {
                return;
            }

            if(getItemViewType(position) == 1) {
                int surveyQuestionIndex = convertPositionToQuestionIndex(position);
                final int positionInQuestion = position - convertPositionToAbsoluteQuestionIndex(position) - 1;

                final SurveyQuestion surveyQuestion = surveyQuestions.get(surveyQuestionIndex);

                // The stored count is parsed as an int; a choice with count 0 has no one to list,
                // so the tap does nothing.
                if(Integer.parseInt(surveyQuestion.surveyChoicesAnswers.get(positionInQuestion)) > 0) {
                    final Pair<String, String> itemIndex = new Pair<>(String.valueOf(surveyQuestionIndex), String.valueOf(positionInQuestion));

                    //check if we have respondants already in the hashtable
                    //if we dont, make a service call to fetch it
                    if(!surveyRespondantsForQuestion.containsKey(itemIndex)) {
                        // The dialog is kept in a static field on ApplicationController, and both
                        // callbacks dismiss it if it is still set.
                        ApplicationController.progress = new ProgressDialog(ExActionSurveySelectChoiceActivity.this);
                        ApplicationController.progress.setMessage("Loading...");
                        ApplicationController.progress.show();

                        HashMap<String, String> params = new HashMap<>();

                        // All three parameters are strings: the thread id, the zero-based question
                        // index and the zero-based choice index.
                        params.put("msgid", threadID);
                        params.put("question", itemIndex.first);
                        params.put("answer", itemIndex.second);

                        CMNetworking cmn = new CMNetworking(ExActionSurveySelectChoiceActivity.this);
                        cmn.getSurveyRespondentsForQuestionAndAnswer(params,
                                new Response.Listener<Object[]>() {
                                    @Override
                                    public void onResponse(Object[] rawResponse) {
                                        if (ApplicationController.progress != null) {
                                            ApplicationController.progress.dismiss();
                                        }

                                        // The listener is typed Object[], so the array is cast to
                                        // ClassMember[]. An empty array neither caches nor opens
                                        // anything, so a later tap on the same choice fetches
                                        // again.
                                        ClassMember[] response = (ClassMember[])rawResponse;

                                        if(response.length > 0) {
                                            //cache the respondants for the question
                                            surveyRespondantsForQuestion.put(itemIndex, response);
                                            showSurveyRespondantsForQuestion(itemIndex, surveyQuestion.surveyChoices.get(positionInQuestion));
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (ApplicationController.progress != null) {
                                            ApplicationController.progress.dismiss();
                                        }

                                        // On failure nothing is cached, so the next tap retries
                                        // the request.
                                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionSurveySelectChoiceActivity.this);
                                    }
                                });
                    }
                    else {
                        // A cache hit skips the network call and the progress dialog.
                        showSurveyRespondantsForQuestion(itemIndex, surveyQuestion.surveyChoices.get(positionInQuestion));
                    }
                }
            }
        }


        /**
         * Fields that a row's type does not use stay null, which is why getView touches them only
         * under matching type checks.
         */
        private class ViewHolder {
            public TextView questionNumber;
            public TextView itemText;
            public CheckBox selectChoice;
            public TextView summaryNumber;
        }
    }
}
