/*
 * Shows an order-form message to a member and lets them place, review, change, save or delete
 * their order. onCreate loads the items from message.items, either as this member's sent order
 * split by JsonUtil into selections and member-entered items, or as the sender's bare definitions
 * for a fresh reply. setMessageData adds the class summary and, for a sent response, merges the
 * sender's definitions with the stored selections and snapshots them. The select screen shows the
 * items and returns new lists only when opened in editing mode, while editingModeDisabled rolls
 * the lists back to the snapshots. Save and delete call CMNetworking and, on success, open
 * MessageActivity and close this screen.
 */
package com.bralara.classmessenger.ui.ex_orderform;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.JsonUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionOrderFormReplyActivity extends ExActionReplyActivity {
    /**
     * Same pattern as the new-message screen: set in onCreate, cleared in onDestroy only if it
     * still points to this instance.
     */
    private static ExActionOrderFormReplyActivity instance;
    private final String TAG = "ExActionOrderFormReply";
    /**
     * orderFormItems holds the sender's items with this member's selections, orderFormSummary the
     * class-wide totals built in setMessageData, and memberEnteredItems the items this member
     * typed in.
     */
    private ArrayList<OrderFormItem> orderFormItems, orderFormSummary, memberEnteredItems;
    /**
     * Snapshots taken when a sent response is opened; editingModeDisabled copies them back to
     * discard changes made in editing mode.
     */
    private ArrayList<OrderFormItem> originalOrderFormItems, originalMemberEnteredItems;
    /**
     * noneSelected comes back from the select screen and drives the default message text;
     * membersCanCreate is read from the action settings in setMessageData.
     */
    private boolean membersCanCreate, noneSelected;
    TextView orderFormItemsTextDetail;
    private static final int REQUEST_COMPLETE_ORDER_FORM = 1;

    public static ExActionOrderFormReplyActivity getInstance() {
        return instance;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Uses the survey reply layout; its shared view ids are relabelled below for an order
        // form.
        contentView = R.layout.activity_ex_action_survey_reply;
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        instance = this;

        orderFormItems = new ArrayList<>();
        orderFormSummary = new ArrayList<>();
        memberEnteredItems = new ArrayList<>();
        noneSelected = false;

        TextView title = (TextView)findViewById(R.id.title);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView orderFormItemsText = (TextView)findViewById(R.id.textViewCompleteAction);
        orderFormItemsTextDetail = (TextView)findViewById(R.id.textViewCompleteActionDetail);
        TextView classSummaryText = (TextView)findViewById(R.id.textViewClassSummary);
        Button saveButton = (Button)findViewById(R.id.buttonSave);
        Button deleteResponseButton = (Button)findViewById(R.id.buttonDeleteResponse);

        icon.setImageResource(R.drawable.actionsmenu_orderform);

        // For a sent response, message.items holds this member's order, which JsonUtil splits into
        // selections on the sender's items and member-entered items; only the member-entered
        // snapshot is taken here, while the item snapshot waits for the merge in setMessageData.
        if (editingSentResponse) {
            title.setText("Order Form Response");

            JsonUtil.parseJSONOrderFormItemsOrdered(message.items, orderFormItems, memberEnteredItems);

            originalMemberEnteredItems = new ArrayList<>(memberEnteredItems);
        }
        else {
            title.setText(R.string.title_activity_ex_action_orderform_reply);

            // For a fresh reply, message.items holds the sender's item definitions, parsed with no
            // selections; a JSON error keeps whatever was parsed before it.
            try {
                JSONArray orderFormItemsJSON = new JSONArray(message.items);
                for (int i = 0; i < orderFormItemsJSON.length(); i++) {
                    JSONObject orderFormItemJSON = orderFormItemsJSON.getJSONObject(i);
                    OrderFormItem orderFormItem = new OrderFormItem(orderFormItemJSON, false);
                    orderFormItems.add(orderFormItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        orderFormItemsText.setText("Order Form");
        orderFormItemsTextDetail.setText("See Items");

        orderFormItemsTextDetail.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blocked requester gets only a toast and the select screen is not opened.
                if (requesterIsBlocked)
                    HelpUtils.showToast("This person is not accepting incoming messages right now.", ExActionOrderFormReplyActivity.this);
                else {
                    Intent intent = new Intent(ExActionOrderFormReplyActivity.this, ExActionOrderFormSelectActivity.class);
                    intent.putExtra("message", message);
                    intent.putExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
                    intent.putExtra("com.bralara.classmessenger.class_summary", orderFormSummary);
                    intent.putExtra("com.bralara.classmessenger.member_created_items", memberEnteredItems);
                    intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                    // Three modes differ by these flags: a fresh reply sends both false, a sent
                    // response in editing mode asks for a return intent, and a sent response
                    // outside editing mode opens read-only.
                    intent.putExtra("com.bralara.classmessenger.return_intent", editingSentResponse && editingMode);
                    intent.putExtra("com.bralara.classmessenger.read_only_mode", editingSentResponse && !editingMode);
                    intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
                    // True when the sender defined at least one item, so a form that only allows
                    // member-entered items sends false.
                    intent.putExtra("com.bralara.classmessenger.predetermined_items", orderFormItems.size() > 0);
                    // Only the editing-mode path waits for a result, read in onActivityResult
                    // under REQUEST_COMPLETE_ORDER_FORM; the other paths just show the list.
                    if (editingSentResponse && editingMode) {
                        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
                        startActivityForResult(intent, REQUEST_COMPLETE_ORDER_FORM);
                    }
                    else
                        startActivity(intent);
                    pushView();
                }
            }
        });

        classSummaryText.setOnClickListener(new TextView.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExActionOrderFormReplyActivity.this, ExActionOrderFormSelectActivity.class);
                intent.putExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
                intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
                intent.putExtra("com.bralara.classmessenger.class_summary", orderFormSummary);
                // The class summary view always marks items as predetermined and passes the root
                // message id as the thread id; it sends no member-entered items or selection
                // state.
                intent.putExtra("com.bralara.classmessenger.is_class_summary", true);
                intent.putExtra("com.bralara.classmessenger.predetermined_items", true);

                intent.putExtra("com.bralara.classmessenger.thread_id", message.rootmsgid);
                startActivity(intent);
                pushView();
            }
        });

        saveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is kept in a static on ApplicationController so both callbacks can
                // dismiss it; each checks for null first.
                ApplicationController.progress = new ProgressDialog(ExActionOrderFormReplyActivity.this);
                ApplicationController.progress.setMessage("Updating order form response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<>();
                // Saving sends the root message id, whereas deleting a response sends
                // message.msgid.
                params.put("msgid", message.rootmsgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);

                String messageBody = messageContentEdit.getText().toString().trim();
                // When the member chose not to order and left the text empty, a fixed sentence is
                // sent as the body; any typed text is sent as it is.
                if (noneSelected && messageBody.length() == 0)
                    messageBody = "I cannot/prefer not to Order.";

                params.put("msgbody", messageBody);
                // Both lists are serialized together into one items JSON string.
                params.put("items", JsonUtil.getJSONObjectFromOrderedItems(orderFormItems, memberEnteredItems).toString());
                CMNetworking cmn = new CMNetworking(ExActionOrderFormReplyActivity.this);
                cmn.respondToOrderAction(params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String rawResponse) {
                            if (ApplicationController.progress != null)
                                ApplicationController.progress.dismiss();

                            // A JSON reply with an error key shows the service message and keeps
                            // the screen open; a reply that is not a JSON object falls through to
                            // the success path.
                            try {
                                JSONObject jsonResponse = new JSONObject(rawResponse);
                                if (jsonResponse.has("error")) {
                                    CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionOrderFormReplyActivity.this);
                                    return;
                                }
                            } catch (JSONException e) {
                            }

                            // On success the message list opens, then the action message screen,
                            // if one is live, and this screen are both finished.
                            Intent intent = new Intent(ExActionOrderFormReplyActivity.this, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                            startActivity(intent);

                            if (ActionMessageActivity.getInstance() != null)
                                ActionMessageActivity.getInstance().finish();

                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A network failure logs the error, closes the dialog and shows a
                            // generic message, leaving the form as it was so the member can try
                            // again.
                            Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                            VolleyLog.e(TAG, "error from respondToOrderAction: " + error.getMessage());
                            if (ApplicationController.progress != null)
                                ApplicationController.progress.dismiss();

                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionOrderFormReplyActivity.this);
                        }
                    }
                );
            }
        });

        deleteResponseButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting follows the same dialog, error and navigation steps as saving, but
                // sends only the message and sender ids.
                ApplicationController.progress = new ProgressDialog(ExActionOrderFormReplyActivity.this);
                ApplicationController.progress.setMessage("Deleting order form response...");
                ApplicationController.progress.show();

                HashMap<String, String> params = new HashMap<>();
                params.put("msgid", message.msgid);
                params.put("senderid", ApplicationController.getCurClassMember().classmemberid);
                CMNetworking cmn = new CMNetworking(ExActionOrderFormReplyActivity.this);
                cmn.cancelOrderResponse(params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String rawResponse) {
                            if (ApplicationController.progress != null)
                                ApplicationController.progress.dismiss();

                            try {
                                JSONObject jsonResponse = new JSONObject(rawResponse);
                                if (jsonResponse.has("error")) {
                                    CMServiceErrorHelper.showAPIErrorMsg(jsonResponse.getString("error"), ExActionOrderFormReplyActivity.this);
                                    return;
                                }
                            } catch (JSONException e) {
                            }

                            Intent intent = new Intent(ExActionOrderFormReplyActivity.this, MessageActivity.class);
                            intent.putExtra("msg_type", 0);
                            intent.putExtra("classmember_id", ApplicationController.getCurClassMember().classmemberid);
                            startActivity(intent);

                            if (ActionMessageActivity.getInstance() != null)
                                ActionMessageActivity.getInstance().finish();

                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                            VolleyLog.e(TAG, "error from cancelOrderResponse: " + error.getMessage());
                            if (ApplicationController.progress != null)
                                ApplicationController.progress.dismiss();

                            CMServiceErrorHelper.showNetworkErrorMsg(ExActionOrderFormReplyActivity.this);
                        }
                    }
                );
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than OK, such as backing out of the select screen, leave the current
        // selections unchanged.
        if (resultCode != RESULT_OK)
            return;

        if (requestCode == REQUEST_COMPLETE_ORDER_FORM) {
            // The returned lists replace the working ones outright; the snapshots are untouched,
            // so leaving editing mode can still restore them.
            orderFormItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
            memberEnteredItems = data.getParcelableArrayListExtra("com.bralara.classmessenger.member_created_items");
            noneSelected = data.getBooleanExtra("com.bralara.classmessenger.none_selected", false);

            // The default sentence follows noneSelected: choosing none with an empty box fills it
            // in, and later choosing items clears it only if the box still holds exactly that
            // sentence, so custom text is never removed.
            if (noneSelected && messageContentEdit.getText().toString().trim().length() == 0)
                messageContentEdit.setText("I cannot/prefer not to Order.");
            else if (!noneSelected && messageContentEdit.getText().toString().equals("I cannot/prefer not to Order."))
                    messageContentEdit.setText("");
        }
    }

    @Override
    protected void replyButtonClicked() {
        // The comment screen gets the same state as the select screen, including noneSelected.
        Intent intent = new Intent(ExActionOrderFormReplyActivity.this, ExActionOrderFormEnterCommentActivity.class);
        intent.putExtra("message", message);
        intent.putExtra("com.bralara.classmessenger.action_message_items", orderFormItems);
        intent.putExtra("com.bralara.classmessenger.class_summary", orderFormSummary);
        intent.putExtra("com.bralara.classmessenger.member_created_items", memberEnteredItems);
        intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
        intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
        intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);

        startActivity(intent);
        pushView();
    }

    @Override
    protected void editingModeEnabled() {
        orderFormItemsTextDetail.setText("Change Items");
    }

    @Override
    protected void editingModeDisabled() {
        orderFormItemsTextDetail.setText("See Items");

        // New lists are copied from the snapshots, so later replacing or changing the working
        // lists leaves the snapshots intact; the item objects themselves are shared.
        orderFormItems = new ArrayList<>(originalOrderFormItems);
        memberEnteredItems = new ArrayList<>(originalMemberEnteredItems);
    }

    /**
     * Fills the class summary when it is shown and, from the action object, the merged items and
     * the members-can-create flag; one try covers all of it, so a JSON error anywhere stops the
     * remaining parsing without notice.
     */
    @Override
    protected void setMessageData(JSONObject messageData) {
        try {

            // Summary items are positional: each entry in items becomes one OrderFormItem whose
            // itemSummary is its count c as text, or stays unset when c is absent, and custom
            // entries are appended after them. For items [{"c":3},{}] plus one custom entry, the
            // list holds "3", an unset entry, then the custom item.
            if (showClassSummary) {
                JSONObject summaryJSON = new JSONObject(message.summary);
                JSONArray summaryItemsJSON;

                if (summaryJSON.has("items")) {
                    summaryItemsJSON = summaryJSON.getJSONArray("items");
                    for (int i = 0; i < summaryItemsJSON.length(); i++) {
                        OrderFormItem orderFormItem = new OrderFormItem();
                        JSONObject summaryItemJSON = summaryItemsJSON.getJSONObject(i);
                        if (summaryItemJSON.has("c"))
                            orderFormItem.itemSummary = String.valueOf(summaryItemJSON.getInt("c"));

                        orderFormSummary.add(orderFormItem);
                    }
                }

                if (summaryJSON.has("custom")) {
                    JSONArray summaryItemsCustomJSON = summaryJSON.getJSONArray("custom");
                    for (int i = 0; i < summaryItemsCustomJSON.length(); i++) {
                        JSONObject summaryItemCustomJSON = summaryItemsCustomJSON.getJSONObject(i);
                        OrderFormItem orderFormItem = new OrderFormItem(summaryItemCustomJSON, true);

                        orderFormSummary.add(orderFormItem);
                    }
                }
            }

            if (messageData.has("action")) {
                JSONObject actionDataJSON = messageData.getJSONObject("action");
                if (editingSentResponse && actionDataJSON.has("items")) {
                    // Merge the sender's item definitions with this member's existing order
                    JSONArray orderFormItemsJSON = new JSONArray(actionDataJSON.getString("items"));
                    // Each result takes the sender's definition at index i and, if this member had
                    // selected position i, copies its quantity and details; a definition at index
                    // 1 whose stored counterpart was selected with quantity 2 ends selected with
                    // quantity 2. This relies on orderFormItems already holding the member's order
                    // at matching positions from onCreate.
                    for (int i = 0; i < orderFormItemsJSON.length(); i++) {
                        JSONObject orderFormItemJSON = orderFormItemsJSON.getJSONObject(i);
                        OrderFormItem orderFormItem = new OrderFormItem(orderFormItemJSON, false);

                        OrderFormItem orderFormItemOrdered = orderFormItems.get(i);
                        if (orderFormItemOrdered.itemSelected == true) {
                            orderFormItem.itemSelected = true;
                            orderFormItem.itemQuantity = orderFormItemOrdered.itemQuantity;
                            orderFormItem.itemDetails = orderFormItemOrdered.itemDetails;
                        }
                        orderFormItems.set(i, orderFormItem);
                    }

                    // The snapshot is taken after the merge, so editingModeDisabled restores the
                    // merged items.
                    originalOrderFormItems = new ArrayList<>(orderFormItems);
                }

                // Same rule as the new-message screen: membersCanCreate becomes true only when
                // allowuseritems is exactly "on".
                if (actionDataJSON.has("settings")) {
                    JSONObject actionSettingsJSON = new JSONObject(actionDataJSON.getString("settings"));

                    if (actionSettingsJSON.has("allowuseritems"))
                        membersCanCreate = actionSettingsJSON.getString("allowuseritems").equals("on");
                }
            }
        } catch (JSONException e) {
        }
    }
}
