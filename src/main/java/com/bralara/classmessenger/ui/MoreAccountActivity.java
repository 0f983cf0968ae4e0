/*
 * Lets the signed-in user edit their account email, username and password, starting from the
 * values in CMUser.currentUser(). onCreate looks up the text fields and then fills them, so the
 * fill has to come after the lookups. Saving runs validateTextFields first. Only if it passes does
 * it send an "updateUser" call through CMNetworking with the user id held in
 * ApplicationController, then show a progress dialog stored in ApplicationController.progress.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;

public class MoreAccountActivity extends BaseActivity {
    private static final String TAG = "MoreAccountActivity";
    EditText emailText;
    EditText usernameText;
    EditText passwordText;
    EditText passwordConfirmText;
    Switch emailValidatedLbl;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MoreAccountActivity");
        setContentView(R.layout.activity_account);
        customActionBar(R.layout.abs_account);

        emailText = (EditText) findViewById(R.id.emailText);
        usernameText = (EditText) findViewById(R.id.usernameText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        passwordConfirmText = (EditText) findViewById(R.id.passwordConfirmText);

        TextView accountInfo = (TextView) findViewById(R.id.accountInfoText);
        // LinkMovementMethod makes any links inside the account info text respond to taps.
        accountInfo.setMovementMethod(LinkMovementMethod.getInstance());

        // Must run after the findViewById calls above, because it writes into those same fields.
        initializeFieldsFromUserData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The save, home and back buttons are looked up here rather than in onCreate. Home and
        // back both just close the screen, discarding any edits.
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveAction();
            }
        });

        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAccountActivity.this.finish();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreAccountActivity.this.finish();
            }
        });
        return true;
    }

    protected void saveAction() {
        Boolean bValid = validateTextFields();
        if (bValid) {
            Log.d(TAG, bValid.toString());
            String strEmail = this.emailText.getText().toString().trim();
            String strUsername = this.usernameText.getText().toString().trim();
            String strPassword = this.passwordText.getText().toString().trim();

            CMUser user = CMUser.currentUser();

            // Validation rejects an empty password field but checks it untrimmed, so a field
            // holding only spaces passes and becomes empty here. In that case the stored password
            // is sent unchanged; for example, "   " typed in both password fields keeps the
            // current password.
            if (strPassword.length() == 0) {
                strPassword = user.password;
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userid", String.valueOf(ApplicationController.login_userid));
            params.put("email", strEmail);
            params.put("username", strUsername);
            // This screen always sends profile and location as empty strings.
            params.put("profile", "");
            params.put("location", "");
            params.put("password", strPassword);

            CMNetworking cmn = new CMNetworking(this);
            cmn.callServer("updateUser", params);
            // The dialog is indeterminate and is kept in the shared ApplicationController.progress
            // field rather than on this activity.
            ApplicationController.progress = ProgressDialog.show(this, "User update", "updating", true);
        }
    }

    /**
     * The checks run in a fixed order and stop at the first failure, so only one alert is shown
     * and focus moves to the field at fault. For example, an empty username together with a
     * malformed email reports only the username. The username is checked untrimmed, so spaces
     * alone pass.
     */
    protected Boolean validateTextFields() {
        String strMsg = null;

        String strPassword = this.passwordText.getText().toString();
        String strConfirm = this.passwordConfirmText.getText().toString();
        String strEmail = this.emailText.getText().toString().trim();

        if (this.usernameText.getText().toString().length() == 0) {
            strMsg = "Please enter a user name for your account";
            this.usernameText.requestFocus();
        } else if (strPassword.length() == 0) {
            strMsg = "Please enter a password";
            this.passwordText.requestFocus();
        } else if (strConfirm.length() == 0) {
            strMsg = "Please confirm your password";
            this.passwordConfirmText.requestFocus();
        } else if (!strPassword.equals(strConfirm)) {
            strMsg = "Your password and confirmation password need to be the same";
            this.passwordConfirmText.requestFocus();
        } else if (strEmail.length() == 0) {
            strMsg = "Please enter an email address";
            this.emailText.requestFocus();
        } else if (!HelpUtils.validateEmail(strEmail)) {
            strMsg = "The email address does not have the correct format";
            this.emailText.requestFocus();
        }

        // A message still null here means none of the checks above failed.
        Boolean bValid = false;
        if (strMsg == null) {//All the fields are valid
            bValid = true;
        } else {//Alert error message
            showAlert(strMsg);
        }
        return bValid;
    }

    protected void initializeFieldsFromUserData() {
        CMUser user = CMUser.currentUser();
        Log.d("test:", user.toString());

        this.emailText.setText(user.email);
        this.usernameText.setText(user.username);
        // Both password fields get the stored password, so an unedited form passes the match
        // check.
        this.passwordText.setText(user.password);
        this.passwordConfirmText.setText(user.password);
    }

}
