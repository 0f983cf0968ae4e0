/*
 * Lets a user answer a meet-group invitation with Yes, No or Maybe, or shows either the saved
 * answer read-only or the per-choice counts of a class summary. onCreate reads all state from
 * intent extras and picks one of three modes: class summary, read-only or answering. It then
 * installs one adapter that both draws the rows and handles row taps. In answering mode, checkbox
 * taps store the choice in meetGroupAnswer, and the save button either returns it to the caller or
 * forwards it with the meeting details to the comment screen. In summary mode, tapping a row with
 * a nonzero count fetches its respondents once, caches them by choice index and opens a detail
 * screen.
 */
package com.bralara.classmessenger.ui.ex_meetgroup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class ExActionMeetGroupSelectActivity extends BaseActivity {

    private final String TAG = "ExActionMeetGroupFormSelect";
    private ListView meetGroupList;
    private Message message;
    private String meetGroupAnswer;
    private Date meetGroupDate;
    private String meetGroupDuration;
    /**
     * Per-choice counts indexed like the rows (0 Yes, 1 No, 2 Maybe); rows read them only in
     * summary mode, and save passes them on unchanged.
     */
    private ArrayList<Integer> meetGroupSummary;
    private boolean showClassSummary;
    /**
     * When true, save hands the answer back through setResult instead of opening the comment
     * screen.
     */
    private boolean returnIntent;
    private boolean isClassSummary;
    /**
     * Sent as "msgid" when fetching the respondents for a summary row.
     */
    private String threadID;
    private CompleteMeetGroupRequestAdapter completeMeetGroupRequestAdapter;
    /**
     * Respondent cache keyed by choice index as a string ("0", "1", "2"); only non-empty responses
     * are stored, so a choice that returned nobody is fetched again on the next tap.
     */
    private HashMap<String, ClassMember[]> respondantsForItem;
    /**
     * In this mode the list shows a single disabled, checked row holding the stored answer.
     */
    private boolean readOnlyMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_ex_action_orderform_select);

        respondantsForItem = new HashMap<String, ClassMember[]>();


        // Missing boolean extras default to false and missing strings, lists or the date come back
        // null; answering mode formats meetGroupDate below, so callers opening that mode must
        // supply it.
        message = (Message) getIntent().getSerializableExtra("message");
        meetGroupDate = (Date)this.getIntent().getSerializableExtra("com.bralara.classmessenger.meet_group_date");
        meetGroupDuration = this.getIntent().getStringExtra("com.bralara.classmessenger.meet_group_duration");
        meetGroupAnswer = this.getIntent().getStringExtra("com.bralara.classmessenger.meet_group_answer");
        meetGroupSummary = this.getIntent().getIntegerArrayListExtra("com.bralara.classmessenger.class_summary");
        showClassSummary = this.getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
        returnIntent = this.getIntent().getBooleanExtra("com.bralara.classmessenger.return_intent",false);
        isClassSummary =this.getIntent().getBooleanExtra("com.bralara.classmessenger.is_class_summary", false);
        readOnlyMode = this.getIntent().getBooleanExtra("com.bralara.classmessenger.read_only_mode", false);
        threadID =  this.getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);


        meetGroupList = (ListView)findViewById(R.id.listViewOrderForm);
        LayoutInflater inflater = getLayoutInflater();


        //Set up header
        View header = inflater.inflate(R.layout.header_select_order_form,null);

        // A ListView header takes adapter position 0 in click callbacks, which is why onItemClick
        // subtracts one before indexing the choices.
        meetGroupList.addHeaderView(header);

        //Set up header text
        TextView descriptionText = (TextView) findViewById(R.id.textViewOrderFormDescription);
        title.setText(getResources().getString(
                R.string.title_activity_ex_action_meetgroup_select));
        icon.setImageResource(R.drawable.actionsmenu_meetgroup);

        // Summary mode wins over read-only mode when both flags are set; only answering mode fills
        // the description and uses the action bar that holds the cancel and save buttons.
        if (isClassSummary) {
            customActionBar(R.layout.abs_more);
            ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.title_activity_ex_action_survey_select_choice_summary));

        } else if (readOnlyMode) {
            customActionBar(R.layout.abs_more);
            meetGroupList.setSelector(android.R.color.transparent);
        }
        else {
            customActionBar(R.layout.abs_message_settings);

            // Uses the default locale: the abbreviated weekday, full month name and unpadded day,
            // then a 12-hour time with an AM/PM marker, joined by " @ ".
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMMM d");
            String date = dateFormat.format(meetGroupDate);
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
            String time = timeFormat.format(meetGroupDate);
            String startTime = date + " @ " + time;
            String donateDescription = "Please indicated if you are able to attend the following meeting.\n\n" +
                    "Start Time: " + startTime + "\n\nLength: " + meetGroupDuration;
            descriptionText.setText(donateDescription);

        }


        // The same instance is both the row source and the row click listener, so it reads the
        // activity's mode flags and answer directly.
        completeMeetGroupRequestAdapter = new CompleteMeetGroupRequestAdapter((LayoutInflater) this
                .getSystemService(LAYOUT_INFLATER_SERVICE));

        meetGroupList.setAdapter(completeMeetGroupRequestAdapter);
        meetGroupList.setOnItemClickListener(completeMeetGroupRequestAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The cancel and save buttons are looked up and wired only in answering mode, the only
        // mode that installs the abs_message_settings action bar.
        if(!isClassSummary && !readOnlyMode) {

            View cancelButton = findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ExActionMeetGroupSelectActivity.this.finish();
                    ExActionMeetGroupSelectActivity.this.popView();
                }
            });


            View saveButton = findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Save requires a choice; a null or empty answer only shows a toast and leaves
                    // the screen open.
                    if (meetGroupAnswer == null || meetGroupAnswer.length() == 0) {
                        HelpUtils.showToast("Please select if you're able to attend this meeting.", ExActionMeetGroupSelectActivity.this);
                    } else {
                        if (returnIntent == true) {
                            // This local Intent shadows the boolean field of the same name; the
                            // field was already tested in the enclosing if.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("com.bralara.classmessenger.meet_group_answer", meetGroupAnswer);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            popView();

                        } else {
                            // Forwards the message, the summary data and flag, and the meeting
                            // date, duration and chosen answer; threadID and the read-only flag
                            // are not passed on.
                            Intent i = new Intent(ExActionMeetGroupSelectActivity.this,
                                    ExActionMeetGroupEnterCommentActivity.class);
                            i.putExtra("message", message);
                            i.putExtra("com.bralara.classmessenger.class_summary", meetGroupSummary);
                            i.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                            i.putExtra("com.bralara.classmessenger.meet_group_date", meetGroupDate);
                            i.putExtra("com.bralara.classmessenger.meet_group_duration", meetGroupDuration);
                            i.putExtra("com.bralara.classmessenger.meet_group_answer", meetGroupAnswer);
                            startActivity(i);
                            pushView();
                        }

                    }

                }
            });



        }

        return true;
    }

    /**
     * Precondition: key must already be cached, since Arrays.asList on a missing (null) entry
     * throws; both callers check or fill the cache first. The array is copied into an ArrayList
     * because the parcelable extra needs one.
     */
    private void showRespondantsForItem(String key, String choice) {
        ClassMember[] respondantsRaw = respondantsForItem.get(key);
        ArrayList<ClassMember> respondants = new ArrayList<ClassMember>(Arrays.asList(respondantsRaw));

        Intent i = new Intent(ExActionMeetGroupSelectActivity.this,
                ExActionSummaryDetailActivity.class);
        i.putExtra("com.bralara.classmessenger.message_type",13);
        i.putParcelableArrayListExtra("com.bralara.classmessenger.class_members", respondants);
        i.putExtra("com.bralara.classmessenger.selected_item", choice);

        startActivity(i);
        pushView();
    }


    /*

   Adapter listing the meet group answer choices.

    */
    private class CompleteMeetGroupRequestAdapter extends BaseAdapter implements
            AdapterView.OnItemClickListener {
        private LayoutInflater inflater;

        public CompleteMeetGroupRequestAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            // Read-only mode shows only the stored answer; otherwise one row per choice.
            return readOnlyMode ? 1 : 3;
        }

        @Override
        public String getItem(int position) {
            // Positions outside 0 to 2 yield an empty string.
            String item = "";

            if (position == 0) { item = "Yes"; }
            else if (position == 1) { item = "No"; }
            else if (position == 2) { item = "Maybe"; }
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Optimization using ViewHolder
            final ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                // Rows are recycled, so every branch below resets visibility, text and checked
                // state rather than relying on what a reused view last showed.
                convertView = inflater.inflate(R.layout.listrow_meetgroup_item_display, parent, false);
                holder.textViewItemText = (TextView)convertView.findViewById(R.id.textViewItemText);
                holder.selectItem = (CheckBox)convertView.findViewById(R.id.checkboxSelectItem);
                holder.summary = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            if(readOnlyMode) {
                // Shows the stored answer rather than getItem, because the single row is not tied
                // to a choice index.
                holder.textViewItemText.setText(meetGroupAnswer);
                holder.selectItem.setChecked(true);
                holder.selectItem.setEnabled(false);
                holder.summary.setVisibility(View.GONE);

            }
            else {
                holder.textViewItemText.setText(getItem(position));
                if (isClassSummary) {
                    holder.summary.setVisibility(View.VISIBLE);
                    holder.selectItem.setVisibility(View.GONE);
                    // Here position is the adapter position without the header offset, so
                    // meetGroupSummary needs at least three entries.
                    holder.summary.setText(String.valueOf(meetGroupSummary.get(position)));
                }
                else{

                    holder.summary.setVisibility(View.GONE);
                    holder.selectItem.setVisibility(View.VISIBLE);
                    // getItem never returns null, so a null answer simply leaves every box
                    // unchecked; at most one row matches, giving radio-button behaviour.
                    if (getItem(position).equals(meetGroupAnswer)) {
                        holder.selectItem.setChecked(true);
                    } else {
                        holder.selectItem.setChecked(false);
                    }

                    // The listener is re-attached on every bind so a recycled row captures its
                    // current position; notifyDataSetChanged redraws all rows, which clears the
                    // box of the previous choice.
                    holder.selectItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            meetGroupAnswer = getItem(position);
                            notifyDataSetChanged();
                        }
                    });
                }
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Only summary mode reacts to row taps; in answering mode the choice is made through
            // the checkbox listener instead.
            if (isClassSummary)
            {
                // Example: tapping the "No" row gives position 2, so key is 1, the request sends
                // item "1" and the cache key is "1".
                if (position > 0)
            {
                // Position 0 is the list header.
                final int key = position - 1;
                final String itemPositionString = String.valueOf(key);
                //Request all of the members who picked this particular answer.
                if (meetGroupSummary.get(key) > 0) {
                    if (respondantsForItem.containsKey(itemPositionString)) {
                        showRespondantsForItem(itemPositionString, getItem(key));
                    }
                    else {
                        //Set up Progress Indicator While we wait for network Callback
                        ApplicationController.progress = new ProgressDialog(ExActionMeetGroupSelectActivity.this);
                        ApplicationController.progress.setMessage("Loading...");
                        ApplicationController.progress.show();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("msgid", threadID);
                        params.put("item", String.valueOf(key));
                        CMNetworking cmn = new CMNetworking(ExActionMeetGroupSelectActivity.this);
                        cmn.getOrderRespondantsForItem(params, new Response.Listener<Object[]>() {
                            @Override
                            public void onResponse(Object[] rawResponse) {

                                if(ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                // The response is cast to a ClassMember array; an empty one
                                // dismisses the dialog but neither caches nor opens anything.
                                ClassMember[] response = (ClassMember[])rawResponse;
                                if (response.length > 0){
                                    respondantsForItem.put(itemPositionString, response);
                                    showRespondantsForItem(itemPositionString, getItem(key));
                                }
                            }
                        },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if(ApplicationController.progress != null)
                                            ApplicationController.progress.dismiss();
                                        // On failure nothing is cached, so the next tap on the row
                                        // retries the request.
                                        CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetGroupSelectActivity.this);                                   }
                                });
                    }

            }
        }
            }

        }

        /**
         * Holds the three row views, stored in the row's tag so a recycled row skips the
         * findViewById lookups.
         */
        private class ViewHolder {
            public TextView textViewItemText;
            public CheckBox selectItem;
            public TextView summary;
        }
    }




}
