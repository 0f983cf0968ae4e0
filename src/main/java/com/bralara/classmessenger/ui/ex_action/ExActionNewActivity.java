/*
 * Base screen for writing an action message, made of a text field and a list of option rows:
 * Action, RSVP, Publish Results, and Scheduling for members who are not parents. onCreate sets up
 * the RSVP and publish state, either from editingMessageData when editingMessage is set or from
 * defaults, then fills messageOptions. A tap on a row starts a child activity; its result comes
 * back in onActivityResult, which replaces the matching row and notifies the adapter. contentView
 * must hold a layout id before this onCreate runs, and subclasses can override actionRowClicked.
 * editingMessage, editingMessageData, messageSettings, pushView and showMessageSwitcher are
 * inherited.
 */
package com.bralara.classmessenger.ui.ex_action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.RSVPSettings;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageSettingsActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ExActionNewActivity extends BaseActivity {
    
    private final String TAG = "ExActionNew";
    
    /**
     * The list behind messageOptionsAdapter; a row's index matches the *_INDEX constants. Because
     * the adapter wraps this same list, set() followed by notifyDataSetChanged updates the screen.
     */
    protected ArrayList<Pair<String, String>> messageOptions;

    protected EditText textMessageContent;
    
    protected RSVPSettings rsvpSettings;
    
    /**
     * Becomes true when the RSVP screen returns a result, or when an edited message already has an
     * RSVP date.
     */
    protected Boolean RSVPSetByUser;
    
    /**
     * Recipient ids as text, passed to and returned from MembersPickerActivity; empty means
     * results are not published.
     */
    protected String publishToIds;
    
    /**
     * These indices refer both to messageOptions and to tapped rows once the header is subtracted.
     * For parents the list has only three rows, so SCHEDULING_INDEX has no row.
     */
    private final static int ACTION_ITEM_INDEX = 0; 
    private final static int RSVP_INDEX = 1;
    private final static int PUBLISH_TO_INDEX = 2;
    private final static int SCHEDULING_INDEX = 3;
    
    protected int messageType;
    
    /**
     * Layout id passed to setContentView in onCreate; it is never assigned in this class.
     */
    protected int contentView; 
    
    protected MessageOptionsAdapter messageOptionsAdapter;
    
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionNew");
        setContentView(contentView);
        customActionBar(R.layout.abs_addmessage);
     

        RSVPSetByUser = false;     
        publishToIds = "";
        
        // listview header
        View header = getLayoutInflater().inflate(R.layout.header_message_options, null);
        ListView optionsList = (ListView) findViewById(R.id.messageOptions);
        // The header is added before setAdapter, and it takes list position 0, which is why the
        // click handler subtracts one.
        optionsList.addHeaderView(header);

        // text message content
        textMessageContent = (EditText) findViewById(R.id.textMessageContent);

        boolean isTAV = false;
        // A membertype of "1" sets isTAV and a membertype of "3" sets isParent. Together they
        // decide whether the message switcher is shown and whether the Scheduling row exists.
        if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) {
            isTAV = true;
        }
        
        boolean isParent = false;
        if(ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3)))
        	isParent = true;
        
        if (editingMessage) {
            // set values for editing messages -- fill the screen with existing data
            textMessageContent.setText(editingMessageData.msgbody);
            
            if (editingMessageData.publishto != null && editingMessageData.publishto.length() > 0) {
                publishToIds = editingMessageData.publishto;
            }
            
            rsvpSettings = new RSVPSettings();
            // RSVP is turned on only when the saved message has an RSVP date; otherwise the new
            // RSVPSettings keeps its constructor defaults.
            if (editingMessageData.rsvpdate != null && editingMessageData.rsvpdate.length() > 0) {
                RSVPSetByUser = true;
                rsvpSettings.RSVPEnabled = true;
                rsvpSettings.setRSVPDate(editingMessageData.rsvpdate);

                // set remind settings default values
                rsvpSettings.remindEnabled = false;
                rsvpSettings.remindTime = new Date();
                rsvpSettings.remindDay = "Every 2nd day";

                // Reminders are turned on only for a positive number; an empty value or "0" leaves
                // them off. Text that is not a number makes Integer.parseInt throw.
                if (editingMessageData.remindfreq != null && editingMessageData.remindfreq.length() > 0 && Integer.parseInt(editingMessageData.remindfreq) > 0) {
                    rsvpSettings.remindEnabled
                    = true;
                    rsvpSettings.setRemindDay(editingMessageData.remindfreq);

                    if (editingMessageData.remindtime != null && editingMessageData.remindtime.length() > 0) {
                        rsvpSettings.setRemindTime(editingMessageData.remindtime);
                    }
                }
            }
        } else {
            // A new message starts with RSVP and reminders on; the dates themselves come from the
            // RSVPSettings constructor.
            rsvpSettings = new RSVPSettings();
            rsvpSettings.RSVPEnabled = true;
            rsvpSettings.remindEnabled = true;
        }

        messageOptions = new ArrayList<Pair<String, String>>();
        
        // seed the message options list
        Pair<String, String> item = new Pair<String, String>("Action", "Create Action");
        messageOptions.add(item);
        
        String rsvpDetail = "No";
        if (rsvpSettings.RSVPEnabled) {
            // "E MMM d" shows a short weekday, the month abbreviation and the day of the month.
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
            rsvpDetail = formatter.format(rsvpSettings.RSVPDate);
        }
        Pair<String, String> item1 = new Pair<String, String>("RSVP", rsvpDetail);
        messageOptions.add(item1);

        String publishToDetail;
        if (publishToIds.length() > 0) {
            publishToDetail = "Yes";
        } else {
            publishToDetail = "No";
        }
        Pair<String, String> item2 = new Pair<String, String>("Publish Results", publishToDetail);
        messageOptions.add(item2);
        
        // Parents get no Scheduling row, so they cannot open MessageSettingsActivity from this
        // screen.
        if(!isParent){
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
            String s = "No";
            if(this.isScheduledOrRepeatingMessage()){
                // The row shows the scheduled date only for a scheduled or repeating message,
                // parsed with HelpUtils.stringToDate.
                Date rsvpdate = HelpUtils.stringToDate(messageSettings.scheduledDate);
                s = formatter.format(rsvpdate);
            }
            Pair<String, String> item3 = new Pair<String, String>("Scheduling", s);
            messageOptions.add(item3);
        }

        messageOptionsAdapter = new MessageOptionsAdapter();
        optionsList.setAdapter(messageOptionsAdapter);

        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
            {
                // adjusting position for header
                position--;
                // A tap on the header gives position -1 after the subtraction, which matches no
                // branch and does nothing.
                if (position == ACTION_ITEM_INDEX) {
                    // action row
                    actionRowClicked();
                } else if (position == RSVP_INDEX) {
                    // rsvp row
                    Intent intent = new Intent(ExActionNewActivity.this, ExActionRSVPActivity.class);
                    intent.putExtra("com.bralara.classmessenger.rsvp_settings", ExActionNewActivity.this.rsvpSettings);
                    // Request codes 1, 2 and 10 match the branches in onActivityResult.
                    startActivityForResult(intent, 1);
                    pushView();
                } else if (position == PUBLISH_TO_INDEX) {
                    // publish to row
                    Intent intent = new Intent(ExActionNewActivity.this, MembersPickerActivity.class);
                    intent.putExtra("com.bralara.classmessenger.publish_to", true);
                    intent.putExtra("com.bralara.classmessenger.recipient_ids", ExActionNewActivity.this.publishToIds);
                    intent.putExtra("com.bralara.classmessenger.message_type", ExActionNewActivity.this.messageType);
                    startActivityForResult(intent, 2);  
                    pushView();
                } else if (position == SCHEDULING_INDEX) {
                    // message settings
                    Intent intent = new Intent(ExActionNewActivity.this, MessageSettingsActivity.class);
                    intent.putExtra("com.bralara.classmessenger.message_settings", ExActionNewActivity.this.messageSettings);
                    intent.putExtra("com.bralara.classmessenger.message_setting_show_repeat", false);
                    startActivityForResult(intent, 10);
                    pushView();
                }
            }
        });

        // The message type switcher appears only for new messages, and only for members of type 1
        // or 3.
        if (isTAV || isParent) {
            if (!editingMessage) {
                findViewById(R.id.switchMessage).setVisibility(View.VISIBLE);
                findViewById(R.id.switchMessage).setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view) 
                    {
                        showMessageSwitcher(
                                ExActionNewActivity.this,
                                ExActionNewActivity.this.messageType,
                                true,
                                false);
                    }            
                });
            }
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK leaves the RSVP, recipient and scheduling state as it
        // was.
        if (resultCode == Activity.RESULT_OK)
        {

            if (requestCode == 1) 
            {
                RSVPSetByUser = true;
                // The returned parcel replaces rsvpSettings as a whole object.
                rsvpSettings = (RSVPSettings) data.getParcelableExtra("com.bralara.classmessenger.rsvp_settings");
                updateRSVPDateDisplay();
            }
            else if (requestCode == 2)
            {
                publishToIds = data.getStringExtra("com.bralara.classmessenger.recipient_ids");
                    
                // Only whether ids are present is shown, as Yes or No, not how many there are.
                if (publishToIds.length() > 0) 
                {   
                    Pair<String, String> item = new Pair<String, String>("Publish Results", "Yes");
                    messageOptions.set(PUBLISH_TO_INDEX, item);
                } 
                else 
                {
                    Pair<String, String> item = new Pair<String, String>("Publish Results", "No");
                    messageOptions.set(PUBLISH_TO_INDEX, item);
                }
                messageOptionsAdapter.notifyDataSetChanged();
            }
            else if(requestCode == 10)
            {
                // The row is rebuilt from messageSettings. This branch runs only from the
                // Scheduling row, so SCHEDULING_INDEX exists when it does.
                if(this.isScheduledOrRepeatingMessage())
                {
                    SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
                    Pair<String, String> item = new Pair<String, String>("Scheduling", formatter.format(HelpUtils.stringToDate(messageSettings.scheduledDate)));
                    messageOptions.set(SCHEDULING_INDEX,item);
                }
                else
                {
                    Pair<String, String> item = new Pair<String, String>("Scheduling", "No");
                    messageOptions.set(SCHEDULING_INDEX,item);
                }
                messageOptionsAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Returns false only when RSVP is on, the message is scheduled or repeating, the scheduled
     * text parses, and the reminder moment comes before the scheduled moment. For example, a 9:00
     * AM reminder on a day when the message is scheduled for 10:00 AM gives false.
     */
    protected boolean validateRSVPandScheduledDate(){
        boolean ret = true;
        if(rsvpSettings.RSVPEnabled && isScheduledOrRepeatingMessage()){
            // the reminder time on the RSVP date must not come before the scheduled date
            
            Calendar remindTimeCal = Calendar.getInstance();
            remindTimeCal.setTime(rsvpSettings.remindTime);
            Calendar RSVPDateCal = Calendar.getInstance();
            RSVPDateCal.setTime(rsvpSettings.RSVPDate);
            // Moves the reminder's clock time onto the RSVP day by copying the year, month and
            // day, keeping the reminder's own hour and minute.
            remindTimeCal.set(Calendar.YEAR,RSVPDateCal.get(Calendar.YEAR));
            remindTimeCal.set(Calendar.MONTH,RSVPDateCal.get(Calendar.MONTH));
            remindTimeCal.set(Calendar.DAY_OF_MONTH,RSVPDateCal.get(Calendar.DAY_OF_MONTH));

            Date remindTimeDate = remindTimeCal.getTime();
            
            // scheduledDate text must use this pattern, with a 12-hour clock and AM/PM. If parsing
            // fails, scheduledDate stays null and the comparison is skipped.
            String format = "E MMM dd yyyy hh:mm a";
            SimpleDateFormat simpleDateFormatOutput = new SimpleDateFormat(format);
            simpleDateFormatOutput.setTimeZone(TimeZone.getDefault());
            Date scheduledDate = null;
            try {
                scheduledDate = simpleDateFormatOutput.parse(messageSettings.scheduledDate);
            } catch (ParseException e) {
            }
            
            if(scheduledDate != null && remindTimeDate.before(scheduledDate)){
                ret = false;
            }
            
        }
        return ret;
    }

    /**
     * Does nothing here; subclasses override it to handle taps on the Action row.
     */
    protected void actionRowClicked()
    {
        return;
    }
    
    protected void updateRSVPDateDisplay()
    {
        if (rsvpSettings.RSVPEnabled)
        {
            SimpleDateFormat formatter = new SimpleDateFormat("E MMM d");
            Pair<String, String> item = new Pair<String, String>("RSVP", formatter.format(rsvpSettings.RSVPDate));
            // Index 1 is RSVP_INDEX; the RSVP row shows either the formatted RSVP date or "No".
            messageOptions.set(1, item);
        } else {
            Pair<String, String> item = new Pair<String, String>("RSVP", "No");
            messageOptions.set(1, item);         
        }
        messageOptionsAdapter.notifyDataSetChanged();
    }
    
/**
 * An inner class, so it can use the activity's layout inflater and build on the activity's
 * messageOptions list.
 */
public class MessageOptionsAdapter extends ArrayAdapter<Pair<String, String>>
{
    MessageOptionsAdapter()
    {
        super(ExActionNewActivity.this, R.layout.listrow_message_options, messageOptions);
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its two texts are set again.
        View row = convertView;
        if (row == null) {
            row = getLayoutInflater().inflate(R.layout.listrow_message_options, parent, false);
        }
 
        Pair<String, String> item = this.getItem(position);
        
        TextView messageOptionLabel = (TextView) row.findViewById(R.id.messageOptionLabel);
        // The pair's first value is the row label and its second value is the detail shown beside
        // it.
        messageOptionLabel.setText(item.first);
        
        TextView messageOptionDetail = (TextView) row.findViewById(R.id.messageOptionDetail);
        messageOptionDetail.setText(item.second);
        
        
       return row;
        
    }
    
}
}
