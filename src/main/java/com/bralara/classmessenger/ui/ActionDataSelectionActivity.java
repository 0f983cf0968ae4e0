/*
 * Shows the strings from the intent's "dataArr" extra as a single-choice list, checks the entry
 * equal to the "selected" extra, and returns the chosen string in a "result" extra when the
 * action-bar save button is tapped. A message type of 9 swaps in a reminder title and icon.
 * selectedItem is shared by the initial match, the item-click listener and the save handler.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;

/**
 * Activity that shows the different type of actions a user can take as an action item 
 */
public class ActionDataSelectionActivity extends BaseActivity {
	private static final String TAG = "ActionDataSelectionActivity";

	private String[] dataArr;
	private String selected;
	/**
	 * -1 means no entry of dataArr matched the incoming selection.
	 */
	private int selected_position = -1;
	private ListView mListView;
	private String selectedItem;
	int msgType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionDataSelectionActivity");
		setContentView(R.layout.activity_action_data_selection);
		customActionBar(R.layout.abs_save);
		Bundle extras = getIntent().getExtras();
		dataArr = extras.getStringArray("dataArr");
		selected = extras.getString("selected");
		// Bundle.getInt yields 0 when "msgtype" is absent, so the -1 default above does not
		// survive a missing extra.
		msgType = extras.getInt("msgtype");

		//customize the activity based on msgtype passed out
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView title = (TextView) findViewById(R.id.title);
		if(msgType == 9){
			title.setText("Read Every Day reminder");
			Drawable d = getResources().getDrawable(R.drawable.scholastic_icon_app);
			icon.setImageDrawable(d);
		}

		if(dataArr != null){
			// this is the list that displays the selections
			mListView = (ListView)findViewById(R.id.lvCheckBox);
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setAdapter(new ArrayAdapter<String>
					(this,android.R.layout.simple_list_item_multiple_choice,dataArr));

			// this is initially setting the selection by matching a string passed in.
			for(int i = 0;i<dataArr.length;i++)
			{
				// If the selected string occurs more than once, the loop keeps the last match; a
				// null selected matches nothing.
				if(dataArr[i].equals(selected)){
					selected_position = i;
				}
			}   
			if(selected_position!=-1)
				mListView.setItemChecked(selected_position, true);
			selectedItem = (String) mListView.getItemAtPosition(selected_position);

			// set listener
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> myAdapter, View myView,int myItemInt, long mylng) {
					// Each tap replaces the pending result; the list itself keeps only one row
					// checked because of CHOICE_MODE_SINGLE.
					selectedItem =(String) mListView.getItemAtPosition(myItemInt);
				}
			});
		}		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The save button belongs to the custom action bar set in onCreate, so its listener is
		// attached here. It returns RESULT_OK with selectedItem, which is null when no dataArr was
		// passed.
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "selected result to get back:" + selectedItem);
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",selectedItem);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});     
		return true;
	}
}
