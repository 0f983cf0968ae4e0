/*
 * Shows a screen whose member icon button and middle new-message button both lead to
 * MembersActivity through switchToMembersArea. The options menu adds nothing beyond what
 * BaseActivity sets up.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

public class NoMemberActivity extends BaseActivity {

    private static final String TAG = "NoMemberActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of NoMemberActivity");

        setContentView(R.layout.activity_nomember);
        customActionBar(R.layout.abs_nomember);

        Log.d(TAG, "only one member, not allow compose new message");
        Intent intent = getIntent();
        intent.getBooleanExtra("isactionmsg", false);

        //Buttons
        ImageButton newMsgIconBtn = (ImageButton) findViewById(R.id.memberButton);
        Button newMsgBtnMiddle = (Button) findViewById(R.id.newMessageButton);

        // Both buttons share the same action, so tapping either one opens the members screen.
        newMsgIconBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMembersArea();
            }
        });
        newMsgBtnMiddle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToMembersArea();
            }
        });
    }

    /**
     * Starts MembersActivity and then calls BaseActivity's pushView. This screen does not finish,
     * so it stays underneath and back returns to it.
     */
    public void switchToMembersArea() {
        Intent intent = new Intent(getBaseContext(), MembersActivity.class);
        startActivity(intent);
        pushView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        return true;
    }

}
