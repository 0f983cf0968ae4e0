/*
 * Sends every request the app makes to the class messaging server through Volley, and routes the
 * replies back to the screens. Each request helper builds a request, gives it a 5000 ms timeout
 * with no retries, and adds it to the app-wide queue held by ApplicationController. Callback-style
 * helpers pass the caller's listeners straight through, and most public endpoint methods only fill
 * a parameter map and delegate to one of them. The listener-style path, callServer and
 * callServerStrResponse, uses this class's own listeners instead. These switch on the endpoint
 * name to store login data, clear the static attachment state in ImageUtils, set
 * ApplicationController.offline, dismiss the shared progress dialog, and start or finish
 * activities through the Activity bound at construction.
 */
package com.bralara.classmessenger.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.ServerRequest;
import com.bralara.classmessenger.io.ServerRequestArray;
import com.bralara.classmessenger.io.ServerRequestObject;
import com.bralara.classmessenger.io.ServerRequestStr;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMEvent;
import com.bralara.classmessenger.io.model.CMEventAndMessages;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ActionDonateMessageDetail;
import com.bralara.classmessenger.ui.ActionDonateNewActivity;
import com.bralara.classmessenger.ui.ActionMeetMessageDetail;
import com.bralara.classmessenger.ui.ActionMeetNewActivity;
import com.bralara.classmessenger.ui.ActionSurveyMessageDetail;
import com.bralara.classmessenger.ui.ActionSurveyNewActivity;
import com.bralara.classmessenger.ui.ActionVolunteerMessageDetail;
import com.bralara.classmessenger.ui.ActionVolunteerNewActivity;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.ClassEditActivity;
import com.bralara.classmessenger.ui.ClassMenuActivity;
import com.bralara.classmessenger.ui.JoinClassActivity;
import com.bralara.classmessenger.ui.JoinClassResultActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MessageNewActivity;
import com.bralara.classmessenger.ui.MessageReplyActivity;
import com.bralara.classmessenger.ui.MoreAccountActivity;
import com.bralara.classmessenger.ui.ScholasticREDEventActivity;
import com.bralara.classmessenger.ui.ScholasticREDEventsListActivity;
import com.bralara.classmessenger.ui.ScholasticREDNewEventActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;
import com.bralara.classmessenger.ui.auth.RegisterActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

//network manager, every network connection goes through here
public class CMNetworking {
    /**
     * Prefix for every Log and Crashlytics entry written here; the trailing colon is part of the
     * tag.
     */
    private final String TAG = "CMNetworking:";
    /**
     * Set by callServer and read again by the JSON success listener when a reply arrives. It
     * supplies the password for login, registerUser and updateUser, and the search extras for
     * getAllClassesForTeacherUsername. The listener reads the field itself, not a copy, so it sees
     * the map of the most recent callServer on this instance, not necessarily the call that
     * produced the reply.
     */
    private HashMap<String, String> params;
    /**
     * Fetched again from ApplicationController on every call before the request is added, so all
     * instances feed the same app-wide queue.
     */
    RequestQueue requestQueue;
    /**
     * Timeout given to every DefaultRetryPolicy built here. With num_retries at 0, each request
     * gets one attempt of 5000 ms and then reports a timeout to its error listener. The backoff
     * multiplier of 1.0 has nothing to scale because no retry happens.
     */
    int MY_SOCKET_TIMEOUT_MS = 5000;
    /**
     * Retry count for all requests; 0 means a single attempt. Setting it to 1 with the 1.0
     * multiplier would allow a second attempt, again with a 5000 ms timeout.
     */
    int num_retries = 0;
    /**
     * Message type from the last fetchMsgByTypeAndCounts call; -1 until that method runs.
     */
    private int curMsgType = -1;
    /**
     * Last request created by callServer. The callback-style helpers never set it, so
     * getCurrentRequest returns null until callServer has run at least once on this instance.
     */
    private ServerRequest currentRequest;
    /**
     * Screen that the listener-style replies act on. It is cast to specific activity types, used
     * as the Context for intents and toasts, and finished after many successful calls. It is null
     * when the no-argument constructor is used.
     */
    private Activity myactivity;
    /**
     * Class passed to the last fetchMsgByTypeAndCounts call; public so the caller can read it
     * back.
     */
    public CMClass curClass;

    /**
     * Leaves myactivity null, so every progress-dismiss guard here skips and the toast and error
     * helpers get a null activity. This fits the callback-style helpers, where the caller's own
     * listeners handle the reply.
     */
    public CMNetworking() {

    }

    /**
     * Binds the screen that the built-in listeners of callServer and callServerStrResponse
     * navigate from and report errors to.
     */
    public CMNetworking(Activity act) {
        this.myactivity = act;
    }

