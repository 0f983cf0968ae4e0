/*
 * Sends named server calls whose JSON-array replies are mapped to typed arrays. sharedAPI lazily
 * creates one instance. The call methods wrap each request in a ServerRequestArray or
 * ServerRequestObject with a 5000 ms timeout and no retries, then add it to
 * ApplicationController's shared queue. The static registerUser, registerUserWithInvite and login
 * helpers pass their endpoint name, which the request appends to the API base URL, and map the
 * reply to CMUser[].
 */
package com.bralara.classmessenger.io;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.ApplicationContextProvider;

import java.util.HashMap;

public class CMServiceAPI {
    /**
     *
     * This class works like Volley package
     * If there is an error , the onErrorResponse will be triggerred.
     * onErrorResponse(VolleyError err)
     *
     * The Class parameter is used for JSON mapping (e.g. CMUser[].class)
     *
     */
    Context context;
    /**
     * The Volley socket timeout per attempt; together with num_retries set to 0, a call fails
     * after one attempt that times out.
     */
    int MY_SOCKET_TIMEOUT_MS = 5000;
    int num_retries = 0;
    private final String TAG = "CMServiceAPI:";
    private static CMServiceAPI _sharedObject = null;

    private CMServiceAPI() {
        context = ApplicationContextProvider.getContext();
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CMServiceAPI sharedAPI() {
        if (_sharedObject == null) {
            _sharedObject = new CMServiceAPI();
        }

        return _sharedObject;
    }

    //parses the response as a JSON array.
    protected void callServerForArrayWithCallback(String myurl, HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback, Class classOfJson) {
        ServerRequestArray request = new ServerRequestArray(myurl, params, successCallback, errorCallback, classOfJson);
        request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Needs ApplicationController.onCreate to have run, because getInstance returns null
        // before that.
        RequestQueue requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }

    //this only supports single object JSON.
    public void callServerForObjectWithCallback(String myurl, HashMap<String, String> params, Response.Listener<Object> successCallback, Response.ErrorListener errorCallback, Class classOfJson) {
        ServerRequestObject request = new ServerRequestObject(myurl, params, successCallback, errorCallback, classOfJson);
        request.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, num_retries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue requestQueue = ApplicationController.getInstance().getRequestQueue();
        requestQueue.add(request);
    }


    /**
     * An exception thrown while building or queuing the request is only printed, and neither
     * callback is invoked.
     */
    public static void registerUser(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback){
        try {
            CMServiceAPI.sharedAPI().callServerForArrayWithCallback("registerUser", params, successCallback, errorCallback, CMUser[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void registerUserWithInvite(HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback){
        try {
            CMServiceAPI.sharedAPI().callServerForArrayWithCallback("registerUserWithInvite", params, successCallback, errorCallback, CMUser[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void login (HashMap<String, String> params, Response.Listener<Object[]> successCallback, Response.ErrorListener errorCallback){
        try {
            CMServiceAPI.sharedAPI().callServerForArrayWithCallback("login", params, successCallback, errorCallback, CMUser[].class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
