package com.bralara.classmessenger.ui.auth;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.RegistrationIntentService;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.util.HashMap;

/**
 * Sign-in screen. It sends login; CMNetworking's login branch stores the user, runs the version
 * and review checks and opens the class list, and re-enables signinBtn after any reply.
 */
public class LoginActivity extends Activity {

    public Button signinBtn;
    private EditText username, password;

    private static final String TAG = "LoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of LoginActivity");
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.abs_default);

        username = (EditText)findViewById(R.id.txtUserName);
        password = (EditText)findViewById(R.id.txtPassword);
        signinBtn = (Button)findViewById(R.id.signinButton);

        signinBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String username_str = username.getText().toString().trim();
                String password_str = password.getText().toString();
                if (username_str.length() == 0) {
                    HelpUtils.showToast("Please enter your username", LoginActivity.this);
                    return;
                }
                if (password_str.length() == 0) {
                    HelpUtils.showToast("Please enter a password.", LoginActivity.this);
                    return;
                }

                HashMap<String,String> params = new HashMap<String,String>();
                params.put("username", username_str);
                params.put("password", password_str);
                String gcmToken = new SharedPreferenceManager(LoginActivity.this).getPref(RegistrationIntentService.GCM_REGISTRATION_TOKEN);
                params.put("deviceid", gcmToken == null ? "" : gcmToken);
                params.put("devicetype", String.valueOf(Constants.DEVICETYPE_GCM));

                signinBtn.setEnabled(false);
                CMNetworking client = new CMNetworking(LoginActivity.this);
                client.callServer("login", params);
                ApplicationController.progress = ProgressDialog.show(LoginActivity.this, "Sign In", "signing in...", true);
            }
        });

        findViewById(R.id.registerButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        findViewById(R.id.forgotButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(LoginActivity.this, ForgotActivity.class));
            }
        });

        // CMUser's review prompt counts the logins of each app version from 0
        String loginCounter = "loginCounter" + HelpUtils.getVersionName(this);
        if (new SharedPreferenceManager(this).getPref(loginCounter) == null) {
            new SharedPreferenceManager(this).putPref(loginCounter, "0");
        }

        // Logging out removes the saved user, so a saved one means the app was restarted while
        // signed in: sign in again with its credentials, which also sets
        // ApplicationController.login_userid for this process. Otherwise the last username, which
        // stays in the preferences after logging out, is filled in.
        CMUser cmUser = CMUser.currentUser();
        if (cmUser.getUserID(this) > 0) {
            username.setText(cmUser.username);
            password.setText(cmUser.password);
            signinBtn.performClick();
        } else if (new SharedPreferenceManager(this).getPref("username") != null) {
            username.setText(new SharedPreferenceManager(this).getPref("username"));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the class list while signed in leaves the app instead of showing this screen.
        if (CMUser.currentUser().getUserID(this) > 0) {
            finish();
        }
    }
}
