/*
 * Lets the user edit a list of survey questions and their choices in one ListView, then hands the
 * result back through setResult. onCreate reads the question list and flags from the launching
 * Intent, adds a blank question when the list is empty, and binds the list to the inner
 * EditQuestionsAdapter. That adapter edits the same list in place as rows are typed, added and
 * removed. The save button, wired in onCreateOptionsMenu, trims and validates that list; for a
 * sent message it posts the questions to the service and reports back after the reply, otherwise
 * it returns the valid questions in the result Intent. The delete button shown for sent messages
 * finishes with a cancel flag instead.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.SurveyQuestionsAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionSurveyEditQuestionsActivity extends BaseActivity {

    /**
     * Tag for the Crashlytics and Log messages of this screen.
     */
    private final String TAG = "ExActionSurveyEditQuestions";

    // Data members
    private ArrayList<SurveyQuestion> surveyQuestions;
    /**
     * Holds every question and choice row, plus the header and footer for sent messages; the
     * adapter also scrolls it after adding rows.
     */
    private ListView questionList;
    /**
     * Built once in onCreate around surveyQuestions; the save handler reads the edited list back
     * from it.
     */
    private EditQuestionsAdapter editQuestionsAdapter;
    
    /**
     * Read from the Intent with false as default; it decides whether the header, footer and
     * service update are used.
     */
    private Boolean editingSentMessage; // True if this activity allows editing of survey questions for sent messages.
    /**
     * Assigned only when editingSentMessage is true, which is also the only case where the save
     * handler reads it.
     */
    private EditText messageContentText;
    /**
     * Sent as msgid when updating a sent message's survey.
     */
    String threadID;
    /**
     * Initial text for messageContentText; the edited field text, not this value, is what gets
     * sent.
     */
    String messageContent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_action_item_selection);
        customActionBar(R.layout.abs_message_settings);

        // Get the parameters from the Intent
        Intent intent = getIntent();
        // The caller must supply this list extra, since the size check below uses it without a
        // null test.
        surveyQuestions = intent.getParcelableArrayListExtra("com.bralara.classmessenger.survey_questions");
        editingSentMessage = intent.getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
        messageContent = getIntent().getStringExtra("com.bralara.classmessenger.message_content");
        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        questionList = (ListView)findViewById(R.id.listView);

        // Only for a sent message: a footer with the delete button and a header with the editable
        // message text are added before setAdapter runs.
        if (editingSentMessage) {
            LayoutInflater inflater = this.getLayoutInflater();
            View footerView = inflater.inflate(R.layout.footer_survey_edit_questions, null);
            questionList.addFooterView(footerView);

            View deleteButton = findViewById(R.id.buttonDelete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view)
                {
                    // Deleting returns RESULT_OK with the cancel flag true and no question list,
                    // so the caller tells it apart from a save by that flag.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", true);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            });

            View headerView = inflater.inflate(R.layout.header_message_options, null);
            questionList.addHeaderView(headerView);
            messageContentText = (EditText)findViewById(R.id.textMessageContent);
            messageContentText.setText(messageContent);
        }

        title.setText("Survey Questions");
        icon.setImageResource(R.drawable.actionsmenu_survey);

        // An empty list gets one blank question with two blank choices, the same shape addQuestion
        // creates, so the editor always opens with a question row to type into.
        if (surveyQuestions.size() == 0) {
            SurveyQuestion surveyQuestion = new SurveyQuestion();
            surveyQuestion.surveyQuestion = "";
            surveyQuestion.surveyChoices.add("");
            surveyQuestion.surveyChoices.add("");
            surveyQuestions.add(surveyQuestion);
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The adapter keeps a reference to this very list, so edits made in rows change
        // surveyQuestions directly.
        editQuestionsAdapter = new EditQuestionsAdapter(surveyQuestions, inflater);
        questionList.setAdapter(editQuestionsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        // Cancel finishes without calling setResult.
        View cancelButton = findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ExActionSurveyEditQuestionsActivity.this.finish();
                popView();
            }
        });

        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Validate the entered text.
                ArrayList<SurveyQuestion> validSurveyQuestions = new ArrayList<SurveyQuestion>();
                // Records, for each kept question, its 1-based number as shown on screen, so later
                // messages name the row the user sees even when blank questions were skipped.
                ArrayList<Integer> validQuestionNums = new ArrayList<Integer>();
                // Counts every question, kept or skipped, so toast numbers match the displayed
                // numbering.
                int questionNum = 0;
                surveyQuestions = editQuestionsAdapter.getSurveyQuestions();
                for (SurveyQuestion surveyQuestion : surveyQuestions) {
                    // Trimmed text decides whether a question counts; for example '  Why? ' is
                    // kept as 'Why?'.
                    String trimmedSurveyQuestion = surveyQuestion.surveyQuestion.trim();
                    if (trimmedSurveyQuestion.length() > 0) {
                        SurveyQuestion validSurveyQuestion = new SurveyQuestion();
                        validSurveyQuestion.surveyQuestion = trimmedSurveyQuestion;
                        int achoices = 0;
                        // Blank choices are dropped and the rest are stored trimmed; choices A, '
                        // ', B give two choices, A and B, which is enough to pass the check below.
                        for (String surveyChoice : surveyQuestion.surveyChoices) {
                            if (surveyChoice.trim().length() > 0) {
                                ++achoices;
                                validSurveyQuestion.surveyChoices.add(surveyChoice.trim());
                            }
                        }
                        // A question with fewer than two valid choices stops the whole save at the
                        // first such question, leaving the screen as it is.
                        if (achoices < 2) {
                            HelpUtils.showToast("Please enter at least 2 choices for survey question: " + (questionNum+1), ExActionSurveyEditQuestionsActivity.this);
                            return;
                        }
                        validSurveyQuestions.add(validSurveyQuestion);
                        validQuestionNums.add(questionNum + 1);
                    } else {
                        // An empty question must not have any entered choices.
                        Boolean ok = true;
                        // A blank question is skipped silently only when all its choices are blank
                        // too; a typed choice under a blank question stops the save.
                        for (String surveyChoice : surveyQuestion.surveyChoices) {
                            if (surveyChoice.trim().length() > 0) {
                                ok = false;
                                break;
                            }
                        }
                        if (!ok) {
                            HelpUtils.showToast("Please enter text for survey question: " + (questionNum+1), ExActionSurveyEditQuestionsActivity.this);
                            return;
                        }
                    }
                    ++questionNum;
                }
                // If every question is blank there is nothing to save, so the user is told instead
                // of getting an empty list back.
                if (validSurveyQuestions.size() == 0) {
                    HelpUtils.showToast("Please enter at least one survey question", ExActionSurveyEditQuestionsActivity.this);
                    return;
                }

                // Validate for no choices are repeated for a question
                questionNum = 0;
                // Duplicates are compared on trimmed text and are case-sensitive, so 'Yes' and
                // 'yes' both pass. questionNum here counts kept questions only and is mapped back
                // through validQuestionNums: if question 1 was blank and question 2 has A twice,
                // the message names question 2.
                for (SurveyQuestion surveyQuestion : validSurveyQuestions) {
                    ++questionNum;
                    for (int i = 0; i < surveyQuestion.surveyChoices.size(); ++i) {
                        String choice1 = surveyQuestion.surveyChoices.get(i);
                        for (int j = i+1; j < surveyQuestion.surveyChoices.size(); ++j) {
                            String choice2 = surveyQuestion.surveyChoices.get(j);
                            if (choice1.equals(choice2)) {
                                HelpUtils.showToast("Please remove the duplicate choice in survey question: " + validQuestionNums.get(questionNum - 1), ExActionSurveyEditQuestionsActivity.this);
                                return;
                            }
                        }
                    }
                }

                // 1a. If we're editing a sent message, update the survey via a service, then return.

                if (editingSentMessage) {
                    // The progress dialog lives in a static field of ApplicationController so that
                    // either callback below can dismiss it; both check it for null first.
                    ApplicationController.progress = new ProgressDialog(ExActionSurveyEditQuestionsActivity.this);
                    ApplicationController.progress.setMessage("Updating Survey...");
                    ApplicationController.progress.show();

                    // Request form: msgid is the thread id, msgbody is the current header text,
                    // and items is the JSON array string built from each kept question's toJSON
                    // output.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("msgid", threadID);
                    params.put("msgbody", messageContentText.getText().toString());

                    JSONArray surveyQuestionsJSON = new JSONArray();
                    for (SurveyQuestion surveyQuestion : validSurveyQuestions) {
                        surveyQuestionsJSON.put(surveyQuestion.toJSON());
                    }
                    String surveyQuestionsJSONString = surveyQuestionsJSON.toString();
                    params.put("items", surveyQuestionsJSONString);

                    CMNetworking cmn = new CMNetworking(ExActionSurveyEditQuestionsActivity.this);
                    cmn.updateSurveyAction(params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            // A body that parses as a JSON object with an error key shows the
                            // service message and keeps the screen open; any other body, including
                            // one that fails to parse, falls through to the success path.
                            try {
                                JSONObject jsonResponse = new JSONObject(response);
                                if (jsonResponse.has("error")) {
                                    String errorMsg = jsonResponse.getString("error");
                                    CMServiceErrorHelper.showAPIErrorMsg(errorMsg, ExActionSurveyEditQuestionsActivity.this);
                                    return;
                                }
                            } catch (JSONException e) {
                            }

                            // Success returns the cancel flag as false and no question list, since
                            // the change has already been sent to the service.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", false);
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                            popView();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure dismisses the dialog and leaves the screen open,
                            // so the user can press save again.
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }
                            Log.d(TAG, "updateSurveyAction got error:" + error.getMessage());
                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionSurveyEditQuestionsActivity.this);
                        }
                    });

                    // Returning here skips the local result below; in this case the activity
                    // finishes only from the response callback.
                    return;
                }

                // 2. Otherwise return the valid questions to the calling activity.
                Intent returnIntent = new Intent();
                // The kept questions are new, trimmed copies, not the objects the adapter edited.
                returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", validSurveyQuestions);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                popView();
            }
        });

        return true;
    }


    /**
     * Extends the shared question and choice adapter with a trailing add-question row, per-row
     * edit buttons, count limits, and text watchers that write typing back into surveyQuestions.
     * Row positions are turned into question and choice indexes through the base class helpers,
     * and every change to the list is followed by notifyDataSetChanged so the rows are rebound
     * from the changed list.
     */
    private class EditQuestionsAdapter extends SurveyQuestionsAdapter {
        /**
         * View type for the add-question row; the base types are 0 for a question and 1 for a
         * choice.
         */
        private static final int TYPE_ADD_QUESTION = 2;

        /**
         * The add-question row disappears once this many questions exist.
         */
        private static final int MAX_SURVEY_QUESTIONS = 6;
        /**
         * Adding choices stops at this count, both from the add button and from the Done key.
         */
        private static final int MAX_SURVEY_CHOICES = 10;

        /**
         * List position of the row just added by addChoiceToQuestion, or -1; getView focuses that
         * row's text field when it binds it and then resets this value.
         */
        private int newPositionAdded = -1;




        /**
         * Stores the given list and inflater in the fields inherited from the base adapter; the
         * list is shared with the activity.
         */
        public EditQuestionsAdapter(ArrayList<SurveyQuestion> surveyQuestions, LayoutInflater inflater) {
            this.surveyQuestions = surveyQuestions;
            this.inflater = inflater;
        }

        /**
         * Appends a blank question with two blank choices, refreshes, and scrolls to the
         * second-to-last row, which is the new question's last choice while the add-question row
         * is still shown.
         */
        public void addQuestion() {
            SurveyQuestion surveyQuestion = new SurveyQuestion();
            surveyQuestion.surveyQuestion = "";
            surveyQuestion.surveyChoices.add("");
            surveyQuestion.surveyChoices.add("");
            surveyQuestions.add(surveyQuestion);
            this.notifyDataSetChanged();
            questionList.setSelection(getCount() - 2);
        }

        /**
         * Reached only from a question row's delete button, which does nothing on the last
         * question, so the list keeps at least one question.
         */
        public void removeQuestion(int position) {
            final int questionIndex = convertPositionToQuestionIndex(position);
            surveyQuestions.remove(questionIndex);
            this.notifyDataSetChanged();
        }




        /**
         * value is always an empty string from the callers here. newPositionAdded is computed from
         * the question index and the new choice's index before the refresh, so getView can focus
         * it.
         */
        public void addChoiceToQuestion(String value, final int questionIndex) {
            SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);
            surveyQuestion.surveyChoices.add(value);
            newPositionAdded = getAbsolutePositionFromQuestionAndChoiceIndex(questionIndex, surveyQuestion.surveyChoices.size() - 1);
            this.notifyDataSetChanged();

            // If the new position is off the screen, scroll down.
            if (newPositionAdded < questionList.getFirstVisiblePosition() || newPositionAdded > questionList.getLastVisiblePosition()) {
                // Scrolls only when the new row lies outside the visible range.
                questionList.setSelection(newPositionAdded);
            }
        }

        public void removeChoiceFromQuestion(int position) {
            final int questionIndex = convertPositionToQuestionIndex(position);
            SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);
            // This takes convertPositionToAbsoluteQuestionIndex as the position of the owning
            // question row, with the choice rows directly after it; with the question row at 4,
            // position 5 is choice 0 and position 6 is choice 1.
            int choiceIndex = position - convertPositionToAbsoluteQuestionIndex(position) - 1;
            surveyQuestion.surveyChoices.remove(choiceIndex);
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {

            // A base type of -1 is treated as the add-question row.
            final int viewType = super.getItemViewType(position);

            if (viewType == -1) {
                return TYPE_ADD_QUESTION;
            } else {
                return viewType;
            }
        }

        @Override
        public int getViewTypeCount() {
            // question = 0, choice = 1, TYPE_ADD_QUESTION = 2
            return super.getViewTypeCount() + 1;
        }

        @Override
        public int getCount() {
            // With 5 questions the count gains one row for the add button; at 6 it does not, so no
            // further questions can be added.
            int count = super.getCount();
            if (surveyQuestions.size() < MAX_SURVEY_QUESTIONS) {
                ++count;
            }
            return count;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            final int type = getItemViewType(position);
            // 1. Create the view holder
            if (convertView == null) {

                // Each holder is built for one view type; getViewTypeCount and getItemViewType
                // keep the types apart, so a recycled view comes back only for its own type.
                viewHolder = new ViewHolder();

                switch (type) {
                    case 0: // question
                        convertView = inflater.inflate(R.layout.listrow_survey_question, parent, false);
                        viewHolder.itemText = (EditText) convertView.findViewById(R.id.itemText);
                        viewHolder.questionNumber = (TextView) convertView.findViewById(R.id.numberText);
                        viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.actionButton);
                        // Each text row gets one watcher for its whole life; getView points it at
                        // a new row on every bind instead of adding another watcher.
                        viewHolder.textChangedListener = new TextChangedListener();
                        viewHolder.itemText.addTextChangedListener(viewHolder.textChangedListener);
                        break;
                    case 1: // choice
                        convertView = inflater.inflate(R.layout.listrow_survey_choice, parent, false);
                        viewHolder.itemText = (EditText) convertView.findViewById(R.id.itemText);
                        viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.actionButton);
                        viewHolder.textChangedListener = new TextChangedListener();
                        viewHolder.itemText.addTextChangedListener(viewHolder.textChangedListener);
                        break;
                    default: // TYPE_ADD_QUESTION
                        // The add-question row has no text field, so its holder has no watcher and
                        // itemText stays null.
                        convertView = inflater.inflate(R.layout.listrow_add_question, parent, false);
                        viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.actionButton);
                        break;
                }

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 2. Fill the view.
            if (type == 0 || type == 1) {

                // questionIndex and surveyQuestion are captured by the listeners set below, so
                // they refer to the row as it is bound now.
                final int questionIndex = convertPositionToQuestionIndex(position);
                final SurveyQuestion surveyQuestion = surveyQuestions.get(questionIndex);

                // Silence the listener while setting the text, then point it at this row.
                viewHolder.textChangedListener.active = false;
                // The watcher is off during setText, so filling a recycled row doesn't store its
                // text at the row it showed before or count as typing in this one.
                viewHolder.itemText.setText(getItem(position));
                // position and type are set only after the text, so later typing is stored at this
                // row's indexes.
                viewHolder.textChangedListener.position = position;
                viewHolder.textChangedListener.type = type;
                viewHolder.textChangedListener.active = true;

                // When the "Done" key is clicked, add a choice.
                viewHolder.itemText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        // Done on either a question or a choice adds a blank choice to that
                        // question, up to the limit; otherwise false leaves the event to the
                        // default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (surveyQuestion.surveyChoices.size() < MAX_SURVEY_CHOICES) {
                                addChoiceToQuestion("", questionIndex);
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });

                if (type == 0) {

                    // Numbering is 1-based and counts every question, blank or not, matching the
                    // numbers used by the save messages.
                    viewHolder.questionNumber.setText(String.valueOf(questionIndex + 1) + ".");

                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    viewHolder.actionButton.setTag(position);
                    // The last question's delete button is hidden and its click ignored, so the
                    // final question can't be removed.
                    final Boolean isLast = questionIndex == surveyQuestions.size() - 1;
                    if (isLast) {
                        viewHolder.actionButton.setVisibility(View.INVISIBLE);
                    }
                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Integer position = (Integer)v.getTag();
                            if (!isLast) {
                                removeQuestion(position);
                            }
                        }
                    });

                } else if (type == 1) {

                    viewHolder.actionButton.setVisibility(View.VISIBLE);
                    // Same offset rule as in removeChoiceFromQuestion.
                    final int choiceIndex = position - convertPositionToAbsoluteQuestionIndex(position) - 1;
                    final Boolean isLast = choiceIndex == surveyQuestion.surveyChoices.size() - 1;

                    viewHolder.actionButton.setTag(position);

                    // Button roles by choice index, for example with 3 choices: choice 0 has no
                    // button, choice 1 a remove button, and choice 2 an add button. The last
                    // choice's button is hidden once it is the tenth choice.
                    if (!isLast) {
                        if (choiceIndex == 0) {
                            viewHolder.actionButton.setVisibility(View.INVISIBLE);
                        }
                        viewHolder.actionButton.setImageResource(R.drawable.header_closebttn);
                    } else {
                        if (choiceIndex == MAX_SURVEY_CHOICES - 1) {
                            viewHolder.actionButton.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.actionButton.setImageResource(R.drawable.header_addbttn);
                        }
                    }

                    viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            Integer position = (Integer)v.getTag();
                            // A click removes a choice that isn't the last, or adds a blank choice
                            // after the last one while within the limit.
                            if (!isLast) {
                                removeChoiceFromQuestion(position);
                            } else if (surveyQuestion.surveyChoices.size() < MAX_SURVEY_CHOICES) {
                                addChoiceToQuestion("", questionIndex);
                            }
                        }
                    });
                }

                // Focus on the new item added.
                if (newPositionAdded == position) {
                    // Focus moves to the new choice once, when its row is bound; clearing the
                    // marker stops later rebinds from taking focus again.
                    viewHolder.itemText.requestFocus();
                    newPositionAdded = -1;
                }

            } // question or choice row
            else if (type == TYPE_ADD_QUESTION) {
                // Add a listener to actionButton to add question
                viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    // Adds a question, which may bring the count to the limit and drop this row
                    // from getCount.
                    public void onClick(View v) {
                        addQuestion();
                    }
                });
            }


            return convertView;
        }


        // Holds the views of a row
        private class ViewHolder {
            public EditText itemText;
            /**
             * Set only for question rows.
             */
            public TextView questionNumber;
            /**
             * Delete, add-choice or add-question button, depending on the row type.
             */
            public ImageButton actionButton;
            public TextChangedListener textChangedListener;
        }

        // Text listeners
        private class TextChangedListener implements TextWatcher {
            /**
             * List position and row type this watcher writes to, reset on each bind.
             */
            public int position;
            public int type;
            /**
             * False while getView sets the text, so those changes are not stored.
             */
            public boolean active;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!active) {
                    return;
                }
                // Store the edited text in the survey data
                final int questionIndex = convertPositionToQuestionIndex(this.position);
                if (this.type == 0) {
                    surveyQuestions.get(questionIndex).surveyQuestion = s.toString();
                } else if (this.type == 1) {
                    // Replaces the choice in place, so the number of choices never changes while
                    // typing.
                    int choiceIndex = position - convertPositionToAbsoluteQuestionIndex(position) - 1;
                    surveyQuestions.get(questionIndex).surveyChoices.set(choiceIndex, s.toString());
                }
            }
        }

    }

}
