/*
 * Shows one meeting timeslot's date, time and length, loads the class members it can be given to,
 * and lets the user pick one member before going on to the send-assignment screen. onCreate reads
 * the thread id and the slot from the launching intent. It shows a progress dialog kept in a
 * shared static on ApplicationController and fills the list when the fetch answers.
 * selectedMembersContains and selectMember, the ContactListClickDelegate methods, share a single
 * selected id, and that id is what "Next" forwards. Checking a member flagged as booked opens the
 * send screen at once with a reassign flag.
 */
package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ContactsListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.ContactListClickDelegate;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ExActionMeetIndivAssignActivity extends BaseActivity implements ContactListClickDelegate {
    private final String TAG = "ExActionMeetIndivAssign";

    /**
     * Root message id of the thread, taken from the intent; it is sent as rootmsgid to the fetch
     * and forwarded to the send screen.
     */
    private String threadID;
    private MeetIndivItem meetIndivItem;
    /**
     * Holds at most one id: null before any pick, and an empty string after a row is unchecked.
     * The Next button refuses both.
     */
    private String selectedClassMemberID;
    /**
     * Stays null until the fetch succeeds; selectMember walks this list, so it relies on the
     * members having been loaded.
     */
    private ArrayList<ClassMember> classMembers;
    private ContactsListAdapter customAdapter;

    private static ExActionMeetIndivAssignActivity instance;

    /**
     * Returns the most recently created instance of this screen, set in onCreate. It is null until
     * one has been created, and again once that instance is destroyed.
     */
    public static ExActionMeetIndivAssignActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points at this screen, so destroying an older copy
        // does not erase a newer one set by a later onCreate.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_ex_action_meet_indiv_assign);
        customActionBar(R.layout.abs_message_settings);

        instance = this;
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
        // The slot must be present, because its itemDate is formatted straight away below.
        meetIndivItem = getIntent().getParcelableExtra("com.bralara.classmessenger.action_message_item");

        final ListView memberList = (ListView) findViewById(R.id.listViewMembers);

        TextView itemText = (TextView) findViewById(R.id.textViewItemText);
        TextView durationText = (TextView) findViewById(R.id.textViewDurationDisplay);

        // Date and time are formatted separately and joined as weekday, month and day, then "@",
        // then a 12-hour time with AM/PM.
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMM d");
        String dateString = displayDateFormat.format(meetIndivItem.itemDate);
        SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
        String timeString = displayDateFormat1.format(meetIndivItem.itemDate);

        itemText.setText(dateString + " @ " + timeString);
        durationText.setText(meetIndivItem.itemDuration + " minutes");

        // The dialog lives in a static field so both listeners can dismiss it, and each checks it
        // for null first because the field is shared state.
        ApplicationController.progress = new ProgressDialog(this);
        ApplicationController.progress.setMessage("Loading Members...");
        ApplicationController.progress.show();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("rootmsgid", threadID);
        // Identifies the current user's class membership to the server alongside the thread id.
        params.put("classmemberid", ApplicationController.getCurClassMember().classmemberid);
        CMNetworking cmn = new CMNetworking(this);
        cmn.fetchMWMIndivAvailableClassmembers(params, new Response.Listener<Object[]>() {
            @Override
            public void onResponse(Object[] rawResponse) {
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }
                // The cast succeeds only if the array built by the fetch is itself a
                // ClassMember[], not an Object[] holding members.
                ClassMember[] response = (ClassMember[]) rawResponse;

                // Arrays.asList gives a fixed-size view, so the members are copied into a
                // resizable ArrayList before HelpUtils groups and sorts them.
                classMembers = HelpUtils.groupAndSortingMembers(new ArrayList<ClassMember>(Arrays.asList(response)));

                // customAdapter is created only here, so it stays null until the member list
                // arrives.
                customAdapter = new ContactsListAdapter(ExActionMeetIndivAssignActivity.this, R.layout.listrow_member, classMembers);
                memberList.setAdapter(customAdapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ApplicationController.progress != null) {
                    ApplicationController.progress.dismiss();
                }
                // On failure the list stays empty and only a generic network error is shown.
                Log.d(TAG, "fetchMWMIndivAvailableClassmembers got error:" + error.getMessage());
                CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivAssignActivity.this);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Cancel and Save buttons belong to the custom action bar, so their listeners are
        // attached here. Returning true keeps the menu.
        super.onCreateOptionsMenu(menu);

        // Click Listener for Cancel Button
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                popView();
            }
        });

        // Click Listener for Save Button
        ((Button)findViewById(R.id.saveButton)).setText("Next");
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Covers both "nothing picked yet" (null) and "picked then unchecked" (empty
                // string).
                if (selectedClassMemberID == null || selectedClassMemberID.length() == 0) {
                    HelpUtils.showToast("Please select a Member to assign the timeslot to.", ExActionMeetIndivAssignActivity.this);
                    return;
                }

                // The normal path forwards the selected id, the thread id and the slot without the
                // reassign flag.
                Intent intent = new Intent(ExActionMeetIndivAssignActivity.this, ExActionMeetIndivSendAssignActivity.class);
                intent.putExtra("com.bralara.classmessenger.selected_item", selectedClassMemberID);
                intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                intent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItem);
                ExActionMeetIndivAssignActivity.this.startActivity(intent);
                pushView();
            }
        });

        return true;
    }

    @Override
    public boolean selectedMembersContains(String classmemberid) {
        // equals is called on the argument, so a null selection simply gives false. Only the one
        // selected id matches.
        if (classmemberid.equals(selectedClassMemberID))
            return true;
        return false;
    }

    @Override
    public void selectMember(String classmemberid, boolean isChecked) {
        // Unchecking any row clears the selection, while checking replaces it, so at most one
        // member is ever selected. The list is then refreshed to match.
        if (!isChecked) {
            selectedClassMemberID = "";
        } else {
            selectedClassMemberID = classmemberid;
        }
        customAdapter.notifyDataSetChanged();

        // Finds the member whose id was clicked and stops after the first match.
        for (ClassMember classMember : classMembers) {
            if (!classmemberid.equals(classMember.classmemberid))
                continue;

            // A booked member skips the Next button: checking it opens the send screen straight
            // away with reassign set to true, and the selection stays set.
            if (isChecked && classMember.isBooked) {
                // Booked member selected, open the send screen in reassign mode
                Intent intent = new Intent(ExActionMeetIndivAssignActivity.this, ExActionMeetIndivSendAssignActivity.class);
                intent.putExtra("com.bralara.classmessenger.selected_item", selectedClassMemberID);
                intent.putExtra("com.bralara.classmessenger.thread_id", threadID);
                intent.putExtra("com.bralara.classmessenger.action_message_item", meetIndivItem);
                intent.putExtra("com.bralara.classmessenger.reassign", true);
                ExActionMeetIndivAssignActivity.this.startActivity(intent);
                pushView();
            }
            break;
        }
    }
}
