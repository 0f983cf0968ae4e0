package com.bralara.classmessenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.ui.IntroPageActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;
import com.bralara.classmessenger.util.SharedPreferenceManager;

/**
 * Launcher, also opened by a push notification tap. It registers the push token and routes by the
 * saved user: the login screen signs a saved "CMUser" in again, and a first start shows the intro
 * pages on top of the login screen.
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MainActivity");

        startService(new Intent(this, RegistrationIntentService.class));

        // A saved user signs in again on the login screen, which runs the version checks and
        // opens the class list. Skip on the intro pages only finishes them, which leaves the login
        // screen below; the intro is shown until a username has been saved once.
        startActivity(new Intent(this, LoginActivity.class));
        if (CMUser.currentUser().getUserID(this) <= 0 && new SharedPreferenceManager(this).getPref("username") == null) {
            startActivity(new Intent(this, IntroPageActivity.class));
        }
        finish();
    }
}
