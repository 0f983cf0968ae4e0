/*
 * Keeps the app-wide state the screens share and the app's single Volley request queue. The state
 * covers the logged-in user id, the current class, its members, messages and pending messages, the
 * user's classes and on-track entries, and the AWS keys. Several getters fill a null field lazily
 * from SharedPreferenceManager, under keys built from the user id or the current class id, and the
 * matching setters write through to the same key. onCreate must store sInstance before any of this
 * runs, because every preference access is built from it. When a saved user exists but the keys
 * are empty, onCreate also logs in again to fetch the keys.
 */
package com.bralara.classmessenger.io;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.RegistrationIntentService;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.OnTrack;
import com.bralara.classmessenger.util.BitmapCache;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationController extends MultiDexApplication {

	public static final String TAG = ApplicationController.class.getSimpleName();
	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;
	/**
	 * Set in onCreate. Until then, every static getter that reads preferences has no context to
	 * build SharedPreferenceManager from.
	 */
	private static ApplicationController sInstance;
	public static int login_userid=0;
	private static CMClass curClass ;
	private static ArrayList<OnTrack> allOnTracks = null;
	public static ClassMember curStudent;
	private static ArrayList<ClassMember> curClassMembers = null;
	private static ArrayList<Message> curClassMessages = null;
	private static ClassMember curClassMember = null;
	public static boolean newRegisteredUser=false;
	public static ProgressDialog progress;
	private static List<CMClass> allClasses=null;
	private static HashMap<String,Message> curClassPendingMessages = null;

	public static String AWS_ACCESS_KEY_ID = "";
	public static String AWS_SECRET_KEY = "";

	public static boolean offline = false;
	public static boolean regSucess = false;

	public static CMClass getCurClass() {
		return curClass;
	}

	public static void setCurClass(CMClass curClass) {
		ApplicationController.curClass = curClass;
	}


	/**
	 * Loads the list on first use from the "ontracks-<userId>" preference. Any exception is
	 * printed and the field stays null, so the caller gets null and the next call tries the load
	 * again.
	 */
	public static ArrayList<OnTrack> getAllOnTracks() {

		if (allOnTracks == null) {
			Crashlytics.log(Log.DEBUG, TAG, "getAllOnTracks: allOnTracks is null");
			try {
				SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);
				allOnTracks = (ArrayList<OnTrack>) sharePref.getArrayListPref("ontracks-"+CMUser.currentUser().getUserID(sInstance));

			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		return allOnTracks;
	}

	/**
	 * Passing null only clears the in-memory field and leaves the stored list in place, so the
	 * next getAllOnTracks call reloads it.
	 */
	public static void setAllOnTracks(ArrayList<OnTrack> allOnTracks) {
		ApplicationController.allOnTracks=allOnTracks;
		if (allOnTracks!=null) {
			SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);
			sharePref.putArrayListrPref("ontracks-" + CMUser.currentUser().getUserID(sInstance), allOnTracks);
		}
	}



	/**
	 * @return the curClassMembers
	 */
	public static ArrayList<ClassMember> getCurClassMembers() {
		if (curClassMembers == null) {
			Crashlytics.log(Log.DEBUG, TAG, "getCurClassMembers: curClassMembers is null");

			try {
				SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);

				// Restores the current class from the "curClass" preference when the field was
				// lost, because the members key depends on its classid. If no class can be
				// restored, reading classid throws, the catch prints it, and null is returned.
				if (ApplicationController.getCurClass() == null) {
					ApplicationController.setCurClass(sharePref.getClassPref("curClass"));
				}

				curClassMembers = (ArrayList<ClassMember>) sharePref.getArrayListPref("members-"+ApplicationController.getCurClass().classid);

				Crashlytics.log(Log.DEBUG, TAG, "getCurClassMembers: curClassMembers set to: " + curClassMembers);

			} catch(Exception e) {
				e.printStackTrace();
			}

		}

		return curClassMembers;
	}
	/**
	 * @param curClassMembers the curClassMembers to set
	 */
	public static void setCurClassMembers(ArrayList<ClassMember> curClassMembers) {
		ApplicationController.curClassMembers = curClassMembers;

		if (curClassMembers!=null) {
			SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);

			if (ApplicationController.getCurClass() == null) {
				ApplicationController.setCurClass(sharePref.getClassPref("curClass"));
			}

			// Without a known class there is no key, so the list is kept in memory only.
			if (ApplicationController.getCurClass() != null)
				sharePref.putArrayListrPref("members-"+ApplicationController.getCurClass().classid, curClassMembers);
		}
	}

	public static void setCurClassMember(ClassMember _curClassMember) {
		ApplicationController.curClassMember = _curClassMember;

		if (curClassMember!=null) {
			SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);

			if (ApplicationController.getCurClass() == null) {
				ApplicationController.setCurClass(sharePref.getClassPref("curClass"));
			}

			if (ApplicationController.getCurClass() != null)
				sharePref.putClassMemberPref("curMember-"+ApplicationController.getCurClass().classid, getCurClassMember());
		}
	}

	/**
	 * @return the curClassMember
	 */
	public synchronized static ClassMember getCurClassMember() {
		if (curClassMember == null) {
			Crashlytics.log(Log.DEBUG, TAG, "getCurClassMember: curClassMember is null");

			try {
				SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);

				if (ApplicationController.getCurClass() == null) {
					ApplicationController.setCurClass(sharePref.getClassPref("curClass"));
				}

				if (ApplicationController.getCurClass() != null)
				{
					curClassMember = sharePref.getClassMemberPref("curMember-"+ApplicationController.getCurClass().classid);

					Crashlytics.log(Log.DEBUG, TAG, "getCurClassMember: curClassMember set to: " + curClassMember);
				}

			} catch(Exception e) {
				e.printStackTrace();
			}

		} else {
			Log.d(TAG, "curClassMember exists:"+curClassMember.toString());
		}

		return curClassMember;

	}

	/**
	 * Requires a non-null message list. The loop leaves i equal to the size when nothing matches,
	 * which the size check then skips. For example, with 3 messages and a match at index 1, i
	 * stops at 1 and that message is removed; with no match, i is 3 and nothing is removed. Only
	 * the first match is removed.
	 */
	public static void removeClassMessageWithID(String messageID)
	{
		int i = 0;
		for (i = 0 ; i < curClassMessages.size(); i++) {
			if (messageID.equals(curClassMessages.get(i).msgid)) {
				break;
			}
		}
		if (i < curClassMessages.size()) {
			curClassMessages.remove(i);
		}
	}

	/**
	 * Marks only the first message with this id as read by setting readmsg to "1". Needs a
	 * non-null message list.
	 */
	public static void updateMessageReadStatusWithID(String messageID)
	{
		int i = 0;
		for (i = 0 ; i < curClassMessages.size(); i++) {
			if (messageID.equals(curClassMessages.get(i).msgid)) {
				curClassMessages.get(i).readmsg = "1";
				break;
			}
		}
	}

	/**
	 * Finds the first message in the thread, matched by rootmsgid, whose msgsubtype parses to 1,
	 * and sets its status to "2". A msgsubtype that is not numeric throws NumberFormatException.
	 */
	public static void setActionMessageInactive(String threadID) {
		int i = 0;
		for (i = 0 ; i < curClassMessages.size(); i++) {
			if (threadID.equals(curClassMessages.get(i).rootmsgid)) {
				if (Integer.parseInt(curClassMessages.get(i).msgsubtype) == 1) {
					curClassMessages.get(i).status = String.valueOf(2);
					break;
				}
			}
		}
	}

	/**
	 * Unlike the other getters, there is no fallback to preferences, so this returns null until
	 * setCurClassMessages is called.
	 */
	public static ArrayList<Message> getCurClassMessages() {
		return curClassMessages;
	}

	public static void setCurClassMessages(ArrayList<Message> curClassMessages) {
		ApplicationController.curClassMessages = curClassMessages;
	}

	/**
	 * Loaded lazily from "classes-<userId>"; a failed load is printed and leaves null.
	 */
	public static List<CMClass> getAllClasses() {

		if (allClasses == null) {
			Crashlytics.log(Log.DEBUG, TAG, "getAllClasses: allClasses is null");
			try {
				SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);
				allClasses = (List<CMClass>) sharePref.getArrayListPref("classes-"+CMUser.currentUser().getUserID(sInstance));

			} catch(Exception e) {
				e.printStackTrace();
			}

		}

		return allClasses;
	}

	public static void setAllClasses(List<CMClass> allClasses) {
		ApplicationController.allClasses = allClasses;
		if (allClasses!=null) {
			SharedPreferenceManager sharePref = new SharedPreferenceManager(sInstance);
			// The cast requires the caller to pass an ArrayList; any other List type throws
			// ClassCastException here.
			sharePref.putArrayListrPref("classes-" + CMUser.currentUser().getUserID(sInstance), (ArrayList) allClasses);
		}
	}

	/*
    Pending messages of the current class, keyed by event id.
     */
	public static void addToCurClassPendingMessages(List<Message> pendingMessages) {
		// The map is created on first add, so getCurClassPendingMessages returns null until
		// something is added or set.
		if (curClassPendingMessages == null) {
			curClassPendingMessages = new HashMap<String, Message>();
		}
		for (Message msg : pendingMessages) {
			// Keyed by eventid, so a message with an event id already present replaces the earlier
			// one.
			curClassPendingMessages.put(msg.eventid, msg);
		}
	}

	public static void setCurClassPendingMessages(HashMap<String, Message> pendingMessages) {
		curClassPendingMessages = pendingMessages;
	}

	public static HashMap<String, Message> getCurClassPendingMessages() {
		return curClassPendingMessages;
	}

	/**
	 * Needs the pending map to exist; called before any add or set, this throws
	 * NullPointerException.
	 */
	public static void removePendingClassMessageWithID(String eventID)
	{
		curClassPendingMessages.remove(eventID);
	}
	
	public static void setAWS_ACCESS_KEY_ID(String keyid) {
		AWS_ACCESS_KEY_ID = keyid;
	}

	public static void setAWS_SECRET_KEY(String key) {
		AWS_SECRET_KEY = key;
	}

	public static final String getAWS_ACCESS_KEY_ID() {
		return AWS_ACCESS_KEY_ID;
	}

	public static final String getAWS_SECRET_KEY() {
		return AWS_SECRET_KEY;
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, before onCreate, so that multidex support is in place before
		// the rest of the app's code loads.
		MultiDex.install(this);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because the getCurClassMember call below reads preferences through
		// sInstance.
		sInstance = this;

		Log.d(TAG, "Application instance recreated!");

		Fabric.with(this, new Crashlytics());

		// Warms the cache by restoring the current class and member from preferences after the
		// process was recreated.
		ApplicationController.getCurClassMember();

		Log.d(TAG, "Application instance recreated with current class member:"+ApplicationController.getCurClassMember());


		/* CHECK AWS CREDENTIALS NEED TO BE RECREATED */
		final SharedPreferenceManager spManager = new SharedPreferenceManager(sInstance);
		final CMUser cmUser = spManager.getUserPref("CMUser");
		// A saved user counts only with a username and a positive userid; otherwise no startup
		// login is made.
		if(cmUser!=null && cmUser.username!=null && cmUser.userid>0 && cmUser instanceof CMUser)
		{
			login_userid = cmUser.userid;
			// Re-fetches the keys only when either one is still empty, which is what they hold
			// after a fresh process start.
			if (AWS_SECRET_KEY.equals("") || AWS_ACCESS_KEY_ID.equals("")) {


				HashMap<String, String> params = new HashMap<>();
				params.put("username", cmUser.username);
				params.put("password", cmUser.password);

				String gcm_reg_token = spManager.getPref(RegistrationIntentService.GCM_REGISTRATION_TOKEN);
				if (gcm_reg_token != null && gcm_reg_token.length() > 0) {
					Crashlytics.log(Log.DEBUG, TAG, "GCM is registered:" + gcm_reg_token);

					params.put("deviceid", gcm_reg_token);
				} else {
					Crashlytics.log(Log.DEBUG, TAG, "GCM IS NOT REGISTERED");
					// An empty deviceid is sent when no GCM token has been stored yet.
					params.put("deviceid", "");
				}
				params.put("devicetype", String.valueOf(13));

				CMNetworking cmn = new CMNetworking();
				cmn.login(params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject results = new JSONObject(response);
							// The keys are taken only from a reply that has no "error" field and
							// has both "data1" and "data2". Any other reply, a parse failure or a
							// network error is only logged, and the keys keep their values.
							if (!results.has("error") && results.has("data1") && results.has("data2")) {
								AWS_ACCESS_KEY_ID = results.getString("data1");
								AWS_SECRET_KEY = results.getString("data2");
							}
						} catch (JSONException je) {
							Crashlytics.log(Log.ERROR, TAG, "Startup login response could not be parsed");

						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Crashlytics.log(Log.ERROR, TAG, "Startup login request failed: " + error);

					}
				});
			}
		}


	}

	public static synchronized ApplicationController getInstance() {
		return sInstance;
	}

	/**
	 * Created lazily once per application instance with the application context, so requests are
	 * not tied to an activity's lifetime.
	 */
	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			Log.d(TAG, "volley queue created");
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}

		return mRequestQueue;
	}

	/**
	 * Shares the same request queue and uses BitmapCache for decoded images.
	 */
	public ImageLoader getmImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(),
					BitmapCache.getInstance(getApplicationContext()));
		}
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// set the default tag if tag is empty
		req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
		VolleyLog.d("Adding request to queue: %s", req.getUrl());
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		req.setTag(TAG);
		getRequestQueue().add(req);
	}

	/**
	 * Does nothing if the queue was never created, since no requests can be pending.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
