/*
 * Shows who received a message, using a title, an optional SMS note and a parcelable member list
 * passed in the launching intent. The members are grouped and sorted before they fill a
 * divider-free list. The activity implements MessageWithAttachment so that an image-load callback
 * can refresh the list.
 */
package com.bralara.classmessenger.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ContactsListAdapter;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.util.ArrayList;

/**
 * Use to show read receipt details
 *
 */
public class ReadReceiptDetailActivity extends BaseActivity implements MessageWithAttachment {

	// Log cat TAG 
	private static final String TAG = "ReadReceiptDetail";

    /**
     * Kept as a field so setAttachedImg can refresh the rows after onCreate has finished.
     */
    private ContactsListAdapter customAdapter;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//log on crashlytics
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ReadReceiptDetail");

		setContentView(R.layout.activity_read_receipt_detail);
		
		customActionBar(R.layout.abs_more);
		
		Boolean smsOnly;
		String title;
		ArrayList<ClassMember> recipients;
		// Both extras have defaults: the SMS note is off unless the flag is set, and the title is
		// null when absent.
		smsOnly= this.getIntent().getBooleanExtra("com.bralara.classmessenger.sms_only", false);
		title = this.getIntent().getStringExtra("com.bralara.classmessenger.title");
	     recipients =  this.getIntent().getParcelableArrayListExtra(
					"com.bralara.classmessenger.class_members");
	    
	    TextView tv = (TextView) findViewById(R.id.title);
	    TextView smsTv = (TextView) findViewById(R.id.textViewSMSDescription);
	     ListView lv = (ListView)findViewById(R.id.listViewMessageRecipients);
	     tv.setText(title);
	     // The note is only ever made visible here, so its hidden state comes from the layout.
	     if (smsOnly) smsTv.setVisibility(View.VISIBLE);
	     
		//remove divider	 
	     lv.setDivider(null);
	     lv.setDividerHeight(0);

	     // The list is replaced by its grouped and sorted form before it is handed to the adapter,
	     // so the rows appear in that order.
	     recipients = HelpUtils.groupAndSortingMembers(recipients);
	     customAdapter = new ContactsListAdapter(this, R.layout.listrow_member, recipients);

	     lv.setAdapter(customAdapter);

	}
	
	/**
	 * There is no HTML content on this screen, so the web-view callback does nothing.
	 */
	@Override

	public void showInWebView(String htmlPath) {	}
	
	/**
	 * Image has been loaded
	 */
	@Override
	public void setAttachedImg(Bitmap bm, int index) {
		// Redrawing every row lets member rows pick up the newly loaded image; the index is not
		// used.
		customAdapter.notifyDataSetChanged();
	}
	



}
