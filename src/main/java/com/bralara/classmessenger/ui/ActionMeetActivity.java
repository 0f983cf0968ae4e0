/*
 * Shows the "Meet with Me" responses passed in as "messagesInGroup", using MessageListAdapter with
 * the given "msg_type". Tapping a row marks it read on the server if it is unread, then opens
 * ActionMeetMessageDetail for that message. The back button opens MessageActivity, with msg_type 0
 * when opened from the log (the "isfromlog" extra) and 6 otherwise, then closes this screen.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;

import java.io.Serializable;
import java.util.List;

public class ActionMeetActivity extends BaseActivity
{
    private final String TAG = "ActionMeetActivity";
    boolean isfromlog = false;
    int msgType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_meet);

        customActionBar(R.layout.abs_normal);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        // When the extra is absent, it defaults to false, so back leads to msg_type 6.
        isfromlog = getIntent().getBooleanExtra("isfromlog", false);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView title = (TextView) findViewById(R.id.title);
        icon.setImageResource(R.drawable.actionsmenu_meetme);
        title.setText("Meet with Me Responses");

        Log.d(TAG, "get in MWM");
        Bundle b = getIntent().getExtras();
        // The extra must hold a serialized List of Message. It is used below without a null check.
        final List<Message> myList = (List<Message>) b.getSerializable("messagesInGroup");
        msgType = b.getInt("msg_type");
        Log.d(TAG, "msg list in Vol:" + myList.toArray().toString());

        ListView messagelistView = (ListView) findViewById(R.id.messagelistView);
        // Fast scrolling lets long response lists be jumped through with the scroll thumb.
        messagelistView.setFastScrollEnabled(true);
        MessageListAdapter customAdapter = new MessageListAdapter(this,
                R.layout.listrow_message,
                myList,
                msgType);
        messagelistView.setAdapter(customAdapter);

        messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> a, View v, int position, long id)
            {
                Log.d(TAG, "msg type for Action:" + msgType);
                Message curMsg = myList.get(position);
                // readmsg is held as a string. A value of "0" triggers the read-status update
                // before the detail opens.
                if (Integer.valueOf(curMsg.readmsg) == 0)
                {
                    //mark message as read
                    CMNetworking cmn = new CMNetworking(ActionMeetActivity.this);
                    cmn.updateMsgReadStatus(curMsg);
                }
                Intent intent = new Intent(getBaseContext(), ActionMeetMessageDetail.class);
                intent.putExtra("message", (Serializable) myList.get(position));
                // Only the last row in the list is flagged as the first message. For example, with
                // 4 messages, only position 3 gets true.
                intent.putExtra("isfirstmsg", position == myList.size() - 1);
                startActivity(intent);
                // pushView follows the detail launch, and popView follows the back navigation
                // below.
                pushView();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        View backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getBaseContext(), MessageActivity.class);
                // The target list type depends on where this screen was opened from: 0 when opened
                // from the log, 6 otherwise.
                if(isfromlog)
                    intent.putExtra("msg_type", 0);
                else
                    intent.putExtra("msg_type", 6);
                startActivity(intent);
                // This screen is finished so it does not stay underneath the MessageActivity that
                // was just opened.
                finish();
                popView();
            }
        });

        return true;
    }
}
