/*
 * Lets the user edit a list of strings passed in as "dataArr" and returns the edited list as a
 * String array under "result" with RESULT_OK. The "msgtype" extra changes the title and icon (8
 * for survey choices, 5 for donation items) and turns on a two-entry minimum for type 8. Rows are
 * shown by MessageItemAdapter. On save, the adapter's items are checked for blank entries,
 * duplicates and the survey minimum before the result is set.
 */
package com.bralara.classmessenger.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageItemAdapter;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ActionItemSelectionActivity extends BaseActivity
{
    private final String TAG = "ActionItemSelectionActivity";
    /**
     * -9 is used when no "msgtype" extra is given, so neither label change nor the two-choice rule
     * applies.
     */
    int msgType = -9;
    private List<String> dataArr;
    MessageItemAdapter customAdapter;
    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_item_selection);

        customActionBar(R.layout.abs_save);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        Bundle extras = getIntent().getExtras();
        // If the extra is missing, an empty list is used so the adapter still gets a list.
        dataArr = extras.getStringArrayList("dataArr");
        if(dataArr == null)
            dataArr = new ArrayList<String>();
        if(extras.containsKey("msgtype")) msgType = extras.getInt("msgtype");
        //change labels
        if (msgType == 8)
        {
            ((TextView) findViewById(R.id.title)).setText("Survey Choices");
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.actionsmenu_survey);
        }
        if (msgType == 5)
        {
            ((TextView) findViewById(R.id.title)).setText("Donation Items Needed");
            ((ImageView) findViewById(R.id.icon)).setImageResource(R.drawable.actionsmenu_donate);
        }

        //set up table
        mListView = (ListView) findViewById(R.id.listView);

        customAdapter = new MessageItemAdapter(this, dataArr, msgType);
        mListView.setAdapter(customAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        // The save button is part of the custom action bar, so its listener is attached when the
        // options menu is created.
        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                List<String> list = new ArrayList<String>();

                // Text is read from the adapter's items, which each row keeps up to date as it is
                // typed, so rows scrolled off screen count too.
                for (String itemText : customAdapter.getItems())
                {
                    // A single blank entry rejects the whole save. For example, ["Pens", ""] shows
                    // this toast, and nothing is returned.
                    if(itemText.isEmpty())
                    {
                        HelpUtils.showToast("Please enter at least one item", ActionItemSelectionActivity.this);
                        return;
                    }

                    list.add(itemText);
                }

                //remove empty entries from list
                list.removeAll(Arrays.asList("", null));

                //check for duplicates
                HashSet<String> testSet = new HashSet<String>(list);
                // A smaller set means at least one repeated entry. For example,
                // ["Pens","Paper","Pens"] gives a set of 2 against a list of 3. The match is
                // exact, so "Pens" and "pens" both pass.
                if (testSet.size() != list.size())
                {
                    HelpUtils.showToast("Please remove the duplicate item", ActionItemSelectionActivity.this);
                    return;
                }

                // Only surveys need at least two entries. Other types accept a single item.
                if(list.size() < 2 && msgType == 8)
                {
                    HelpUtils.showToast("Please enter at least two choices ", ActionItemSelectionActivity.this);
                    return;
                }

                Log.d(TAG, "created list:" + list.toString());
                // An empty array argument lets toArray size the result. The caller reads it back
                // with getStringArrayExtra.
                String[] arr = list.toArray(new String[0]);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", arr);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        return true;
    }
}
