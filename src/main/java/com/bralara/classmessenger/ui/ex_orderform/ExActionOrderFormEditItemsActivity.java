/*
 * Lets the user edit the items of an order form message and decide whether members may add their
 * own items; the item list, the member switch state, an edit-mode flag, a thread ID and the
 * message body all arrive as intent extras. The list adapter edits the same item list in place
 * through text watchers and switch listeners, and the save button reads that list back afterwards.
 * On save, the items are trimmed and checked: blank rows are dropped, a shown price must be filled
 * in, at least one item or the member switch is required, and duplicates are rejected. A new form
 * returns the cleaned items to the caller, while an already sent form is updated on the server
 * first and then returns.
 */
package com.bralara.classmessenger.ui.ex_orderform;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionOrderFormEditItemsActivity extends BaseActivity{

    private final String TAG = "ExActionOrderFormEditItems";

    /**
     * The same list object is handed to the adapter, so edits made in the rows are visible here
     * without copying.
     */
    private ArrayList<OrderFormItem> orderFormItems;

    private EditText messageContentText;
    private ListView itemList;
    private EditItemsAdapter editItemsAdapter;

    private Switch switchMembersCreate;

    /**
     * Chooses the save path: false returns items to the caller, true posts the update to the
     * server.
     */
    private Boolean editingSentMessage;

    /**
     * Sent to the server as "msgid" when a sent form is updated.
     */
    private String threadID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionOrderFormEditItems");

        setContentView(R.layout.activity_action_item_selection);
        customActionBar(R.layout.abs_message_settings);

        orderFormItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
        // Defaults to false when the caller does not pass the extra, and likewise for the edit
        // flag below.
        Boolean membersCanCreate = getIntent().getBooleanExtra("com.bralara.classmessenger.members_can_create", false);

        editingSentMessage = getIntent().getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);

        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        String messageContent = getIntent().getStringExtra("com.bralara.classmessenger.message_content");

        TextView title = (TextView)findViewById(R.id.title);

        ImageView icon = (ImageView)findViewById(R.id.icon);

        itemList = (ListView)findViewById(R.id.listView);

        // The header takes list position 0, so each adapter row sits one list position lower,
        // which addItem relies on when scrolling.
        View header = getLayoutInflater().inflate(R.layout.header_edit_order_form, null);
        itemList.addHeaderView(header);

        messageContentText = (EditText)findViewById(R.id.textMessageContent);
        switchMembersCreate = (Switch)findViewById(R.id.switchMembersCreate);

        // Only a sent form gets the footer with the cancel button and an editable message body.
        if( editingSentMessage ) {
            View footer = getLayoutInflater().inflate(R.layout.footer_survey_edit_questions, null);
            itemList.addFooterView(footer);

            Button deleteButton = (Button)findViewById(R.id.buttonDelete);
            deleteButton.setText("Cancel this Order Form");
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells the caller to cancel the whole message; no items are returned with
                    // this result.
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", true);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

            messageContentText.setVisibility(View.VISIBLE);
            messageContentText.setText(messageContent);

        } else {
            // The hidden body is only read on the server path, so new forms never send it.
            messageContentText.setVisibility(View.GONE);
        }

        title.setText("Item List");
        icon.setImageResource(R.drawable.actionsmenu_orderform);

        switchMembersCreate.setChecked(membersCanCreate);

        findViewById(R.id.imageMemberCreateHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri adress = Uri.parse("https://www.help.example/can-i-let-members-create-their-own-items-for-order-forms/");

                Intent browser = new Intent(Intent.ACTION_VIEW, adress);

                startActivity(browser);
            }
        });

        // Gives the user one empty row to type into; if it stays blank it is dropped at save.
        if( orderFormItems.size() == 0 ) {
            //Add 1 item if there aren't any
            OrderFormItem orderFormItem = new OrderFormItem();

            orderFormItems.add(orderFormItem);

        }

        // The adapter keeps this exact list reference and mutates it.
        editItemsAdapter = new EditItemsAdapter(orderFormItems, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        itemList.setAdapter(editItemsAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The save and cancel buttons live in the custom action bar set up in onCreate, so they
        // are wired here.
        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no result, so the caller gets its default result with no items.
                finish();
                popView();
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Copy the valid items
                ArrayList<OrderFormItem> validOrderFormItems = new ArrayList<OrderFormItem>();
                int itemNum = 0;

                //Before anything else, get the latest text (focus might be on a field that hasn't been lost.
                orderFormItems = editItemsAdapter.getOrderFormItems();

                // itemNum counts blank rows too, so the number in the toast matches the row number
                // shown; with rows "A", "", "B" and B's price missing, the toast names item 3.
                for (OrderFormItem orderFormItem : orderFormItems) {
                    itemNum++;

                    String trimmedOrderFormItemText = orderFormItem.itemText.trim();

                    // Rows whose text is only whitespace are skipped without a warning.
                    if( trimmedOrderFormItemText.length() > 0 ) {
                        OrderFormItem validOrderFormItem = new OrderFormItem();
                        validOrderFormItem.itemText = trimmedOrderFormItemText;

                        String trimmedOrderFormItemPrice = orderFormItem.itemPrice.trim();

                        // A price is required only when it is set to display; its content is not
                        // checked beyond being non-empty.
                        if(orderFormItem.displayPrice && trimmedOrderFormItemPrice.length() == 0) {
                            HelpUtils.showToast("Please enter a price for order form item " + itemNum, ExActionOrderFormEditItemsActivity.this);
                            return;
                        }

                        validOrderFormItem.displayPrice = orderFormItem.displayPrice;
                        // The trimmed price is copied even when display is off, in which case it
                        // may be empty.
                        validOrderFormItem.itemPrice = trimmedOrderFormItemPrice;

                        validOrderFormItems.add(validOrderFormItem);
                    }
                }

                boolean membersCanCreate = switchMembersCreate.isChecked();

                // Both conditions must hold to block saving; with the member switch on, an empty
                // item list is accepted.
                if( validOrderFormItems.size() == 0 & !membersCanCreate) {

                    HelpUtils.showToast("Please enter at least 1 item, or allow Members to enter their own items.", ExActionOrderFormEditItemsActivity.this);
                    return;
                }
                else {
                    //check for duplicate items
                    for (int i = 0; i < validOrderFormItems.size(); i++) {
                        String itemTextA = validOrderFormItems.get(i).itemText;

                        for (int j = i + 1; j < validOrderFormItems.size(); j++) {
                            String itemTextB = validOrderFormItems.get(j).itemText;

                            if (itemTextA.equals(itemTextB)) {
                                HelpUtils.showToast("Please remove the duplicate order form item.", ExActionOrderFormEditItemsActivity.this);
                                return;
                            }
                        }
                    }
                }
                if( editingSentMessage ) {

                    // The dialog is kept in a shared static field and dismissed in both network
                    // callbacks below.
                    ApplicationController.progress = new ProgressDialog(ExActionOrderFormEditItemsActivity.this);
                    ApplicationController.progress.setMessage("Updating Order Form...");
                    ApplicationController.progress.show();

                    // The request carries four values: msgid, msgbody, items as a JSON array
                    // string, and actionsettings.
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("msgid",threadID);
                    params.put("msgbody",messageContentText.getText().toString());

                    JSONArray orderFormItemsJSON = new JSONArray();

                    for(OrderFormItem orderFormItem : validOrderFormItems ) {
                        orderFormItemsJSON.put(orderFormItem.toJSON());
                    }

                    params.put("items",orderFormItemsJSON.toString());

                    try {
                        JSONObject actionSettingsJSON = new JSONObject();
                        // The switch state is sent as "on" or "off" under allowuseritems.
                        actionSettingsJSON.put("allowuseritems", membersCanCreate ? "on" : "off");

                        params.put("actionsettings", actionSettingsJSON.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    CMNetworking cmn = new CMNetworking(ExActionOrderFormEditItemsActivity.this);
                    cmn.updateOrderAction(params, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            //Check for error
                            try {
                                // A response with an "error" key shows that message and keeps the
                                // screen open; a body that doesn't parse as JSON falls through to
                                // the success path.
                                JSONObject jsonObject = new JSONObject(response);

                                if (jsonObject.has("error")) {
                                    CMServiceErrorHelper.showAPIErrorMsg(jsonObject.getString("error"), ExActionOrderFormEditItemsActivity.this);
                                    return;
                                }
                            } catch (JSONException e) {
                            }

                            // false tells the caller the form was updated and not cancelled; the
                            // items are not returned because the server already has them.
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", false);

                            setResult(RESULT_OK, returnIntent);
                            finish();
                            popView();

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network failure the screen stays open with the edits intact, so
                            // the user can retry.
                            if (ApplicationController.progress != null) {
                                ApplicationController.progress.dismiss();
                            }

                            Log.d(TAG, "updateOrderAction got error:" + error.getMessage());
                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionOrderFormEditItemsActivity.this);

                        }
                    });
                }
                else {

                    // A new form sends nothing; the caller receives the cleaned items and the
                    // switch state.
                    Intent returnIntent = new Intent();
                    returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", validOrderFormItems);
                    returnIntent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);

                    setResult(RESULT_OK,returnIntent);
                    finish();
                    popView();

                }
            }
        });

        return true;
    }

    /**
     * Shows one editable row per item plus a trailing "add" row while there are fewer than
     * MAX_ORDER_FORM_ITEMS items.
     */
    private class EditItemsAdapter extends BaseAdapter {

        private static final int TYPE_ORDER_FORM_ITEM = 0;
        private static final int TYPE_ADD_ITEM = 1;

        /**
         * -1 means no pending focus; addItem sets it so that getView focuses the new row once.
         */
        private int newPositionAdded = -1;

        private ArrayList<OrderFormItem> orderFormItems;
        private LayoutInflater inflater;

        /**
         * At 10 items the add row disappears and the Done key stops adding rows.
         */
        private static final int MAX_ORDER_FORM_ITEMS = 10;

        private static final int TEXT_WATCHER_TYPE_ITEM_TEXT = 1;
        private static final int TEXT_WATCHER_TYPE_PRICE = 2;

        public EditItemsAdapter(ArrayList<OrderFormItem> orderFormItems, LayoutInflater inflater) {
            super();

            this.orderFormItems = orderFormItems;
            this.inflater = inflater;
        }

        @Override
        public int getItemViewType(int position) {
            // The only position at or past the item count is the add row.
            if( position < orderFormItems.size() ) {
                return TYPE_ORDER_FORM_ITEM;
            }
            else {
                return TYPE_ADD_ITEM;
            }

        }

        @Override
        public int getViewTypeCount() {
            // Declaring both types makes the list recycle each layout only for rows of the same
            // type.
            return 2;
        }

        @Override
        public int getCount() {
            int count = orderFormItems.size();

            // With 3 items the count is 4 (3 items plus the add row); with 10 it stays 10.
            if( count < MAX_ORDER_FORM_ITEMS ) {
                count++;
            }

            return count;
        }

        @Override
        public String getItem(int position) {
            // Valid only for item positions; the add row's position equals the list size and has
            // no item behind it.
            return orderFormItems.get(position).itemText;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parentView) {
            int type = getItemViewType(position);

            final ViewHolder holder;

            // New views get a holder filled for their type; a recycled view already has a holder
            // of the same type.
            if (view == null) {
                holder = new ViewHolder();

                switch (type) {
                    case TYPE_ADD_ITEM:{
                        view = inflater.inflate(R.layout.listrow_add_question, parentView, false);

                        TextView textAddQuestion = (TextView)view.findViewById(R.id.textViewAddItem);
                        textAddQuestion.setText("Add another item");

                        holder.actionButton = (ImageButton)view.findViewById(R.id.actionButton);
                    }
                        break;
                    case TYPE_ORDER_FORM_ITEM:
                    default: {
                        view = inflater.inflate(R.layout.listrow_orderform_item, parentView, false);

                        holder.itemNumber = (TextView) view.findViewById(R.id.textViewNumber);

                        holder.itemText = (EditText) view.findViewById(R.id.editTextItem);

                        holder.price = (EditText)view.findViewById(R.id.editTextPrice);

                        holder.displayPrice = (Switch)view.findViewById(R.id.switchDisplayPrice);

                        holder.actionButton = (ImageButton) view.findViewById(R.id.buttonDelete);

                        // Each inflated row gets its two watchers exactly once; rebinding only
                        // moves their position, so a recycled field never piles up extra watchers.
                        holder.textChangedListener = new TextChangedListener();
                        holder.textChangedListener.type = TEXT_WATCHER_TYPE_ITEM_TEXT;

                        holder.itemText.addTextChangedListener(holder.textChangedListener);

                        holder.priceTextChangedListener = new TextChangedListener();
                        holder.priceTextChangedListener.type = TEXT_WATCHER_TYPE_PRICE;

                        holder.price.addTextChangedListener(holder.priceTextChangedListener);
                    }
                    break;
                }

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if( type == TYPE_ORDER_FORM_ITEM ) {
                final OrderFormItem orderFormItem = orderFormItems.get(position);

                // The position is read back from the tag when the switch changes, so the listener
                // targets the row's current item.
                holder.displayPrice.setTag(position);

                final ViewHolder holderRef = holder;

                // The listener is replaced before setChecked below, so that call runs this
                // listener, which writes the item's own value back and sets the price field's
                // visibility.
                holder.displayPrice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        int index = (int)compoundButton.getTag();
                        OrderFormItem orderFormItem = orderFormItems.get(index);

                        orderFormItem.displayPrice = checked;

                        if (orderFormItem.displayPrice) {
                            holderRef.price.setVisibility(View.VISIBLE);
                        } else {
                            holderRef.price.setVisibility(View.GONE);
                        }
                    }
                });

                holder.itemNumber.setText(String.valueOf(position + 1));

                // Watchers are muted while the fields are filled: a row recycled from position 4
                // to 0 still points at item 4, and without this item 0's text would be written
                // into item 4.
                holder.textChangedListener.active = false;
                holder.priceTextChangedListener.active = false;

                holder.itemText.setText(orderFormItem.itemText);

                if(orderFormItem.displayPrice) {
                    holder.displayPrice.setChecked(orderFormItem.displayPrice);
                    holder.price.setText(orderFormItem.itemPrice);
                    holder.price.setVisibility(View.VISIBLE);
                }
                else {
                    holder.displayPrice.setChecked(false);
                    // Clearing the hidden field does not touch the item's stored price, because
                    // the watcher is still inactive.
                    holder.price.setText("");
                    holder.price.setVisibility(View.GONE);
                }

                // Positions are updated before the watchers are switched back on, so typing writes
                // to the item now shown.
                holder.textChangedListener.position = position;
                holder.priceTextChangedListener.position = position;

                holder.textChangedListener.active = true;
                holder.priceTextChangedListener.active = true;

                holder.itemText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Pressing Done in the last item's text adds and focuses a new row if
                        // under the cap; returning false otherwise leaves the keyboard's default
                        // handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            if (position == orderFormItems.size() - 1) {

                                if (orderFormItems.size() < MAX_ORDER_FORM_ITEMS) {
                                    addItem();

                                    return true;
                                }
                            }
                        }
                        return false;

                    }
                });

                // The delete button carries its row index as a tag, and the click reads it back
                // from there.
                holder.actionButton.setTag(position);
                holder.actionButton.setVisibility(View.VISIBLE);

                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int index = (int) v.getTag();
                        deleteItem(index);
                    }
                });

                // Focus goes to the new row only on its first bind after addItem; the reset stops
                // later rebinds from taking focus.
                if (newPositionAdded == position) {
                    holder.itemText.requestFocus();

                    //Reset
                    newPositionAdded = -1;
                }
            }
            else if( type == TYPE_ADD_ITEM ){
                // The add row's button has no position of its own; it always appends to the end.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addItem();
                    }
                });
            }

            return view;
        }

        private void deleteItem(int index) {
            // Later items shift down by one; notifyDataSetChanged rebinds the rows so tags and
            // watcher positions match again. Deleting the last item leaves only the add row.
            orderFormItems.remove(index);

            notifyDataSetChanged();
        }

        private void addItem() {
            OrderFormItem orderFormItem = new OrderFormItem();

            orderFormItems.add(orderFormItem);

            // With 3 items before the call, the new item is at index 3.
            newPositionAdded = orderFormItems.size() - 1;

            notifyDataSetChanged();

            // Because of the header, list position getCount() is the last adapter row: after
            // growing to 4 items the count is 5 and setSelection(5) lands on the add row.
            itemList.setSelection(getCount());
        }

        /**
         * Returns the live list the rows edit, not a copy.
         */
        public ArrayList<OrderFormItem> getOrderFormItems() {
            return orderFormItems;
        }

        /**
         * For the add row only actionButton is set; the other fields stay null.
         */
        private class ViewHolder {
            public TextView itemNumber;
            public EditText itemText;
            public EditText price;
            public Switch displayPrice;
            public ImageButton actionButton;

            public TextChangedListener textChangedListener;
            public TextChangedListener priceTextChangedListener;
        }

        /**
         * Writes the user's edits back to the item at the tracked position
         */
        private class TextChangedListener implements TextWatcher {
            /**
             * Row index in orderFormItems that this watcher writes to; it is moved whenever the
             * row is rebound.
             */
            public int position;
            /**
             * Off while getView fills the field, so only edits made by the user reach the item.
             */
            public boolean active;
            /**
             * TEXT_WATCHER_TYPE_ITEM_TEXT or TEXT_WATCHER_TYPE_PRICE, chosen when the row is
             * inflated.
             */
            public int type;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only the final text matters, so this is the one callback that stores the
                // untrimmed value; trimming happens at save.
                if( active ) {
                    if (type == TEXT_WATCHER_TYPE_ITEM_TEXT) {
                        orderFormItems.get(position).itemText = editable.toString();
                    }
                    else if (type == TEXT_WATCHER_TYPE_PRICE) {
                        orderFormItems.get(position).itemPrice = editable.toString();
                    }
                }
            }
        }
    }
}
