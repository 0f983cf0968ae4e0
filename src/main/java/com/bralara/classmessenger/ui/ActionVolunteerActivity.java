/*
 * Lists the messages passed in the launching intent's "messagesInGroup" extra and tallies their
 * response values into accepted and declined counts shown above the list. onCreate reads the
 * extras, counts the responses, hides the count views unless the current class's member type is 1,
 * and sets list taps to mark unread messages read and open the detail screen. onCreateOptionsMenu
 * attaches the back button handler, which returns to MessageActivity with a msg_type chosen from
 * the isfromlog flag that onCreate read.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

// Activity to display responses to a volunteer Action
// Displays the number of accepted and declined responses
public class ActionVolunteerActivity extends BaseActivity {

    private final String TAG = "ActionVolunteerActivity";
    int msgType;
    int count_accepted = 0;
    int count_declined = 0;
    /**
     * Set once in onCreate from the intent extra and read later by the back button handler to pick
     * the msg_type sent back.
     */
    boolean isfromlog = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionVolunteerActivity");
        setContentView(R.layout.activity_action_volunteer);
        customActionBar(R.layout.abs_normal);
        isfromlog = getIntent().getBooleanExtra("isfromlog", false);
        ImageView icon = (ImageView) (findViewById(R.id.icon));
        TextView title = (TextView) (findViewById(R.id.title));
        icon.setImageResource(R.drawable.actionsmenu_volunteer);
        title.setText(R.string.title_activity_action_volunteer);
        Log.d(TAG, "get in volunteer");
        Bundle b = getIntent().getExtras();
        // The same list instance feeds the counting loop, the adapter and the click handler, so a
        // clicked position maps to the same Message that the adapter shows there.
        final List<Message> myList = (List<Message>) b.getSerializable("messagesInGroup");

        msgType = b.getInt("msg_type");

        Log.d(TAG, "msg list in Vol size:" + myList.size());
        for (Message item : myList) {
            // Volunteer response: 1: Accepted 2: Declined
            Log.d(TAG, "item:" + item.toString());
            // Values other than 1 or 2 count toward neither total, so for responses 1, 1, 2 and 0
            // the screen shows 2 accepted and 1 declined.
            if (Integer.valueOf(item.response) == 1)
                count_accepted++;
            if (Integer.valueOf(item.response) == 2)
                count_declined++;
        }
        TextView numAcceptedTxt = (TextView) findViewById(R.id.number_accepted);
        TextView numDeclinedTxt = (TextView) findViewById(R.id.number_declined);
        numAcceptedTxt.setText(String.valueOf(count_accepted));
        numDeclinedTxt.setText(String.valueOf(count_declined));

        // If anything in this block throws, the stack trace is printed and any views not yet
        // hidden stay visible, so the screen still opens.
        try {
            // Only member type 1 sees the response counts
            if (Integer.valueOf(ApplicationController.getCurClass().membertype) != 1) {

                ((LinearLayout) findViewById(R.id.linearLayout)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
                ((RelativeLayout) findViewById(R.id.linearLayout2)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.txt)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.txt2)).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is given msgType from the extras, so one row layout can render differently
        // for different message types.
        ListView messagelistView = (ListView) findViewById(R.id.messagelistView);


        MessageListAdapter customAdapter = new MessageListAdapter(this,
                R.layout.listrow_message, myList, msgType);
        messagelistView.setAdapter(customAdapter);
        messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "msg type for Action:" + msgType);
                // mark the message read first if it is unread
                Message curMsg = myList.get(position);
                if (Integer.valueOf(curMsg.readmsg) == 0) {
                    CMNetworking cmn = new CMNetworking(ActionVolunteerActivity.this);
                    cmn.updateMsgReadStatus(curMsg);
                }

                Intent intent = new Intent(getBaseContext(), ActionVolunteerMessageDetail.class);
                intent.putExtra("message", (Serializable) myList.get(position));
                // Only the last position is flagged as the first message, so in a list of 5 items
                // only a tap at position 4 sends true.
                intent.putExtra("isfirstmsg", (position == myList.size() - 1));
                ActionVolunteerActivity.this.startActivity(intent);
                pushView();

            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Log.d(TAG, "create new option menu on volunteer");

        // The listener is set each time the options menu is created rather than in onCreate, so
        // the back button gets its handler only once the menu has been built.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), MessageActivity.class);
                if(isfromlog)
                {
                    // Opened from the log, the message screen is reopened with type 0; otherwise
                    // type 7 is sent.
                    intent.putExtra("msg_type", 0);
                }
                else {
                    intent.putExtra("msg_type", 7);
                }
                ActionVolunteerActivity.this.startActivity(intent);
                // Finishing removes this screen so it does not remain beneath the newly started
                // MessageActivity.
                finish();
                popView();
            }
        });

        // Returning true lets the options menu be shown.
        return true;
    }
}
