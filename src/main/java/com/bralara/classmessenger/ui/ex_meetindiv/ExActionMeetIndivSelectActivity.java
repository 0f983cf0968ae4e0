package com.bralara.classmessenger.ui.ex_meetindiv;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The activity and its inner adapter share the selection and the timeslot list, so a click handled
 * in the adapter changes what the save button later sends.
 */
public class ExActionMeetIndivSelectActivity extends BaseActivity {

    private final String TAG = "ExActionMeetIndivSelect";
    /**
     * When true, save hands the choice back through setResult instead of starting the comment
     * screen.
     */
    private boolean returnIntent;
    /**
     * Only passed on to the comment screen; nothing in this activity reads it otherwise.
     */
    private boolean showClassSummary;
    /**
     * Class summary mode; it takes priority over readOnlyMode in both onCreate and getView.
     */
    private boolean isClassSummary;
    private boolean readOnlyMode;
    /**
     * Sent as the "rootmsgid" parameter when respondents for a special row are requested.
     */
    private String  threadID;
    private Message message;

    /**
     * Current choice, where null means nothing is chosen. A timeslot choice is matched to rows by
     * itemDate. A special choice is a fresh MeetIndivItem with only noneWork or dontNeedToMeet
     * set.
     */
    private MeetIndivItem meetIndivItemSelected;
    /**
     * The same list object is handed to the adapter, so trimming it in read-only mode changes the
     * rows shown.
     */
    private ArrayList<MeetIndivItem> meetIndivItems;
    /**
     * Class-wide responses that HelpUtils reads to mark slots already taken and to count special
     * answers.
     */
    private ArrayList<MeetIndivItem> meetIndivSummary;
    /**
     * Respondent cache keyed by the adapter row position as a string, e.g. "3". It is filled only
     * by non-empty responses.
     */
    private HashMap<String, ClassMember[]> respondantsForItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionMeetIndivSelect");

        setContentView(R.layout.activity_ex_action_orderform_select);

        // Created before the adapter is attached so the click handler can always query it.
        respondantsForItem = new HashMap<String, ClassMember[]>();

        // Initialize from the extras that are passed in to us
        message = (Message)getIntent().getSerializableExtra("message");
        meetIndivItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
        meetIndivSummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
        meetIndivItemSelected = getIntent().getParcelableExtra("com.bralara.classmessenger.action_message_item");
        showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary",false);
        returnIntent = getIntent().getBooleanExtra("com.bralara.classmessenger.return_intent",false);
        isClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.is_class_summary",false);
        readOnlyMode = getIntent().getBooleanExtra("com.bralara.classmessenger.read_only_mode",false);
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        ListView meetIndivList = (ListView) findViewById(R.id.listViewOrderForm);
        View header = getLayoutInflater().inflate(R.layout.header_select_order_form, null);
        // The header occupies ListView position 0, which is why onItemClick subtracts one before
        // indexing rows.
        meetIndivList.addHeaderView(header);

        TextView descriptionText = (TextView) findViewById(R.id.textViewOrderFormDescription);

        title.setText(getResources().getString(R.string.title_activity_ex_action_meetindiv_select));
        icon.setImageResource(R.drawable.actionsmenu_meetme);

        // Summary mode is tested first, so a caller that sets both flags gets the summary view.
        if (isClassSummary) {
            // for viewing the class summary

            this.customActionBar(R.layout.abs_more);

            // R.id.title is looked up again after customActionBar runs, and the summary title is
            // written to the view found then.
            TextView title2 = (TextView) findViewById(R.id.title);
            title2.setText(getResources().getString(R.string.title_activity_ex_action_survey_select_choice_summary));

        } else if (readOnlyMode) {

            this.customActionBar(R.layout.abs_more);

            // hide the selection highlight for this listview
            meetIndivList.setSelector(android.R.color.transparent);

            // remove all but selected item from list
            ArrayList<MeetIndivItem> itemsToRemove = new ArrayList<MeetIndivItem>();

            // Keeps only the timeslot whose itemDate equals the chosen slot. If the choice is a
            // special one, every timeslot is removed. For example, with slots at 9:00, 9:30 and
            // 10:00 and 9:30 chosen, the list becomes [9:30] and the adapter shows three rows.
            // This branch dereferences meetIndivItemSelected, so read-only callers are expected to
            // pass one.
            for (MeetIndivItem meetIndivItem : this.meetIndivItems) {

                if ( (! this.meetIndivItemSelected.noneWork && ! this.meetIndivItemSelected.dontNeedToMeet) &&
                     (this.meetIndivItemSelected.itemDate.compareTo(meetIndivItem.itemDate) == 0)) {
                    // keep the selected timeslot
                } else {

                    itemsToRemove.add(meetIndivItem);                    
                }                                               
            }

            // Removal happens after the loop because removing inside a for-each over the same
            // ArrayList would throw ConcurrentModificationException.
            this.meetIndivItems.removeAll(itemsToRemove);

        } else {
            
            this.customActionBar(R.layout.abs_message_settings);
            descriptionText.setText("Please select a meeting to attend.");
        }
        
