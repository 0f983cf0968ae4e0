/*
 * Shows a list of volunteer positions for a message in one of three modes, chosen by boolean
 * extras on the launching Intent: sign-up, read-only (what the user picked), or class summary
 * (class-wide counts). The inner adapter draws the rows and also handles list taps. It edits the
 * same VolunteerItem list the activity holds, so the save button reads the current selections from
 * it directly. The row click listeners keep the "cannot volunteer" flag and the item selections
 * apart: setting one clears the other. In class-summary mode, tapping a row fetches that slot's
 * respondents from the server, caches them per row and opens a detail screen.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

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
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ExActionVolunteerSelectActivity extends BaseActivity
{
    private final String TAG = "ExActionVolunteerSelect";

    /**
     * Positions passed in by the caller. onCreate replaces a null list with an empty one, and
     * read-only mode prunes unselected entries from it in place.
     */
    private ArrayList<VolunteerItem> volunteerItems;
    /**
     * Per-position class totals, where itemSummary holds a count as a numeric string. In summary
     * mode it becomes the adapter's backing list, and getSummaryForPosition reads it for
     * stopAfterGoal checks.
     */
    private ArrayList<VolunteerItem> volunteerSummary;
    private boolean isClassSummary;
    /**
     * When true, saving hands the items back to the caller through setResult. When false, saving
     * moves on to the comment screen.
     */
    private boolean returnIntent;
    /**
     * True when the user chose the "cannot volunteer" row. Toggling that row flips it, and
     * checking any position resets it to false.
     */
    private boolean noneSelected;
    private boolean readOnlyMode;
    private Message message;
    private boolean showClassSummary;
    /**
     * Message id sent as "msgid" when respondents for a row are requested from the server.
     */
    private String threadID;

    private CompleteVolunteerRequestAdapter completeVolunteerRequestAdapter;
    /**
     * Cache of respondents keyed by the row index as a string, so a second tap on the same row
     * opens the detail screen without a new request.
     */
    private HashMap<String, ClassMember[]> respondantsForItem;


    @SuppressWarnings ("unchecked")
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionVolunteerSelect");

        setContentView(R.layout.activity_ex_action_orderform_select);

        // Created before any row can be tapped, because onItemClick reads and writes this cache.
        respondantsForItem = new HashMap<>();

        message = (Message) getIntent().getSerializableExtra("message");
        volunteerItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger" +
                ".action_message_items");
        volunteerSummary = getIntent().getParcelableArrayListExtra(
                "com.bralara.classmessenger.class_summary");
        showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
        returnIntent = getIntent().getBooleanExtra("com.bralara.classmessenger.return_intent", false);
        isClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.is_class_summary", false);
        readOnlyMode = getIntent().getBooleanExtra("com.bralara.classmessenger.read_only_mode", false);
        noneSelected = getIntent().getBooleanExtra("com.bralara.classmessenger.none_selected", false);
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        // Defaulting to an empty list means the loops below and the adapter never meet a null
        // list.
        if (volunteerItems == null)
        {
            volunteerItems = new ArrayList<>();
        }

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        ListView volunteerList = (ListView) findViewById(R.id.listViewOrderForm);
        TextView noItemsMessage = (TextView) findViewById(R.id.textViewNoItemsMessage);

        final View header = getLayoutInflater().inflate(R.layout
                .header_select_order_form, null);
        // The header takes ListView position 0, which is why onItemClick subtracts one from the
        // tapped position.
        volunteerList.addHeaderView(header);
        TextView descriptionText = (TextView) findViewById(R.id.textViewOrderFormDescription);

        title.setText(getResources().getString(R.string
                .title_activity_ex_action_volunteer_select));
        icon.setImageResource(R.drawable.actionsmenu_volunteer);

        // Summary mode is checked first, so readOnlyMode has no effect when isClassSummary is also
        // set.
        if (isClassSummary)
        {
            customActionBar(R.layout.abs_more);
            ((TextView) findViewById(R.id.title)).setText(getResources()
                    .getString(R.string.title_activity_ex_action_survey_select_choice_summary));

            //I have a list of items with just the summary
            //This will copy that summary into volunteerItems so it is shown properly
            for (int i = 0; i < volunteerSummary.size(); i++)
            {
                VolunteerItem volunteerSummaryItem = volunteerSummary.get(i);

                if (i < volunteerItems.size())
                {
                    VolunteerItem volunteerItem = volunteerItems.get(i);
                    volunteerItem.itemSummary = volunteerSummaryItem.itemSummary;
                    volunteerSummary.set(i, volunteerItem);
                }
            }

            completeVolunteerRequestAdapter = new CompleteVolunteerRequestAdapter(
                    volunteerSummary, (LayoutInflater) getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE));
        } else
        {
            if (readOnlyMode)
            {
                customActionBar(R.layout.abs_more);

                // A transparent selector stops rows from showing a press highlight, since nothing
                // can be changed in this mode.
                volunteerList.setSelector(android.R.color.transparent);

                //If in read only mode (show user what they volunteered for)
                //we do not show actions not selected for
                ArrayList<VolunteerItem> itemsToRemove = new ArrayList<>();
                for (VolunteerItem volunteerItem : volunteerItems)
                {
                    if (!volunteerItem.itemSelected)
                    {
                        itemsToRemove.add(volunteerItem);
                    }
                }

                volunteerItems.removeAll(itemsToRemove);

                // When nothing is left, the list is hidden and the empty-state text is shown in
                // its place.
                if (volunteerItems.size() == 0)
                {
                    noItemsMessage.setText("No positions have been volunteered for.");
                    noItemsMessage.setVisibility(View.VISIBLE);
                    volunteerList.setVisibility(View.GONE);
                }
            } else
            {
                customActionBar(R.layout.abs_message_settings);
                descriptionText.setText("Please sign up for Volunteer positions below.");
            }

            // In both non-summary modes the adapter shares this exact list, so checkbox clicks
            // change the items the save button later reads.
            completeVolunteerRequestAdapter = new CompleteVolunteerRequestAdapter(volunteerItems,
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        volunteerList.setAdapter(completeVolunteerRequestAdapter);
        // The adapter is also the item-click listener, but its handler only reacts in
        // class-summary mode.
        volunteerList.setOnItemClickListener(completeVolunteerRequestAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        //Cancel and save buttons are only wired up outside read-only and class-summary mode
        if (!isClassSummary && !readOnlyMode)
        {
            // Buttons are looked up by id in the activity's views and given listeners only in
            // sign-up mode, matching the action bar layout chosen in onCreate.
            View cancelButton = findViewById(R.id.cancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View arg0)
                {
                    ExActionVolunteerSelectActivity.this.finish();
                    popView();
                }
            });

            View saveButton = findViewById(R.id.saveButton);
            saveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View arg0)
                {
                    // The adapter returns the same list it was built with, so this picks up every
                    // checkbox toggle made so far.
                    volunteerItems = completeVolunteerRequestAdapter.getVolunteerItems();

                    // Saving requires either at least one checked position or the "cannot
                    // volunteer" row. If both are missing, a toast is shown and the screen stays
                    // open.
                    if (!positionVolunteered() && !noneSelected)
                    {
                        HelpUtils.showToast("You must select at least one Volunteer option (even if " +
                                        "you are choosing not to Volunteer)",
                                ExActionVolunteerSelectActivity.this
                        );
                    } else if (returnIntent)
                    {
                        // Inside this branch the local Intent named returnIntent hides the boolean
                        // field of the same name, which was already tested in the condition.
                        Intent returnIntent = new Intent();
                        returnIntent.putParcelableArrayListExtra(
                                        "com.bralara.classmessenger.action_message_items",
                                volunteerItems);
                        returnIntent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        popView();
                    } else
                    {
                        // The whole state goes to the comment screen, including the class summary
                        // and both flags, so that screen gets the selections along with the
                        // context around them.
                        Intent intent = new Intent(ExActionVolunteerSelectActivity.this,
                                ExActionVolunteerEnterCommentActivity.class);
                        intent.putExtra("message", message);
                        intent.putExtra(
                                        "com.bralara.classmessenger.action_message_items",
                                volunteerItems);
                        intent.putExtra("com.bralara.classmessenger.class_summary", volunteerSummary);
                        intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
                        startActivity(intent);
                        pushView();
                    }
                }
            });
        }

        return true;
    }

    private void showRespondantsForItem (String index, String itemText)
    {
        // The index must already be cached. Both callers only reach this method after a
        // containsKey check or a put for the same key.
        ClassMember[] respondantsRaw = respondantsForItem.get(index);
        // The array is copied into an ArrayList because putParcelableArrayListExtra accepts only
        // an ArrayList.
        ArrayList<ClassMember> respondants = new ArrayList<ClassMember>(Arrays.asList(respondantsRaw));

        Intent intent = new Intent(ExActionVolunteerSelectActivity.this, ExActionSummaryDetailActivity.class);
        // The detail screen is given the fixed message type 14 together with the respondent list
        // and the item's text.
        intent.putExtra("com.bralara.classmessenger.message_type", 14);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.class_members", respondants);
        intent.putExtra("com.bralara.classmessenger.selected_item", itemText);
        startActivity(intent);
        pushView();
    }


    /**
     * Returns how many people have already taken the position at this index. If the summary list
     * is shorter than the position, it returns 0, so the slot counts as fully open.
     */
    private int getSummaryForPosition (int position)
    {
        int summary = 0;

        //Only used for 'stopAfterGoal' - check to make sure our server response is complete
        if (position < volunteerSummary.size())
        {
            summary = Integer.parseInt(volunteerSummary.get(position).itemSummary);
        }

        return summary;
    }

    /**
     * Stops at the first selected item it finds. An empty list returns false.
     */
    private boolean positionVolunteered ()
    {
        boolean positionVolunteered = false;

        for (VolunteerItem volunteerItem : volunteerItems)
        {
            if (volunteerItem.itemSelected)
            {
                positionVolunteered = true;
                break;
            }
        }

        return positionVolunteered;
    }


    /**
     * Backs the ListView with one row per VolunteerItem, plus a trailing "cannot volunteer" row in
     * sign-up mode. It also serves as the item-click handler, used only in summary mode.
     */
    private class CompleteVolunteerRequestAdapter extends BaseAdapter implements
            ListView.OnItemClickListener
    {

        private static final int TYPE_PREDETERMINED_ITEM = 0;
        private static final int TYPE_CANT_VOLUNTEER = 1;

        private ArrayList<VolunteerItem> volunteerItems;
        private LayoutInflater inflater;

        public CompleteVolunteerRequestAdapter (ArrayList<VolunteerItem> volunteerItems,
                                                LayoutInflater inflater)
        {
            this.volunteerItems = volunteerItems;
            this.inflater = inflater;
        }

        /**
         * Positions inside the list are item rows. The position right after the last item is the
         * "cannot volunteer" row, but only in sign-up mode. Any other position gives -1.
         */
        @Override
        public int getItemViewType (int position)
        {
            return (position < volunteerItems.size() ?
                    TYPE_PREDETERMINED_ITEM :
                    ((!ExActionVolunteerSelectActivity.this.isClassSummary && !readOnlyMode) &&
                            position == volunteerItems.size() ?
                            TYPE_CANT_VOLUNTEER :
                            -1));
        }

        @Override
        public int getViewTypeCount ()
        {
            // There are two row kinds, so the ListView recycles a convertView only into a row of
            // the same kind. The two kinds fill their holders differently.
            return 2;
        }

        @Override
        public int getCount ()
        {
            // For example, 3 items in sign-up mode give a count of 4, and position 3 is the
            // "cannot volunteer" row. In read-only or summary mode the count stays at 3.
            int count = volunteerItems.size();
            if (!ExActionVolunteerSelectActivity.this.isClassSummary && !readOnlyMode)
            {
                count++; //+1 for "I cannot volunteer" option
            }
            return count;
        }

        @Override
        public String getItem (int position)
        {
            String item = "";

            if (position < volunteerItems.size())
            {
                item = volunteerItems.get(position).itemText;
            } else if (!ExActionVolunteerSelectActivity.this.isClassSummary && !readOnlyMode &&
                    position == volunteerItems.size())
            {
                item = "I cannot/prefer not to Volunteer";
            }

            return item;
        }

        @Override
        public long getItemId (int position)
        {
            return position;
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent)
        {
            int type = getItemViewType(position);
            ViewHolder holder;

            // A new row view is inflated and its holder filled only when there is nothing to
            // recycle. A recycled view keeps the holder set on it earlier.
            if (convertView == null)
            {
                holder = new ViewHolder();

                switch (type)
                {
                    case TYPE_PREDETERMINED_ITEM:
                        convertView = inflater.inflate(R.layout
                                .listrow_volunteer_item_display, parent, false);
                        holder.textViewItemText = (TextView) convertView.findViewById(R.id
                                .textViewItemText);
                        holder.selectItem = (CheckBox) convertView.findViewById(R.id
                                .checkboxSelectItem);
                        holder.summary = (TextView) convertView.findViewById(R.id
                                .textViewSummaryNumber);
                        holder.date = (TextView) convertView.findViewById(R.id
                                .textViewDate);
                        holder.dateDisplay = (TextView) convertView.findViewById(R.id
                                .textViewDateDisplay);
                        holder.time = (TextView) convertView.findViewById(R.id
                                .textViewTime);
                        holder.timeDisplay = (TextView) convertView.findViewById(R.id
                                .textViewTimeDisplay);
                        holder.duration = (TextView) convertView.findViewById(R.id
                                .textViewDuration);
                        holder.durationDisplay = (TextView) convertView.findViewById(R.id
                                .textViewDurationDisplay);
                        break;
                    // Both kinds inflate the same row layout, but this one hides every detail
                    // field and stores only the text and checkbox in the holder. Because recycling
                    // is split by view type, these missing holder fields are never read.
                    case TYPE_CANT_VOLUNTEER:
                    default:
                        convertView = inflater.inflate(R.layout
                                .listrow_volunteer_item_display, parent, false);
                        holder.textViewItemText = (TextView) convertView.findViewById(R.id
                                .textViewItemText);
                        holder.selectItem = (CheckBox) convertView.findViewById(R.id
                                .checkboxSelectItem);

                        convertView.findViewById(R.id
                                .textViewSummaryNumber).setVisibility(View.GONE);
                        convertView.findViewById(R.id
                                .textViewDate).setVisibility(View.GONE);
                        convertView.findViewById(R.id
                                .textViewDateDisplay).setVisibility(View.GONE);
                        convertView.findViewById(R.id
                                .textViewTime).setVisibility(View.GONE);
                        convertView.findViewById(R.id
                                .textViewTimeDisplay).setVisibility(View.GONE);
                        convertView.findViewById(R.id
                                .textViewDuration).setVisibility(View.GONE);
                        convertView.findViewById(R.id
                                .textViewDurationDisplay).setVisibility(View.GONE);
                        break;
                }

                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            if (type == TYPE_PREDETERMINED_ITEM)
            {
                VolunteerItem volunteerItem = volunteerItems.get(position);

                holder.textViewItemText.setText(volunteerItem.itemText);
                // The summary number view is hidden in every item row. In summary mode the count
                // is shown in the date fields instead.
                holder.summary.setVisibility(View.GONE);

                // In summary mode the date fields are reused to show the volunteered count, and
                // the time fields show how many are still needed.
                if (isClassSummary)
                {
                    holder.selectItem.setVisibility(View.GONE);
                    holder.duration.setVisibility(View.GONE);
                    holder.durationDisplay.setVisibility(View.GONE);

                    holder.date.setText("Volunteered:");
                    holder.dateDisplay.setText(volunteerItem.itemSummary);

                    // An empty quantity means there is no target, so the "Still Needed" line is
                    // hidden.
                    if (volunteerItem.itemQuantity.length() == 0)
                    {
                        holder.time.setVisibility(View.GONE);
                        holder.timeDisplay.setVisibility(View.GONE);
                    } else
                    {
                        holder.time.setVisibility(View.VISIBLE);
                        holder.timeDisplay.setVisibility(View.VISIBLE);
                        holder.time.setText("Still Needed:");

                        // For example, a quantity of "5" and a summary of "2" show 3 still needed.
                        // A summary of "5" gives 0, which shows "Position(s) Filled" in place of a
                        // number.
                        int stillNeeded = Integer.parseInt(volunteerItem.itemQuantity) - Integer
                                .parseInt(volunteerItem.itemSummary);

                        if (stillNeeded > 0)
                        {
                            holder.timeDisplay.setText(String.valueOf(stillNeeded));
                        } else
                        {
                            holder.time.setVisibility(View.GONE);
                            holder.timeDisplay.setText("Position(s) Filled");
                        }
                    }
                } else
                {
                    // Every visibility and the enabled state are reset first, because a recycled
                    // view may have had these fields hidden when it showed a filled slot.
                    boolean enableCheckbox = true;
                    holder.selectItem.setVisibility(View.VISIBLE);
                    holder.selectItem.setEnabled(true);
                    holder.time.setVisibility(View.VISIBLE);
                    holder.timeDisplay.setVisibility(View.VISIBLE);
                    holder.duration.setVisibility(View.VISIBLE);
                    holder.durationDisplay.setVisibility(View.VISIBLE);
                    holder.date.setVisibility(View.VISIBLE);

                    holder.date.setText("Date:");
                    holder.selectItem.setChecked(volunteerItem.itemSelected);
                    holder.durationDisplay.setText(volunteerItem.itemDuration);

                    // The first pattern gives the full weekday and month names with the day of the
                    // month. The second gives a 12-hour clock time with an AM/PM marker, both
                    // taken from the same itemDate.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE MMMM d");
                    holder.dateDisplay.setText(simpleDateFormat.format(volunteerItem.itemDate));

                    simpleDateFormat = new SimpleDateFormat("h:mm a");
                    holder.timeDisplay.setText(simpleDateFormat.format(volunteerItem.itemDate));

                    if (readOnlyMode)
                    {
                        enableCheckbox = false;
                    }

                    if (readOnlyMode)
                    {
                        holder.selectItem.setEnabled(false);
                    }

                    if (!readOnlyMode)
                    {
                        //stopAfterGoal means volunteers cant be signed up for slots
                        //already filled by others
                        if (volunteerItem.stopAfterGoal)
                        {
                            int stillNeeded = Integer.parseInt(volunteerItem.itemQuantity) -
                                    getSummaryForPosition(position);

                            if (stillNeeded <= 0)
                            {
                                enableCheckbox = false;

                                holder.selectItem.setVisibility(View.GONE);
                                holder.selectItem.setEnabled(false);
                                holder.time.setVisibility(View.GONE);
                                holder.timeDisplay.setVisibility(View.GONE);
                                holder.duration.setVisibility(View.GONE);
                                holder.durationDisplay.setVisibility(View.GONE);
                                holder.date.setVisibility(View.GONE);
                                holder.dateDisplay.setText("Position(s) Filled");
                            }
                        }
                    }

                    // A click listener is attached only when the checkbox can still be used, which
                    // is never in read-only mode or for a filled stopAfterGoal slot.
                    if (enableCheckbox)
                    {
                        holder.selectItem.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick (View view)
                            {
                                // Flips the selection on the shared VolunteerItem. Checking an
                                // item also clears noneSelected, and the refresh redraws the
                                // "cannot volunteer" row unchecked.
                                volunteerItems.get(
                                        position).itemSelected = !volunteerItems.get(
                                        position).itemSelected;

                                if (volunteerItems.get(position).itemSelected)
                                {
                                    noneSelected = false;
                                }

                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else if (type == TYPE_CANT_VOLUNTEER)
            {
                holder.textViewItemText.setText("I cannot/prefer not to Volunteer");
                // The checked state is taken from the activity's noneSelected flag, not from any
                // VolunteerItem.
                holder.selectItem.setChecked(noneSelected);

                holder.selectItem.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick (View view)
                    {
                        // Every item is unchecked on each toggle, whether the flag turns on or
                        // off, and the refresh then redraws all rows.
                        noneSelected = !noneSelected;

                        for (VolunteerItem volunteerItem : volunteerItems)
                        {
                            volunteerItem.itemSelected = false;
                        }

                        notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }

        @Override
        public void onItemClick (AdapterView<?> adapterView, View view, int i, long l)
        {
            // Only summary mode reacts to taps, and i == 0 is the header row. For example, tapping
            // the first item gives i = 1, which maps to position 0.
            if (ExActionVolunteerSelectActivity.this.isClassSummary && i > 0)
            {
                final int position = i - 1; //offset by header in ListView
                final String itemPositionString = String.valueOf(position);
                final VolunteerItem volunteerItem = volunteerItems.get(position);

                // Rows with a count of zero are ignored, because there is nobody to list.
                if (Integer.parseInt(volunteerItem.itemSummary) > 0)
                {
                    if (respondantsForItem.containsKey(itemPositionString))
                    {
                        showRespondantsForItem(itemPositionString, volunteerItem.itemText);
                    } else
                    {
                        // The dialog is stored in the shared static ApplicationController.progress
                        // so that both callbacks below can dismiss it.
                        ApplicationController.progress = new ProgressDialog(ExActionVolunteerSelectActivity.this);
                        ApplicationController.progress.setMessage("Loading...");
                        ApplicationController.progress.show();

                        HashMap<String, String> params = new HashMap<String, String>();
                        // The request names the message and the zero-based item index, which is
                        // the same index used as the cache key.
                        params.put("msgid", threadID);
                        params.put("item", String.valueOf(position));

                        CMNetworking cmn = new CMNetworking(ExActionVolunteerSelectActivity.this);
                        cmn.getOrderRespondantsForItem(params, new Response.Listener<Object[]>() {
                                    @Override
                                    public void onResponse (Object[] response)
                                    {
                                        if(ApplicationController.progress != null)
                                        {
                                            ApplicationController.progress.dismiss();
                                        }

                                        // The listener receives a generic Object[] and casts it to
                                        // ClassMember[]. An empty result is not cached and opens
                                        // nothing, so the next tap asks the server again.
                                        ClassMember[] response1 = (ClassMember[]) response;

                                        if (response1.length > 0)
                                        {
                                            respondantsForItem.put(itemPositionString, response1);
                                            showRespondantsForItem(itemPositionString, volunteerItem.itemText);
                                        }
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse (VolleyError volleyError)
                                    {
                                        if(ApplicationController.progress != null)
                                        {
                                            ApplicationController.progress.dismiss();
                                        }

                                        CMServiceErrorHelper.showNetworkErrorMsg
                                                (ExActionVolunteerSelectActivity.this);
                                    }
                                });
                    }
                }
            }
        }

        /**
         * Returns the adapter's own list, not a copy. In sign-up mode this is the same list object
         * as the activity's volunteerItems.
         */
        public ArrayList<VolunteerItem> getVolunteerItems ()
        {
            return volunteerItems;
        }

        /**
         * Caches row subviews in the row's tag so that recycled rows skip repeated findViewById
         * calls. For "cannot volunteer" rows only the first two fields are set.
         */
        private class ViewHolder
        {
            public TextView textViewItemText;
            public CheckBox selectItem;
            public TextView summary;
            public TextView date;
            public TextView dateDisplay;
            public TextView time;
            public TextView timeDisplay;
            public TextView duration;
            public TextView durationDisplay;
        }
    }
}