    /**
     * Unlike the other helpers, builds a stock Volley GET StringRequest on myurl itself, so myurl
     * has to be a complete address rather than an endpoint name. The caller's listeners receive
     * the body as a String.
     */
    public void callServerStringRequestWithCallback(final String myurl,
                                                    final HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        Log.d(TAG, "start server call (callback style) to " + myurl);
        Crashlytics.log(Log.DEBUG, TAG, "call server string request " + myurl);
        // Create the request with type (GET, POST, PUT, DELETE) and URL
        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, myurl, successCallback, errorCallback);
        Request request = stringRequest;
        ((StringRequest) request).setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, 1.0f));
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * Queues a ServerRequestArray for endpoint myurl with the given params, passing classOfJson
     * along with the listeners. Callers in this class pass array types such as
     * ClassMember[].class, Message[].class or CMClass[].class, and the success listener receives
     * an Object[]. This method only queues: results and failures arrive later on the listeners,
     * never as a return value or exception here.
     */
    public void callServerForArrayWithCallback(final String myurl,
                                               final HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback, Class classOfJson) {
        Log.d(TAG, "start server call (callback style) to " + myurl);
        Crashlytics.log(Log.DEBUG, TAG, "call server for array response " + myurl);
        ServerRequestArray arrayRequest = new ServerRequestArray(myurl, params, successCallback, errorCallback, classOfJson);
        Request request = arrayRequest;
        ((ServerRequestArray) request).setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, 1.0f));
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * Object counterpart of callServerForArrayWithCallback. Callers pass a single model class such
     * as CMClass.class or CMUser.class, or Object.class when they only act on success or failure.
     */
    public void callServerForObjectWithCallback(final String myurl,
                                                final HashMap<String, String> params, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback, Class classOfJson) {
        Log.d(TAG, "start server call (callback style) to " + myurl);
        Crashlytics.log(Log.DEBUG, TAG, "call server object response " + myurl);
        ServerRequestObject objectRequest = new ServerRequestObject(myurl, params, successCallback, errorCallback, classOfJson);
        Request request = objectRequest;
        ((ServerRequestObject) request).setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, 1.0f));
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * Queues a ServerRequestStr whose success listener gets the reply as a String, leaving any
     * JSON parsing to the caller. Most endpoint wrappers below go through here.
     */
    public void callServerForStringWithCallback(final String myurl,
                                                final HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        Log.d(TAG, "start server call (callback style) to " + myurl);
        Crashlytics.log(Log.DEBUG, TAG, "call server object response " + myurl);
        ServerRequestStr objectRequest = new ServerRequestStr(myurl, params, successCallback, errorCallback);
        Request request = objectRequest;
        ((ServerRequestStr) request).setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, 1.0f));
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * Listener-style JSON call. The reply goes to createSuccessListener or createErrorListener,
     * both keyed on myurl, so what happens after success depends on the endpoint name and on the
     * type of myactivity.
     */
    public void callServer(final String myurl, final HashMap<String, String> params) {
        // Must be assigned before the request is queued, because the success listener reads this
        // field back when the reply arrives.
        this.params = params;
        Log.d(TAG, "start server call to " + myurl);
        ServerRequest jsObjRequest = new ServerRequest(myurl, params,
                this.createSuccessListener(myurl), this.createErrorListener(myurl));
        // Stored in currentRequest so getCurrentRequest can hand back the queued request; the
        // local request is the same object.
        Request request = this.currentRequest = jsObjRequest;
        this.currentRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, 1.0f));
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * Returns the last request made by callServer on this instance, or null if callServer has not
     * run.
     */
    public ServerRequest getCurrentRequest() {
        return this.currentRequest;
    }

    /**
     * Listener-style string call used by fetchMsgByTypeAndCounts; the reply is handled by
     * createSuccessListenerStr and failures by createErrorListenerStr.
     */
    public void callServerStrResponse(final String myurl, final HashMap<String, String> params, CMClass item) {
        Log.d(TAG, "start server call (str style) to " + myurl);
        Crashlytics.log(Log.DEBUG, TAG, "call server string response " + myurl);
        ServerRequestStr strRequest = new ServerRequestStr(myurl, params,
                this.createSuccessListenerStr(myurl, item), this.createErrorListenerStr(myurl));
        Request request = strRequest;
        ((ServerRequestStr) request).setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, 1.0f));
        requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    /**
     * Builds the single success listener shared by all callServer endpoints. Each reply first
     * clears the attachment state and the progress dialog. A reply with an "error" key only shows
     * that message. Otherwise the blocks below are checked in turn, each guarded by a comparison
     * with myurl, so only the blocks for that endpoint name do any work.
     */
    private Response.Listener<JSONObject> createSuccessListener(final String myurl) {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //login and registration replies carry the storage keys, keep them out of the logs
                if (!myurl.equals("login") && !myurl.equals("registerUser")) {
                    Log.d(TAG, "success:" + response.toString());
                    Crashlytics.log(Log.DEBUG, TAG, "success reponse " + response.toString());
                }
                // The endpoint name is logged for every reply, including login and registration,
                // whose bodies are kept out of the log above.
                Log.d(TAG, "myurl:" + myurl);

                //clear the attached filename
                ImageUtils.curAttachedImgName = "";
                // The static attachment state in ImageUtils is reset on every reply, success or
                // error, so an image picked for one message is not sent again with the next.
                ImageUtils.curAttachedImg = null;
                ImageUtils.curAttachedImages.clear();

                // Dismissed only when an activity is bound; with the no-argument constructor the
                // shared dialog stays up.
                if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();

                // Re-enables the sign-in button after any reply, including an error reply, so the
                // user can try again.
                if (myactivity instanceof LoginActivity) {
                    LoginActivity act = (LoginActivity) myactivity;
                    act.signinBtn.setEnabled(true);
                }

                // Any reply containing an "error" key counts as a failure. Its message is shown
                // and none of the endpoint blocks below run, so no navigation happens and no
                // stored state changes.
                if(response.has("error")){
                    //show error msg
                    try {
                        // Error replies for updateMsgReadStatus are not shown to the user. A
                        // JSONException while reading the message is ignored, so nothing is shown
                        // either.
                        if(!myurl.equals("updateMsgReadStatus"))
                            CMServiceErrorHelper.showAPIErrorMsg(response.getString("error"), myactivity);
                    }
                    catch (JSONException e) {}
                }
                else {

                // On login the reply supplies the two values stored through Constants, the numeric
                // user id and the user fields. Any exception skips the rest of this block, so
                // didSuccessfullyLogin is not called.
                if (myurl.equals("login")) {
                    Log.d(TAG, "success:on login call");
                    try {
                        String keyid = response.getString("data1");
                        String key = response.getString("data2");
                        // The Constants values are set before the user id is read, so a bad id
                        // still leaves the new values in place.
                        Constants.setAWS_ACCESS_KEY_ID(keyid);
                        Constants.setAWS_SECRET_KEY(key);
                        String s = response.getString("userid");
                        // Integer.valueOf throws NumberFormatException for a non-numeric id, and
                        // the catch below swallows it.
                        ApplicationController.login_userid = Integer.valueOf(s);
                        CMUser cmUser = CMUser.currentUser();
                        // The password is not in the reply, so it comes from the request
                        // parameters. When login follows registration, these are the map built in
                        // the registerUser block.
                        cmUser.password = params.get("password");
                        // Runs last, so the user object already holds the password when
                        // didSuccessfullyLogin gets the reply as a map together with the activity.
                        cmUser.didSuccessfullyLogin(JsonHelper.toMap(response), myactivity);
                    } catch (Exception e) {
                    }
                }

                // On registration success this block stores the returned values and user data and
                // sets the tutorial and age-category preferences. It then chains a login call on
                // this same instance and finishes the registration screen.
                if (myurl.equals("registerUser")) {
                    Log.d(TAG, "success:on reg user call");
                    // Assumes the call was made from a RegisterActivity; its username_str and
                    // password_str feed the chained login below.
                    RegisterActivity act = (RegisterActivity) myactivity;
                    try {
                        String keyid = response.getString("data1");
                        String key = response.getString("data2");
                        Constants.setAWS_ACCESS_KEY_ID(keyid);
                        Constants.setAWS_SECRET_KEY(key);
                        CMUser cmUser = CMUser.currentUser();
                        // Reads the params field, not the local map declared further down, because
                        // that local is not yet in scope here.
                        cmUser.password = params.get("password");
                        cmUser.updateUser(JsonHelper.toMap(response), myactivity);

                        SharedPreferenceManager spManager = new SharedPreferenceManager(myactivity);
                        // Written before the age check, so if userAgeCategory is missing and
                        // getString throws into the catch, the tutorial flag is already reset.
                        spManager.putBooleanPref("showedTutorial", false);

                        //check for user age category
                        String ageCategory = response.getString("userAgeCategory");
                        // An empty category is not stored, so any earlier preference stays as it
                        // is.
                        if (ageCategory.length() > 0) spManager.putPref("userAgeCategory", ageCategory);

                        // Reached only when every read above succeeded. Any JSONException leaves
                        // this flag untouched, while the toast and the chained login still run.
                        ApplicationController.regSucess = true;
                    } catch (JSONException e) {
                    }

                    Log.d(TAG, "finish reg activity");
                    // Shown even when the storing steps above failed, because those steps sit in
                    // their own try.
                    Toast.makeText(myactivity, "You have successfully registered to Classmessenger.",
                            Toast.LENGTH_LONG).show();

                    //once registered, sign the user in
                    HashMap<String, String> params = new HashMap<>();
                    // This local map shadows the params field. callServer below stores it in the
                    // field, so the login reply reads its password from this map.
                    params.put("username", act.username_str);
                    params.put("password", act.password_str);
                    // Reuses this instance, so the login reply is handled with myactivity still
                    // the registration screen, and the LoginActivity button step does not apply to
                    // it.
                    callServer("login", params);
                    // Finishes right after queuing, without waiting for the login reply.
                    myactivity.finish();
                }

                // Confirms the reset email and opens the login screen; the current screen is not
                // finished here.
                if (myurl.equals("forgotPassword")) {
                    Log.d(TAG, "success:on forgot  password call");
                    HelpUtils.showToast("The email has been sent to your email address", myactivity);

                    final Intent intent = new Intent(myactivity, LoginActivity.class);
                    myactivity.startActivity(intent);
                }

                // Acts only when called from ClassMenuActivity: it opens ClassEditActivity with
                // the returned username as teacherUserName. A reply without username throws, and
                // no screen opens.
                if (myurl.equals("getUserWithUserid")) {
                    Log.d(TAG, "success:on getUserWithUserid  call");
                    if (myactivity instanceof ClassMenuActivity) {
                        try {
                            Log.d(TAG, "calling  from ClassMenuActivity");

                            ClassMenuActivity activity = (ClassMenuActivity) myactivity;

                            final Intent intent = new Intent(myactivity, ClassEditActivity.class);

                            intent.putExtra("teacherUserName", response.getString("username"));

                            myactivity.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }

                // For updateUser from MoreAccountActivity, saves the returned user data and closes
                // the screen. From any other activity, only the dialog is dismissed.
                if (myurl.equals("updateUser")) {
                    Log.d(TAG, "success:on updateUser call");
                    if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
                    if (myactivity instanceof MoreAccountActivity) {
                        try {
                            CMUser cmUser = CMUser.currentUser();
                            //as long as update success, set before updateUser saves the user, so it is persisted for later use
                            cmUser.password = params.get("password");
                            cmUser.updateUser(JsonHelper.toMap(response), myactivity);
                        } catch (Exception e) {
                        }
                        // Runs even when updateUser threw, because it sits outside the try.
                        myactivity.finish();
                    }
                }

                // The follow-up depends on the sending screen. From MembersPickerActivity, a
                // general message reopens MessageActivity and closes both the picker and any open
                // MessageNewActivity, while sendMessage only closes the picker. From
                // MessageReplyActivity the message list reopens, and from MessageNewActivity that
                // screen just closes.
                if (myurl.equals("sendGeneralMessage") || myurl.equals("sendMessage")) {
                    Log.d(TAG, "success:on sendGeneralMessage or sendMessage call");
                    if (myactivity instanceof MembersPickerActivity) { //from members picker activity, when new message goes out
                        MembersPickerActivity act = (MembersPickerActivity) myactivity;

                        Log.d(TAG, "general msg sent...");
                        if (myurl.equals("sendGeneralMessage")) {
                            final Intent intent = new Intent(myactivity, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", act.senderid);
                            intent.putExtra("isfromlog", act.isfromlog);
                            if(act.demoInProgress) intent.putExtra("com.bralara.classmessenger.demo_complete", true);
                            // With CLEAR_TOP, if MessageActivity is already in the task, the
                            // screens above it are closed instead of a new copy being stacked on
                            // top.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            myactivity.startActivity(intent);

                            // MessageNewActivity.instance is a static reference; when it is null,
                            // no composer is open and nothing more is finished.
                            if(MessageNewActivity.instance!=null) MessageNewActivity.instance.finish();
                        }

                        // The picker closes for both sendGeneralMessage and sendMessage, but only
                        // the general message reopens the message list.
                        act.finish();
                    }
                    //from message reply activity when teacher replies a certain msg
                    else if (myactivity instanceof MessageReplyActivity) { //from message reply activity
                        MessageReplyActivity act = (MessageReplyActivity) myactivity;

                        final Intent intent = new Intent(myactivity, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", act.senderid);
                        intent.putExtra("isfromlog", act.isfromlog);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myactivity.startActivity(intent);
                        act.finish();
                    }
                    //from new message activity when touches send
                    else if (myactivity instanceof MessageNewActivity) { //from message new activity
                        MessageNewActivity act = (MessageNewActivity) myactivity;

                        Log.d(TAG, "general msg sent from MessageNewActivity as student...");
                        act.finish();
                    }

                    // Runs after every successful send, whatever the current screen, and closes
                    // any RED event composer still open.
                    if(ScholasticREDNewEventActivity.getInstance()!=null)
                        ScholasticREDNewEventActivity.getInstance().finish();
                }

                // Action messages sent from MembersPickerActivity reopen MessageActivity with
                // CLEAR_TOP and close the picker. They also close every action composer that has a
                // live static instance, not only the one matching the endpoint. From other screens
                // nothing happens.
                if (myurl.equals("sendVolunteerMessage") || myurl.equals("sendSurveyMessage") || myurl.equals("sendDonateMessage")
                        || myurl.equals("sendMeetMessage")) {
                    Log.d(TAG, "success:on sendVolunteerMessage or sendSurveyMessage or sendDonateMessage or sendMeetMessage  call");
                    if (myactivity instanceof MembersPickerActivity) {
                        MembersPickerActivity act = (MembersPickerActivity) myactivity;

                        Log.d(TAG, "actions msg sent...");
                        final Intent intent = new Intent(myactivity, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        intent.putExtra("classmember_id", act.senderid);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        myactivity.startActivity(intent);
                        act.finish();
                        if(ActionVolunteerNewActivity.getInstance()!=null) ActionVolunteerNewActivity.getInstance().finish();
                        if(ActionDonateNewActivity.getInstance()!=null) ActionDonateNewActivity.getInstance().finish();
                        if(ActionSurveyNewActivity.getInstance()!=null) ActionSurveyNewActivity.getInstance().finish();
                        if(ActionMeetNewActivity.getInstance()!=null) ActionMeetNewActivity.getInstance().finish();
                    }
                }

                // Each of the six reply endpoints ends by reopening MessageActivity for the
                // current member and finishing the current screen. The member id comes from the
                // current class when replying from MessageReplyActivity, and from the current
                // class member otherwise.
                if (myurl.equals("replyToVolunteerMessage") || myurl.equals("replyToDonateMessage") || myurl.equals("replyToSurveyMessage")
                        || myurl.equals("replyToMeetMessage") || myurl.equals("replyToGeneralMessage") || myurl.equals("replyAllToGeneralMessage")) {
                    Log.d(TAG, "success:on replyToVolunteerMessage or replyToDonateMessage or replyToSurveyMessage  call");
                    if (myurl.equals("replyToVolunteerMessage")) {
                    }
                    if (myurl.equals("replyToDonateMessage")) {
                    }
                    if (myurl.equals("replyToSurveyMessage")) {
                    }
                    if (myurl.equals("replyToMeetMessage")) {
                    }

                    Log.d(TAG, "actions msg sent...");
                    // Declared final without a value. Each branch below either assigns it or
                    // returns, so it is always set when used after the if-else.
                    final Intent intent;
                    if (myactivity instanceof MessageReplyActivity) {
                        MessageReplyActivity act = (MessageReplyActivity) myactivity;
                        Log.d(TAG, "actions msg sent...isfromlog" + act.isfromlog);
                        intent = new Intent(myactivity, MessageActivity.class);
                        intent.putExtra("msg_type", 0);
                        // Unlike the other branches, the member id here comes from getCurClass
                        // rather than getCurClassMember.
                        intent.putExtra("classmember_id", ApplicationController.getCurClass().classmemberid);
                    }
                    //handles action messages like volunteer, donate, survey, meet when reply
                    else {
                        if (myactivity instanceof ActionDonateMessageDetail) {
                            // With no current class member, the listener ends here, so the current
                            // screen stays open and no intent starts.
                            if (ApplicationController.getCurClassMember() == null) return; //avoid crash
                            ActionDonateMessageDetail act = (ActionDonateMessageDetail) myactivity;
                            Log.d(TAG, "is from log donate:" + act.isfromlog);
                            intent = new Intent(myactivity, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        } else if (myactivity instanceof ActionVolunteerMessageDetail) {
                            if (ApplicationController.getCurClassMember() == null) return; //avoid crash
                            ActionVolunteerMessageDetail act = (ActionVolunteerMessageDetail) myactivity;
                            Log.d(TAG, "is from log donate:" + act.isfromlog);
                            intent = new Intent(myactivity, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        } else if (myactivity instanceof ActionSurveyMessageDetail) {
                            if (ApplicationController.getCurClassMember() == null) return; //avoid crash
                            ActionSurveyMessageDetail act = (ActionSurveyMessageDetail) myactivity;
                            Log.d(TAG, "is from log donate:" + act.isfromlog);
                            intent = new Intent(myactivity, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        } else if (myactivity instanceof ActionMeetMessageDetail) {
                            if (ApplicationController.getCurClassMember() == null) return; //avoid crash
                            ActionMeetMessageDetail act = (ActionMeetMessageDetail) myactivity;
                            Log.d(TAG, "is from log donate:" + act.isfromlog);
                            intent = new Intent(myactivity, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        } else {
                            // Fallback for any other screen; it has the same null check.
                            if (ApplicationController.getCurClassMember() == null) return; //avoid crash
                            intent = new Intent(myactivity, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                        }
                    }
                    // Runs for every branch that did not return. The finish below then closes the
                    // reply or detail screen that made the call.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    myactivity.startActivity(intent);
                    myactivity.finish();
                }

                // Resets the current user's cached class data before opening CMClassActivity. An
                // exception while resetting is ignored, and the screen still opens.
                if (myurl.equals("createClass")) {
                    try {
                        CMUser user = CMUser.currentUser();
                        user.classList = null;// force a fresh class list download
                        user.classMessages = new HashMap<>();
                        user.classMembers = new HashMap<>();
                    } catch (Exception e) {
                    }

                    final Intent intent = new Intent(myactivity,
                            CMClassActivity.class);
                    myactivity.startActivity(intent);
                }

                // Passes the search reply to JoinClassResultActivity as a JSON string, together
                // with the search method name and the parameter map.
                if (myurl.equals("getAllClassesForTeacherUsername")) {
                    try {
                        if (myactivity instanceof JoinClassActivity) {
                            JoinClassActivity activity = (JoinClassActivity) myactivity;
                            final Intent intent = new Intent(myactivity, JoinClassResultActivity.class);
                            intent.putExtra("classList", response.toString());
                            intent.putExtra("searchMethod", "getAllClassesForTeacherUsername");
                            // The params field is a HashMap, which putExtra stores as a
                            // Serializable. It holds the map from the latest callServer on this
                            // instance.
                            intent.putExtra("searchParameters", params);
                            myactivity.startActivity(intent);
                        }
                    } catch (Exception e) {
                    }
                    // Outside both the try and the type check, so the calling screen closes on any
                    // successful search reply.
                    myactivity.finish();
                }

                if (myurl.equals("updateContact") || myurl.equals("addContactToStudent")) {
                    try {

                    } catch (Exception e) {
                    }
                }

                if (myurl.equals("removeClassMember")) {
                }

                // After adding or editing a student, a current class whose membertype is anything
                // other than "1" sends the user back to ClassMenuActivity and ends the listener.
                // With "1" nothing happens. Any exception here, such as having no current class,
                // is ignored.
                if (myurl.equals("updateStudent") || myurl.equals("addStudent")) {
                    try {
                        if(!ApplicationController.getCurClass().membertype.equals(String.valueOf(1))){
                            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
                            //go back to the class menu after adding or editing
                            final Intent intent2 = new Intent(myactivity, ClassMenuActivity.class);
                            myactivity.startActivity(intent2);

                            myactivity.finish();
                            // Ends the listener so no later block runs for this reply.
                            return;
                        }
                    } catch (Exception e) {
                    }
                }

                // Only logs the reply; the local read status is not changed here.
                if ( myurl.equals("updateMessageReadStatus")) {
                    try {
                        Log.d(TAG, "after update msg status contact:"+response.toString());
                    } catch (Exception e) {
                    }
                }

                // Opens the RED event list, closes any open RED event composer and finishes the
                // calling screen. The finish sits outside the try, so it runs even if starting the
                // list failed.
                if (myurl.equals("createREDEvent")) {
                    try {
                        Log.d(TAG, "after create RED event:"+response.toString());

                        Intent intent = new Intent(myactivity, ScholasticREDEventsListActivity.class);
                        myactivity.startActivity(intent);

                        if(ScholasticREDNewEventActivity.getInstance()!=null)
                            ScholasticREDNewEventActivity.getInstance().finish();
                    } catch (Exception e) {
                    }

                    myactivity.finish();
                }

                // Runs only when the caller is ScholasticREDEventActivity. It hands the reply's
                // "event" object and "messages" array to showUI. Any parse or cast failure is
                // ignored, and the screen is left unchanged.
                if (myurl.equals("getREDEventAndMessages")) {
                    try {
                        if(myactivity instanceof ScholasticREDEventActivity){
                            ScholasticREDEventActivity act = (ScholasticREDEventActivity) myactivity;
                            Log.d(TAG, "after get event and messages call:"+response.toString());

                            JsonParser parser = new JsonParser();
                            // Converted through the JSON text because showUI takes Gson tree
                            // types, while the reply arrives as an org.json JSONObject.
                            JsonElement elem = parser.parse(response.toString());
                            Gson gson = new Gson();
                            JsonObject responseObj = elem.getAsJsonObject();

                            //show the event and its messages
                            act.showUI(responseObj.getAsJsonObject("event"), responseObj.getAsJsonArray("messages"));

                        }

                    }
                    catch (Exception e) {
                    }
                }

            }
            }
        };
    }

    /**
     * Error listener for every callServer endpoint. It marks the app offline, clears the
     * attachment state and the dialog, and re-enables the buttons needed to retry. It then shows
     * either a specific message for removeClass or the generic network error.
     */
    private Response.ErrorListener createErrorListener(final String myurl) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                VolleyLog.e(TAG, "error from " + myurl + ": " + error.getMessage());
                Log.d(TAG, "error from " + myurl + ": " + error.getMessage());

                // Set on every failure, including a timeout after the single 5000 ms attempt. Only
                // the string success listener sets it back to false; the JSON success listener
                // leaves it as it is.
                ApplicationController.offline = true;
                //clear the selected files if error
                ImageUtils.curAttachedImgName = "";
                ImageUtils.curAttachedImg = null;
                ImageUtils.curAttachedImages.clear();

                if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();

                // As in the success listener, the sign-in button is re-enabled so login can be
                // retried.
                if (myactivity instanceof LoginActivity) {
                    LoginActivity act = (LoginActivity) myactivity;
                    act.signinBtn.setEnabled(true);
                }

                // Only logged; this endpoint still gets the generic network message below.
                if (myurl.equals("updateMsgReadStatus")) {
                    Log.d(TAG, "msg read status update failed due to network problem");
                }

                // Re-enables the save button after a failed save so the edit can be retried; the
                // null check covers a screen whose button has not been set.
                if (myactivity instanceof ClassEditActivity) {
                    ClassEditActivity act = (ClassEditActivity) myactivity;
                    if (act.saveBtn != null) act.saveBtn.setEnabled(true);
                }

                // removeClass gets its own message. Every other endpoint, including login and
                // updateMsgReadStatus, gets the generic network message.
                if (myurl.equals("removeClass")) {
                    HelpUtils.showToast("We cannot remove the class at this time. Please try again later or check your connection settings.", myactivity);
                } else {
                    CMServiceErrorHelper.showNetworkErrorMsg(myactivity);
                }
            }
        };
    }

    /**
     * Success listener for callServerStrResponse. It marks the app online and dismisses the
     * dialog. For getAllMessagesForClassMemberByType only, it reads the reply as a JSON array of
     * Message objects, then asks ClassMenuActivity to refresh its counts.
     */
    private Response.Listener<String> createSuccessListenerStr(final String myurl, CMClass item) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is logged in full, unlike the JSON listener, which keeps login and
                // registration bodies out of the log.
                Log.d(TAG, "success reply to " + myurl + ": " + response.toString());
                Crashlytics.log(Log.DEBUG, TAG, "server success responseas string" + myurl);
                // Any successful string reply clears the offline flag that a failed request set.
                ApplicationController.offline = false;

                if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();

                if (myurl.equals("getAllMessagesForClassMemberByType")) {
                    ArrayList<Message> msgsList = new ArrayList<>();

                    // Gson's JsonParser turns the body into a tree, so its shape can be checked
                    // before the elements are converted.
                    JsonParser parser = new JsonParser();
                    JsonElement elem = parser.parse(response.toString());
                    // The reply must be a JSON array. Any other shape ends this listener here, and
                    // the count refresh below is skipped.
                    if (!elem.isJsonArray()) return;
                    JsonArray array = elem.getAsJsonArray();
                    Log.d(TAG, "success jsonarray:" + array.toString());
                    Iterator<JsonElement> iterator = array.iterator();
                    Log.d(TAG, "need handle Action msg");
                    while (iterator.hasNext()) {
                        JsonElement json2 = iterator.next();
                        Gson gson = new Gson();
                        Message msgObj = gson.fromJson(json2, Message.class);

                        msgsList.add(msgObj);
                    }

                    // Only ClassMenuActivity is told to refresh its message counts, and an empty
                    // array still triggers the refresh.
                    if (myactivity instanceof ClassMenuActivity) {//only for class menu, update msg count
                        ClassMenuActivity actClassMenu = (ClassMenuActivity) myactivity;
                        actClassMenu.shouldRefreshMessageCounts();
                    }
                }
            }
        };

    }

    /**
     * Error listener for callServerStrResponse. It marks the app offline, shows the generic
     * network message and dismisses the dialog. Unlike createErrorListener, it leaves the
     * attachment state and the buttons alone.
     */
    private Response.ErrorListener createErrorListenerStr(final String myurl) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                Log.d(TAG, "error:" + error.getMessage());

                ApplicationController.offline = true;

                // Shown before the dialog is dismissed, and shown even when no activity is bound;
                // that null case is only logged below.
                CMServiceErrorHelper.showNetworkErrorMsg(myactivity);

                if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();

                if (myactivity == null) Log.d(TAG, "error:myactivity is null");
            }
        };
    }

    /**
     * Marks one message read on the server. Only after a successful reply does it update the local
     * copy through ApplicationController.updateMessageReadStatusWithID. A failure is only logged
     * to Crashlytics, so the local message stays unread and no error is shown.
     */
    public void updateMsgReadStatus(final Message curMsg) {
        final HashMap<String, String> params = new HashMap<>();

        params.put("msgid", curMsg.msgid);
        // Needs a current class. There is no try here, so if getCurClass returns null the
        // exception reaches the caller and nothing is sent.
        params.put("classmemberid", ApplicationController.getCurClass().classmemberid);
        params.put("readmsg", "1");

        // Goes through the callback helper, so the reply bypasses createSuccessListener and its
        // handling of the "error" key.
        this.callServerForStringWithCallback("updateMessageReadStatus", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply body is not read here; reaching this listener is enough to
                        // mark the local copy read.
                        ApplicationController.updateMessageReadStatusWithID(curMsg.msgid);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());

                    }
                }
        );
    }

    /**
     * Loads one message type for a member through the listener-style string path, so
     * createSuccessListenerStr handles the reply. It first stores item and msgType in curClass and
     * curMsgType. Paging always starts at index 0, and msgcount is sent as given.
     */
    public void fetchMsgByTypeAndCounts(int msgType, String msgcount, String classmemberid, CMClass item) {
        this.curClass = item;
        this.curMsgType = msgType;
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("classmemberid", classmemberid);
            params.put("msgtype", String.valueOf(msgType));
            params.put("startindex", "0");
            params.put("msgcount", msgcount);

            this.callServerStrResponse("getAllMessagesForClassMemberByType", params, item);
        } catch (Exception e) {
            // Only failures while building and queuing land here. Server and network errors arrive
            // later through createErrorListenerStr.
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the messages at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Sends an empty parameter map. The reply and any failure go to the caller's listeners, and a
     * failure while queuing is swallowed.
     */
    public void getActiveSplashMessage(Response.Listener<String> successCallback,  Response.ErrorListener errorCallback) {
        HashMap<String, String> params = new HashMap<>();
        try {
            this.callServerForStringWithCallback("getActiveSplashMessage", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Callback-style login: the caller's listener receives the raw string reply, and none of the
     * login steps in createSuccessListener run, so nothing is stored here.
     */
    public void login(HashMap<String, String> params,  Response.Listener<String> successCallback,  Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("login", params, successCallback,
                    errorCallback);
        } catch (Exception e) {
        }
    }

    /**
     * The wrappers from here on share one pattern: fill a map or pass the caller's, delegate to a
     * callback helper, and in many cases dismiss the dialog and show a toast if queuing throws.
     * That catch only sees exceptions raised before the request is queued. A failed or timed-out
     * request reaches errorCallback instead.
     */
    public void setDNDForAllClasses(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback ) {
        try {
            this.callServerForStringWithCallback("setDNDForAllClasses", params, successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We are unable to update the information at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Unlike the wrapper above, a failure while queuing is swallowed here, leaving the caller with
     * no callback and no message.
     */
    public void getAllowedRecipientsForClassMemberAndMessage(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("getAllowedRecipientsForClassMemberAndMessage", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
        }
    }

    public void getAllowedRecipientsForClassMember(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("getAllowedRecipientsForClassMember", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
        }
    }

    /**
     * The reply is decoded as ClassMember[] by passing that array class; the success listener
     * receives it as an Object[] for the caller to cast back.
     */
    public void getClassMembersWithIds(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForArrayWithCallback("getClassMembersWithIds", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the member list at this time. Please try again later or check your connection settings.", myactivity);
        }
    }
    //get class info for a classmember
    public void getClass(HashMap<String, String> params, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        // Single-object variant: CMClass.class is passed, so the listener gets one Object to cast
        // to CMClass.
        try {
            this.callServerForObjectWithCallback("getClass", params,
                    successCallback,
                    errorCallback, CMClass.class);
        } catch (Exception e) {
        }
    }


    /**
     * Builds the class-list query from typed arguments: groupby is sent as classtype, deleted
     * classes are excluded and pending ones included. For example, getAllClassesForUser(2, "15",
     * 40, 20, ...) sends userid "15", includedeleted "0", includepending "1", startindex "40",
     * classcount "20" and classtype "2".
     */
    public void getAllClassesForUser(int groupby, String userId, int startIndex, int howmanyclasses, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", userId);
            params.put("includedeleted", String.valueOf(0));
            params.put("includepending", String.valueOf(1));
            params.put("startindex", String.valueOf(startIndex));
            params.put("classcount", String.valueOf(howmanyclasses));
            params.put("classtype", String.valueOf(groupby));


            this.callServerForArrayWithCallback("getAllClassesForUser", params,
                    successCallback,
                    errorCallback, CMClass[].class);
        } catch (Exception e) {
        }
    }

    /**
     * Dismisses the dialog if queuing throws but shows no toast, unlike most wrappers here.
     */
    public void getOntracksForUser(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForStringWithCallback("getOntracksForUser", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
        }
    }

    /**
     * Block and unblock calls show a toast naming the action when queuing fails. The server's
     * answer reaches only the caller's listeners.
     */
    public void blockClassMember(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForStringWithCallback("blockClassMember", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot block the member at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void blockThreadForClassMember(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForStringWithCallback("blockThreadForClassMember", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot block the thread at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void unblockClassMember(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForStringWithCallback("unblockClassMember", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot unblock the member at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * isReplyAllToMe picks the endpoint: true sends to createReplyAllMsgEvent, false to
     * createMsgEvent, with the same params and listeners either way.
     */
    public void createMsgEvent(HashMap<String, String> params, boolean isReplyAllToMe, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            String api = "createMsgEvent";
            if(isReplyAllToMe) api = "createReplyAllMsgEvent";

            this.callServerForStringWithCallback(api, params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot save the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateMsgEvent(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateMsgEvent", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot save the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void removeMsgEvent(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("removeMsgEvent", params,
                    successCallback,
                    errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot save the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * The events are decoded with Message[].class, the same element type used for the message
     * lists.
     */
    public void getAllMsgEventsForClassMember(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback ) {
        try {
            this.callServerForArrayWithCallback("getAllMsgEventsForClassMember", params,
                    successCallback,
                    errorCallback, Message[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the pending messages at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Returns the reply as raw text for the caller to parse; the root-id variant below works the
     * same way.
     */
    public void getMessageWithId(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("getMessageWithId", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot fetch the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void getAllMessagesForClassMemberWithRootId(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("getAllMessagesForClassMemberWithRootId", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot fetch the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateActionRSVP(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateActionRSVP", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We update the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateActionPublishTo(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateActionPublishTo", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Participants are decoded as ClassMember[], like the other respondent and member lists below.
     */
    public void getActionParticipationByType(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForArrayWithCallback("getActionParticipationByType", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the member list at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void replyToActionMessageWithRecipientIds(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("replyToActionMessageWithRecipientIds", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void sendActionToNewRecipients(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("sendActionToNewRecipients", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * The MWM group actions use four endpoints, create, respond, cancel and update, all with the
     * same callback shape; only the toast text differs.
     */
    public void createMWMGroupAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createMWMGroupAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void respondToMWMGroupAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("respondToMWMGroupAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelMWMGroupResponse(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelMWMGroupResponse", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateMWMGroupAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateMWMGroupAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the Group Meeting Request at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void createMWMIndivAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createMWMIndivAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void respondToMWMIndivAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("respondToMWMIndivAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelMWMIndivResponse(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelMWMIndivResponse", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * The individual MWM variants add respondent and available-member lists, both decoded as
     * ClassMember[], and timeslot add and remove calls that return raw text.
     */
    public void getMWMIndivRespondantsForSpecialType(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForArrayWithCallback("getMWMIndivRespondantsForSpecialType", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void addMWMIndivTimeslots(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForStringWithCallback("addMWMIndivTimeslots", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void removeMWMIndivTimeslot(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("removeMWMIndivTimeslot", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void fetchMWMIndivAvailableClassmembers(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForArrayWithCallback("fetchMWMIndivAvailableClassmembers", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the member list at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Volunteer, donate, order and survey actions use the same create, respond, cancel and update
     * set of endpoints as the MWM methods above. Each is a thin call to
     * callServerForStringWithCallback.
     */
    public void createVolunteerAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createVolunteerAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void respondToVolunteerAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("respondToVolunteerAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelVolunteerResponse(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelVolunteerResponse", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateVolunteerAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateVolunteerAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the Donation Request at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void createDonateAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createDonateAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void respondToDonateAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("respondToDonateAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelDonateResponse(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelDonateResponse", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateDonateAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateDonateAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the Donation Request at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void createOrderAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createOrderAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void respondToOrderAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("respondToOrderAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelOrderResponse(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelOrderResponse", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateOrderAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateOrderAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the order form at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void getOrderRespondantsForItem(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForArrayWithCallback("getOrderRespondantsForItem", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void createSurveyAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createSurveyAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void respondToSurveyAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("respondToSurveyAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot send the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void cancelSurveyResponse(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("cancelSurveyResponse", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot cancel the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void updateSurveyAction(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("updateSurveyAction", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot update the survey at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void getSurveyRespondentsForQuestionAndAnswer(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForArrayWithCallback("getSurveyRespondentsForQuestionAndAnswer", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void createMultiClassMessage(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("createMultiClassMessage", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot create the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Returned as raw text; the caller parses the classes and member ids.
     */
    public void getAllClassesAndCMIDsForUser(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("getAllClassesAndCMIDsForUser", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the classes at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void getRecipientList(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("getRecipientList", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    public void removeMessage(HashMap<String, String> params, Response.Listener<String> successCallback, Response.ErrorListener errorCallback) {
        try {
            this.callServerForStringWithCallback("removeMessage", params, successCallback, errorCallback);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot remove the message at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Callback counterpart of fetchMsgByTypeAndCounts. The caller chooses startindex, the int
     * msgType is sent as text (for example 2 becomes "2"), and the reply is decoded as Message[]
     * instead of going through createSuccessListenerStr. curClass and curMsgType are not updated.
     */
    public void fetchMsgByTypeAndCountsUsingBlock(int msgType, String startindex, String msgcount, String classmemberid, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("classmemberid", classmemberid);
            params.put("msgtype", String.valueOf(msgType));
            params.put("startindex", startindex);
            params.put("msgcount", msgcount);

            this.callServerForArrayWithCallback("getAllMessagesForClassMemberByType", params, successCallback, errorCallback, Message[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the messages at this time. Please try again later or check your connection settings.", myactivity);
        }
    }

    /**
     * Same request as the int overload, but msgType is sent unchanged, so a caller that already
     * holds the type as text skips the conversion.
     */
    public void fetchMsgByTypeAndCountsUsingBlock(String msgType, String startindex, String msgcount, String classmemberid, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("classmemberid", classmemberid);
            params.put("msgtype", msgType);
            params.put("startindex", startindex);
            params.put("msgcount", msgcount);

            this.callServerForArrayWithCallback("getAllMessagesForClassMemberByType", params, successCallback, errorCallback, Message[].class);
        } catch (Exception e) {
            if(ApplicationController.progress!=null && myactivity!=null) ApplicationController.progress.dismiss();
            HelpUtils.showToast("We cannot load the messages at this time. Please try again later or check your connection settings.", myactivity);
        }
    }


    /**
     * From here to the end of the class, every wrapper swallows a failure while queuing, with no
     * dialog dismissal and no toast.
     */
    public void getAllRecipientsForMessage(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback ) {
        try {

            this.callServerForArrayWithCallback("getAllRecipientsForMessage", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
        }
    }

    public void getAllRecipientsForMsgEvent(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {

            this.callServerForArrayWithCallback("getAllRecipientsForMsgEvent", params,
                    successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
        }
    }

    /**
     * includepending is always "1". includeteachers is sent only when allowTeacher is true;
     * otherwise the key is absent from the map rather than set to "0".
     */
    public void getAllMembersForClass(String classid, String cmid, boolean allowTeacher, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("classid", classid);
            params.put("includepending", "1");
            if (allowTeacher) params.put("includeteachers", "1");

            this.callServerForArrayWithCallback("getAllMembersForClass", params, successCallback,
                    errorCallback, ClassMember[].class);
        } catch (Exception e) {
        }
    }

    /**
     * RED events come back as CMEvent[]; startindex and msgcounts page through them, with
     * msgcounts sent under the key msgcount.
     */
    public void getAllREDEventsForClassMember(String classmemberid, String startindex, String msgcounts, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {

            HashMap<String, String> params = new HashMap<>();
            params.put("classmemberid", classmemberid);
            params.put("startindex", startindex);
            params.put("msgcount", msgcounts);

            this.callServerForArrayWithCallback("getAllREDEventsForClassMember", params,
                    successCallback,
                    errorCallback, CMEvent[].class);
        } catch (Exception e) {
        }
    }

    /**
     * Decoded into one CMEventAndMessages object, instead of the split event and messages handling
     * used by callServer("getREDEventAndMessages").
     */
    public void getREDEventAndMessages(String eventid, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        try {

            //the response holds the event object and all messages for that event

            HashMap<String, String> params = new HashMap<>();
            params.put("eventid", eventid);

            this.callServerForObjectWithCallback("getREDEventAndMessages", params,
                    successCallback,
                    errorCallback, CMEventAndMessages.class);
        } catch (Exception e) {
        }
    }

    /**
     * Object.class is passed, so the listener gets a generic Object; the same holds for
     * removeREDEvent, resendInvitationToClassMembers, replyToGeneralMessage and updateContact
     * below.
     */
    public void disableREDEvent(String eventid, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        try {

            HashMap<String, String> params = new HashMap<>();
            params.put("eventid", eventid);

            this.callServerForObjectWithCallback("disableREDEvent", params,
                    successCallback,
                    errorCallback, Object.class);
        } catch (Exception e) {
        }
    }

    public void removeREDEvent(String eventid, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        try {

            HashMap<String, String> params = new HashMap<>();
            params.put("eventid", eventid);

            this.callServerForObjectWithCallback("removeREDEvent", params,
                    successCallback,
                    errorCallback, Object.class);
        } catch (Exception e) {
        }
    }

    /**
     * url is the full address for a plain GET request, not an endpoint name, and null is passed
     * for params.
     */
    public void getScholasticPosters(String url, Response.Listener<String> successCallback,  Response.ErrorListener errorCallback) {
        try {
            this.callServerStringRequestWithCallback(url, null, successCallback,
                    errorCallback);
        } catch (Exception e) {
        }
    }

    /**
     * Same endpoint and decoding as fetchMsgByTypeAndCountsUsingBlock with a String type, but the
     * arguments come in a different order, with classmemberid first.
     */
    public void getAllMessagesForClassMemberByType(String classmemberid, String msgtype, String startindex, String msgcount, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("classmemberid", classmemberid);
            params.put("msgtype", msgtype);
            params.put("startindex", startindex);
            params.put("msgcount", msgcount);

            this.callServerForArrayWithCallback("getAllMessagesForClassMemberByType", params,
                    successCallback,
                    errorCallback, Message[].class);
        } catch (Exception e) {
        }
    }

    /**
     * Goes through the callback path, so the ClassMenuActivity handling of getUserWithUserid in
     * createSuccessListener does not run; the reply is decoded as CMUser.
     */
    public void getUserWithUserId(String userid, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("userid", userid);

            this.callServerForObjectWithCallback("getUserWithUserid", params,
                    successCallback,
                    errorCallback, CMUser.class);
        } catch (Exception e) {
        }
    }

    /**
     * classmemberids is one string sent under a single key, so the caller decides how several ids
     * are combined.
     */
    public void resendInvitationToClassMembers(String msgbody,String classmemberids, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("msgbody", msgbody);
            params.put("classmemberids", classmemberids);

            this.callServerForObjectWithCallback("resendInvitationToClassMembers", params,
                    successCallback,
                    errorCallback, Object.class);
        } catch (Exception e) {
        }
    }

    /**
     * Builds the reply parameters from the arguments plus the current class's member id as
     * senderid. If getCurClass returns null, the exception is caught, nothing is queued and
     * neither listener is called. The navigation that createSuccessListener does for
     * replyToGeneralMessage does not run on this path.
     */
    public void replyToGeneralMessage(String msgtype, String msgid, String msgbody, String classPicNameOnS3,
                        String threadTitle, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback) {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("msgtype",msgtype);
            params.put("senderid",ApplicationController.getCurClass().classmemberid);
            params.put("msgid",msgid);
            params.put("msgbody", msgbody);
            params.put("attachments", classPicNameOnS3);
            params.put("threadTitle", threadTitle);

            // Logs every parameter, including the message body, before the request is queued.
            Log.d(TAG, "reply to general para:"+params.toString());

            this.callServerForObjectWithCallback("replyToGeneralMessage", params,
                    successCallback,
                    errorCallback, Object.class);
        } catch (Exception e) {
        }
    }

    /**
     * Callback counterpart of updateContact: the caller's map is sent as it is, and the reply
     * arrives as a generic Object.
     */
    public void updateContact(HashMap<String, String> params, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback ) {
        try {
            this.callServerForObjectWithCallback("updateContact", params,
                    successCallback,
                    errorCallback,
                    Object.class);
        } catch (Exception e) {

        }
    }
}
