/*
 * Fetches a push-messaging registration token on the IntentService worker thread and saves it in
 * shared preferences under GCM_REGISTRATION_TOKEN. If a user is signed in, it then sends the token
 * to the backend by repeating the login request with the token as the device id. onHandleIntent
 * stores the token before calling sendRegistrationToServer, so the saved value is updated even
 * when the server call is skipped. Exceptions from fetching or storing are logged and swallowed.
 */
package com.bralara.classmessenger;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.iid.InstanceID;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.util.HashMap;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * Preference key under which the latest token is saved; it is public and static, so other code
     * can read the stored token with it.
     */
    public static String GCM_REGISTRATION_TOKEN = "GCM_REGISTRATION_TOKEN";

    public RegistrationIntentService() {
        super(TAG);
    }



    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on network I/O, which is acceptable here because onHandleIntent does
            // not run on the main thread.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            Log.d("RegIntentService", "GOT TOKEN: "+token);

            SharedPreferenceManager spManager = new SharedPreferenceManager(this);
            spManager.putPref(GCM_REGISTRATION_TOKEN, token);

            sendRegistrationToServer(token);

        } catch (Exception e) {
            // A failure is only logged: nothing is stored or sent, and the intent is not retried.
            Log.d(TAG, "Failed to complete token refresh", e);
        }

    }

    private void sendRegistrationToServer(String token) {

        // reregister device with our backend server

        if (CMUser.currentUser().getUserID(this) > 0) {

            // Reached only when the stored user ID is positive. The request reuses the current
            // user's stored credentials and adds the new token as deviceid, with devicetype fixed
            // at 11.
            HashMap<String, String> mParamsMap = new HashMap<>();
            mParamsMap.put("username", CMUser.currentUser().username);
            mParamsMap.put("password", CMUser.currentUser().password);
            mParamsMap.put("deviceid", token);
            mParamsMap.put("devicetype", String.valueOf(11));

            CMNetworking cmn = new CMNetworking();
            // Both listeners are empty, so the server's reply and any network error are ignored.
            cmn.login(mParamsMap,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rawResponse) {
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                });

        }

    }


}
