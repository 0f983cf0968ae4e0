/*
 * A Volley request that posts form parameters under Config.kAPIBaseURL() and uses Gson to map the
 * reply to the array type given as classOfJson, such as CMUser[].class. The first constructor is
 * the POST form used by CMServiceAPI; the second takes any method and uses Object[] as the target.
 * Like ServerRequest, getParams adds applicationId and apiKey to the caller's map.
 */
package com.bralara.classmessenger.io;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.bralara.classmessenger.Config;

import java.util.Map;

public class ServerRequestArray extends Request<Object[]> {
    /**
     * Making POST request with a JSON array response
     */

    private static final String TAG = "ServerRequestArray";
    private Response.Listener<Object[]> listener;
    private Map<String, String> params;
    /**
     * Must be an array class, because the parse result is cast to Object[].
     */
    private Class classOfJson = null;

    public ServerRequestArray(String url, Map<String, String> params,
                              Response.Listener<Object[]> reponseListener, Response.ErrorListener errorListener, Class _classOfJson) {
        super(Method.POST, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
        this.classOfJson = _classOfJson;

    }

    public ServerRequestArray(int method, String url, Map<String, String> params,
                              Response.Listener<Object[]> reponseListener, Response.ErrorListener errorListener) {
        super(method, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
        // This constructor takes no class, so the reply is parsed as a plain Object[].
        this.classOfJson = Object[].class;
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        if (params!=null) {
            params.put("applicationId", "YOUR_APPLICATION_ID");
            params.put("apiKey", "YOUR_API_KEY");
        }
        return params;
    }

    @Override
    protected Response<Object[]> parseNetworkResponse(NetworkResponse response) {
        Response<Object[]> result;
        try {
            Gson gson = new Gson();
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Any failure becomes a ParseError for the error listener, including a bad charset,
            // malformed JSON, or a reply that is not an array. The cache headers are only logged.
            result = Response.success((Object[]) gson.fromJson(jsonString, classOfJson), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            Log.d(TAG, "network response error:"+ HttpHeaderParser.parseCacheHeaders(response));
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(Object[] response) {
        listener.onResponse(response);
    }

}
