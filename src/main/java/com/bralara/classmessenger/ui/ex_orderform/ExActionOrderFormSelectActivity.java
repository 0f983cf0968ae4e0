package com.bralara.classmessenger.ui.ex_orderform;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Order form screen with three modes. Class summary shows counts per item, and tapping an item
 * shows who ordered it. Read-only shows only what was ordered. Editable lets the member pick
 * items, create their own, and save.
 */
public class ExActionOrderFormSelectActivity extends BaseActivity {
    private final String TAG = "ExActionOrderFormSelect";

    private Message message;
    private ArrayList<OrderFormItem> orderFormItems;
    private ArrayList<OrderFormItem> orderFormSummary;
    private ArrayList<OrderFormItem> memberEnteredItems;

    private boolean showClassSummary;
    private boolean isClassSummary;
    private boolean readOnlyMode;
    private boolean membersCanCreate;
    private boolean returnIntent;
    private boolean predeterminedItems;
    private boolean noneSelected;

    private String threadID;

    HashMap<String, ClassMember[]> orderRespondantsForItem;

    private ListView orderFormList;

    CompleteOrderFormAdapter completeOrderFormAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of "+TAG);
        setContentView(R.layout.activity_ex_action_orderform_select);

        orderRespondantsForItem = new HashMap<String, ClassMember[]>();

        //
        // Load up variables
        //
        message = (Message)getIntent().getSerializableExtra("message");
        orderFormItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
        orderFormSummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
        memberEnteredItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.member_created_items");
        showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
        returnIntent = getIntent().getBooleanExtra("com.bralara.classmessenger.return_intent", false);
        isClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.is_class_summary", false);
        readOnlyMode = getIntent().getBooleanExtra("com.bralara.classmessenger.read_only_mode", false);
        membersCanCreate = getIntent().getBooleanExtra("com.bralara.classmessenger.members_can_create", false);
        predeterminedItems = getIntent().getBooleanExtra("com.bralara.classmessenger.predetermined_items", false);
        noneSelected = getIntent().getBooleanExtra("com.bralara.classmessenger.none_selected", false);
        threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

        // Missing extras become empty lists so the size checks and the adapter can run.
        if (orderFormItems == null)
            orderFormItems = new ArrayList<>();

        if (memberEnteredItems == null)
            memberEnteredItems = new ArrayList<>();

        orderFormList = (ListView)findViewById(R.id.listViewOrderForm);
        TextView noItemsMessage = (TextView)findViewById(R.id.textViewNoItemsMessage);

        // ListView on older Android versions only accepts header views added before setAdapter.
        // The header shifts every click position by one; see onItemClick.
        View header = getLayoutInflater().inflate(R.layout.header_select_order_form, null);
        // Add in the header prior to the adapter being set
        orderFormList.addHeaderView(header);

        TextView descriptionText = (TextView)findViewById(R.id.textViewOrderFormDescription);

