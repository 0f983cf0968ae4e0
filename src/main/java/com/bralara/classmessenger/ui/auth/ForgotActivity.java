/*
 * Collects an email address and sends it as the only parameter of a forgotPassword call through
 * CMNetworking, then shows a modal progress dialog. The dialog is stored in the static
 * ApplicationController.progress, so code outside this activity can reach it. Cancel only finishes
 * the activity.
 */
package com.bralara.classmessenger.ui.auth;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.CMNetworking;

import java.util.HashMap;

/**
 * Password recovery. The address is checked by the server; CMServiceErrorHelper turns its errors
 * into messages, and CMNetworking's forgotPassword branch confirms and opens the login screen.
 */
public class ForgotActivity extends Activity {

    private static final String TAG = "ForgotActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ForgotActivity");
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setCustomView(R.layout.abs_default);

        // Final so the submit listener can read it when clicked.
        final EditText email = (EditText)findViewById(R.id.txtEmail);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                HashMap<String,String> params = new HashMap<String,String>();
                // Only surrounding whitespace is removed; an empty address is still sent, and the
                // server decides whether it is valid.
                params.put("email", email.getText().toString().trim());
                CMNetworking client = new CMNetworking(ForgotActivity.this);
                client.callServer("forgotPassword", params);
                // Shown after the call is started, with indeterminate set to true; it replaces
                // whatever dialog the shared field held before.
                ApplicationController.progress = ProgressDialog.show(ForgotActivity.this, "Forgot Password", "sending...", true);
            }
        });
    }
}
