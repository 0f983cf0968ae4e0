/*
 * Shows the summary screen of a sent survey as one list: the survey's questions with per-choice
 * answer counts, then six fixed option rows, then the thread's messages. setActionMessageData
 * refills the shared surveySummary list in place from the "summary" JSON, and
 * adapterDataSetChanged tells the adapter to redraw. The inner adapter maps each list position to
 * one of these three sections by offset and both binds rows and handles taps. Taps open detail,
 * responder, RSVP, publish or edit screens, each followed by pushView. Counts, RSVP settings,
 * publish ids, thread id and messageList are inherited state read at bind and tap time.
 */
package com.bralara.classmessenger.ui.ex_survey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.SurveyQuestionsAdapter;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.SurveyQuestion;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageDetailActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionRSVPActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionRespondedActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.JsonUtil;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Survey variant of the action summary screen; also receives image-download callbacks through
 * MessageWithAttachment so message rows can be redrawn once an attachment is available.
 */
public class ExActionSurveySummaryActivity extends ExActionSummaryActivity
        implements MessageWithAttachment {
    private final String TAG = "ExActionSurveySummary";

    /**
     * Bound to the ListView in onCreate; it reads surveySummary by reference, so later changes to
     * that list appear after a notify.
     */
    private DisplayQuestionsAdapter summaryAdapter;
    /**
     * Same list object the adapter holds. It is cleared and refilled in place rather than
     * replaced, which keeps the adapter's reference valid.
     */
    private ArrayList<SurveyQuestion> surveySummary;

    /**
     * Sets the layout and the "Survey" label before calling super.onCreate, so the base setup
     * already runs with them in place. It then builds the list and adapter and registers the
     * adapter as the click handler too.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        contentView = R.layout.activity_ex_action_survey_summary;
        messageTypeLabel = "Survey";

        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionSurveySummary");

        surveySummary = new ArrayList<>();

        ListView surveySummaryList = (ListView) findViewById(R.id.listViewSurveySummary);
        summaryAdapter = new DisplayQuestionsAdapter(surveySummary,
                (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // A transparent selector means tapped rows get no highlight.
        surveySummaryList.setSelector(android.R.color.transparent);
        surveySummaryList.setAdapter(summaryAdapter);
        // The same adapter object decides both how a row looks and what a tap on it does, so both
        // use the same position layout.
        surveySummaryList.setOnItemClickListener(summaryAdapter);
    }

    /**
     * Rebuilds surveySummary from the "summary" entry, whose value is read as a string and parsed
     * as a JSON array. Each element becomes a SurveyQuestion built with the flag set to true.
     * Without a "summary" key the list is left untouched. A JSONException stops the loop and keeps
     * any questions already added after the clear.
     */
    @Override
    protected void setActionMessageData(JSONObject actionMessageDataJSON) {
        try {
            if (actionMessageDataJSON.has("summary")) {
                surveySummary.clear();
                JSONArray surveyQuestionsJSON = new JSONArray(actionMessageDataJSON.getString("summary"));

                for (int j = 0; j < surveyQuestionsJSON.length(); j++) {
                    JSONObject surveyQuestionJSON = surveyQuestionsJSON.getJSONObject(j);
                    SurveyQuestion surveyQuestion = new SurveyQuestion(surveyQuestionJSON, true);
                    this.surveySummary.add(surveyQuestion);
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Hook for refreshing the list once the inherited data has changed.
     */
    @Override
    protected void adapterDataSetChanged() {
        summaryAdapter.notifyDataSetChanged();
    }

    /**
     * Opens the question editor in sent-message editing mode, passing the current questions,
     * thread id and message content; request code 4 tells the result apart from the other screens
     * started here.
     */
    @Override
    protected void editActionMessageItems() {
        Intent intent = new Intent(ExActionSurveySummaryActivity.this, ExActionSurveyEditQuestionsActivity.class);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveySummary);
        intent.putExtra("com.bralara.classmessenger.editing_sent_message", true);
        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
        intent.putExtra("com.bralara.classmessenger.message_content", messageContent);
        startActivityForResult(intent, 4);
        pushView();
    }

    /**
     * The bitmap and position are not used; a full refresh makes getView bind the row again and
     * look for the local image file once more.
     */
    @Override
    public void setAttachedImg(Bitmap bitmap, int position) {
        summaryAdapter.notifyDataSetChanged();

    }

    @Override
    public void showInWebView(String imgLocalPath) {

    }

    /**
     * Adds two row types after the base adapter's survey rows: six message-option rows, then one
     * row per entry in messageList. Position math everywhere subtracts super.getCount() and, for
     * messages, MESSAGE_OPTIONS_COUNT as well.
     */
    private class DisplayQuestionsAdapter extends SurveyQuestionsAdapter implements android.widget.AdapterView.OnItemClickListener {
        /**
         * The six index constants below fix the order of the option rows; RESPONDED_INDEX through
         * PUBLISH_RESULTS_INDEX must stay 0 to 5 to match this count.
         */
        private final static int MESSAGE_OPTIONS_COUNT = 6;
        private final static int RESPONDED_INDEX = 0;
        private final static int NOT_RESPONDED_INDEX = 1;
        private final static int NEVER_SENT_INDEX = 2;
        private final static int SURVEY_QUESTIONS_INDEX = 3;
        private final static int RSVP_INDEX = 4;
        private final static int PUBLISH_RESULTS_INDEX = 5;

        /**
         * Type numbers 0 and 1 are the base adapter's question and choice rows, as the cases in
         * getView treat them; these two follow them.
         */
        private static final int TYPE_MESSAGE_OPTION = 2;
        private static final int TYPE_MESSAGE = 3;

        public DisplayQuestionsAdapter(ArrayList<SurveyQuestion> surveyQuestions, LayoutInflater inflater) {
            super();

            this.surveyQuestions = surveyQuestions;
            this.inflater = inflater;
        }

        /**
         * Example: with 5 survey rows, positions 0 to 4 get the base type, 5 to 10 are option rows
         * and 11 onward are messages.
         */
        @Override
        public int getItemViewType(int position) {
            int surveyItemCount = super.getCount();

            if (position < surveyItemCount) {
                return super.getItemViewType(position);
            } else if (position < surveyItemCount + MESSAGE_OPTIONS_COUNT) {
                // the “Message Options”
                return TYPE_MESSAGE_OPTION;
            } else {
                return TYPE_MESSAGE;
            }
        }

        /**
         * ListView requires every type from getItemViewType to be below this total; returning 2
         * and 3 fits when the base adapter reports its two types, 0 and 1.
         */
        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount() + 2;
        }

        /**
         * Example: 5 survey rows and 3 messages give 5 + 6 + 3 = 14. With no survey rows the count
         * stays 0, so options and messages are hidden as well.
         */
        @Override
        public int getCount() {
            int count = super.getCount();

            if (count > 0) {
                count += MESSAGE_OPTIONS_COUNT;
                count += messageList.size();
            }

            return count;
        }

        /**
         * Inflates a layout per type on first use and stores its child views in a ViewHolder tag.
         * A recycled convertView is reused as it is, which works because ListView only hands back
         * views of the same type. Every bind then resets visibilities that an earlier use may have
         * changed.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ExActionSurveySummaryActivity.DisplayQuestionsAdapter.ViewHolder holder;
            int type = getItemViewType(position);

            if (convertView == null) {
                holder = new ExActionSurveySummaryActivity.DisplayQuestionsAdapter.ViewHolder();

                switch (type) {
                    case 0:
                        // question row
                        view = inflater.inflate(R.layout.listrow_survey_question_display, parent, false);

                        holder.questionNumber = (TextView) view.findViewById(R.id.textViewNumberText);
                        holder.itemText = (TextView) view.findViewById(R.id.textViewItemText);

                        break;

                    case 1:
                        // choice row
                        view = inflater.inflate(R.layout.listrow_survey_choice_display, parent, false);
                        holder.itemText = (TextView) view.findViewById(R.id.textViewItemText);
                        holder.selectChoice = (CheckBox) view.findViewById(R.id.checkboxSelectChoice);

                        holder.summaryNumber = (TextView) view.findViewById(R.id.textViewSummaryNumber);

                        break;

                    case TYPE_MESSAGE_OPTION:
                        view = inflater.inflate(R.layout.listrow_message_options, parent, false);

                        holder.messageOptionLabel = (TextView) view.findViewById(R.id.messageOptionLabel);
                        holder.messageOptionDetail = (TextView) view.findViewById(R.id.messageOptionDetail);
                        holder.seperatorTopMargin = view.findViewById(R.id.viewSeperatorTopMargin);
                        holder.seperatorTop = view.findViewById(R.id.viewSeperatorTop);
                        holder.seperatorBottom = view.findViewById(R.id.viewSeperatorBottom);

                        break;

                    default:
                        // messages
                        view = inflater.inflate(R.layout.listrow_message, parent, false);

                        holder.icon = (ImageView) view.findViewById(R.id.icon);

                        holder.title = (TextView) view.findViewById(R.id.title);
                        holder.subTitle = (TextView) view.findViewById(R.id.subtitle);
                        holder.timeStamp = (TextView) view.findViewById(R.id.timestamp);
                        holder.badgeView = (TextView) view.findViewById(R.id.badgeView);

                        holder.cancelledImage = (ImageView) view.findViewById(R.id.imageViewCancelled);
                        holder.removeButton = (ImageButton) view.findViewById(R.id.removeButton);

                        break;
                }

                view.setTag(holder);
            } else {
                holder = (ExActionSurveySummaryActivity.DisplayQuestionsAdapter.ViewHolder) view.getTag();
            }

            // Survey rows: qIndex picks the question, and lIndex is the choice's place within it.
            // For example, if question 2's row sits at position 4, position 6 gives lIndex 6 - 4 -
            // 1 = 1.
            if ((type == 0) || (type == 1)) {
                int qIndex = convertPositionToQuestionIndex(position);
                int lIndex = position - convertPositionToAbsoluteQuestionIndex(position) - 1; // -1 to correct for question row

                holder.itemText.setText(getItem(position));

                if (type == 0) {
                    holder.questionNumber.setText(String.valueOf(qIndex + 1) + ".");
                } else if (type == 1) {
                    // Summary rows show an answer count in place of a checkbox; the text comes
                    // from surveyChoicesAnswers at the same choice index.
                    holder.selectChoice.setVisibility(View.GONE);
                    holder.summaryNumber.setVisibility(View.VISIBLE);
                    SurveyQuestion sq = surveyQuestions.get(qIndex);
                    holder.summaryNumber.setText(sq.surveyChoicesAnswers.get(lIndex));
                }
            } else if (type == TYPE_MESSAGE_OPTION) {
                // relativePosition runs 0 to 5 across the option rows.
                int offSet = super.getCount();
                int relativePosition = position - offSet;

                // Default separators for a middle row. The first row swaps the top line for a top
                // margin and the last row adds a bottom line, so the six rows read as one group.
                holder.seperatorTop.setVisibility(View.VISIBLE);
                holder.seperatorBottom.setVisibility(View.GONE);
                holder.seperatorTopMargin.setVisibility(View.GONE);

                if (relativePosition == RESPONDED_INDEX) {
                    holder.seperatorTopMargin.setVisibility(View.VISIBLE);
                    holder.seperatorTop.setVisibility(View.GONE);
                    holder.messageOptionLabel.setText("Responded");
                    // The inherited counts are strings; the exact string "0" shows as "None", and
                    // any other value is shown as it is.
                    if (respondedCount.equals("0"))
                        holder.messageOptionDetail.setText("None");
                    else
                        holder.messageOptionDetail.setText(respondedCount);
                } else if (relativePosition == NOT_RESPONDED_INDEX) {
                    holder.messageOptionLabel.setText("Not Responded");
                    if (notRespondedCount.equals("0"))
                        holder.messageOptionDetail.setText("None");
                    else
                        holder.messageOptionDetail.setText(notRespondedCount);
                } else if (relativePosition == NEVER_SENT_INDEX) {
                    holder.messageOptionLabel.setText("Never Sent");
                    if (notSentCount.equals("0"))
                        holder.messageOptionDetail.setText("None");
                    else
                        holder.messageOptionDetail.setText(notSentCount);
                } else if (relativePosition == SURVEY_QUESTIONS_INDEX) {
                    holder.messageOptionLabel.setText("Survey Questions");
                    holder.messageOptionDetail.setText("See Questions");
                } else if (relativePosition == RSVP_INDEX) {
                    holder.messageOptionLabel.setText("RSVP");
                    // An enabled RSVP shows its date as abbreviated weekday, month and day;
                    // otherwise "No".
                    if (rsvpSettings.RSVPEnabled) {
                        SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
                        holder.messageOptionDetail.setText(formatter.format(rsvpSettings.RSVPDate));
                    } else
                        holder.messageOptionDetail.setText("No");
                } else if (relativePosition == PUBLISH_RESULTS_INDEX) {
                    holder.messageOptionLabel.setText("Publish Results");
                    // Any publish ids set means the results will be published.
                    if (publishToIds.length() > 0)
                        holder.messageOptionDetail.setText("Yes");
                    else
                        holder.messageOptionDetail.setText("No");
                    holder.seperatorBottom.setVisibility(View.VISIBLE);
                }
            } else if (type == TYPE_MESSAGE) {
                // Message index = position - survey rows - 6; for example, 5 survey rows make
                // position 11 the first message.
                int offSet = super.getCount();
                int relativePosition = position - offSet - MESSAGE_OPTIONS_COUNT;
                Message message = messageList.get(relativePosition);

                // The default icon is set on every bind so a recycled row never keeps another
                // message's attachment image.
                holder.icon.setImageResource(R.drawable.actionsmenu_survey);

                holder.removeButton.setVisibility(View.INVISIBLE);
                holder.cancelledImage.setVisibility(View.GONE);

                holder.subTitle.setText(message.msgbody);
                holder.timeStamp.setText(HelpUtils.getDateTimeForMessageList(message.createdat));
                // A message whose sender is also its recipient is labelled "Sent" and not "From:".
                if (message.senderid.equals(message.recipientid))
                    holder.title.setText("Sent");
                else
                    holder.title.setText("From: " + message.sendername);

                // The badge is hidden only when the message is read ("1", any case) and its thread
                // has no unread messages.
                if (message.readmsg.equalsIgnoreCase("1") && !message.threadHasUnread) {
                    holder.badgeView.setVisibility(View.GONE);
                } else {
                    holder.badgeView.setVisibility(View.VISIBLE);
                }

                // attachments is a comma-separated list; only its first entry is used for the
                // icon, and only when Attachment marks it as an image.
                if (!message.attachments.equals("")) {
                    String[] imgArray = message.attachments.split(",");
                    String mname;
                    if (imgArray.length > 0) {
                        mname = imgArray[0];
                        String localFilePath;

                        Attachment attachmentObj = new Attachment();
                        attachmentObj.setAttachment(mname);
                        if (attachmentObj.type.equals("image")) {
                            File imgLocalFile = new File("data/data/com.bralara.classmessenger/saved_images/" + mname);

                            // A file already saved locally is decoded and shown; if decoding gives
                            // null, the survey icon stays.
                            if (imgLocalFile.exists()) {
                                localFilePath = "data/data/com.bralara.classmessenger/saved_images/" + mname;
                                Bitmap bitmapImg = BitmapFactory.decodeFile(localFilePath);

                                if (bitmapImg != null) {
                                    holder.icon.setImageBitmap(bitmapImg);
                                }
                            } else {
                                // need to download new img
                                ImageUtils.downloadImgFromS3(mname, position, ExActionSurveySummaryActivity.this);
                            }
                        }
                    }
                }

                // Status 2 marks a cancelled message: the badge is hidden even if unread and the
                // cancelled marker is shown. An empty status skips the parse.
                if (!message.status.equals("") && Integer.parseInt(message.status) == 2) {
                    holder.badgeView.setVisibility(View.GONE);
                    holder.cancelledImage.setVisibility(View.VISIBLE);
                }
            }

            return view;
        }

        /**
         * Works out the tapped row's type and section offset the same way getView does, then
         * starts a screen that fits the row. Several taps start nothing, for example a question
         * row or a zero count.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            int type = getItemViewType(position);

            // Tapping a choice row lists the members who chose that choice. For example, the
            // second choice of the first question gives qIndex 0 and lIndex 1, and a response is
            // kept if its answers map "0" to 1.
            if (type == 1) {
                int qIndex = convertPositionToQuestionIndex(position);
                int lIndex = position - convertPositionToAbsoluteQuestionIndex(position) - 1; // -1 to correct for question row

                ArrayList<String> memberIDs = new ArrayList<>();
                ArrayList<Message> messageResponses = new ArrayList<>();

                for (Message m : messageList) {
                    // Only responses with subtype 2 and a non-empty status of 0 are counted.
                    if (Integer.parseInt(m.msgsubtype) == 2 && !m.status.equals("") && Integer.parseInt(m.status) == 0) {
                        HashMap<String, String> surveyAnswersHash = new HashMap<>();

                        // Fills the map from the response's items with the question index as a
                        // string mapped to the chosen choice index, also as a string.
                        JsonUtil.parseJSONSurveyAnswers(surveyAnswersHash, m.items);

                        if (surveyAnswersHash.containsKey(String.valueOf(qIndex))) {
                            if (Integer.parseInt(surveyAnswersHash.get(String.valueOf(qIndex))) == lIndex) {
                                memberIDs.add(m.senderid);
                                messageResponses.add(m);
                            }
                        }
                    }
                }

                // The detail screen opens only when at least one member picked this choice; it
                // gets their ids, the choice text, all questions and the matching responses.
                if (memberIDs.size() > 0) {
                    SurveyQuestion surveyQuestion = surveyQuestions.get(qIndex);
                    Intent intent = new Intent(ExActionSurveySummaryActivity.this, ExActionSummaryDetailActivity.class);
                    intent.putExtra("com.bralara.classmessenger.message_type", 15);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", memberIDs);
                    intent.putExtra("com.bralara.classmessenger.selected_item", surveyQuestion.surveyChoices.get(lIndex));
                    intent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveySummary);
                    intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
                    startActivity(intent);
                    pushView();
                }
            } else if (type == TYPE_MESSAGE_OPTION) {
                int offSet = super.getCount();
                int relativePosition = position - offSet;

                if (relativePosition == RESPONDED_INDEX || relativePosition == NOT_RESPONDED_INDEX || relativePosition == NEVER_SENT_INDEX) {
                    Intent intent = new Intent(ExActionSurveySummaryActivity.this, ExActionRespondedActivity.class);
                    intent.putExtra("com.bralara.classmessenger.message_type", 15);

                    // Stays 0 when the tapped option's count is "0", and then nothing is opened.
                    // Values 1, 2 and 3 pick responded, not responded and never sent.
                    int menuCategory = 0;

                    if (relativePosition == RESPONDED_INDEX && !respondedCount.equals("0")) {
                        menuCategory = 1;
                        ArrayList<Message> messageResponses = new ArrayList<>();

                        // The same response filter as the choice breakdown, so the responded list
                        // shows exactly the responses used for the counts.
                        for (Message m : messageList) {
                            if (Integer.parseInt(m.msgsubtype) == 2 && !m.status.equals("") && Integer.parseInt(m.status) == 0) {
                                messageResponses.add(m);
                            }
                        }

                        intent.putExtra("com.bralara.classmessenger.message_thread", messageResponses);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveySummary);
                    } else if (relativePosition == NOT_RESPONDED_INDEX && !notRespondedCount.equals("0")) {
                        menuCategory = 2;
                    } else if (relativePosition == NEVER_SENT_INDEX && !notSentCount.equals("0")) {
                        menuCategory = 3;
                    }

                    if (menuCategory > 0) {
                        intent.putExtra("com.bralara.classmessenger.responded_type", menuCategory);
                        intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                        startActivity(intent);
                        pushView();
                    }
                } else if (relativePosition == SURVEY_QUESTIONS_INDEX) {
                    Intent intent = new Intent(ExActionSurveySummaryActivity.this, ExActionSurveyQuestionDisplayActivity.class);
                    intent.putExtra("com.bralara.classmessenger.survey_questions", surveyQuestions);
                    // Request codes 3, 1 and 2 tell apart the results of the question, RSVP and
                    // publish screens.
                    startActivityForResult(intent, 3);
                    pushView();
                } else if (relativePosition == RSVP_INDEX) {
                    Intent intent = new Intent(ExActionSurveySummaryActivity.this, ExActionRSVPActivity.class);
                    intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                    startActivityForResult(intent, 1);
                    pushView();
                } else if (relativePosition == PUBLISH_RESULTS_INDEX) {
                    Intent intent = new Intent(ExActionSurveySummaryActivity.this, MembersPickerActivity.class);
                    intent.putExtra("com.bralara.classmessenger.publish_to", true);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                    intent.putExtra("com.bralara.classmessenger.message_type", 15);
                    startActivityForResult(intent, 2);
                    pushView();
                }
            } else if (type == TYPE_MESSAGE) {
                int offSet = super.getCount();
                int relativePosition = position - offSet - MESSAGE_OPTIONS_COUNT;

                Message msg = messageList.get(relativePosition);
                int subType = Integer.parseInt(msg.msgsubtype);
                // An empty status counts as 0, which means not cancelled.
                int msgStatus = msg.status.equals("") ? 0 : Integer.parseInt(msg.status);

                // The local copy is marked read before the server update, so the badge is already
                // gone the next time the row is bound.
                if (Integer.valueOf(msg.readmsg) == 0) {
                    messageList.get(relativePosition).readmsg = "1"; // update UI
                    CMNetworking cmn = new CMNetworking(ExActionSurveySummaryActivity.this);
                    cmn.updateMsgReadStatus(msg);
                }

                // Subtype 1 opens the survey itself, 2 opens a response together with all
                // questions, and 4 opens a general message detail screen with request code 5.
                // Cancelled surveys and responses only show a toast.
                if (subType == 1) {
                    if (msgStatus == 2) {
                        // canceled
                        HelpUtils.showToast("This survey has been cancelled.", ExActionSurveySummaryActivity.this);
                    } else {
                        Intent i = new Intent(ExActionSurveySummaryActivity.this, ExActionSurveyMessageDetailActivity.class);
                        i.putExtra("message", msg);
                        startActivity(i);
                        pushView();
                    }
                } else if (subType == 2) {
                    if (msgStatus == 2) {
                        // canceled
                        HelpUtils.showToast("This survey response has been cancelled.", ExActionSurveySummaryActivity.this);
                    } else {
                        Intent intent = new Intent(ExActionSurveySummaryActivity.this, ExActionSurveyMessageDetailActivity.class);
                        intent.putExtra("com.bralara.classmessenger.is_action_message_response", true);
                        intent.putParcelableArrayListExtra("com.bralara.classmessenger.survey_questions", surveySummary);
                        intent.putExtra("message", msg);
                        startActivity(intent);
                        pushView();
                    }
                } else if (subType == 4) {
                    Intent questionIntent = new Intent(ExActionSurveySummaryActivity.this, MessageDetailActivity.class);
                    questionIntent.putExtra("msg_type", 15);
                    questionIntent.putExtra("message", msg);
                    questionIntent.putExtra("isfromlog", false);
                    startActivityForResult(questionIntent, 5);
                    pushView();
                }
            }
        }

        /**
         * Holds the child views of one row. Only the group for the row's type is filled, so the
         * others stay null for that row.
         */
        private class ViewHolder {
            public TextView questionNumber;
            public TextView itemText;
            public CheckBox selectChoice;

            public TextView summaryNumber;

            public TextView messageOptionLabel;
            public TextView messageOptionDetail;
            public View seperatorTopMargin;
            public View seperatorTop;
            public View seperatorBottom;

            public ImageView cancelledImage;
            public ImageButton removeButton;
            public ImageView icon;
            public TextView title;
            public TextView subTitle;
            public TextView timeStamp;
            public TextView badgeView;
        }
    }
}
