/*
 * Displays the current class's name, teacher and username, and lets the teacher turn student
 * sign-up on or off and choose whether sign-ups need approval. onCreate reads the class from
 * ApplicationController and sets both switches from its registration mode. It then attaches
 * listeners that recompute regmode and send it to the server through updateClassCallServer. onStop
 * copies regmode back into the shared current class, and the options-menu hook makes the add
 * button open MemberInfoActivity.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;

public class NoStudentActivity extends BaseActivity {
    Switch signup, requireapproval;
    private static String TAG="NoStudentActivity";
    CMClass classdetail;
    TextView classname, teachername, teacherun;
    CMNetworking cmn;
    // "1": sign-up with approval, "2": sign-up without approval, "0": sign-up off
    String regmode="";
    // set while the sign-up switch changes the approval switch, so only one server update is sent
    boolean signuptriggered=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_student);
        customActionBar(R.layout.abs_student);
        cmn=new CMNetworking(this);
        classdetail= ApplicationController.getCurClass();
        // When no current class is available only a toast is shown, so the switches, labels and
        // listeners below are never set up and regmode stays empty.
        if(classdetail==null){
            HelpUtils.showToast("Cannot access this class, please try again", this);
        }else {
            signup = (Switch) findViewById(R.id.switch1);
            requireapproval = (Switch) findViewById(R.id.switch2);
            classname = (TextView) findViewById(R.id.textClassname);
            teachername = (TextView) findViewById(R.id.textTeachername);
            teacherun = (TextView) findViewById(R.id.textTeacherusername);
            classname.setText(classdetail.classname);
            teachername.setText(classdetail.teachername);
            teacherun.setText(CMUser.currentUser().username);
            // The stored mode decides both switches. For example, mode 2 turns sign-up on and
            // approval off, and leaves the approval switch enabled.
            regmode=String.valueOf(classdetail.registrationmode);
            Log.d(TAG, "reg mode in No Student act:" + regmode);
            signup.setChecked(regmode.equals(String.valueOf(1))||regmode.equals(String.valueOf(2)));
            requireapproval.setChecked(regmode.equals(String.valueOf(1)));
            // Approval can only be changed while sign-up is on.
            requireapproval.setEnabled(signup.isChecked());
            // The listeners are attached after the initial setChecked calls, so loading the saved
            // state sends nothing to the server.
            signup.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // This flag is raised before the approval switch is changed so that the
                    // approval listener skips its own server call. updateClassCallServer clears
                    // it, which leaves one update per sign-up change.
                    signuptriggered=true;
                    requireapproval.setEnabled(isChecked);
                    // Approval follows sign-up. Turning sign-up on gives mode 1 (approval
                    // required) and turning it off gives mode 0, so mode 2 can only be reached
                    // afterwards through the approval switch.
                    requireapproval.setChecked(isChecked);
                    if (signup.isChecked() && requireapproval.isChecked()) {
                        regmode = String.valueOf(1);
                    } else if (signup.isChecked()) {
                        regmode = String.valueOf(2);
                    } else {
                        regmode = String.valueOf(0);
                    }
                    Log.d(TAG, "reg mode:" + regmode);
                    // The class info and "tell people" text are shown only while sign-up is on,
                    // using the same rule as the initial setup further down.
                    if (isChecked) {
                        findViewById(R.id.classinfoLayout).setVisibility(View.VISIBLE);
                        findViewById(R.id.textTellpeople).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.classinfoLayout).setVisibility(View.GONE);
                        findViewById(R.id.textTellpeople).setVisibility(View.GONE);
                    }
                    updateClassCallServer();
                }
            });
            requireapproval.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Mode is recomputed and sent only when the user flips approval directly. A
                    // change made by the sign-up listener is skipped here.
                    if(!signuptriggered) {
                        if (signup.isChecked() && requireapproval.isChecked()) {
                            regmode = String.valueOf(1);
                        } else if (signup.isChecked()) {
                            regmode = String.valueOf(2);
                        } else {
                            regmode = String.valueOf(0);
                        }
                        Log.d(TAG, "reg mode:" + regmode);
                        updateClassCallServer();
                    }
                }
            });

            if (!signup.isChecked()) {
                findViewById(R.id.classinfoLayout).setVisibility(View.GONE);
                findViewById(R.id.textTellpeople).setVisibility(View.GONE);
            } else {
                findViewById(R.id.classinfoLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.textTellpeople).setVisibility(View.VISIBLE);
            }
            ((TextView)findViewById(R.id.textView6)).setMovementMethod(LinkMovementMethod.getInstance());
            ((TextView)findViewById(R.id.textView6)).setText(Html.fromHtml(getResources().getString(R.string.no_student_desc2)));
        }
    }

    public void updateClassCallServer(){
        // The flag is cleared on every call, including the one made from the sign-up listener.
        signuptriggered=false;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("classid", classdetail.classid);
        params.put("classname",classdetail.classname);
        params.put("classdesc", classdetail.classdesc);
        params.put("registrationmode", regmode);
        // The photo is read from the shared current class, while the other class fields come from
        // the copy loaded in onCreate.
        params.put("classphoto", ApplicationController.getCurClass().classphoto);
        Log.d(TAG, "paras to call server" + params.toString());
        // Any response from the server is not handled in this class.
        cmn.callServer("updateClass", params);

    }
    @Override
    public void onStop(){
        super.onStop();
        // Writing the mode back keeps the shared class in step with the switches. Integer.valueOf
        // parses the "0", "1" or "2" set above.
        if(ApplicationController.getCurClass()!=null) {
            ApplicationController.getCurClass().registrationmode = Integer.valueOf(regmode);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The add button's click handler is bound when the options menu is created. Returning true
        // lets the menu be shown.
        findViewById(R.id.addButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent= new Intent(getBaseContext(), MemberInfoActivity.class);
                startActivity(intent);
            }
        });
        return true;
    }



}
