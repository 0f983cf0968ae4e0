/*
 * Shows a received survey action so the current class member can answer it, review or change a
 * response already sent, open the class summary, and save or delete that response on the server.
 * onCreate fills the question list or the answer map from the message, depending on whether a sent
 * response is being edited, and wires the buttons. setMessageData adds class summary entries and,
 * when a sent response is being edited, the questions from the action data. Answers are gathered
 * on ExActionSurveySelectChoiceActivity and come back through onActivityResult only in editing
 * mode. Save and delete post to the server through CMNetworking, then open MessageActivity and
 * close both the action screen and this one.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionSurveyReplyActivity extends ExActionReplyActivity {
    private final String TAG = "ExActionSurveyReply";
    /**
     * Set in every onCreate, so it holds the most recently created instance until that instance
     * is destroyed.
     */
    private static ExActionSurveyReplyActivity instance;
    /**
     * Request code for the answer screen when it is started in editing mode; onActivityResult
     * matches it to take back the edited answers.
     */
    private static final int REQUEST_ANSWER_SURVEY = 1;
    /**
     * Answers sent to the answer screen and serialized into the items parameter on save. The map
     * is replaced wholesale by onActivityResult and editingModeDisabled, so other code should not
     * keep a reference to an old map.
     */
    private HashMap<String, String> answeredQuestions;
    /**
     * Copy of the answers parsed from the sent response, taken once in onCreate;
     * editingModeDisabled copies it back so that abandoned edits are dropped.
     */
    private HashMap<String, String> originalAnsweredQuestions;
    private ArrayList<SurveyQuestion> surveyQuestions;
    /**
     * Class summary entries, built with the summary flag set in setMessageData when
     * showClassSummary is on; otherwise the list stays empty.
     */
    private ArrayList<SurveyQuestion> surveySummary;
    /**
     * Kept as a field because editingModeEnabled and editingModeDisabled change its label after
     * onCreate.
     */
    TextView surveyQuestionsTextDetail;

    public static ExActionSurveyReplyActivity getInstance(){
        return instance;
    }

    @Override
    protected void onDestroy() {
        // The shared reference is cleared only if it still points here, so a newer instance
        // created before this one is destroyed stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the layout id is already in place while the superclass's
        // onCreate runs; the findViewById calls below expect this layout's views.
        contentView = R.layout.activity_ex_action_survey_reply;
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        // Assigned after super.onCreate, so getInstance returns null or an older instance while
        // the superclass is still creating this one.
        instance = this;

        surveyQuestions = new ArrayList<SurveyQuestion>();
        surveySummary = new ArrayList<SurveyQuestion>();
        answeredQuestions = new HashMap<String, String>();

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView surveyQuestionsText = (TextView) findViewById(R.id.textViewCompleteAction);
        surveyQuestionsTextDetail = (TextView) findViewById(R.id.textViewCompleteActionDetail);
        TextView classSummaryText = (TextView) findViewById(R.id.textViewClassSummary);
        Button saveButton = (Button)findViewById(R.id.buttonSave);
        Button deleteResponseButton = (Button)findViewById(R.id.buttonDeleteResponse);

        icon.setImageResource(R.drawable.actionsmenu_survey);
        // When a sent response is being edited, message.items holds the previous answers rather
        // than the questions, which come later from setMessageData. originalAnsweredQuestions is a
        // separate map, so later changes to answeredQuestions leave it intact.
        if (editingSentResponse) {
            JsonUtil.parseJSONSurveyAnswers(answeredQuestions, message.items);
            originalAnsweredQuestions = new HashMap<String, String>(answeredQuestions);
            title.setText("Survey Response");
        } else {
            title.setText(R.string.title_activity_ex_action_survey_reply);
            //save Survey questions data as objects to use later for the response
            try {
                // For a fresh survey, each element of the items array becomes one SurveyQuestion
                // built with the flag false, as for questions rather than summary entries. A
                // JSONException stops the loop but keeps the questions parsed so far.
                JSONArray surveyQuestionsJSON = new JSONArray(message.items);
                for (int i = 0; i < surveyQuestionsJSON.length(); i++) {
                    JSONObject surveyQuestionJSON = surveyQuestionsJSON.getJSONObject(i);
                    SurveyQuestion surveyQuestion = new SurveyQuestion(surveyQuestionJSON, false);
                    surveyQuestions.add(surveyQuestion);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
            surveyQuestionsText.setText("Survey");
        surveyQuestionsTextDetail.setText("Answer Now");

        // The map is only non-empty when a sent response was parsed, so a fresh survey always
        // starts with "Answer Now".
        if (answeredQuestions.size() > 0) {
            surveyQuestionsTextDetail.setText("See Answers");
        }

        surveyQuestionsTextDetail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When the requester is blocked, the user gets a toast and no navigation.
                if (requesterIsBlocked) {
                    HelpUtils.showToast("This person is not accepting incoming messages right now.", ExActionSurveyReplyActivity.this);
                } else {
                    Intent intent = new Intent(ExActionSurveyReplyActivity.this, ExActionSurveySelectChoiceActivity.class);
                    intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    intent.putExtra("com.bralara.classmessenger.class_summary", surveySummary);
                    intent.putExtra("com.bralara.classmessenger.answered_questions", answeredQuestions);
                    // The screen is read-only when viewing a sent response outside editing mode,
                    // and asks for a result only while editing it. For example,
                    // editingSentResponse true with editingMode false gives read-only and no
                    // result; both true gives an editable screen that returns its answers.
                    intent.putExtra("com.bralara.classmessenger.read_only_mode", editingSentResponse && !editingMode);
                    intent.putExtra("com.bralara.classmessenger.return_intent", editingSentResponse && editingMode);
                    intent.putExtra("message", message);
                    // Only the editing path waits for a result, and onActivityResult then swaps in
                    // the edited map; in the other cases nothing is returned here.
                    if (editingSentResponse && editingMode) {
                        startActivityForResult(intent, REQUEST_ANSWER_SURVEY);
                    } else {
                        startActivity(intent);
                    }
                    ExActionSurveyReplyActivity.this.pushView();
                }
            }
        });

        classSummaryText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ExActionSurveyReplyActivity.this, ExActionSurveySelectChoiceActivity.class);
                intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
                intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                intent.putExtra("com.bralara.classmessenger.class_summary", surveySummary);
                // The same selection screen opens in summary mode, receiving the thread's root
                // message id instead of the answer map.
                intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(intent);
                ExActionSurveyReplyActivity.this.pushView();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is kept in a static field on ApplicationController, so each callback
                // dismisses whatever dialog is stored there when the response arrives; the null
                // checks guard against that field being null.
                ApplicationController.progress = new ProgressDialog(ExActionSurveyReplyActivity.this);
                ApplicationController.progress.setMessage("Updating survey response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // Save targets the thread's root message id, while delete sends message.msgid. The
                // items string is built from both surveyQuestions and answeredQuestions.
                params.put("msgid", message.rootmsgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                params.put("msgbody", messageContentEdit.getText().toString());
                params.put("items", JsonUtil.getJSONArrayFromSurveyAnswers(surveyQuestions, answeredQuestions).toString());

                CMNetworking cmn = new CMNetworking(ExActionSurveyReplyActivity.this);
                cmn.respondToSurveyAction(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        // Check server response.
                        try {
                            // A response that is not a JSON object throws and is treated as
                            // success, as is a JSON object without an "error" key. Only an "error"
                            // key keeps the user on this screen, with the message shown.
                            JSONObject responseObj = new JSONObject(response);
                            if (responseObj.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(responseObj.getString("error"), ExActionSurveyReplyActivity.this);
                                return;
                            }

                        } catch (JSONException e) {
                            // Do nothing. Response contains no error.
                        }

                        // On success, the message list opens with msg_type 0 for the current
                        // member. Then the action screen is finished if one is alive, and this
                        // reply screen closes too, so Back does not lead to the answered survey.
                        Intent intent = new Intent(ExActionSurveyReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);

                        // Remove the ExAction View
                        if (ActionMessageActivity.getInstance() != null) {
                            ActionMessageActivity.getInstance().finish();
                        }
                        // Remove the ExAction Reply View
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a request failure the error is logged, the dialog dismissed and a
                        // generic network message shown; the screen stays open, so the user can
                        // try again.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from respondToSurveyAction: " + error.getMessage());
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionSurveyReplyActivity.this);
                    }
                });
            }

        });

        deleteResponseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ApplicationController.progress = new ProgressDialog(ExActionSurveyReplyActivity.this);
                ApplicationController.progress.setMessage("Deleting survey response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                // Delete sends message.msgid rather than the rootmsgid that save uses.
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                CMNetworking cmn = new CMNetworking(ExActionSurveyReplyActivity.this);
                cmn.cancelSurveyResponse(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        // Check server response.
                        try {
                            // The same rule as save applies: only an "error" key in a JSON object
                            // stops the success path.
                            JSONObject responseObj = new JSONObject(response);
                            if (responseObj.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(responseObj.getString("error"), ExActionSurveyReplyActivity.this);
                                return;
                            }

                        } catch (JSONException e) {
                            // Do nothing. Response contains no error.
                        }

                        Intent intent = new Intent(ExActionSurveyReplyActivity.this, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        startActivity(intent);

                        // Remove the ExAction View
                        if (ActionMessageActivity.getInstance() != null) {
                            ActionMessageActivity.getInstance().finish();
                        }
                        // Remove the ExAction Reply View
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failure handling matches save: log, dismiss the dialog, show the network
                        // message, and stay on this screen.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from cancelSurveyResponse: " + error.getMessage());
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionSurveyReplyActivity.this);
                    }
                });
            }

        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        switch (requestCode) {
            // Only RESULT_OK from the answer screen started in editing mode replaces
            // answeredQuestions; if that screen is cancelled, the current answers remain. The
            // extra comes back as a raw HashMap cast, so its contents are not type-checked here.
            case REQUEST_ANSWER_SURVEY:
                if (resultCode == RESULT_OK) {
                    answeredQuestions = (HashMap)data.getSerializableExtra("com.bralara.classmessenger.answered_questions");
                }
                break;
            default:
                break;
        } // switch
    } // onActivityResult()

    @Override
    protected void replyButtonClicked() {
        // The comment screen receives the questions, the summary and the message, but not
        // answeredQuestions.
        Intent intent = new Intent(ExActionSurveyReplyActivity.this, ExActionSurveyEnterCommentActivity.class);
        intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
        intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
        intent.putExtra("com.bralara.classmessenger.class_summary", surveySummary);
        intent.putExtra("message", message);
        startActivity(intent);
        ExActionSurveyReplyActivity.this.pushView();
    }

    @Override
    protected void editingModeEnabled() {
        surveyQuestionsTextDetail.setText("Change Answers");
    }

    @Override
    protected void editingModeDisabled() {
        surveyQuestionsTextDetail.setText("See Answers");
        // Leaving editing mode discards changes by rebuilding the answer map from the copy taken
        // in onCreate; that copy is made only when a sent response is being edited.
        answeredQuestions = new HashMap<String, String>(originalAnsweredQuestions);
    }

    @Override
    protected void setMessageData(JSONObject messageData) {
        try {
        // Summary entries are parsed with the flag set to true. Any JSON error in this method ends
        // parsing silently, so either list can end up partly filled.
        if (showClassSummary) {
            JSONArray surveyQuestionsJSON = new JSONArray(message.summary);
            for (int i = 0; i < surveyQuestionsJSON.length(); i++) {
                JSONObject surveyQuestionJSON = surveyQuestionsJSON.getJSONObject(i);
                SurveyQuestion surveyQuestion = new SurveyQuestion(surveyQuestionJSON, true);
                surveySummary.add(surveyQuestion);
            }
        }

        if (messageData.has("action")) {
            JSONObject actionDataJSON = messageData.getJSONObject("action");
            // Questions come from the action data only when a sent response is being edited,
            // because message.items then held answers; for a fresh survey, onCreate already filled
            // surveyQuestions from message.items.
            if (editingSentResponse && actionDataJSON.has("items")) {
                JSONArray surveyQuestionsJSON = new JSONArray(actionDataJSON.getString("items"));
                for (int i = 0; i < surveyQuestionsJSON.length(); i++) {
                    JSONObject surveyQuestionJSON = surveyQuestionsJSON.getJSONObject(i);
                    SurveyQuestion surveyQuestion = new SurveyQuestion(surveyQuestionJSON, false);
                    surveyQuestions.add(surveyQuestion);
                }
            }
        }
        } catch (JSONException e) {
            // Do nothing.
        }
    }
}
