/*
 * Base screen for summarizing one action message thread. Subclasses supply the layout through
 * contentView and the redraw, action parsing and item editing through the three empty hooks at the
 * end. onCreate takes the thread from the launching intent and derives threadID from its first
 * message. Each onResume reloads the thread from the server, merging the messages into messageList
 * and refreshing the RSVP settings, publish-to ids and participation counts. Child-screen results
 * save settings, cancel the action or drop a message, and postponeThreadDataLoad blocks reloads
 * while such a request is in flight.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This parent summary activity is extended for different styles/templates of action messages
 */
public class ExActionSummaryActivity extends BaseActivity {
    private final String TAG = "ExActionSummary";
    /**
     * Request codes that onActivityResult branches on; all five values, including the three
     * declared further down, must stay distinct.
     */
    protected static final int REQUEST_RSVP = 1;
    protected static final int REQUEST_PUBLISH_TO = 2;

    /**
     * Layout resource id passed to setContentView in onCreate, so a subclass has to assign it
     * before calling super.onCreate.
     */
    protected int contentView;
    /**
     * Rebuilt from the server response on each load and swapped for the returned copy after a
     * successful RSVP save.
     */
    protected RSVPSettings rsvpSettings;
    /**
     * Publish-to recipient ids as one string, sent as the publishto parameter and read back from
     * the action's publishto field; empty until either sets it.
     */
    protected String publishToIds = "";
    /**
     * Body of the first message in messageList with subtype 1 and status 0, looked up after each
     * successful load.
     */
    protected String messageContent;

    /**
     * The thread's messages; starts as the intent's list and is then merged in place with server
     * results, so it must be non-null.
     */
    protected ArrayList<Message> messageList;

    /**
     * Label inserted into the cancel progress message and the update toast.
     */
    protected String messageTypeLabel;

    /**
     * Root message id sent as msgid or rootmsgid on every request here; stays empty if the
     * intent's thread has no messages.
     */
    protected String threadID = "";
    protected static final int REQUEST_SEE_ACTION_MESSAGE_ITEMS = 3;
    protected static final int REQUEST_EDIT_ACTION_MESSAGE_ITEMS = 4;
    protected static final int REQUEST_VIEW_GENERAL_MESSAGE = 5;

    /**
     * True from the start of loadThreadData's request until either of its callbacks runs, so a
     * second onResume cannot start an overlapping load.
     */
    protected boolean loadingThreadData;
    /**
     * Set before each save or cancel request and cleared on every callback path, so the onResume
     * that follows onActivityResult skips its reload while the request is still in flight.
     */
    protected boolean postponeThreadDataLoad;