        if (isClassSummary) {
            customActionBar(R.layout.abs_more);
            ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.title_activity_ex_action_survey_select_choice_summary));

            // Class summary mode needs the class summary extra; a null list throws here. Each
            // summary entry not created by a member is replaced by the local item at the same
            // index, which takes the summary count. This only works if both lists share index
            // order for those entries. Member-created entries, and any index past the end of
            // orderFormItems, stay as sent.
            for (int i = 0; i < orderFormSummary.size(); i++) {
                OrderFormItem orderFormSummaryItem = orderFormSummary.get(i);

                if (!orderFormSummaryItem.memberCreatedItem &&
                    i < orderFormItems.size()) {

                    OrderFormItem orderFormItem = orderFormItems.get(i);
                    orderFormItem.itemSummary = orderFormSummaryItem.itemSummary;

                    orderFormSummary.set(i, orderFormItem);
                }
            }

            // Here the adapter's orderFormItems is the merged summary list, and onItemClick
            // indexes into that list.
            completeOrderFormAdapter = new CompleteOrderFormAdapter(orderFormSummary, memberEnteredItems, (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            orderFormList.setSelector(android.R.color.transparent);
        }
        else if (readOnlyMode) {
            customActionBar(R.layout.abs_more);
            ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.title_activity_ex_action_orderform_reply));
            orderFormList.setSelector(android.R.color.transparent);

            //
            // Fake out these values so that the listview behaves properly
            //
            membersCanCreate = false;

            // Read-only mode keeps only selected items and appends the member items to the same
            // list. Together with member creation switched off, getCount becomes
            // orderFormItems.size() and no cannot-order or add rows appear.
            ArrayList<OrderFormItem> itemsToRemove = new ArrayList<>();
            for (OrderFormItem orderFormItem: orderFormItems)
                if (!orderFormItem.itemSelected)
                    itemsToRemove.add(orderFormItem);

            orderFormItems.removeAll(itemsToRemove);
            orderFormItems.addAll(memberEnteredItems);

            // With this set, every row, including the appended member items, is drawn as
            // TYPE_PREDETERMINED_ITEM.
            predeterminedItems = true;

            if (orderFormItems.size() == 0) {
                noItemsMessage.setText("No items have been ordered.");
                noItemsMessage.setVisibility(View.VISIBLE);
                orderFormList.setVisibility(View.GONE);
            }
        }
        else {
            customActionBar(R.layout.abs_message_settings);

            String orderFormDescription = "";

            if (predeterminedItems)
                orderFormDescription += "Please select your items. If you need to add more " +
                                        "information (like sizes, colors or other details) please " +
                                        "use the 'Add detail' area.";

            if (membersCanCreate) {
                if (orderFormDescription.length() > 0)
                    orderFormDescription += "\n\n" +
                            "You may also create your own items to order by typing them in below. Use 'Add another item' to add more items.";
                else
                    orderFormDescription += "Create your own items to order by typing them in below. Use 'Add another item' to add more items.";

                // Prepopulate with an item if necessary
                if (memberEnteredItems.size() == 0)
                    if (!predeterminedItems && !readOnlyMode && !noneSelected) {
                        // A single blank member row is offered only when nothing else is
                        // available: no predetermined items, no earlier member items, and the
                        // cannot-order choice not already made.
                        OrderFormItem orderFormItem = new OrderFormItem();
                        memberEnteredItems.add(orderFormItem);
                    }
            }

            descriptionText.setText(orderFormDescription);
        }

        if (!isClassSummary) {
            completeOrderFormAdapter = new CompleteOrderFormAdapter(orderFormItems, memberEnteredItems, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        }

        orderFormList.setAdapter(completeOrderFormAdapter);
        orderFormList.setOnItemClickListener(completeOrderFormAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Save and cancel handlers are attached only in editable mode, which is the mode using the
        // abs_message_settings action bar.
        if (!isClassSummary && !readOnlyMode) {
            findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                    popView();
                }
            });

            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean itemOrdered = false;

                    // Re-read from the adapter, which edits the items in place through its text
                    // watchers and checkboxes.
                    orderFormItems = completeOrderFormAdapter.getOrderFormItems();

                    // Unselected items are skipped. For a selected item, the trimmed quantity must
                    // parse as an int greater than zero. " 3 " becomes "3" and passes, while "0",
                    // "-2", "2.5", "abc" and values beyond int range all fail. The first bad item
                    // stops the save with a toast.
                    for (OrderFormItem orderFormItem : orderFormItems) {
                        if (!orderFormItem.itemSelected)
                            continue;

                        orderFormItem.itemQuantity = orderFormItem.itemQuantity.trim();

                        if (orderFormItem.itemQuantity.length() == 0) {
                            HelpUtils.showToast("Enter a quantity for all selected items.", ExActionOrderFormSelectActivity.this);
                            return;
                        }

                        boolean isInteger = false;
                        int itemQuantity = -1;
                        try {
                            itemQuantity = Integer.parseInt(orderFormItem.itemQuantity);
                            isInteger = true;
                        } catch (Exception e) {
                        }

                        if (!isInteger || itemQuantity <= 0) {
                            HelpUtils.showToast("The quantity entered must be a number greater than zero.", ExActionOrderFormSelectActivity.this);
                            return;
                        }

                        itemOrdered = true;
                    }

                    memberEnteredItems = completeOrderFormAdapter.getMemberEnteredItems();
                    ArrayList<OrderFormItem> validMemberEnteredItems = new ArrayList<>();

                    for (OrderFormItem orderFormItem : memberEnteredItems) {
                        // Member rows with blank item text are dropped without a message. Rows
                        // with text need a quantity that follows the same rule as above and a
                        // non-blank price. The price text itself is not parsed here.
                        if (orderFormItem.itemText.trim().length() > 0) {
                            orderFormItem.itemQuantity = orderFormItem.itemQuantity.trim();

                            if (orderFormItem.itemQuantity.length() == 0) {
                                HelpUtils.showToast("Enter a quantity for all entered items", ExActionOrderFormSelectActivity.this);
                                return;
                            }

                            boolean isInteger = false;
                            int itemQuantity = -1;
                            try {
                                itemQuantity = Integer.parseInt(orderFormItem.itemQuantity);
                                isInteger = true;
                            } catch (Exception e) {
                            }

                            if (!isInteger || itemQuantity <= 0) {
                                HelpUtils.showToast("The quantity entered must be a number greater than zero", ExActionOrderFormSelectActivity.this);
                                return;
                            }

                            if (orderFormItem.itemPrice.trim().length() == 0) {
                                HelpUtils.showToast("Enter a price for all entered items", ExActionOrderFormSelectActivity.this);
                                return;
                            }

                            validMemberEnteredItems.add(orderFormItem);
                        }
                    }

                    // A save needs at least one of these: a valid member item, a selected
                    // predetermined item, or the cannot-order choice.
                    if (validMemberEnteredItems.size() == 0 && !noneSelected && !itemOrdered) {
                        HelpUtils.showToast("You must select at least one Order Form option (even if you are not Ordering anything)", ExActionOrderFormSelectActivity.this);
                        return;
                    }

                    // When the screen was opened for a result, the entries go back to the caller
                    // with RESULT_OK; otherwise they move on to the comment screen. The full
                    // orderFormItems list is sent, unselected items included, with their
                    // itemSelected flags. Only the filtered member items are sent. The local
                    // Intent declared below shadows this field.
                    if (returnIntent) {
                        // Send back what was entered
                        Intent returnIntent = new Intent();
                        returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
                        returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.member_created_items", validMemberEnteredItems);
                        //
                        // Pass back the none selected param so that it can be passed into next screen
                        //
                        returnIntent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);

                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                        popView();
                        return;
                    }

                    Intent intent = new Intent(ExActionOrderFormSelectActivity.this, ExActionOrderFormEnterCommentActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
                    intent.putExtra("com.bralara.classmessenger.class_summary", orderFormSummary);
                    intent.putExtra("com.bralara.classmessenger.member_created_items", validMemberEnteredItems);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
                    intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
                    startActivity(intent);
                    pushView();
                }
            });
        }

        return true;
    }

    /**
     * Called only once respondents for index are in the cache. The array is copied into a list for
     * the intent.
     */
    private void showOrderRespondantsForItem(String index, String itemText) {
        ClassMember[] respondantsRaw = orderRespondantsForItem.get(index);
        ArrayList<ClassMember> respondants = new ArrayList<ClassMember>(Arrays.asList(respondantsRaw));

        Intent intent = new Intent(ExActionOrderFormSelectActivity.this, ExActionSummaryDetailActivity.class);
        intent.putExtra("com.bralara.classmessenger.message_type", 16);
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.class_members", respondants);
        intent.putExtra("com.bralara.classmessenger.selected_item", itemText);
        startActivity(intent);
        pushView();
    }

    /**
     * Builds the rows for all three modes over the two item lists and handles taps on class
     * summary rows.
     */
    private class CompleteOrderFormAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        private final int TYPE_PREDETERMINED_ITEM = 0;
        private final int TYPE_MEMBER_ENTERED_ITEM = 1;
        private final int TYPE_ADD_ITEM = 2;
        private final int TYPE_CANT_ORDER = 3;
        private final int MAX_MEMBER_ENTERED_ORDER_FORM_ITEMS = 6;

        private LayoutInflater inflater;
        private int newPositionAdded = -1;

        private ArrayList<OrderFormItem> orderFormItems;
        private ArrayList<OrderFormItem> memberEnteredItems;

        private final static int TEXT_WATCHER_TYPE_QUANTITY = 1;
        private final static int TEXT_WATCHER_TYPE_DETAILS = 2;
        private final static int TEXT_WATCHER_TYPE_PRICE = 3;
        private final static int TEXT_WATCHER_TYPE_ITEM_TEXT = 4;

        public CompleteOrderFormAdapter(ArrayList<OrderFormItem> orderFormItems, ArrayList<OrderFormItem> memberEnteredItems, LayoutInflater inflater) {
            this.orderFormItems = orderFormItems;
            this.memberEnteredItems = memberEnteredItems;
            this.inflater = inflater;
        }

        /**
         * Row layout in adapter positions, with the list header not counted. Predetermined items
         * come first when predeterminedItems is set. Editable mode then adds one "cannot order"
         * row, followed by the member-entered items and a final "add" row. Example: 3
         * predetermined items, editable mode, 2 member items. Positions 0-2 are predetermined, 3
         * is cannot-order, 4 and 5 are member items 0 and 1, and 6 is the add row.
         */
        @Override
        public int getItemViewType(final int position) {
            int positionIndex = position;
            int viewPosition = -1;

            if (predeterminedItems && positionIndex < orderFormItems.size())
                viewPosition = TYPE_PREDETERMINED_ITEM;
            else if (!isClassSummary && !readOnlyMode && positionIndex == orderFormItems.size())
                viewPosition = TYPE_CANT_ORDER;
            else if (membersCanCreate) {
                if (!isClassSummary && !readOnlyMode)
                    positionIndex--;
                positionIndex -= orderFormItems.size();

                if (positionIndex < memberEnteredItems.size())
                    viewPosition = TYPE_MEMBER_ENTERED_ITEM;
                else
                    viewPosition = TYPE_ADD_ITEM;
            }

            return viewPosition;
        }

        /**
         * There are four view types, the TYPE_ constants 0 to 3. ListView requires every value
         * from getItemViewType to be below this count.
         */
        @Override
        public int getViewTypeCount() {
            return 4;
        }

        /**
         * Must stay in step with getItemViewType. The add row is counted only while there are
         * fewer than MAX_MEMBER_ENTERED_ORDER_FORM_ITEMS member items, so at 6 it disappears. The
         * example above gives 3 + 1 + 2 + 1 = 7.
         */
        @Override
        public int getCount() {
            int count = orderFormItems.size();

            if (!isClassSummary && !readOnlyMode)
                count++;

            if (membersCanCreate) {
                count += memberEnteredItems.size();
                if (memberEnteredItems.size() < MAX_MEMBER_ENTERED_ORDER_FORM_ITEMS)
                    count++;
            }

            return count;
        }

        /**
         * Uses the same position arithmetic as getItemViewType and returns the row's text. The
         * cannot-order row returns its fixed label.
         */
        @Override
        public String getItem(int position) {
            String itemText;

            if (predeterminedItems && position < orderFormItems.size())
                itemText = orderFormItems.get(position).itemText;
            else if (!isClassSummary && !readOnlyMode && position == orderFormItems.size())
                itemText = "I cannot/prefer not to Order";
            else {
                position -= orderFormItems.size();
                if (!isClassSummary && !readOnlyMode)
                    position--;

                itemText = memberEnteredItems.get(position).itemText;
            }

            return itemText;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            int type = getItemViewType(position);

            if (convertView == null) {
                viewHolder = new ViewHolder();

                switch (type) {
                    case TYPE_MEMBER_ENTERED_ITEM:
                        convertView = inflater.inflate(R.layout.listrow_orderform_member_item, parent, false);
                        viewHolder.itemText = (EditText) convertView.findViewById(R.id.editTextItemText);
                        viewHolder.price = (EditText) convertView.findViewById(R.id.editTextPrice);
                        viewHolder.quantity = (EditText) convertView.findViewById(R.id.editTextQuantity);
                        viewHolder.details = (EditText) convertView.findViewById(R.id.editTextDetails);
                        viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);

                        viewHolder.quantityTextChangedListener = new TextChangedListener();
                        viewHolder.quantityTextChangedListener.editTextType = TEXT_WATCHER_TYPE_QUANTITY;
                        viewHolder.quantityTextChangedListener.type = TYPE_MEMBER_ENTERED_ITEM;
                        viewHolder.quantity.addTextChangedListener(viewHolder.quantityTextChangedListener);

                        viewHolder.detailsTextChangedListener = new TextChangedListener();
                        viewHolder.detailsTextChangedListener.editTextType = TEXT_WATCHER_TYPE_DETAILS;
                        viewHolder.detailsTextChangedListener.type = TYPE_MEMBER_ENTERED_ITEM;
                        viewHolder.details.addTextChangedListener(viewHolder.detailsTextChangedListener);

                        viewHolder.priceTextChangedListener = new TextChangedListener();
                        viewHolder.priceTextChangedListener.editTextType = TEXT_WATCHER_TYPE_PRICE;
                        viewHolder.priceTextChangedListener.type = TYPE_MEMBER_ENTERED_ITEM;
                        viewHolder.price.addTextChangedListener(viewHolder.priceTextChangedListener);

                        viewHolder.itemTextChangedListener = new TextChangedListener();
                        viewHolder.itemTextChangedListener.editTextType = TEXT_WATCHER_TYPE_ITEM_TEXT;
                        viewHolder.itemTextChangedListener.type = TYPE_MEMBER_ENTERED_ITEM;
                        viewHolder.itemText.addTextChangedListener(viewHolder.itemTextChangedListener);

                        break;
                    case TYPE_PREDETERMINED_ITEM:
                        convertView = inflater.inflate(R.layout.listrow_orderform_item_display, parent, false);
                        viewHolder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
                        viewHolder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
                        viewHolder.summary = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);

                        viewHolder.textViewQuantity = (TextView) convertView.findViewById(R.id.textViewQuantity);
                        viewHolder.quantity = (EditText) convertView.findViewById(R.id.editTextQuantity);

                        viewHolder.sectionPrice = (RelativeLayout)convertView.findViewById(R.id.sectionPrice);
                        viewHolder.textViewPrice = (TextView)convertView.findViewById(R.id.textViewPrice);

                        viewHolder.details = (EditText) convertView.findViewById(R.id.editTextDetails);
                        viewHolder.quantityDisplay = (TextView) convertView.findViewById(R.id.textViewQuantityDisplay);
                        viewHolder.detailsDisplay = (TextView) convertView.findViewById(R.id.textViewDetailsDisplay);

                        viewHolder.quantityTextChangedListener = new TextChangedListener();
                        viewHolder.quantityTextChangedListener.editTextType = TEXT_WATCHER_TYPE_QUANTITY;
                        viewHolder.quantityTextChangedListener.type = TYPE_PREDETERMINED_ITEM;
                        viewHolder.quantity.addTextChangedListener(viewHolder.quantityTextChangedListener);

                        viewHolder.detailsTextChangedListener = new TextChangedListener();
                        viewHolder.detailsTextChangedListener.editTextType = TEXT_WATCHER_TYPE_DETAILS;
                        viewHolder.detailsTextChangedListener.type = TYPE_PREDETERMINED_ITEM;
                        viewHolder.details.addTextChangedListener(viewHolder.detailsTextChangedListener);
                        break;
                    // Reuses the predetermined row layout with every extra hidden once, when the
                    // view is inflated. This row has its own view type, so ListView never hands
                    // the view to a predetermined row, and the hidden parts never need resetting.
                    case TYPE_CANT_ORDER:
                        convertView = inflater.inflate(R.layout.listrow_orderform_item_display, parent, false);
                        viewHolder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
                        viewHolder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
                        convertView.findViewById(R.id.textViewSummaryNumber).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textViewQuantity).setVisibility(View.GONE);
                        convertView.findViewById(R.id.editTextQuantity).setVisibility(View.GONE);
                        convertView.findViewById(R.id.sectionPrice).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textViewPrice).setVisibility(View.GONE);
                        convertView.findViewById(R.id.editTextDetails).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textViewQuantityDisplay).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textViewDetailsDisplay).setVisibility(View.GONE);
                        break;
                    case TYPE_ADD_ITEM:
                    default:
                        convertView = inflater.inflate(R.layout.listrow_add_question, parent, false);

                        ((TextView)convertView.findViewById(R.id.textViewAddItem)).setText("Add another item");

                        viewHolder.actionButton = (ImageButton) convertView.findViewById(R.id.actionButton);
                };

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            if (type == TYPE_PREDETERMINED_ITEM) {
                OrderFormItem orderFormItem = orderFormItems.get(position);

                viewHolder.textViewItemText.setText(orderFormItem.itemText);

                if (orderFormItem.displayPrice) {
                    viewHolder.sectionPrice.setVisibility(View.VISIBLE);
                    viewHolder.textViewPrice.setText(orderFormItem.formatPrice());
                }
                else
                    viewHolder.sectionPrice.setVisibility(View.GONE);

                // The watchers are switched off while a recycled row is filled in. Otherwise
                // setText would fire afterTextChanged with the previous row's position and write
                // this item's text into that other item. The new position is set before they are
                // switched back on.
                viewHolder.quantityTextChangedListener.active = false;
                viewHolder.detailsTextChangedListener.active = false;

                viewHolder.quantity.setText(orderFormItem.itemQuantity);
                viewHolder.details.setText(orderFormItem.itemDetails);

                viewHolder.quantityTextChangedListener.position = position;
                viewHolder.detailsTextChangedListener.position = position;

                viewHolder.quantityTextChangedListener.active = true;
                viewHolder.detailsTextChangedListener.active = true;

                if (isClassSummary) {
                    viewHolder.summary.setVisibility(View.VISIBLE);
                    viewHolder.selectItem.setVisibility(View.GONE);
                    viewHolder.details.setVisibility(View.GONE);
                    viewHolder.quantity.setVisibility(View.GONE);
                    viewHolder.textViewQuantity.setVisibility(View.GONE);
                    viewHolder.summary.setText(orderFormItem.itemSummary);
                } else {
                    viewHolder.summary.setVisibility(View.GONE);
                    viewHolder.selectItem.setVisibility(View.VISIBLE);
                    viewHolder.textViewQuantity.setVisibility(View.VISIBLE);

                    if (orderFormItem.itemSelected) {
                        viewHolder.selectItem.setChecked(true);
                        viewHolder.details.setVisibility(View.VISIBLE);
                    }
                    else {
                        viewHolder.selectItem.setChecked(false);
                        viewHolder.details.setVisibility(View.GONE);

                        if (readOnlyMode) {
                            viewHolder.selectItem.setVisibility(View.GONE);
                            viewHolder.textViewQuantity.setVisibility(View.GONE);
                        }
                    }

                    // Read-only rows show quantity and details as plain text instead of edit
                    // fields. The details line appears only when there is text.
                    if (readOnlyMode) {
                        viewHolder.selectItem.setEnabled(false);

                        viewHolder.quantity.setVisibility(View.GONE);
                        viewHolder.details.setVisibility(View.GONE);

                        viewHolder.quantityDisplay.setVisibility(View.VISIBLE);
                        viewHolder.quantityDisplay.setText(orderFormItem.itemQuantity);

                        if ((orderFormItem.itemDetails.length() > 0)) {
                            viewHolder.detailsDisplay.setVisibility(View.VISIBLE);
                            viewHolder.detailsDisplay.setText("Details: " + orderFormItem.itemDetails);
                        }
                        else
                            viewHolder.detailsDisplay.setVisibility(View.GONE);
                    }
                    else {
                        // The listener is replaced on every bind so the captured position matches
                        // the row this recycled view now shows.
                        viewHolder.selectItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                orderFormItems.get(position).itemSelected = !orderFormItems.get(position).itemSelected;

                                // If item is selected automatically turn off noneSelected
                                if (orderFormItems.get(position).itemSelected)
                                    noneSelected = false;

                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else if (type == TYPE_CANT_ORDER) {
                viewHolder.textViewItemText.setText("I cannot/prefer not to Order");
                viewHolder.selectItem.setChecked(noneSelected);

                // Tapping the cannot-order row always clears every predetermined selection and
                // removes all member items, whether it is being turned on or off. Selecting a
                // predetermined item or adding a member row turns the choice off again.
                viewHolder.selectItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        noneSelected = !noneSelected;

                        // Get rid of any selected predetermined items
                        for (OrderFormItem orderFormItem : orderFormItems)
                            orderFormItem.itemSelected = false;

                        // Get rid of all member entered items
                        memberEnteredItems.clear();

                        notifyDataSetChanged();
                    }
                });
            } else if (type == TYPE_MEMBER_ENTERED_ITEM) {
                // Member index is the position minus the predetermined rows, minus one more when
                // the cannot-order row is present. Example: 3 items in editable mode, position 5
                // gives index 1.
                final int adjustedPosition = position - orderFormItems.size()
                        - (!isClassSummary && !readOnlyMode ? 1 : 0);

                OrderFormItem orderFormItem = memberEnteredItems.get(adjustedPosition);

                // Same ordering as for predetermined rows: switch off, fill, move to the new
                // index, switch on. This keeps setText from writing into the wrong member item.
                viewHolder.quantityTextChangedListener.active = false;
                viewHolder.detailsTextChangedListener.active = false;
                viewHolder.itemTextChangedListener.active = false;
                viewHolder.priceTextChangedListener.active = false;

                viewHolder.quantity.setText(orderFormItem.itemQuantity);
                viewHolder.details.setText(orderFormItem.itemDetails);
                viewHolder.itemText.setText(orderFormItem.itemText);
                viewHolder.price.setText(orderFormItem.itemPrice);

                viewHolder.quantityTextChangedListener.position = adjustedPosition;
                viewHolder.detailsTextChangedListener.position = adjustedPosition;
                viewHolder.itemTextChangedListener.position = adjustedPosition;
                viewHolder.priceTextChangedListener.position = adjustedPosition;

                viewHolder.quantityTextChangedListener.active = true;
                viewHolder.detailsTextChangedListener.active = true;
                viewHolder.itemTextChangedListener.active = true;
                viewHolder.priceTextChangedListener.active = true;

                viewHolder.details.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                        boolean handled = false;

                        // Pressing Done in the details field of the last member row adds another
                        // row, up to the limit. Any other case returns false so the key keeps its
                        // default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE && adjustedPosition == memberEnteredItems.size() - 1 &&
                            memberEnteredItems.size() < MAX_MEMBER_ENTERED_ORDER_FORM_ITEMS) {
                            addItem();
                            handled = true;
                        }

                        return handled;
                    }
                });

                // The row's member index travels on the button tag, so delete removes the row
                // shown at the last bind.
                viewHolder.actionButton.setTag(adjustedPosition);
                viewHolder.actionButton.setVisibility(View.VISIBLE);

                viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Integer index = (Integer) v.getTag();
                        deleteItem(index);
                    }
                });

                // A row added by addItem gets focus on its item text at its first bind only; the
                // marker is then cleared.
                if (newPositionAdded == adjustedPosition) {
                    viewHolder.itemText.requestFocus();
                    newPositionAdded = -1;
                }
            } else if (type == TYPE_ADD_ITEM) {
                viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addItem();
                    }
                });
            }

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Click positions include the header added in onCreate, so position 0 is the header
            // and item i sits at i + 1. Only class summary rows respond to clicks.
            if (isClassSummary && position > 0) {
                // We've got to subtract off the extra added header position
                final int itemPosition = position - 1;
                final String itemPositionString = String.valueOf(itemPosition);

                final OrderFormItem orderFormItem = orderFormItems.get(itemPosition);

                // itemSummary must parse as an integer. Rows whose count is zero or less do no
                // lookup.
                if (Integer.parseInt(orderFormItem.itemSummary) > 0) {
                    // Respondents are cached by the row index as a string. An empty response is
                    // not cached, so the next tap asks the server again.
                    if (orderRespondantsForItem.containsKey(itemPositionString)) {
                        showOrderRespondantsForItem(itemPositionString, orderFormItem.itemText);
                    }
                    else {
                        // The dialog is kept in ApplicationController.progress and dismissed on
                        // both success and error.
                        ApplicationController.progress = new ProgressDialog(ExActionOrderFormSelectActivity.this);
                        ApplicationController.progress.setMessage("Loading...");
                        ApplicationController.progress.show();

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("msgid", threadID);
                        // Member-created items are looked up by sender id, the others by their
                        // index in the list. That is the same index the summary merge in onCreate
                        // lines up on.
                        if (orderFormItem.memberCreatedItem)
                            params.put("senderid", orderFormItem.senderID);
                        else
                            params.put("item", String.valueOf(itemPosition));

                        CMNetworking cmn = new CMNetworking(ExActionOrderFormSelectActivity.this);
                        cmn.getOrderRespondantsForItem(params, new Response.Listener<Object[]>() {
                            @Override
                            public void onResponse(Object[] rawResponse) {
                                if (ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                ClassMember[] response = (ClassMember[]) rawResponse;

                                if (response.length > 0) {
                                    orderRespondantsForItem.put(itemPositionString, response);
                                    showOrderRespondantsForItem(itemPositionString, orderFormItem.itemText);
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (ApplicationController.progress != null)
                                    ApplicationController.progress.dismiss();

                                CMServiceErrorHelper.showNetworkErrorMsg(ExActionOrderFormSelectActivity.this);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Takes an index into memberEnteredItems, not a list position.
         */
        private void deleteItem(int position) {
            memberEnteredItems.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Appends a blank member row and remembers its index for focusing. Adding a member row
         * clears the cannot-order choice.
         */
        private void addItem() {
            OrderFormItem orderFormItem = new OrderFormItem();
            memberEnteredItems.add(orderFormItem);
            newPositionAdded = memberEnteredItems.size() - 1;

            // If we are looking for member added items we can't be selecting cant order items
            // as well!
            if (noneSelected)
                noneSelected = false;

            notifyDataSetChanged();
            // getCount excludes the header, so with the header in front, the last row's list
            // position equals getCount(), and this scrolls to the end. Example: 7 adapter rows
            // plus the header make 8 list rows, and the last is at position 7.
            orderFormList.setSelection(getCount());
        }

        public ArrayList<OrderFormItem> getOrderFormItems() {
            return orderFormItems;
        }

        public ArrayList<OrderFormItem> getMemberEnteredItems() {
            return memberEnteredItems;
        }

        private class ViewHolder {
            EditText itemText;
            EditText price;
            EditText quantity;
            EditText details;
            TextView textViewItemText;
            TextView textViewQuantity;
            TextView textViewPrice;
            TextView quantityDisplay;
            TextView detailsDisplay;
            TextView summary;
            RelativeLayout sectionPrice;
            ImageButton actionButton;
            CheckBox selectItem;
            TextChangedListener quantityTextChangedListener;
            TextChangedListener detailsTextChangedListener;
            TextChangedListener priceTextChangedListener;
            TextChangedListener itemTextChangedListener;
        }

        /**
         * Writes each edit straight into the item at position, in the list that matches type.
         * Edits are ignored while active is false. type and editTextType are fixed when the row is
         * inflated; position is set on every bind.
         */
        private class TextChangedListener implements TextWatcher {
            public int position;
            public int type;
            public int editTextType;
            public boolean active;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (active) {
                    if (type == TYPE_PREDETERMINED_ITEM) {
                        if (editTextType == TEXT_WATCHER_TYPE_QUANTITY)
                            orderFormItems.get(position).itemQuantity = s.toString();
                        else if (editTextType == TEXT_WATCHER_TYPE_DETAILS)
                            orderFormItems.get(position).itemDetails = s.toString();
                    } else if (type == TYPE_MEMBER_ENTERED_ITEM) {
                        if (editTextType == TEXT_WATCHER_TYPE_ITEM_TEXT)
                            memberEnteredItems.get(position).itemText = s.toString();
                        else if (editTextType == TEXT_WATCHER_TYPE_PRICE)
                            memberEnteredItems.get(position).itemPrice = s.toString();
                        else if (editTextType == TEXT_WATCHER_TYPE_QUANTITY)
                            memberEnteredItems.get(position).itemQuantity = s.toString();
                        else if (editTextType == TEXT_WATCHER_TYPE_DETAILS)
                            memberEnteredItems.get(position).itemDetails = s.toString();
                    }
                }
            }
        }
    }
}
