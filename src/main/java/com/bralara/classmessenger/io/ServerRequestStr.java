/*
 * Volley request that posts form parameters to a path under Config.kAPIBaseURL() and hands the raw
 * response body to the listener as text. Like ServerRequestObject, it adds applicationId and
 * apiKey entries to the caller's map.
 */
package com.bralara.classmessenger.io;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bralara.classmessenger.Config;

import java.util.HashMap;
import java.util.Map;

public class ServerRequestStr extends Request<String> {
    private Response.Listener<String> listener;
    private Map<String, String> params;

    public ServerRequestStr(String url, Map<String, String> params, Response.Listener<String> reponseListener, Response.ErrorListener errorListener) {
        super(Method.POST, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    public ServerRequestStr(int method, String url, Map<String, String> params, Response.Listener<String> reponseListener, Response.ErrorListener errorListener) {
        super(method, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
        // Mutates the caller's map; a null map yields no body parameters.
        if (params != null) {
            params.put("applicationId", "YOUR_APPLICATION_ID");
            params.put("apiKey", "YOUR_API_KEY");
        }
        return params;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new empty map on every call, so the request carries no custom headers.
        HashMap<String, String> headers = new HashMap<String, String>();
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        Response<String> result;
        try {
            // No parsing is done; the decoded text is the whole result.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            result = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception je) {
            // Catching Exception routes an encoding failure, or any other failure here, to the
            // error listener as a ParseError.
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }
}
