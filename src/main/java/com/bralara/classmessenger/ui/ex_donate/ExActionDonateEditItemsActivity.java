/*
 * Lets the user edit the items of a donation request, the deadline date and time, and whether
 * members may add their own items, then hands the result back. The calling intent supplies the
 * starting items, date, switch state and, when a sent message is being edited, its thread ID and
 * message text. The list adapter writes every keystroke and switch change straight into the shared
 * item list, and the save button validates that list into a fresh one. When a sent message is
 * being edited, save posts the cleaned items and settings to the server; otherwise the items,
 * switch state and date go back to the caller as the activity result.
 */
package com.bralara.classmessenger.ui.ex_donate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing donation items. All editing state lives in the fields below, so onCreate must
 * run before either action bar button can be used.
 */
public class ExActionDonateEditItemsActivity extends BaseActivity {

    private final String TAG = "ExActionDonateEditItems";

    /**
     * Starts as the list from the intent. The adapter holds this same list, so edits made in the
     * rows show up here without copying.
     */
    private ArrayList<DonateItem> donateItems;
    private ListView itemList;
    private TextView donateDateDisplay;
    private EditText messageContentText;
    private Switch switchMembersCreate;

    /**
     * Deadline shown to the user and returned or sent on save. It must never be null, because both
     * the display code and the picker format or read it directly.
     */
    private Date donateDate;

    private EditItemsAdapter editItemsAdapter;

