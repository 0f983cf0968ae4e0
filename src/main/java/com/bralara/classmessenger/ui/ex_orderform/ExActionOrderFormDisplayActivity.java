/*
 * Lists the order form items passed in the launching intent, or shows a no-items message when that
 * list is empty, and offers an Edit action. Edit first shows a dialog warning that editing cancels
 * existing responses and asks all recipients again. Confirming ends the activity with RESULT_OK
 * for the caller to act on, while Cancel only closes the dialog.
 */
package com.bralara.classmessenger.ui.ex_orderform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.DisplayOrderFormAdapter;
import com.bralara.classmessenger.io.model.OrderFormItem;
import com.bralara.classmessenger.ui.BaseActivity;

import java.util.ArrayList;

public class ExActionOrderFormDisplayActivity extends BaseActivity {

    private final String TAG="ExActionOrderFormDisplayActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_ex_action_orderform_select);
        customActionBar(R.layout.abs_reply);

        // The list extra is required, because its size is read below.
        ArrayList<OrderFormItem> orderFormItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");

        ListView listView = (ListView) findViewById(R.id.listViewOrderForm);
        TextView noItemsMessage = (TextView)findViewById(R.id.textViewNoItemsMessage);

        // This screen reuses the order form select layout and the reply action bar, and it
        // replaces their title and button label.
        TextView title = (TextView)findViewById(R.id.title);
        Button sendButton = (Button)findViewById(R.id.sendButton);

        title.setText(getResources().getString(R.string.title_activity_ex_action_orderform_reply));
        sendButton.setText("Edit");

        // With an empty list the no-items text is shown and the list is hidden; the adapter is
        // created only when there are items.
        if(orderFormItems.size() == 0){
            noItemsMessage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }else{
            DisplayOrderFormAdapter displayOrderFormAdapter = new DisplayOrderFormAdapter(orderFormItems, false, (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            listView.setAdapter(displayOrderFormAdapter);
        }

    }

    /**
     * The Edit click handler is attached only once the options menu is created.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A custom TextView gives the warning centred text, padding and a 16sp size in
                // place of the dialog's default message view.
                TextView tv = new TextView(ExActionOrderFormDisplayActivity.this);
                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                tv.setPadding(20, 20, 20, 20);
                tv.setTextSize(16);
                tv.setText("WARNING: editing this Order Form cancels any responses and requests a new response from all recipients. Do you want to continue?");

                AlertDialog.Builder editAlertDialog = new AlertDialog.Builder(ExActionOrderFormDisplayActivity.this);
                editAlertDialog.setView(tv);
                editAlertDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int arg1) {
                                // RESULT_OK tells the caller the user confirmed the edit; no data
                                // intent is attached.
                                setResult(Activity.RESULT_OK);
                                finish();
                            }
                        });
                // Cancel has an empty handler, so the dialog just closes and this screen stays
                // open.
                editAlertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}
                });
                editAlertDialog.show();
            }
        });

        return true;
    }

}
