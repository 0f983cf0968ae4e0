/*
 * Builds a Volley request whose URL is the path appended to Config.kAPIBaseURL() and whose form
 * body is the caller's map plus fixed applicationId and apiKey entries. The response body is
 * decoded with the charset named in the response headers, then Gson turns it into an instance of
 * the class given at construction. The parsed object goes to the response listener.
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

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ServerRequestObject extends Request<Object> {
    private static final String TAG = "ServerRequestObject";

    /**
     * Gson target type; the method-taking constructor sets Object.class, so Gson returns its
     * generic map, list or primitive form.
     */
    private Class classOfJson;
    private Response.Listener<Object> listener;
    private Map<String, String> params;

    public ServerRequestObject(String url, Map<String, String> params,
                               Response.Listener<Object> reponseListener, Response.ErrorListener errorListener, Class _classOfJson) {
        // This constructor always uses POST.
        super(Method.POST, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
        classOfJson = _classOfJson;
    }

    public ServerRequestObject(int method, String url, Map<String, String> params,
                               Response.Listener<Object> reponseListener, Response.ErrorListener errorListener) {
        super(method, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
        classOfJson = Object.class;
    }

    @Override
    protected Map<String, String> getParams()
            throws com.android.volley.AuthFailureError {
        // Writes into the caller's map, so the same map gains the two entries; a null map is
        // returned unchanged with nothing added.
        if (params != null) {
            params.put("applicationId", "YOUR_APPLICATION_ID");
            params.put("apiKey", "YOUR_API_KEY");
        }
        return params;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        Response<Object> result;
        try {
            Gson gson = new Gson();
            // Volley's header parser falls back to its default charset when the Content-Type has
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(TAG, "here is json string:" + json);
            result = Response.success(gson.fromJson(json, classOfJson),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset becomes a ParseError, which Volley hands to the error
            // listener instead of the response listener.
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(Object response) {
        // The listener is called without a null check, so one must be supplied.
        listener.onResponse(response);
    }
}
