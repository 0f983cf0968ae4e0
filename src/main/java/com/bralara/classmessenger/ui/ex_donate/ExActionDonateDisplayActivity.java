/*
 * Shows a read-only summary of a donation request passed in through the launching intent: its
 * items in a list and its due date and time in a list header. The action bar's send button is
 * relabelled Edit, and its click handler is attached in onCreateOptionsMenu. Confirming the
 * warning dialog returns RESULT_OK and closes the screen, signalling the caller to edit the
 * request.
 */
package com.bralara.classmessenger.ui.ex_donate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.DisplayDonateAdapter;
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExActionDonateDisplayActivity extends BaseActivity{
	private final String TAG = "ExActionDonateDisplayActivity";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Crashlytics.log(android.util.Log.DEBUG,TAG,"onCreate of "+TAG);

		setContentView(R.layout.activity_ex_action_orderform_select);

		customActionBar(R.layout.abs_reply);
		// Both values are read from extras of the intent that started this screen, so the keys
		// must match the ones the sender used.
		ArrayList<DonateItem> itemsList = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
		Date donateDate = (Date) getIntent().getSerializableExtra("com.bralara.classmessenger.donate_date");
		ListView orderFormList = (ListView) findViewById(R.id.listViewOrderForm);
		TextView noItemsMessageTextView = (TextView) findViewById(R.id.textViewNoItemsMessage);
		//ActionBar setup		
		TextView titleTextView = (TextView) findViewById(R.id.title);
		ImageView iconImageView = (ImageView) findViewById(R.id.icon);
		Button replyButton = (Button) findViewById(R.id.sendButton); //this will be the edit button in this case

		View orderFormHeaderView = getLayoutInflater().inflate(R.layout.header_select_order_form,null);
		orderFormList.addHeaderView(orderFormHeaderView);
		// This lookup only succeeds after the header is added to the list, because before that the
		// header view is not in the activity's view hierarchy.
		TextView orderFormDescriptionTextView = (TextView) findViewById(R.id.textViewOrderFormDescription);
		
		titleTextView.setText(this.getResources().getString(R.string.title_activity_ex_action_donate_reply));
		iconImageView.setImageResource(R.drawable.actionsmenu_donate);
		replyButton.setText("Edit");
		noItemsMessageTextView.setText("This Donation Request only accepts custom items"); //only shown when there are no items, see below
		//set up date formatter
		SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMMM d");
		String dateString = dateFormatter.format(donateDate);
		SimpleDateFormat timeFormatter = new SimpleDateFormat("h:mm a");
		String timeString = timeFormatter.format(donateDate);
		orderFormDescriptionTextView.setText("Need items by: "+dateString+" @ "+timeString);


		// The adapter is still attached when the list is empty, so the header with the due date
		// stays visible above the message.
		if(itemsList.size() == 0){ //only display if there are no items
			noItemsMessageTextView.setVisibility(TextView.VISIBLE);
		}

		DisplayDonateAdapter adapter = new DisplayDonateAdapter(itemsList,false,(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		adapter.staticSummaryDisplay = true;
		orderFormList.setAdapter(adapter);

	}



	//wires the edit button instead of populating a menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The listener is attached each time the options menu is created, not in onCreate.
		View editButton = findViewById(R.id.sendButton);
		editButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// A plain TextView is used as the dialog body so the warning can be centred,
				// padded and sized.
				TextView alertTextView = new TextView(ExActionDonateDisplayActivity.this);
				alertTextView.setGravity(Gravity.CENTER);
				alertTextView.setPadding(20,20,20,20);
				alertTextView.setTextSize(16);
				alertTextView.setText("WARNING: editing this Donation Request cancels any responses and requests a new response from all recipients. Do you want to continue?");
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ExActionDonateDisplayActivity.this);
				alertDialog.setView(alertTextView);
				alertDialog.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//tell the caller to edit this request
						setResult(RESULT_OK);
						finish();
					}
				});
				// Cancel only dismisses the dialog, so the screen stays open and no result is set.
				// If the user leaves later, the caller receives the default RESULT_CANCELED.
				alertDialog.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				alertDialog.show();

			}
		});

		// Returning true lets the menu be shown, even though nothing is added to it here.
		return true;
	}
}
