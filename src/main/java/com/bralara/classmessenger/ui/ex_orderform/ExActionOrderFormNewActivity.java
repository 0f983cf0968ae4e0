/*
 * Builds a new or edited order-form message: the sender writes a welcome text, opens
 * ExActionOrderFormEditItemsActivity to define the item list and whether members may add their own
 * items, then saves. onCreate fills the item list and the members-can-create flag from
 * editingMessageData when an existing message is being edited. The editor screen's result replaces
 * both. The save button, wired in onCreateOptionsMenu, checks them and hands everything to
 * MembersPickerActivity. The item list and flag travel out and back under the same intent extra
 * keys, and row 0 of messageOptions shows whether the list is still to be created or can be
 * edited.
 */
package com.bralara.classmessenger.ui.ex_orderform;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionNewActivity;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionOrderFormNewActivity extends ExActionNewActivity {
    /**
     * This holds the last instance created by onCreate until that instance is destroyed. It stays
     * null until the first onCreate runs.
     */
    private static ExActionOrderFormNewActivity instance;
    private final String TAG = "ExActionOrderFormNew";
    private ArrayList<OrderFormItem> orderFormItems;
    private boolean membersCanCreate;
    /**
     * Serves both as the position of the item-list row in messageOptions and as the request code
     * for the item editor, so actionRowClicked and onActivityResult must keep using this same
     * value.
     */
    private final static int ORDERFORM_ITEM_INDEX = 0;

    /**
     * Gives other screens the live instance, or null before the first onCreate and after that
     * instance is destroyed.
     */
    public static ExActionOrderFormNewActivity getInstance() {
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both values are set before super.onCreate, so any use of them while the parent sets up
        // the screen sees the order-form layout and type; 16 is also the msgtype sent to the
        // members picker on save.
        contentView = R.layout.activity_ex_action_orderform_new;
        messageType = 16;

        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        instance = this;

        orderFormItems = new ArrayList<>();
        membersCanCreate = false;
        textMessageContent.setHint("Enter a short welcome message for your Order Form");

        // When editing, the saved message's items JSON array is parsed entry by entry with the
        // false flag, the same way the reply screen reads a fresh form's definitions.
        if (editingMessage) {
            try {
                JSONArray orderFormItemsJSON = new JSONArray(editingMessageData.items);
                for (int i = 0; i < orderFormItemsJSON.length(); i++) {
                    JSONObject orderFormItemJSON = orderFormItemsJSON.getJSONObject(i);
                    OrderFormItem orderFormItem = new OrderFormItem(orderFormItemJSON, false);
                    orderFormItems.add(orderFormItem);
                }

                // A null or empty settings string is skipped; otherwise the flag turns on only for
                // the exact value "on", and any other value or a missing key leaves it false.
                if (editingMessageData.actionsettings != null && editingMessageData.actionsettings.length() > 0) {
                    JSONObject actionSettingsJSON = new JSONObject(editingMessageData.actionsettings);

                    if (actionSettingsJSON.has("allowuseritems"))
                        membersCanCreate = actionSettingsJSON.getString("allowuseritems").equals("on");
                }
            } catch (JSONException e) {
                // On malformed JSON, items parsed before the failure stay in the list and the flag
                // keeps whatever it held, so the screen still opens.
                e.printStackTrace();
            }
        }

        String itemDetail = "Create";
        // The row reads Create for a fresh message and Edit once anything is defined: editing a
        // message with two items, or with no items but allowuseritems on, both show Edit.
        if (orderFormItems.size() > 0 || membersCanCreate)
            itemDetail = "Edit";

        Pair<String, String> item = new Pair<String, String>("Item List", itemDetail);
        // Replacing the pair at the row index and notifying the adapter refreshes the label shown
        // for that row.
        messageOptions.set(ORDERFORM_ITEM_INDEX, item);
        messageOptionsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance
        // created before this one is destroyed keeps its registration.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled or failed editor result returns early, keeping the items and flag from
        // before the editor opened.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == ORDERFORM_ITEM_INDEX) {
            // Both values are replaced outright by what the editor returns, and the row then shows
            // Edit whatever the returned list holds.
            orderFormItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
            membersCanCreate = data.getBooleanExtra("com.bralara.classmessenger.members_can_create", false);

            Pair<String, String> item = new Pair<String, String>("Item List", "Edit");
            messageOptions.set(ORDERFORM_ITEM_INDEX, item);
            messageOptionsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void actionRowClicked() {
        Intent intent = new Intent(this, ExActionOrderFormEditItemsActivity.class);
        // The current list and flag go out under the same keys onActivityResult reads back, so the
        // editor starts from the present state.
        intent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
        intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
        startActivityForResult(intent, ORDERFORM_ITEM_INDEX);
        pushView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The save handler is attached here, after super.onCreateOptionsMenu, and finds saveButton
        // through the activity's view hierarchy rather than through the menu.
        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View view) {
                                              // Checks run in order and the first failure shows a
                                              // toast and stops: a welcome text that is empty
                                              // after trimming (so "   " fails), then no items
                                              // with members-can-create off, then an RSVP date not
                                              // after the scheduled date.
                                              String messageContent = textMessageContent.getText().toString().trim();
                                              if (messageContent.length() == 0) {
                                                  HelpUtils.showToast("Please enter a welcome message for your Order Form.", ExActionOrderFormNewActivity.this);
                                                  return;
                                              }

                                              if (orderFormItems.size() == 0 && !membersCanCreate) {
                                                  HelpUtils.showToast("Please enter at least one order form item, or allow Members to enter their own items.", ExActionOrderFormNewActivity.this);
                                                  return;
                                              }

                                              if (!validateRSVPandScheduledDate()) {
                                                  HelpUtils.showToast("The RSVP date/time must be AFTER the scheduled date/time.", ExActionOrderFormNewActivity.this);
                                                  return;
                                              }

                                              // Nothing is sent from here: all state, including
                                              // the edit data and original settings, goes to
                                              // MembersPickerActivity, and this screen is not
                                              // finished.
                                              Intent intent = new Intent(ExActionOrderFormNewActivity.this, MembersPickerActivity.class);
                                              intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
                                              intent.putExtra("msgbody", messageContent);
                                              intent.putExtra("attachment", "");
                                              intent.putExtra("msgtype", 16);
                                              intent.putExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
                                              intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
                                              intent.putExtra("com.bralara.classmessenger.rsvp_settings", rsvpSettings);
                                              intent.putExtra("com.bralara.classmessenger.recipient_ids", publishToIds);
                                              intent.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
                                              intent.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
                                              intent.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
                                              intent.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
                                              intent.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
                                              startActivity(intent);
                                          }
                                      }
        );
        return true;
    }
}
