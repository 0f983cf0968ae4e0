/*
 * A Volley request that posts form parameters to a path under Config.kAPIBaseURL() and hands the
 * reply to its listener as a single JSONObject. getParams adds fixed applicationId and apiKey
 * entries to the caller's map before it is sent. The body is decoded with the charset from the
 * response headers. A body that cannot be decoded or parsed becomes a ParseError for the error
 * listener.
 */
package com.bralara.classmessenger.io;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bralara.classmessenger.Config;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest extends Request<JSONObject> {
    /**
     * Making POST request with a JSONObject parameter response
     */

    private Response.Listener<JSONObject> listener;
    private Map<String, String> params;

    public ServerRequest(String url, Map<String, String> params,
                         Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        // Defaults to POST. The url argument is a path that is appended to the base URL.
        super(Method.POST, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    public ServerRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> reponseListener, Response.ErrorListener errorListener) {
        super(method, Config.kAPIBaseURL() + url, errorListener);
        this.listener = reponseListener;
        this.params = params;
    }

    @Override
    protected Map<String, String> getParams()
            throws AuthFailureError {
        // Writes into the map passed to the constructor, so the caller's map also gains these two
        // entries. With null params, no form body is sent.
        if (params!=null) {
            params.put("applicationId", "YOUR_APPLICATION_ID");
            params.put("apiKey", "YOUR_API_KEY");
        }
        return params;
    }

    /**
     * Passing some request headers
     **/

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap();
        return headers;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> result;
        try {
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // The cache entry comes from the response's HTTP cache headers.
            result = Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JSONException je) {
            result = Response.error(new ParseError(je));
        }
        return result;
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }


}
