/*
 * Turns a failed server call or a lost connection into a toast worded for the screen the user is
 * on, and dismisses the shared ApplicationController progress dialog. showAPIErrorMsg maps raw
 * server error text by Activity type and falls back to the raw text. The network helpers either
 * choose a message for the screen or check connectivity first, and report whether the device is
 * connected.
 */
package com.bralara.classmessenger.io;

import android.app.Activity;

import com.bralara.classmessenger.ui.BuildClassActivity;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.ClassEditActivity;
import com.bralara.classmessenger.ui.ClassMenuActivity;
import com.bralara.classmessenger.ui.JoinClassActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MoreAccountActivity;
import com.bralara.classmessenger.ui.auth.ForgotActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;
import com.bralara.classmessenger.ui.auth.RegisterActivity;
import com.bralara.classmessenger.util.HelpUtils;

public class CMServiceErrorHelper {


    /**
     * errorMsg must be non-null, since it is searched with contains.
     */
    public static void showAPIErrorMsg(String errorMsg, Activity myactivity)
    {
        String msg = null;

        if (myactivity instanceof RegisterActivity) {
            // These checks run in order, so the last match wins. A message containing both "User
            // name" and "Email address" shows the email text.
            if (errorMsg.contains("User name")) {
                msg = "The user name is already in use. Please enter a different one";
            }
            if (errorMsg.contains("Email address")) {
                msg = "The email address is already in use. Please enter a different one";
            }
            if (errorMsg.contains("invalid shortcode")) {
                msg = "Please enter a valid Class Code";
            }
        } else if (myactivity instanceof LoginActivity) {
            msg = "The username or password is incorrect, or is no longer valid for the account";
        } else if (myactivity instanceof JoinClassActivity) {
            msg = "Sorry, We can't find any Classes that match your search. Please try again.";
        } else if (myactivity instanceof ClassEditActivity) {
            msg = "We cannot save the data at this time. Please try again later or check your connection settings.";
        } else if (myactivity instanceof BuildClassActivity){
            msg = "We cannot create the class at this time. Please try again later or check your connection settings.";
            // The same screen also builds staffrooms, so the flag chooses which wording to show.
            if (((BuildClassActivity)myactivity).isBuildStaffMessenger) {
                msg = "We cannot create the Staffroom at this time. Please try again later or check your connection settings.";
            }
        } else if(myactivity instanceof ForgotActivity){
            if (errorMsg.contains("Missing required parameter")) {
                msg = "Please enter an email address";
            } else if (errorMsg.contains("not registered")) {
                msg = "That email address is not registered";
            }

        }

        // Checked after the screen-specific rules, so this text overrides them on any screen.
        if (errorMsg.contains("no valid recipients")) {
            msg = "The Member you are Replying to has been removed from this Class.";
        }
        // When no rule matched, the server's own text is shown unchanged.
        if (msg == null) {
            msg = errorMsg;
        }
        HelpUtils.showToast(msg, myactivity);

        if (ApplicationController.progress != null) {
            ApplicationController.progress.dismiss();
        }
    }

    public static void showNetworkErrorMsg(Activity myactivity)
    {

        // The dialog is dismissed before choosing the message, so it closes even on screens where
        // no toast is shown.
        if (ApplicationController.progress != null) {
            ApplicationController.progress.dismiss();
        }
        String msg = "The internet connection appears to be offline.";
        if (myactivity instanceof ClassMenuActivity) {
            msg = "We cannot load the messages at this time. Please try again later or check your connection settings.";
        }
        if (myactivity instanceof BuildClassActivity){
            msg = "We cannot create the class at this time. Please try again later or check your connection settings.";
            if (((BuildClassActivity)myactivity).isBuildStaffMessenger) {
                msg = "We cannot create the Staffroom at this time. Please try again later or check your connection settings.";
            }
        }
        if (myactivity instanceof ClassEditActivity) {
            msg = "We cannot save the data at this time. Please try again later or check your connection settings.";
        }

        // On these screens the error is not shown as a toast at all.
        if (myactivity instanceof MessageActivity || myactivity instanceof ClassMenuActivity || myactivity instanceof CMClassActivity) {
            // no toast on these screens
        } else {
            // This overrides whatever message was chosen above.
            if (myactivity instanceof MoreAccountActivity) {
                msg = "We have encountered an unknown error. Please try again later.";
            }
            HelpUtils.showToast(msg, myactivity);
        }
    }

    /**
     * Returns true when connected and shows nothing. When offline, it closes the progress dialog,
     * shows the upload-specific toast and returns false, so the caller can skip the upload.
     */
    public static Boolean showImageUploadNetworkErrorMsg(Activity myactivity)
    {
        Boolean isConnected = HelpUtils.hasConnection(myactivity);

        String msg = "We cannot upload the photo at this time. Please try again later or check your connection settings.";
        if (!isConnected) {
            if (ApplicationController.progress != null) {
                ApplicationController.progress.dismiss();
            }
            HelpUtils.showToast(msg, myactivity);
        }

        return isConnected;
    }

    /**
     * Same pattern as the upload check, with the generic offline text. Callers can check the
     * result before starting a request.
     */
    public static Boolean checkNetworkAvailability(Activity myactivity)
    {

        Boolean isConnected = HelpUtils.hasConnection(myactivity);

        String msg = "The internet connection appears to be offline.";
        if (!isConnected) {
            if (ApplicationController.progress != null) {
                ApplicationController.progress.dismiss();
            }
            HelpUtils.showToast(msg, myactivity);
        }

        return isConnected;
    }

}
