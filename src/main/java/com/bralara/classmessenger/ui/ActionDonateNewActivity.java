/*
 * Composes a donation request (message type 5) from a text body, a needed date and time, and a
 * list of items, then hands all of it to MembersPickerActivity. The date comes from
 * ActionDateTimePickerActivity and the items from ActionItemSelectionActivity. Each is started for
 * a result, and onActivityResult routes the result back by request code. Three fields hold the
 * state shared between the click handlers and onActivityResult: neededTimeRaw, neededTime and
 * neededItems. When an existing message is being edited, these fields and the body are prefilled
 * from editingMessageData and a remove button is shown. A static reference to the live instance is
 * exposed through getInstance.
 */
package com.bralara.classmessenger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActionDonateNewActivity extends BaseActivity
{
    /**
     * Request codes that onActivityResult uses to tell the picker result from the item-list
     * result, so the two values must differ.
     */
    final static int DATE_REQUEST = 1;
    final static int ITEM_REQUEST = 2;

    private final String TAG = "ActionDonateNewActivity";

    private ImageButton dateButton, itemButton;
    public EditText msgbody;
    /**
     * neededTimeRaw is the local value the picker returns and is handed back to the picker as
     * "selected". neededTime is that value converted by HelpUtils for the server. An empty
     * neededTime blocks saving.
     */
    public String neededTimeRaw = "", neededTime = "";
    /**
     * While the item screen is open, this list may hold a single blank placeholder entry, which a
     * cancelled result removes.
     */
    public List<String> neededItems;
    private static ActionDonateNewActivity instance;

    public static ActionDonateNewActivity getInstance()
    {
        return instance;
    }

    @Override
    protected void onDestroy()
    {
        // A newer instance may already have replaced the reference in its onCreate, so the field
        // is only cleared if it still points to this activity.
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_donate_new);

        customActionBar(R.layout.abs_addmessage);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        //static reference returned by getInstance()
        instance = this;

        dateButton = (ImageButton) findViewById(R.id.dateButton);
        itemButton = (ImageButton) findViewById(R.id.itemButton);

        // message body field
        msgbody = (EditText) findViewById(R.id.messageContent);
        // The list is created as an ArrayList here and in onActivityResult, which the cast when
        // opening the item screen relies on.
        neededItems = new ArrayList<String>();

        if(editingMessage)
        {
            msgbody.setText(editingMessageData.msgbody);
            // The stored time is first converted to local time for display and the picker, then
            // converted again into the server format that the save check tests.
            neededTimeRaw = HelpUtils.getDateTimeForLocalTime(editingMessageData.adatetime);
            neededTime = HelpUtils.getDateTimeForLocalTimeForSendingToServer(neededTimeRaw);
            // A green icon marks that a value is already set. The item icon turns green only if
            // the stored JSON parses.
            dateButton.setImageResource(R.drawable.icon_calendar_green);

            try
            {
                // Items are stored as a JSON array string, for example ["Pens","Paper"]. If
                // parsing fails, the exception is dropped, neededItems keeps whatever was added
                // before the failure, and the item icon stays unchanged.
                JSONArray jsonItems = new JSONArray(editingMessageData.items);
                for (int i = 0; i < jsonItems.length(); i++)
                {
                    neededItems.add(jsonItems.getString(i));
                }
                itemButton.setImageResource(R.drawable.icon_gallery_green);

            } catch (JSONException e)
            {
            }

            ImageButton removeButton = (ImageButton) findViewById(R.id.removeButton);
            removeButton.setVisibility(View.VISIBLE);
            removeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TextView messageView = new TextView(ActionDonateNewActivity.this);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setPadding(20, 20, 20, 20);
                    messageView.setTextSize(16);
                    messageView.setText("Are you sure you want to remove this pending message?");

                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ActionDonateNewActivity.this);
                    myAlertDialog.setView(messageView);

                    myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // Confirming removes the pending message as type 5, using the current
                            // class member's id.
                            removePendingMessage(5, ApplicationController.getCurClass().classmemberid);
                            return;
                        }
                    });

                    myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                        }
                    });
                    myAlertDialog.show();
                }
            });
        }

        dateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getBaseContext(), ActionDateTimePickerActivity.class);
                // The raw local value is passed so the picker can open on the time that is already
                // chosen, or on an empty string if none is chosen.
                intent.putExtra("selected", neededTimeRaw);
                startActivityForResult(intent, DATE_REQUEST);
            }
        });

        itemButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty list gets one blank entry, so the item screen starts with one row to
                // fill in. A cancelled result removes it again.
                if(neededItems.isEmpty())
                    neededItems.add("");
                Intent intent = new Intent(getBaseContext(), ActionItemSelectionActivity.class);
                intent.putExtra("dataArr", (ArrayList<String>) neededItems);
                intent.putExtra("msgtype", 5);
                startActivityForResult(intent, ITEM_REQUEST);
            }
        });

        //Switch message button
        View switchMessageBtn = findViewById(R.id.switchMessage);
        switchMessageBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showMessageSwitcher(ActionDonateNewActivity.this,
                        5,
                        false,
                        false);
            }
        });

        //settings button only for member type 1
        boolean isTAV = ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1));

        if(isTAV) {
            findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showMessageSettings(false);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The save button is part of the custom action bar, so its listener is attached only once
        // the options menu is created.
        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // All whitespace is stripped before the emptiness test, so a body of only spaces
                // or newlines, such as " \n ", counts as empty.
                if(msgbody.getText().toString().replaceAll("\\s+", "").isEmpty())
                {
                    HelpUtils.showToast("Please enter a message.", ActionDonateNewActivity.this);
                    return;
                }

                // The checks run in order: body, then time, then items. The first one that fails
                // shows its toast and stops the save.
                if(neededTime.equals(""))
                {
                    HelpUtils.showToast("Please select a date and time", ActionDonateNewActivity.this);
                    return;
                }

                if(neededItems.isEmpty())
                {
                    HelpUtils.showToast("Please create a list of items to donate", ActionDonateNewActivity.this);
                    return;
                }

                Intent intent = new Intent(ActionDonateNewActivity.this, MembersPickerActivity.class);
                intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
                intent.putExtra("msgbody", msgbody.getText().toString());
                // The attachment name comes from static state in ImageUtils, not from this
                // activity.
                intent.putExtra("attachment", ImageUtils.curAttachedImgName);
                intent.putExtra("msgbody", msgbody.getText().toString());
                intent.putExtra("msgtype", 5);
                intent.putExtra("neededTime", neededTime);
                // Items are sent as a JSON array string, the same format that is parsed back when
                // editing.
                intent.putExtra("neededItems", new JSONArray(neededItems).toString());

                // The scheduling, settings and editing state are forwarded so the member picker
                // can finish the send or update.
                intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
                intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
                intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
                intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
                intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
                startActivity(intent);
            }

        });

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //if came from date picker
        if (requestCode == DATE_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The picker's "result" string replaces the raw time, and the server-format time
                // is derived from it.
                neededTimeRaw = data.getStringExtra("result");
                neededTime = HelpUtils.getDateTimeForLocalTimeForSendingToServer(neededTimeRaw);
                dateButton.setImageResource(R.drawable.icon_calendar_green);
            }
        }
        //if came from item selection
        else if (requestCode == ITEM_REQUEST)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String[] result = data.getStringArrayExtra("result");
                // The array is copied into a new ArrayList because Arrays.asList is fixed-size.
                // Without the copy, the later add of a blank entry would throw, and the cast to
                // ArrayList when opening the item screen would fail.
                neededItems = new ArrayList<String>(Arrays.asList(result));
                itemButton.setImageResource(R.drawable.icon_gallery_green);
            }
            else if (neededItems.size() == 1 && neededItems.get(0).isEmpty())
            {
                // A cancelled item screen drops the blank row added before opening it.
                neededItems.clear();
            }
        }
        else
        {
            // Any other request code is passed to BaseActivity.
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