    // Participation summary counts loaded with the thread
    protected String respondedCount = "";
    /**
     * Like respondedCount, these stay as the server's strings and are empty until a load returns
     * an action_participation_summary.
     */
    protected String notRespondedCount = "";
    protected String notSentCount = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, "ExActionSummary", "onCreate of ExActionSummary");

        setContentView(contentView);
        customActionBar(R.layout.abs_more);

        loadingThreadData = false;

        rsvpSettings = new RSVPSettings();

        // The thread extra is required, since size() is called on the result right away.
        messageList = (ArrayList) getIntent().getSerializableExtra("com.bralara.classmessenger.message_thread");

        // With an empty thread, threadID stays empty and every request below is sent with an empty
        // message id.
        if (messageList.size() > 0) {
            threadID = messageList.get(0).rootmsgid;
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every return to the screen, including right after onActivityResult;
        // loadThreadData itself returns early while a load or a save is pending.
        loadThreadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_RSVP) {
                // Set first so the onResume that Android calls right after this method does not
                // reload the thread while the save is running.
                postponeThreadDataLoad = true;

                final RSVPSettings returnedRSVPSettings = data.getParcelableExtra("com.bralara.classmessenger.rsvp_settings");

                ApplicationController.progress = new ProgressDialog(this);
                ApplicationController.progress.setMessage("Saving RSVP Settings...");
                ApplicationController.progress.show();

                // The defaults describe RSVP turned off and are overwritten only when the returned
                // settings enable it; for example RSVP on with reminders off sends a real
                // rsvpdate, remindfreq "0" and an empty remindtime.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("msgid", threadID);
                params.put("rsvpdate", "");
                params.put("remindfreq", "0");
                params.put("remindtime", "");

                if (returnedRSVPSettings.RSVPEnabled) {
                    params.put("rsvpdate", returnedRSVPSettings.getRSVPDateForAPI());
                    if (returnedRSVPSettings.remindEnabled) {
                        params.put("remindfreq", returnedRSVPSettings.getRemindFrequencyForAPI());
                        params.put("remindtime", returnedRSVPSettings.getRemindTimeForAPI());
                    }
                }

                CMNetworking cmn = new CMNetworking(this);
                cmn.updateActionRSVP(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        // Check whether we've received an error message from the API
                        try {
                            // A JSON object with an error key counts as failure: the message is
                            // shown and the local settings are left as they were. A response that
                            // is not a JSON object throws JSONException and is treated as success.
                            JSONObject jObject = new JSONObject(response);
                            if (jObject.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(jObject.getString("error"), ExActionSummaryActivity.this);
                                postponeThreadDataLoad = false;
                                return;
                            }
                        } catch (JSONException e) {
                            // This is normal, server response is not a JSON object
                        }

                        // The local copy is replaced only after the server accepted the change;
                        // subclasses then redraw through the hook.
                        rsvpSettings = returnedRSVPSettings;

                        adapterDataSetChanged();

                        postponeThreadDataLoad = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        Log.d(TAG, "updateActionRSVP got error:" + error.getMessage());

                        // Transport failures show a generic network message and leave rsvpSettings
                        // unchanged; the flag is still cleared so later resumes reload again.
                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionSummaryActivity.this);

                        postponeThreadDataLoad = false;
                    }
                });
            } else if (requestCode == REQUEST_PUBLISH_TO) {
                // Same save pattern as the RSVP branch: postpone reloads, send the request, and
                // adopt the returned value only on success.
                postponeThreadDataLoad = true;

                final String returnedPublishToIds = data.getStringExtra("com.bralara.classmessenger.recipient_ids");

                ApplicationController.progress = new ProgressDialog(this);
                ApplicationController.progress.setMessage("Saving Publish Results Settings...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("msgid", threadID);
                // The ids string from the returned intent is sent unchanged and copied into
                // publishToIds once the server accepts it.
                params.put("publishto", returnedPublishToIds);

                CMNetworking cmn = new CMNetworking(this);
                cmn.updateActionPublishTo(params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        // Check whether we've received an error message from the API
                        try {
                            JSONObject jObject = new JSONObject(response);
                            if (jObject.has("error")) {
                                CMServiceErrorHelper.showAPIErrorMsg(jObject.getString("error"), ExActionSummaryActivity.this);
                                postponeThreadDataLoad = false;
                                return;
                            }
                        } catch (JSONException e) {
                            // This is normal, server response is not a JSON object
                        }

                        publishToIds = returnedPublishToIds;

                        adapterDataSetChanged();

                        postponeThreadDataLoad = false;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }

                        Log.d(TAG, "updateActionPublishTo got error:" + error.getMessage());

                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionSummaryActivity.this);

                        postponeThreadDataLoad = false;
                    }
                });
            } else if (requestCode == REQUEST_SEE_ACTION_MESSAGE_ITEMS) {
                // An OK result from viewing the items leads straight into the subclass's edit
                // step.
                editActionMessageItems();
            } else if (requestCode == REQUEST_EDIT_ACTION_MESSAGE_ITEMS) {
                // Check whether this message needs to be canceled
                boolean cancelActionMessage = data.getBooleanExtra("com.bralara.classmessenger.cancel_action_message", false);

                // A missing extra reads as false, which takes the else branch and shows the
                // updated-and-resent toast.
                if (cancelActionMessage) {
                    postponeThreadDataLoad = true;

                    ApplicationController.progress = new ProgressDialog(this);
                    ApplicationController.progress.setMessage("Cancelling " + messageTypeLabel + "...");
                    ApplicationController.progress.show();

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("msgid", threadID);
                    params.put("notify", String.valueOf(true));

                    CMNetworking cmn = new CMNetworking(this);
                    cmn.cancelAction(params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            // Check whether we've received an error message from the API
                            try {
                                JSONObject jObject = new JSONObject(response);
                                if (jObject.has("error")) {
                                    CMServiceErrorHelper.showAPIErrorMsg(jObject.getString("error"), ExActionSummaryActivity.this);
                                    postponeThreadDataLoad = false;
                                    return;
                                }
                            } catch (JSONException e) {
                                // This is normal, server response is not a JSON object
                            }

                            // On success the action is marked inactive in ApplicationController
                            // and this screen is closed; on an API or network error the screen
                            // stays open and the action stays active.
                            postponeThreadDataLoad = false;

                            ApplicationController.setActionMessageInactive(threadID);
                            finish();
                            popView();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            Log.d(TAG, "cancelAction got error:" + error.getMessage());

                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionSummaryActivity.this);

                            postponeThreadDataLoad = false;
                        }
                    });
                } else {
                    HelpUtils.showToast("Your " + messageTypeLabel + " has been updated and resent to all original recipients.", this);
                }
            } else if (requestCode == REQUEST_VIEW_GENERAL_MESSAGE) {
                // Removes the first message whose msgid matches the returned id; a null id or no
                // match leaves messageList unchanged.
                String messageID = data.getStringExtra("com.bralara.classmessenger.message_id");
                if (messageID != null) {
                    // Look for the message
                    int i = 0;
                    while (i < messageList.size() && !messageID.equals(messageList.get(i).msgid)) {
                        i += 1;
                    }
                    // i equals size() only when the loop ran off the end without finding a match.
                    if (i < messageList.size()) {
                        messageList.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Fetches every message of the thread for the current class member and merges the result into
     * messageList. The early return makes the call a no-op while a load is running or a save or
     * cancel has postponed it; both callbacks clear loadingThreadData, so a later onResume can try
     * again.
     */
    private void loadThreadData() {
        if (loadingThreadData || postponeThreadDataLoad) {
            return;
        }

        loadingThreadData = true;

        // ApplicationController.progress is one shared dialog slot; each request stores a new
        // dialog there and each callback dismisses whatever dialog is stored at that moment.
        ApplicationController.progress = new ProgressDialog(this);
        ApplicationController.progress.setMessage("Loading Message...");
        ApplicationController.progress.show();

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rootmsgid", threadID);
        params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);

        CMNetworking cmn = new CMNetworking(this);
        cmn.getAllMessagesForClassMemberWithRootId(params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingThreadData = false;

                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }

                try {
                    // The response must be a JSON array of messages; otherwise JSONException ends
                    // the handler in the catch below without touching the list or calling
                    // adapterDataSetChanged.
                    JSONArray jArray = new JSONArray(response);

                    boolean foundActionData = false;

                    for (int i=0; i < jArray.length(); i++)
                    {
                        JSONObject jmessage = jArray.getJSONObject(i);

                        // Only the first element carrying an action object supplies the action
                        // data; action objects on later elements are skipped, though their
                        // messages are still merged below.
                        if (jmessage.has("action") && !foundActionData) {
                            foundActionData = true;

                            JSONObject jdatamessage = jmessage.getJSONObject("action");

                            if (jdatamessage.has("publishto")) {
                                publishToIds = jdatamessage.getString("publishto");
                            }

                            // A fresh RSVPSettings on each load, so values from an earlier load do
                            // not survive when the server leaves a field out.
                            rsvpSettings = new RSVPSettings();
                            // A present, non-empty rsvpdate turns RSVP on; a missing or empty one
                            // turns it off.
                            if (jdatamessage.has("rsvpdate") && jdatamessage.getString("rsvpdate").length() > 0) {
                                rsvpSettings.RSVPEnabled = true;

                                rsvpSettings.setRSVPDate(jdatamessage.getString("rsvpdate"));

                                // Reminder defaults are set first and replaced only when
                                // remindfreq parses to a number above 0; for example remindfreq
                                // "0" leaves reminders off with the current time and "Every 2nd
                                // day". Even then remindtime is optional.
                                rsvpSettings.remindEnabled = false;
                                rsvpSettings.remindTime = new Date();
                                rsvpSettings.remindDay = "Every 2nd day";

                                if (jdatamessage.has("remindfreq") && Integer.parseInt(jdatamessage.getString("remindfreq")) > 0) {
                                    rsvpSettings.remindEnabled = true;
                                    rsvpSettings.setRemindDay(jdatamessage.getString("remindfreq"));

                                    if (jdatamessage.has("remindtime")) {
                                        rsvpSettings.setRemindTime(jdatamessage.getString("remindtime"));
                                    }
                                }
                            } else {
                                rsvpSettings.RSVPEnabled = false;
                            }

                            // Action participation summary
                            if (jmessage.has("action_participation_summary")) {
                                // All three counts are required once the summary object is
                                // present; a missing key throws JSONException and ends the whole
                                // parse in the catch below.
                                JSONObject jparticipationmessage = jmessage.getJSONObject("action_participation_summary");
                                respondedCount = jparticipationmessage.getString("responded");
                                notRespondedCount = jparticipationmessage.getString("notResponded");
                                notSentCount = jparticipationmessage.getString("notSent");
                            }

                            // Extra settings for children
                            setActionMessageData(jdatamessage);
                        }

                        // Every element, with or without an action, is turned into a Message by
                        // Gson from its JSON text.
                        Gson gson = new Gson();
                        Message newmessage = gson.fromJson(jmessage.toString(), Message.class);

                        // Find message in thread and update or add it
                        int messageposition = messagePositionInThread(newmessage.msgid);
                        // Known messages are replaced at their position, and new ones are inserted
                        // at index 0, so new messages end up in reverse response order; for
                        // example list [X] with response [A, B], both new, gives [A, X] and then
                        // [B, A, X].
                        if (messageposition == -1) {
                            // Add message to front of array
                            messageList.add(0, newmessage);
                        } else {
                            // Replace message
                            messageList.set(messageposition, newmessage);
                        }
                    }

                    // Extract the original message content
                    for (Message msg : messageList) {
                        // Find the original message
                        if ((Integer.parseInt(msg.msgsubtype) == 1) && (Integer.parseInt(msg.status) == 0)) {
                            // Only the first match in list order is used; if none matches,
                            // messageContent keeps its earlier value.
                            messageContent = msg.msgbody;
                            break;
                        }
                    }

                    // Subclasses redraw only after the whole response has been merged.
                    adapterDataSetChanged();
                } catch (JSONException e) {
                    // This should not happen
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Load failures are only logged: no message is shown and messageList keeps its
                // current contents.
                loadingThreadData = false;

                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }

                Log.d(TAG, "getAllMessagesForClassMemberWithRootId got error:" + error.getMessage());
            }
        });
    }

    /**
     * Linear search returning the index of the first message whose msgid equals messageId, or -1;
     * every message in the list needs a non-null msgid because equals is called on it.
     */
    private int messagePositionInThread(String messageId) {
        int messagePosition = -1;

        for (int i = 0; i < messageList.size(); i++) {
            Message message = messageList.get(i);

            if (message.msgid.equals(messageId)) {
                messagePosition = i;
                break;
            }
        }

        return messagePosition;
    }

    /**
     * Hook called once per successful load with the first action object, before that element's
     * message is merged; does nothing here.
     */
    protected void setActionMessageData(JSONObject jActionMessage) {

    }

    /**
     * Hook called after a successful load and after a successful RSVP or publish-to save; does
     * nothing here.
     */
    protected void adapterDataSetChanged() {

    }

    /**
     * Hook called when a REQUEST_SEE_ACTION_MESSAGE_ITEMS result comes back OK; does nothing here.
     */
    protected void editActionMessageItems() {

    }
}
