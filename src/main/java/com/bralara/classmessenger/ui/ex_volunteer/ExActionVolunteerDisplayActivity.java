/*
 * Shows a read-only list of volunteer items passed in through the launching intent and offers one
 * button that hands control back to the caller for editing. onCreate fills the list and relabels
 * the layout's send button as "Edit". The click handler is attached in onCreateOptionsMenu, and
 * confirming its warning dialog ends the screen with RESULT_OK.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.DisplayVolunteerAdapter;
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.BaseActivity;

import java.util.ArrayList;

public class ExActionVolunteerDisplayActivity extends BaseActivity {

    final private String TAG = "ExActionVolunteerDisplayActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_ex_action_orderform_select);
        customActionBar(R.layout.abs_reply);

        // Items are read from the intent under this key and handed to the adapter as they are.
        ArrayList<VolunteerItem> volunteerItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");

        ListView volunteerList = findViewById(R.id.listViewOrderForm);
        TextView title = findViewById(R.id.title);
        ImageView icon = findViewById(R.id.icon);
        Button sendButton = findViewById(R.id.sendButton);

        title.setText(getResources().getString(R.string.title_activity_ex_action_volunteer_reply));

        icon.setImageResource(R.drawable.actionsmenu_volunteer);
        // The layout's send button is reused as the edit trigger; its click handler is wired in
        // onCreateOptionsMenu, not here.
        sendButton.setText("Edit");

        DisplayVolunteerAdapter displayVolunteerAdapter = new DisplayVolunteerAdapter(volunteerItems, false,
                (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE));
        volunteerList.setAdapter(displayVolunteerAdapter);
    }

    /**
     * Used to wire the edit button rather than to add menu entries; returning true lets the menu
     * be displayed.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView messageView = new TextView(ExActionVolunteerDisplayActivity.this);
                messageView.setGravity(17);
                messageView.setPadding(20, 20, 20, 20);
                messageView.setTextSize(16);
                messageView.setText("WARNING: editing this Volunteer Request cancels any responses " +
                        "and requests a new response from all recipients. Do you want to continue?");

                AlertDialog.Builder editAlertDialog = new AlertDialog.Builder(ExActionVolunteerDisplayActivity.this);
                editAlertDialog.setView(messageView);
                // Confirming ends this screen with RESULT_OK and no intent data, so the caller
                // learns only that editing was chosen.
                editAlertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

                // The handler is empty: the dialog closes and the list screen stays open.
                editAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //canceled.
                    }
                });

                editAlertDialog.show();
            }
        });

        return true;
    }
}
