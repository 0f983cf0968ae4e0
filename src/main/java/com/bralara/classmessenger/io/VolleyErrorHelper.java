package com.bralara.classmessenger.io;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bralara.classmessenger.R;

import java.util.Map;

/**
 * Turns Volley errors into user-facing strings from resources or from the server's JSON body.
 */
public class VolleyErrorHelper {

    /**
     * Returns appropriate message which is to be displayed to the user
     * against the specified error object.
     */
    public static String getMessage(Object error, Context context) {
        // A timeout is reported as the server being down, not as missing internet.
        if (error instanceof TimeoutError) {
            return context.getResources().getString(R.string.generic_server_down);
        }
        else if (isServerProblem(error)) {
            return handleServerError(error, context);
        }
        else if (isNetworkProblem(error)) {
            return context.getResources().getString(R.string.generic_no_internet);
        }
        // Anything else, including null or a non-Volley object, gets the generic message.
        return context.getResources().getString(R.string.generic_error);
    }

    /**
     * Determines whether the error is related to network
     */
    private static boolean isNetworkProblem(Object error) {
        return (error instanceof NetworkError) || (error instanceof NoConnectionError);
    }
    /**
     * Determines whether the error is related to server
     */
    private static boolean isServerProblem(Object error) {
        return (error instanceof ServerError) || (error instanceof AuthFailureError);
    }
    /**
     * Handles the server error, tries to determine whether to show a stock message or to
     * show a message retrieved from the server.
     */
    private static String handleServerError(Object err, Context context) {
        // Only ServerError or AuthFailureError reach here, so the cast holds.
        VolleyError error = (VolleyError) err;

        // May be null when the error was raised without an HTTP response; that case gets the
        // generic message.
        NetworkResponse response = error.networkResponse;

        String returnErrMsg = null;

        if (response != null) {
            switch (response.statusCode) {
                case 404:
                case 422:
                case 401:
                    // For 404, 422 and 401 a body like {"error": "..."} supplies the text shown to
                    // the user.
                    try {
                        // server might return error like this { "error": "Some error occured" }
                        // Use "Gson" to parse the result
                        Map<String, String> result = new Gson().fromJson(new String(response.data),
                                new TypeToken<Map<String, String>>(){}.getType());

                        if (result != null && result.containsKey("error")) {
                            returnErrMsg = result.get("error");
                            // Leaves the switch so the fallback below is skipped.
                            break;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Body was not JSON or had no "error" key: use the exception's own message,
                    // which may be null.
                    returnErrMsg = error.getMessage();
                    break;

                default:
                    // Every other status, e.g. 500, is shown as the server being down.
                    returnErrMsg = context.getResources().getString(R.string.generic_server_down);
                    break;
            }
        }
        else {
            returnErrMsg = context.getResources().getString(R.string.generic_error);
        }

        return returnErrMsg;
    }

}
