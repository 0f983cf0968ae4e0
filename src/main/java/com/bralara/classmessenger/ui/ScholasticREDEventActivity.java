/*
 * Shows one recurring read-every-day event with its messages and lets the user turn the event off.
 * onCreate binds the views and, if an "eventid" extra is present, sends "getREDEventAndMessages"
 * through callServer. showUI then fills the views from an event object and a message array, so it
 * must run after onCreate. Status "0" arms the button to disable the event through
 * disableREDEvent, while "1" and "2" show when it was turned off or completed. Tapping a message
 * marks it read on the server if it is unread and opens it in ScholasticREDMessageActivity.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMEvent;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public class ScholasticREDEventActivity extends BaseActivity
{

    private static final String TAG = "ScholasticREDEventActivity";
    public MessageListAdapter listAdapter;
    TextView repeat_type;
    TextView freq;
    TextView sent_count;
    Button button ;
    ArrayList<Message> myList ;
    /**
     * Kept so the button's disable request can name the same event later.
     */
    String eventid = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_scholastic_redevent);
        customActionBar(R.layout.abs_normal);

        myList = new ArrayList<Message>();
        repeat_type = (TextView) findViewById(R.id.txt_type);
        freq = (TextView) findViewById(R.id.txt_msg);
        sent_count = (TextView) findViewById(R.id.txt_count);
        button = (Button) findViewById(R.id.button);

        //read the event id and call server
        eventid = getIntent().getExtras().getString("eventid");
        // Without an id no request is sent, and the views keep their layout defaults.
        if(eventid!=null){
            CMNetworking cmn = new CMNetworking(this);
            HashMap<String, String> jsonObjParam = new HashMap<String, String>();
            jsonObjParam.put("eventid", eventid );
            cmn.callServer("getREDEventAndMessages",jsonObjParam);
            Log.d(TAG,"event id:"+eventid);

        }
    }


    public void showUI(JsonObject eventObj , JsonArray messages) {

        Log.d(TAG,"event is:"+eventObj.toString());
        Log.d(TAG,"messages is:"+messages.toString());


        JsonElement je = eventObj;
        Gson gson = new Gson();
        // recurrencetype and recurrencecount are parsed with Integer.valueOf, so a non-numeric
        // value throws NumberFormatException. A value missing from the Constants maps gives null
        // text.
        CMEvent mEvent = gson.fromJson(je,CMEvent.class);
        Log.d(TAG,"event object is:" + eventObj.toString());
         Log.d(TAG,"event rec type is:" + Constants.getValueByRecurType.get(Integer.valueOf(mEvent.recurrencetype)));

        repeat_type.setText(Constants.getValueByRecurType.get(Integer.valueOf(mEvent.recurrencetype)));
        freq.setText(Constants.getValueByRepeatValue.get(Integer.valueOf(mEvent.recurrencecount)));

        sent_count.setText(mEvent.sentcount);
        // The three status checks are independent; any other value leaves the button's text
        // unchanged and attaches no listener. status must be non-null for equals to be called.
        if(mEvent.status.equals("1"))
        {
            button.setText("Turned off "+ HelpUtils.getDateTimeForScholaticEvent(mEvent.updatedat));
        }
        if(mEvent.status.equals("2")) //completed
        {
            button.setText("Completed "+ HelpUtils.getDateTimeForScholaticEvent(mEvent.updatedat));
        }
        if(mEvent.status.equals("0")) {
            button.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //get the id and turn off the service
            CMNetworking cmn = new CMNetworking(ScholasticREDEventActivity.this);


                    // On success the button shows today's date in month-day-year form, and its
                    // listener is removed so the event cannot be disabled twice. On error the
                    // listener stays for a retry, and any shared progress dialog is dismissed.
                    cmn.disableREDEvent(eventid, new Response.Listener<Object>() {
                        @Override
                        public void onResponse(Object response) {
                            Log.d(TAG, "disable event:" + response.toString());
                            DateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");
                            Calendar cal = Calendar.getInstance();
                            button.setText("Turned off " + dateFormat.format(cal.getTime()));
                            button.setOnClickListener(null);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d(TAG, "error from disable event" + error.getMessage());
                            if (ApplicationController.progress != null)
                                ApplicationController.progress.dismiss();

                        }
                    });

                }

            });



        }


        ListView messagelistView = (ListView) findViewById(R.id.listView);

        // Clearing first makes a repeated showUI call replace the rows rather than append to them;
        // a fresh adapter is also built each time.
        myList.clear();
        Iterator mIj = messages.iterator();
        while (mIj.hasNext()) {
            JsonElement msg_json = (JsonElement) mIj.next();
            Gson gson_implicit = new Gson();
            Message msg = gson_implicit.fromJson(msg_json , Message.class);

            myList.add(msg);
        }


        listAdapter = new MessageListAdapter(this, R.layout.listrow_message, myList,9);
        messagelistView.setAdapter(listAdapter);


        messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Message currentMessage = myList.get(i);

                // readmsg is parsed as an integer; 0 means unread, and only then is the read
                // status sent to the server before the message opens.
                if(Integer.valueOf(currentMessage.readmsg) == 0){
                    CMNetworking cmn = new CMNetworking(ScholasticREDEventActivity.this);
                    cmn.updateMsgReadStatus(currentMessage);
                }

                Intent intent = new Intent(getBaseContext(),ScholasticREDMessageActivity.class);

                intent.putExtra("message", myList.get(i));


                startActivity(intent);
                pushView();


            }
        });



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Returning true lets the menu built by the base class be shown.
        return true;
    }







}
