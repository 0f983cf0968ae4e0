/*
 * Test screen that fills a TableLayout with rows inflated from listrow_message_item_table.
 * refreshTable clears the table and adds three rows whose text fields read "hello test0" through
 * "hello test2". The save button only closes the screen and returns no result.
 */
package com.bralara.classmessenger.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageItemAdapter;

import java.util.ArrayList;

public class ActionItemSelectionTableActivity extends BaseActivity
{
    private final String TAG = "ActionItemSelectionTableActivity";
    private ArrayList<String> dataArr;
    MessageItemAdapter customAdapter;
    TableLayout table;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_item_selection_table);

        customActionBar(R.layout.abs_save);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        table = (TableLayout) findViewById(R.id.myTableLayout);

        //Test loading in a table
        dataArr = new ArrayList<String>();
        dataArr.add("item 1");
        dataArr.add("item 2");

        refreshTable(dataArr);
    }

    private void refreshTable(ArrayList<String> itemsToLoad)
    {
        // The table is emptied first, so each call rebuilds it rather than adding more rows.
        table.removeAllViewsInLayout();

        for (int i = 0; i < 3; ++i)
        {

            Log.d(TAG, "next row:" + i);
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent, so its own layout attributes are not applied
            // by the inflater.
            TableRow tr = (TableRow) vi.inflate(R.layout.listrow_message_item_table, null);

            TextView numTxt = (TextView) tr.findViewById(R.id.numberText);
            EditText itemTxt = (EditText) tr.findViewById(R.id.itemText);
            itemTxt.setText("hello test" + String.valueOf(i));
            ImageView actionBtn = (ImageView) tr.findViewById(R.id.actionButton);

            //add parts to tr
            ViewGroup.LayoutParams fnParams = numTxt.getLayoutParams();
            ViewGroup.LayoutParams vParams = itemTxt.getLayoutParams();
            ViewGroup.LayoutParams bParams = actionBtn.getLayoutParams();

            // The children are detached from the row before being added again, because addView
            // throws for a view that already has a parent.
            tr.removeAllViewsInLayout();
            tr.addView(numTxt, fnParams);
            tr.addView(itemTxt, vParams);
            tr.addView(actionBtn, bParams);

            //add to table
            table.addView(tr, i);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saving just closes the screen, with no result set.
                finish();
            }
        });

        return true;
    }
}