    // need to edit the message that was sent
    private boolean editingSentMessage;
    /**
     * Server ID of the message being edited. It is only used as the msgid parameter when
     * editingSentMessage is true.
     */
    private String threadID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_action_item_selection);
        customActionBar(R.layout.abs_message_settings);

        // store the message items
        Intent callingIntent = getIntent();

        // The extra must hold a non-null list, because size() is called on it further down.
        donateItems = callingIntent.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
        donateDate = (Date)callingIntent.getSerializableExtra("com.bralara.classmessenger.donate_date");

        Boolean membersCanCreate = callingIntent.getBooleanExtra("com.bralara.classmessenger.members_can_create", false);

        editingSentMessage = callingIntent.getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);
        threadID = callingIntent.getStringExtra("com.bralara.classmessenger.thread_id");

        String messageContent = callingIntent.getStringExtra("com.bralara.classmessenger.message_content");

        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);

        itemList = (ListView)findViewById(R.id.listView);

        // add the listview header
        View editHeader = getLayoutInflater().inflate(R.layout.header_edit_donate_items, null);
        // The header is added before setAdapter is called, so it sits at list row 0 and the
        // adapter's rows start at list row 1.
        itemList.addHeaderView(editHeader);

        messageContentText = (EditText)findViewById(R.id.textMessageContent);
        switchMembersCreate = (Switch)findViewById(R.id.switchMembersCreate);
        donateDateDisplay = (TextView)findViewById(R.id.textViewDonateDate);

        title.setText(getResources().getString(R.string.title_activity_ex_action_donate_select));
        icon.setImageResource(R.drawable.actionsmenu_donate);

        // Only an already sent message gets the cancel footer and an editable message body. A new
        // request hides the body field.
        if (editingSentMessage) {

            View editFooter = getLayoutInflater().inflate(R.layout.footer_survey_edit_questions, null);
            itemList.addFooterView(editFooter);

            // The cancel button reports cancellation to the caller only through the result extra,
            // and finishes without making any request here.
            Button deleteButton = (Button)findViewById(R.id.buttonDelete);
            deleteButton.setText("Cancel this Donation Request");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", true);

                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

            messageContentText.setVisibility(View.VISIBLE);
            messageContentText.setText(messageContent);

        } else {

            messageContentText.setVisibility(View.GONE);

        }

        switchMembersCreate.setChecked(membersCanCreate);

        // Fills in the date label straight away, so donateDate must already be set from the intent
        // at this point.
        updateDonateDateDisplay();

        donateDateDisplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                final View alertDateTimePicker = LayoutInflater.from(ExActionDonateEditItemsActivity.this).inflate(R.layout.alert_date_time_picker, null);
                final DatePicker datePicker = (DatePicker)alertDateTimePicker.findViewById(R.id.datePicker);
                final TimePicker timePicker  = (TimePicker)alertDateTimePicker.findViewById(R.id.timePicker);

                // set the min date for picker
                datePicker.setMinDate(Calendar.getInstance().getTimeInMillis() - 1000);

                // set the dates current selected value using the event date
                Calendar calendar = Calendar.getInstance();

                // The pickers open on the currently stored deadline, not on the current time.
                calendar.setTime(donateDate);

                // set the date and time values
                datePicker.updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                timePicker.setIs24HourView(false);

                timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

                        Calendar currentCal = Calendar.getInstance();
                        // Each picked date field is compared with the same field of now. When none
                        // of them is later, the chosen hour and minute are checked against the
                        // current time.
                        if (datePicker.getYear() <= currentCal.get(Calendar.YEAR) && datePicker.getMonth() <= currentCal.get(Calendar.MONTH)
                                && datePicker.getDayOfMonth() <= currentCal.get(Calendar.DAY_OF_MONTH)) {
                            // dates are the same, check the times
                            if (hourOfDay < currentCal.get(Calendar.HOUR_OF_DAY) ||
                                    (hourOfDay == currentCal.get(Calendar.HOUR_OF_DAY) && minute < currentCal.get(Calendar.MINUTE))) {
                                // invalid time selected
                                HelpUtils.showToast("The donation date and time must be at least 15 minutes after the current time", ExActionDonateEditItemsActivity.this);
                                // An earlier time is rejected by putting the picker back to the
                                // current hour and minute. The dialog stays open.
                                timePicker.setCurrentHour(currentCal.get(Calendar.HOUR_OF_DAY));
                                timePicker.setCurrentMinute(currentCal.get(Calendar.MINUTE));
                            }
                        }

                    }

                });

                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ExActionDonateEditItemsActivity.this);
                myAlertDialog.setView(alertDateTimePicker);
                myAlertDialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();

                        int minute = timePicker.getCurrentMinute();
                        int hour = timePicker.getCurrentHour();

                        // Starts from the current moment and replaces year, month, day, hour and
                        // minute. Seconds and milliseconds therefore come from the moment Save is
                        // pressed. The months are zero-based in both the picker and Calendar, so
                        // the value passes through unchanged.
                        Calendar setDateCal = Calendar.getInstance();
                        setDateCal.set(Calendar.YEAR, year);
                        setDateCal.set(Calendar.MONTH, month);
                        setDateCal.set(Calendar.DATE, day);
                        setDateCal.set(Calendar.HOUR_OF_DAY, hour);
                        setDateCal.set(Calendar.MINUTE, minute);

                        // Only the Save button changes the deadline. Cancel leaves donateDate as
                        // it was.
                        donateDate = setDateCal.getTime();

                        updateDonateDateDisplay();
                    }
                });

                myAlertDialog.setNegativeButton("Cancel", null);
                myAlertDialog.show();
            }

        });

        findViewById(R.id.imageMemberCreateHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri adress = Uri.parse("https://help.example/can-i-let-members-create-their-own-items-for-donations/");
                Intent browser = new Intent(Intent.ACTION_VIEW, adress);
                startActivity(browser);
            }

        });

        // An empty incoming list gets one blank item, so the user always sees at least one
        // editable row.
        if (donateItems.size() == 0) {

            // start with 1 item
            DonateItem donateItem = new DonateItem();
            donateItems.add(donateItem);
        }

        // The adapter receives the same list object, not a copy, so the rows edit donateItems
        // directly.
        editItemsAdapter = new EditItemsAdapter(donateItems, (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        itemList.setAdapter(editItemsAdapter);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu m) {

        // The cancel and save buttons in the custom action bar only get their listeners here.
        // Until the options menu is created, tapping them does nothing.
        super.onCreateOptionsMenu(m);

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // No result is set, so the caller gets the platform's default cancelled result.
                ExActionDonateEditItemsActivity.this.finish();
                popView();
            }

        });

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Validate all of the items
                ArrayList<DonateItem> validDonateItems = new ArrayList<DonateItem>();
                int itemNum = 0;

                donateItems = editItemsAdapter.getDonateItems();

                for (DonateItem donateItem : donateItems) {

                    // Counts every row, including blank ones, so the number in a message matches
                    // the number shown on that row.
                    itemNum++;

                    // A row whose text is empty after trimming is skipped without a message, along
                    // with its quantity and switch. This relies on itemText being non-null.
                    String trimmedDonateItemText = donateItem.itemText.trim();
                    if (trimmedDonateItemText.length() > 0) {
                        // handle a valid item

                        DonateItem validDonateItem = new DonateItem();
                        validDonateItem.itemText = trimmedDonateItemText;

                        String trimmedDonateQuantity = donateItem.itemQuantity.trim();
                        // Stop-at-goal needs a goal quantity. A blank quantity is only allowed
                        // when the switch is off.
                        if (donateItem.stopAfterGoal && trimmedDonateQuantity.length() == 0) {
                            HelpUtils.showToast("Quantity required for item " + itemNum + " if stop at goal is enabled.", ExActionDonateEditItemsActivity.this);
                            return;
                        }

                        if (trimmedDonateQuantity.length() > 0) {

                            boolean quantityIsInt = false;
                            int intValue = -1;

                            try {

                                // Any parse failure leaves quantityIsInt false. So "abc", "2.5",
                                // "0" and "-3" are all rejected by the check below, while "4"
                                // passes.
                                intValue = Integer.parseInt(trimmedDonateQuantity);
                                quantityIsInt = true;

                            } catch (Exception e) {
                            }

                            if (!quantityIsInt || intValue <= 0) {
                                HelpUtils.showToast("The quantity entered must be a number greater than zero.", ExActionDonateEditItemsActivity.this);
                                return;
                            }

                        }

                        validDonateItem.stopAfterGoal = donateItem.stopAfterGoal;
                        // The quantity is stored as trimmed text, which may be empty when no goal
                        // was given.
                        validDonateItem.itemQuantity = trimmedDonateQuantity;

                        validDonateItems.add(validDonateItem);

                    }

                }

                boolean membersCanCreate = switchMembersCreate.isChecked();

                // Zero items is only accepted when members are allowed to create their own.
                if (validDonateItems.size() == 0 && !membersCanCreate) {

                    HelpUtils.showToast("Please enter at least 1 item, or allow Members to enter their own items.", ExActionDonateEditItemsActivity.this);
                    return;

                }

                // check for duplicate items
                for (int i = 0;i < validDonateItems.size();i++) {

                    String itemText1 = validDonateItems.get(i).itemText;

                    for (int k = i + 1;k < validDonateItems.size();k++) {

                        String itemText2 = validDonateItems.get(k).itemText;

                        if (itemText1.equals(itemText2)) {

                            HelpUtils.showToast("Please remove the duplicate donation item.", ExActionDonateEditItemsActivity.this);
                            return;

                        }

                    }

                }

                if (editingSentMessage) {

                    // send the items to the server
                    ApplicationController.progress = new ProgressDialog(ExActionDonateEditItemsActivity.this);
                    ApplicationController.progress.setMessage("Updating Donation Request...");
                    ApplicationController.progress.show();

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("msgid", threadID);
                    params.put("msgbody", messageContentText.getText().toString());

                    JSONArray donateItemsJSON = new JSONArray();

                    for (DonateItem donateItem : validDonateItems) {

                        donateItemsJSON.put(donateItem.toJSON());

                    }

                    params.put("items", donateItemsJSON.toString());

                    JSONObject actionSettingsJSON = new JSONObject();

                    try {

                        actionSettingsJSON.put("allowuseritems", membersCanCreate ? "on" : "off");
                        // The same formatter is used twice: first in the device's default zone,
                        // then switched to UTC, so the order of these lines decides which value is
                        // local. For example, on a device at UTC+2, a deadline of 14:30 local time
                        // gives needItemsDateLocal ending in 14:30:00 and needItemsDate ending in
                        // 12:30:00.
                        SimpleDateFormat sdfFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        actionSettingsJSON.put("needItemsDateLocal", sdfFormat.format(donateDate));
                        sdfFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        actionSettingsJSON.put("needItemsDate", sdfFormat.format(donateDate));

                        params.put("actionsettings", actionSettingsJSON.toString());

                    } catch (JSONException e) {

                        // If building the settings fails, actionsettings is left out of params,
                        // but the request is still sent.
                        e.printStackTrace();

                    }

                    CMNetworking cmn = new CMNetworking(ExActionDonateEditItemsActivity.this);
                    // Sends msgid, msgbody, items and, normally, actionsettings. The screen stays
                    // open until one of the two callbacks runs.
                    cmn.updateDonateAction(params, new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {

                            if (ApplicationController.progress != null) {

                                ApplicationController.progress.dismiss();

                            }

                            try {

                                JSONObject jsonResponse = new JSONObject(response);

                                // A JSON reply with an error key shows the server's message and
                                // keeps the screen open, so the user can change the items and try
                                // again.
                                if (jsonResponse.has("error")) {

                                    String error = jsonResponse.getString("error");

                                    CMServiceErrorHelper.showAPIErrorMsg(error, ExActionDonateEditItemsActivity.this);

                                    return;

                                }

                            } catch (JSONException e) {
                                // a response that is not JSON is treated as success
                            }

                            Intent returnIntent = new Intent();

                            // False tells the caller the request was updated, not cancelled. The
                            // same extra carries true from the footer's cancel button.
                            returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", false);

                            setResult(RESULT_OK, returnIntent);
                            finish();
                            popView();

                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            if (ApplicationController.progress != null) {

                                ApplicationController.progress.dismiss();

                            }

                            Log.d(TAG, "updateDonateAction got error:" + error.getMessage());

                            // A network failure only shows a message. No result is set, and the
                            // screen stays open for another try.
                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionDonateEditItemsActivity.this);

                        }

                    });

                } else {

                    // send the selected items back to the create activity
                    Intent returnIntent = new Intent();

                    // Only the validated, trimmed items are returned. Blank rows the user left are
                    // dropped.
                    returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", validDonateItems);
                    returnIntent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
                    returnIntent.putExtra("com.bralara.classmessenger.donate_date", donateDate);

                    setResult(RESULT_OK, returnIntent);
                    finish();
                    popView();

                }

            }

        });

        return true;
    }

    /**
     * Shows the deadline as the weekday, abbreviated month and day, then "@" and a 12-hour time
     * with an AM/PM marker. It uses the device's default zone and locale.
     */
    private void updateDonateDateDisplay() {

        // update the display for donate date and time
        SimpleDateFormat sdfFormat = new SimpleDateFormat("EEE MMM d");
        String dateString = sdfFormat.format(donateDate);

        sdfFormat = new SimpleDateFormat("h:mm a");
        String timeString = sdfFormat.format(donateDate);

        String donateDateString = dateString + " @ " + timeString;

        donateDateDisplay.setText(donateDateString);

    }

    /**
     * Shows one editable row per item, followed by an "add another item" row until the item limit
     * is reached. Row edits are written straight into the list through text watchers and switch
     * listeners, and add or delete changes the list and then asks the view to rebind.
     */
    private class EditItemsAdapter extends BaseAdapter {

        private static final int TYPE_DONATE_ITEM = 0;
        private static final int TYPE_ADD_ITEM = 1;

        /**
         * Once the list holds this many items, the add row disappears and the Done key no longer
         * adds items.
         */
        private static final int MAX_DONATE_ITEMS = 10;

        private static final int TEXT_WATCHER_TYPE_ITEM_TEXT = 1;
        private static final int TEXT_WATCHER_TYPE_QUANTITY = 2;

        private LayoutInflater inflater;

        private ArrayList<DonateItem> donateItems;

        // position of a newly added item that should get focus, -1 for none
        private int newPositionAdded = -1;

        public EditItemsAdapter(ArrayList<DonateItem> donateItems, LayoutInflater inflater) {

            this.donateItems = donateItems;
            this.inflater = inflater;

        }

        @Override
        public int getItemViewType(int position) {

            // Positions up to size minus one are items. The single position after them is the add
            // row, when getCount includes it.
            if (position < this.donateItems.size()) {

                return TYPE_DONATE_ITEM;

            } else {

                return TYPE_ADD_ITEM;

            }

        }

        @Override
        public int getViewTypeCount() {

            // Two view types keep recycling separate, so an add-row view, whose holder has no text
            // fields, is never handed back for an item row.
            return 2;

        }

        @Override
        public int getCount() {

            // Three items give four rows, one of them the add row. Ten items give ten rows and no
            // add row.
            int donateItemsCount = donateItems.size();

            // add one more for the "add item" row
            if (donateItemsCount < MAX_DONATE_ITEMS) {

                donateItemsCount++;

            }

            return donateItemsCount;

        }

        @Override
        public String getItem(int position) {
            return donateItems.get(position).itemText;
        }

        @Override
        public long getItemId(int position) {

            return position;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            ViewHolder holder;

            // The watchers are created and attached once per inflated row. Rebinding only changes
            // their position and active flag, so a recycled EditText never collects extra
            // watchers.
            if (convertView == null) {

                holder = new ViewHolder();

                switch (type) {

                    case TYPE_DONATE_ITEM:

                        convertView = inflater.inflate(R.layout.listrow_donate_item, parent, false);

                        holder.itemNumber = (TextView)convertView.findViewById(R.id.textViewNumber);
                        holder.itemText = (EditText)convertView.findViewById(R.id.editTextItem);
                        holder.quantity = (EditText)convertView.findViewById(R.id.editTextQuantity);
                        holder.stopAtGoal = (Switch)convertView.findViewById(R.id.switchStopAtGoal);

                        holder.actionButton = (ImageButton)convertView.findViewById(R.id.buttonDelete);

                        holder.textChangedListener = new TextChangedListener();
                        holder.textChangedListener.type = TEXT_WATCHER_TYPE_ITEM_TEXT;
                        holder.itemText.addTextChangedListener(holder.textChangedListener);

                        holder.quantityTextChangedListener = new TextChangedListener();
                        holder.quantityTextChangedListener.type = TEXT_WATCHER_TYPE_QUANTITY;
                        holder.quantity.addTextChangedListener(holder.quantityTextChangedListener);

                        break;

                    case TYPE_ADD_ITEM:

                        // The add row shares the question layout; only its label text is changed
                        // here.
                        convertView = inflater.inflate(R.layout.listrow_add_question, parent, false);

                        ((TextView)convertView.findViewById(R.id.textViewAddItem)).setText("Add another item");
                        holder.actionButton = (ImageButton)convertView.findViewById(R.id.actionButton);

                        break;

                }

                convertView.setTag(holder);

            } else {

                holder = (ViewHolder)convertView.getTag();

            }

            switch (type) {

                case TYPE_DONATE_ITEM:

                    DonateItem donateItem = donateItems.get(position);

                    holder.itemNumber.setText(String.valueOf(position + 1));
                    // The watchers are turned off while the recycled fields are filled in.
                    // Otherwise setText would fire afterTextChanged with the row's old position
                    // and copy this item's text into a different item.
                    holder.textChangedListener.active = false;
                    holder.quantityTextChangedListener.active = false;

                    holder.itemText.setText(donateItem.itemText);
                    holder.quantity.setText(donateItem.itemQuantity);

                    // The new position is set before the watchers are turned back on, so the next
                    // keystroke updates the item shown now.
                    holder.textChangedListener.position = position;
                    holder.quantityTextChangedListener.position = position;

                    holder.textChangedListener.active = true;
                    holder.quantityTextChangedListener.active = true;

                    holder.quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean b = false;
                            if (actionId == EditorInfo.IME_ACTION_DONE) {

                                // Done on the quantity of the last item adds a new row and
                                // consumes the key, but only while below the limit. On any other
                                // row the key gets its normal handling.
                                if ((position == donateItems.size() - 1) && (donateItems.size() < MAX_DONATE_ITEMS)) {

                                    addItem();
                                    b = true;

                                }

                            }
                            return b;
                        }
                    });


                    // The tag is updated before the listener is set and before setChecked runs.
                    // The callback that setChecked triggers therefore writes back to this row's
                    // item, not to the item the recycled view showed before.
                    holder.stopAtGoal.setTag(Integer.valueOf(position));
                    holder.stopAtGoal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            Integer index = (Integer)buttonView.getTag();
                            DonateItem donateItem = donateItems.get(index);
                            donateItem.stopAfterGoal = isChecked;

                        }
                    });
                    holder.stopAtGoal.setChecked(donateItem.stopAfterGoal);

                    // show the delete button for all rows
                    holder.actionButton.setTag(Integer.valueOf(position));
                    holder.actionButton.setVisibility(View.VISIBLE);
                    holder.actionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            Integer index = (Integer)view.getTag();
                            deleteItem(index);
                        }

                    });

                    if (newPositionAdded == position) {
                        holder.itemText.requestFocus();

                        newPositionAdded = -1;
                    }

                    break;

                case TYPE_ADD_ITEM:

                    holder.actionButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            addItem();

                        }

                    });

                    break;

            }

            return convertView;
        }

        /**
         * Later items move up one index, and the rebind that follows renumbers them. Deleting item
         * 2 of 4 shows the old items 3 and 4 as 2 and 3. If the list ends up empty, only the add
         * row is left, and save then depends on the members switch.
         */
        private void deleteItem(int position) {

            donateItems.remove(position);
            notifyDataSetChanged();

        }

        private void addItem() {

            DonateItem donateItem = new DonateItem();
            donateItems.add(donateItem);

            // set cursor to this new item
            newPositionAdded = donateItems.size() - 1;

            notifyDataSetChanged();

            // Selects the list's last row. The header takes list row 0, so with three items and
            // the add row, getCount() is 4, which is the add row's list index. At the limit of ten
            // items, 10 is the last item's list index.
            itemList.setSelection(getCount());

        }

        /**
         * Returns the live list that the rows edit, not a copy. Save reads it this way.
         */
        public ArrayList<DonateItem> getDonateItems() {

            return donateItems;
        }

        /**
         * Copies a field's text into the item at position after each change. type picks whether
         * the text goes to the item text or the quantity, and active lets the binding code mute
         * it.
         */
        private class TextChangedListener implements TextWatcher {
            public boolean active;
            public int position;
            public int type;

            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (this.active) {

                    if (this.type == TEXT_WATCHER_TYPE_ITEM_TEXT) {

                        donateItems.get(position).itemText = s.toString();

                    } else if (this.type == TEXT_WATCHER_TYPE_QUANTITY) {

                        donateItems.get(position).itemQuantity = s.toString();

                    }

                }

            }
        }

        /**
         * Caches one row's views and its two watchers for recycling. For the add row, only
         * actionButton is filled in.
         */
        private class ViewHolder {

            public TextView itemNumber;
            public EditText itemText, quantity;
            public Switch stopAtGoal;
            public ImageButton actionButton;

            public TextChangedListener textChangedListener;
            public TextChangedListener quantityTextChangedListener;

        }

    }

}