        // One object acts as both the row source and the row-click listener.
        CompleteMeetIndivRequestAdapter completeMeetIndivRequestAdapter = new CompleteMeetIndivRequestAdapter(
                meetIndivItems, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        meetIndivList.setAdapter(completeMeetIndivRequestAdapter);
        meetIndivList.setOnItemClickListener(completeMeetIndivRequestAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Cancel and save are wired only in selection mode, the one mode that installs
        // abs_message_settings as the action bar.
        if (! isClassSummary && ! readOnlyMode ) {

            View cancelButton = this.findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    ExActionMeetIndivSelectActivity.this.popView();
                }
            });

            View saveButton = this.findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // A null choice means neither a slot nor a special row is checked, so the user
                    // is prompted and the screen stays open.
                    if ( meetIndivItemSelected == null ) {
                        HelpUtils.showToast("Please choose a meeting timeslot or " +
                                "indicate none of these work / I don't need to meet.",
                                ExActionMeetIndivSelectActivity.this);
                    } else {
                        // This reads the boolean field. The Intent declared just below has the
                        // same name and shadows the field only inside this block.
                        if (returnIntent) {

                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("com.bralara.classmessenger.action_message_item",meetIndivItemSelected);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                            popView();

                        } else {

                            // Forwards the extras received here plus the current choice. threadID
                            // and returnIntent are not passed on.
                            Intent intent = new Intent(ExActionMeetIndivSelectActivity.this,
                                    ExActionMeetIndivEnterCommentActivity.class);
                            intent.putExtra("message", message);
                            intent.putExtra("com.bralara.classmessenger.action_message_items", meetIndivItems);
                            intent.putExtra("com.bralara.classmessenger.class_summary", meetIndivSummary);
                            intent.putExtra("com.bralara.classmessenger.action_message_item",meetIndivItemSelected);
                            intent.putExtra("com.bralara.classmessenger.show_class_summary",showClassSummary);
                            startActivity(intent);
                            pushView();
                        }
                    }
                }
            });

        }

        return true;
    }

    /**
     * Only called after the cache holds this key, either through the containsKey check or right
     * after a put, so the lookup yields the array. The array is wrapped in an ArrayList because
     * putParcelableArrayListExtra requires one. Type 12 and the row's text are passed unchanged to
     * the detail screen.
     */
    private void showRespondantsForItem(String index, String itemText) {

        ClassMember [] respondantsRaw = this.respondantsForItem.get(index);
        ArrayList<ClassMember> respondants =
                new ArrayList<ClassMember>(Arrays.asList(respondantsRaw));

        Intent intent = new Intent(ExActionMeetIndivSelectActivity.this,
                ExActionSummaryDetailActivity.class);
        intent.putExtra("com.bralara.classmessenger.message_type", 12);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.class_members", respondants);
        intent.putExtra("com.bralara.classmessenger.selected_item", itemText);

        startActivity(intent);
        pushView();
    }

    /*
     Adapter for initial select of meetindiv request timeslots
    */
    private class CompleteMeetIndivRequestAdapter extends BaseAdapter
            implements AdapterView.OnItemClickListener {

        private LayoutInflater inflater;
        private ArrayList<MeetIndivItem> meetIndivItems;

        /**
         * Keeps the activity's list reference rather than a copy of its contents, so onCreate's
         * trimming is visible here.
         */
        public CompleteMeetIndivRequestAdapter(ArrayList<MeetIndivItem> meetIndivItems, LayoutInflater inflater) {
            this.meetIndivItems = meetIndivItems;
            this.inflater = inflater;
        }

        @Override
        public int getCount() {
            int count = meetIndivItems.size();
            // need two for Not working and don't need to meet
            return count+2;
        }

        @Override
        public String getItem(int position) {
            // Rows are drawn directly from position, so no item object is needed.
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the row's child views on the row through setTag, avoiding findViewById on every
         * redraw.
         */
        private class ViewHolder {
            public TextView textViewItemText;
            public CheckBox selectItem;
            public TextView summary;
            public TextView duration;
            public TextView durationDisplay;
            public TextView member;
            public TextView memberDisplay;
            public RelativeLayout sectionTitle;
            public LinearLayout sectionListRow;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Rows are recycled, which is why every branch below explicitly sets visibility,
            // checked state and background instead of relying on inflated defaults.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.listrow_meet_indiv_item_display, parent, false);

                holder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
                holder.selectItem       = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
                holder.summary          = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
                holder.duration         = (TextView) convertView.findViewById(R.id.textViewDuration);
                holder.durationDisplay  = (TextView) convertView.findViewById(R.id.textViewDurationDisplay);
                holder.member           = (TextView) convertView.findViewById(R.id.textViewMember);
                holder.memberDisplay    = (TextView) convertView.findViewById(R.id.textViewMemberDisplay);
                holder.sectionTitle     = (RelativeLayout) convertView.findViewById(R.id.sectionTitle);
                holder.sectionListRow   = (LinearLayout) convertView.findViewById(R.id.sectionListRow);
                
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // draw the timeslots first
            if (position < this.meetIndivItems.size()) {

                final MeetIndivItem meetIndivItem = this.meetIndivItems.get(position);

                // Formats the slot as weekday, month and day, then hour, minutes and AM/PM, using
                // the default locale, joined with " @ ".
                SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM d");
                String dateStr = dateFormatter.format(meetIndivItem.itemDate);

                SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");
                String timeStr = timeFormatter.format(meetIndivItem.itemDate);

                holder.textViewItemText.setText(dateStr + " @ " + timeStr);
                // For example, an itemDuration of 30 is shown as "30 minutes".
                holder.durationDisplay.setText(meetIndivItem.itemDuration + " minutes");

                // Resets the state a recycled special or summary row may carry.
                holder.summary.setVisibility(View.GONE);
                holder.selectItem.setVisibility(View.VISIBLE);
                holder.duration.setVisibility(View.VISIBLE);
                holder.durationDisplay.setVisibility(View.VISIBLE);

                holder.member.setVisibility(View.VISIBLE);
                holder.memberDisplay.setVisibility(View.VISIBLE);

                holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_blue));

                // In summary mode, a slot taken by a member is greyed and shows a checked,
                // disabled box with that member's name. A free slot hides the box and reads
                // "Available".
                if ( isClassSummary ) {

                    if ( HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem)) {
                        // member already selected
                        holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_darker_gray));

                        holder.member.setText("Meeting with:");
                        holder.selectItem.setChecked(true);
                        holder.selectItem.setEnabled(false);
                        holder.memberDisplay.setText(HelpUtils.getClassMemberNameForSelectedMeetIndivItem(meetIndivSummary, meetIndivItem));
                    } else {

                        holder.selectItem.setVisibility(View.GONE);
                        holder.memberDisplay.setVisibility(View.GONE);
                        holder.member.setText("Available");
                    }

                } else {

                    holder.member.setVisibility(View.GONE);
                    holder.memberDisplay.setVisibility(View.GONE);

                    // A slot row is checked only when the choice is a timeslot with an identical
                    // itemDate. Date.compareTo compares millisecond values, so a special choice
                    // never checks a slot row.
                    if ( (meetIndivItemSelected != null) &&
                            ( ! meetIndivItemSelected.noneWork && ! meetIndivItemSelected.dontNeedToMeet ) &&
                          ( meetIndivItemSelected.itemDate.compareTo(meetIndivItem.itemDate) == 0)
                       ) {
                        holder.selectItem.setChecked(true);
                    } else {
                        holder.selectItem.setChecked(false);
                    }

                    // Read-only rows get no click listener, and their checkbox is disabled.
                    if (readOnlyMode) {

                        holder.duration.setVisibility(View.GONE);
                        holder.durationDisplay.setVisibility(View.GONE);
                        holder.selectItem.setEnabled(false);

                    } else if ( HelpUtils.meetIndivItemSelected(meetIndivSummary, meetIndivItem)) {
                        // member already selected
                        holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_darker_gray));
                        // Reached when HelpUtils reports the slot as already chosen in the class
                        // summary. The row is greyed and left without a checkbox or listener, so
                        // it cannot be picked.
                        holder.selectItem.setVisibility(View.GONE);

                    } else {

                        // Clicking the checked slot clears the choice. Clicking any other slot
                        // replaces it with a new item built from this row. For example, with 9:30
                        // chosen, tapping 10:00 stores 10:00, and the redraw unchecks 9:30, so
                        // only one row is ever checked.
                        holder.selectItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // toggle the selector
                                if ((meetIndivItemSelected != null) &&
                                        (!meetIndivItemSelected.noneWork && !meetIndivItemSelected.dontNeedToMeet)
                                        && (meetIndivItemSelected.itemDate.compareTo(meetIndivItem.itemDate) == 0)) {
                                    meetIndivItemSelected = null;
                                } else {
                                    meetIndivItemSelected = new MeetIndivItem(meetIndivItem);
                                }

                                // Redraws every row so each one recomputes its checked state from
                                // the new choice.
                                CompleteMeetIndivRequestAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                }

            } else if (position == this.meetIndivItems.size() ||
                       position == this.meetIndivItems.size() + 1) {

                // Special rows hide the timeslot-only views and start with the default blue
                // background.
                holder.selectItem.setVisibility(View.VISIBLE);
                holder.summary.setVisibility(View.GONE);
                holder.member.setVisibility(View.GONE);
                holder.memberDisplay.setVisibility(View.GONE);
                holder.duration.setVisibility(View.GONE);
                holder.durationDisplay.setVisibility(View.GONE);
                holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_blue));

                if (position == this.meetIndivItems.size()) {

                    holder.textViewItemText.setText("None of these work for me");

                } else if (position == this.meetIndivItems.size() + 1) {

                    holder.textViewItemText.setText("I don't need to meet");                                        
                    holder.sectionTitle.setBackgroundColor(getResources().getColor(R.color.cm_salmon));
                }

                // In summary mode these rows show how many class members chose each option,
                // "nonework" or "nomeet", in place of a checkbox.
                if (isClassSummary) {
                    // class summary mode only

                    holder.summary.setVisibility(View.VISIBLE);
                    holder.selectItem.setVisibility(View.GONE);

                    if (position == this.meetIndivItems.size()) {
                        // none of these work selected

                        int count = HelpUtils.getSumForSpecialTimeslots(meetIndivSummary, "nonework");
                        holder.summary.setText(String.valueOf(count));

                    } else if (position == this.meetIndivItems.size()+1) {
                        // don't need to meet

                        int count = HelpUtils.getSumForSpecialTimeslots(meetIndivSummary, "nomeet");
                        holder.summary.setText(String.valueOf(count));
                    }

                } else {
                    
                    // need to determine whether the item is checked
                    if ( (position == this.meetIndivItems.size()) &&
                         (meetIndivItemSelected != null) && (meetIndivItemSelected.noneWork)
                       ) {

                        holder.selectItem.setChecked(true);

                    }  else if ((position == this.meetIndivItems.size()+1) &&
                               (meetIndivItemSelected != null) && (meetIndivItemSelected.dontNeedToMeet)
                             ) {

                        holder.selectItem.setChecked(true);

                    } else {

                        holder.selectItem.setChecked(false);
                    }

                    // In read-only mode, only the special row matching the choice stays visible.
                    // For example, if dontNeedToMeet was chosen, onCreate has removed every slot,
                    // so row 0 ("None of these work") is hidden and row 1 is shown.
                    if (readOnlyMode) {
                        
                        if ((position == this.meetIndivItems.size()) &&
                            ((meetIndivItemSelected == null) || ! meetIndivItemSelected.noneWork)) {
                                                                                    
                            holder.sectionListRow.setVisibility(View.GONE);                            

                        } else if ((position == this.meetIndivItems.size() + 1) &&
                                   ((meetIndivItemSelected == null) || ! meetIndivItemSelected.dontNeedToMeet)) {
                            
                            holder.sectionListRow.setVisibility(View.GONE);                                                                                                                

                        } else {
                            // Visibility is restored explicitly because a recycled row may have
                            // been hidden earlier.
                            holder.sectionListRow.setVisibility(View.VISIBLE);
                        }
                        
                    } else {

                        // Because the choice is a single field, picking a special row drops any
                        // slot or other special choice, and picking it again clears it.
                        holder.selectItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The captured position is compared with the list's current size
                                // to decide which special row was clicked.
                                if (position == CompleteMeetIndivRequestAdapter.this.meetIndivItems.size()) {
                                    // none work
                                    if ((meetIndivItemSelected != null) && meetIndivItemSelected.noneWork) {
                                        // already selected - un-select it
                                        meetIndivItemSelected = null;
                                    } else {
                                        meetIndivItemSelected = new MeetIndivItem();
                                        meetIndivItemSelected.noneWork = true;
                                    }

                                } else if (position == CompleteMeetIndivRequestAdapter.this.meetIndivItems.size() + 1) {
                                    // don't need to meet
                                    if ((meetIndivItemSelected != null) && meetIndivItemSelected.dontNeedToMeet) {
                                        // already selected - un-select it
                                        meetIndivItemSelected = null;
                                    } else {
                                        meetIndivItemSelected = new MeetIndivItem();
                                        meetIndivItemSelected.dontNeedToMeet = true;
                                    }
                                }

                                CompleteMeetIndivRequestAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                }

            }

            return convertView;
        }

        /**
         * Row clicks matter only for special rows in class summary mode, since selection goes
         * through the checkboxes. With 3 slots, tapping "None of these work" arrives as position
         * 4, which gives actualPos 3, equal to the size. A header tap gives -1 and is ignored.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // need to offset due to header
            int actualPos = position - 1;

            if ( isClassSummary && (actualPos >= this.meetIndivItems.size())) {

                String type = "";
                String typeDescription = "";
                if (actualPos == this.meetIndivItems.size()) {
                    // none work

                    type = "nonework";
                    typeDescription = "None of these work for me";

                } else if (actualPos == this.meetIndivItems.size() + 1) {
                    // don't need to meet

                    type = "nomeet";
                    typeDescription = "I don't need to meet";
                }

                // The count comes from the local summary, so no request is made for an option
                // nobody chose.
                int sum = HelpUtils.getSumForSpecialTimeslots(ExActionMeetIndivSelectActivity.this.meetIndivSummary, type);

                if (sum > 0) {
                    // The row position string is the cache key used by showRespondantsForItem.
                    final String itemPositionString = String.valueOf(actualPos);
                    final String finalTypeDescription = typeDescription;

                    if (ExActionMeetIndivSelectActivity.this.respondantsForItem.containsKey(itemPositionString)) {

                        // use the cached value
                        ExActionMeetIndivSelectActivity.this.showRespondantsForItem(itemPositionString, typeDescription);

                    } else {

                        // The dialog is kept in a static field so that both network callbacks can
                        // dismiss it.
                        ApplicationController.progress = new ProgressDialog(ExActionMeetIndivSelectActivity.this);
                        ApplicationController.progress.setMessage("Loading...");
                        ApplicationController.progress.show();

                        // The request names the thread through threadID and the option with
                        // "nonework" or "nomeet".
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("rootmsgid", ExActionMeetIndivSelectActivity.this.threadID);
                        params.put("type", type);

                        CMNetworking cmn = new CMNetworking(ExActionMeetIndivSelectActivity.this);
                        cmn.getMWMIndivRespondantsForSpecialType(params, new Response.Listener<Object[]>() {
                                    @Override
                                    public void onResponse(Object[] rawResponse) {

                                        if (ApplicationController.progress != null) {
                                            ApplicationController.progress.dismiss();
                                        }
                                        // The listener's Object array is cast to ClassMember array
                                        // before use.
                                        ClassMember[] response = (ClassMember[])rawResponse;

                                        // An empty result caches nothing and opens nothing, so the
                                        // next tap requests the data again.
                                        if (response.length > 0) {

                                            ExActionMeetIndivSelectActivity.this.respondantsForItem.put(itemPositionString, response);
                                            ExActionMeetIndivSelectActivity.this.showRespondantsForItem(itemPositionString, finalTypeDescription);
                                        }

                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                            if (ApplicationController.progress != null) {
                                                ApplicationController.progress.dismiss();
                                            }

                                            // On failure nothing is cached and the user sees the
                                            // shared network error message; a later tap retries.
                                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionMeetIndivSelectActivity.this);
                                        }
                                });
                    }

                }
            }
        }

    }

}
