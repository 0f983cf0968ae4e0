package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.util.CMNetworking;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows sent, read and unread counts for one message, loaded from the server. Tapping a row opens
 * ReadReceiptDetailActivity with that row's members.
 */
public class ReadReceiptSummaryActivity extends BaseActivity{
	
	private ArrayList<Pair<String,String>> summaryRows;
	// Log cat TAG 
	private static final String TAG = "ReadReceiptSummary";

	private static final String RECIPIENT_TYPE_READ = "read";
	private static final String RECIPIENT_TYPE_UNREAD = "unread";

	/**
	 * These indices must match the order rows are added in onCreate and the icon order in the
	 * adapter's switch.
	 */
	private static final int SENT_INDEX = 0;
	private static final int READ_INDEX = 1;
	private static final int UNREAD_INDEX = 2;

	//store recipients
	private ArrayList<ClassMember> readRecipients;
	private ArrayList<ClassMember> unreadRecipients;
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//log on crashlytics
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ReadReceiptSummary");

		setContentView(R.layout.activity_ex_action_orderform_new);
		
		customActionBar(R.layout.abs_more);
		
		readRecipients = new ArrayList<ClassMember>();
		unreadRecipients = new ArrayList<ClassMember>();
		
		String messageID   = this.getIntent().getStringExtra("com.bralara.classmessenger.message_id");
		final ListView lv = (ListView)findViewById(R.id.messageOptions);
		TextView tv = (TextView) findViewById(R.id.title);
		ImageView iv = (ImageView) findViewById(R.id.icon);

		tv.setText(R.string.title_activity_read_receipt_summary);
		iv.setImageResource(R.drawable.member_blk);

		summaryRows = new ArrayList<Pair <String, String>>();
		// "None" stays until a response arrives, and stays for Read or Unread when that list comes
		// back empty.
		Pair<String,String> pair = new Pair<String,String>("Sent", "None");
		summaryRows.add(pair);
		
		pair = new Pair<String,String>("Read", "None");
		summaryRows.add(pair);
		
		pair = new Pair<String,String>("Unread", "None");
		summaryRows.add(pair);
		
		
		final ReadReceiptSummaryAdapter adapter =  new ReadReceiptSummaryAdapter();
		lv.setAdapter(adapter);
		
        // Listening to ListView item click
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				Intent intent = new Intent(ReadReceiptSummaryActivity.this,
						ReadReceiptDetailActivity.class);

				// The Sent row always opens, even before data arrives or with zero recipients. Its
				// list is rebuilt on each tap as read members followed by unread ones.
				if (position == SENT_INDEX){
					intent.putExtra("com.bralara.classmessenger.title", "Sent");
					ArrayList<ClassMember> sentRecipients = new ArrayList<ClassMember>();
					sentRecipients.addAll(readRecipients);
					sentRecipients.addAll(unreadRecipients);
					intent.putParcelableArrayListExtra(
					"com.bralara.classmessenger.class_members", sentRecipients);
					startActivity(intent);
	            	pushView();

				} 

				else if (position == READ_INDEX && readRecipients.size() > 0){
					intent.putExtra("com.bralara.classmessenger.title", "Read");
					intent.putParcelableArrayListExtra(
						"com.bralara.classmessenger.class_members", readRecipients);
					startActivity(intent);
	            	pushView();

				} 

				else if (position == UNREAD_INDEX && unreadRecipients.size() > 0){
					intent.putExtra("com.bralara.classmessenger.title", "Unread");
					intent.putParcelableArrayListExtra(
						"com.bralara.classmessenger.class_members", unreadRecipients);
					startActivity(intent);
	            	pushView();

				} 

			}
        });
        
		// Uses the shared ApplicationController.progress field, so the callbacks below dismiss
		// whatever dialog is stored there.
		ApplicationController.progress = new ProgressDialog(this);
		ApplicationController.progress.setMessage("Loading Recipients...");
		ApplicationController.progress.show();
        
		//Hashmap params
		final HashMap<String,String> params = new HashMap<String,String>();
		params.put("msgid", messageID);
		
		final CMNetworking cmn = new CMNetworking(ReadReceiptSummaryActivity.this);
		cmn.getRecipientList(params, new Listener<String>() {
	      @Override
	      public void onResponse(String response) {
	    	  //dismiss dialog
				if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

	    	  try {
	    		  JSONObject responseDataJSON = new JSONObject(response);
	    		  
					// An "error" key takes precedence, and the rows keep their "None" values.
					if (responseDataJSON.has("error")){
						CMServiceErrorHelper.showAPIErrorMsg( responseDataJSON.getString("error"),ReadReceiptSummaryActivity.this);
					} else {
						//parse data for both read and unread
						parseRecipientData(responseDataJSON, RECIPIENT_TYPE_READ);
						parseRecipientData(responseDataJSON, RECIPIENT_TYPE_UNREAD);
						
						//add to the summary row
						Pair<String, String> pair = new Pair<String, String>("Sent", 
								String.valueOf(readRecipients.size() + unreadRecipients.size()));
						summaryRows.set(SENT_INDEX, pair);
						if (readRecipients.size() > 0) {
							pair = new Pair<String, String>("Read", String.valueOf( readRecipients.size()));
							summaryRows.set(READ_INDEX, pair);
						}
						
						if (unreadRecipients.size() > 0) {
							pair = new Pair<String, String>("Unread", String.valueOf( unreadRecipients.size()));
							summaryRows.set(UNREAD_INDEX,  pair);
						}
						
						// summaryRows backs the adapter directly, so this redraws the rows with
						// the new values.
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					
				}

	    	  
	      }


	    }, new ErrorListener() {
	      @Override
	      public void onErrorResponse(VolleyError error) {
				if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

	    	  Log.d(TAG,"getRecipientList got error:" + error.getMessage());
	    	  
	      }
	    });
		
		
	}
	
	/**
	 * parse recipient data for both read and unread
	 * 
	 * @param responseDataJSON
	 * @param recipientType
	 */
	private void parseRecipientData(JSONObject responseDataJSON, String recipientType){


			try {

				//read recipients
				JSONArray recipientArrayJSON ;
				
				if (responseDataJSON.has(recipientType)){
					recipientArrayJSON = responseDataJSON.getJSONArray(recipientType);

					//parse the data
					for (int i = 0; i < recipientArrayJSON.length(); i++) {
						JSONObject recipientJSON = recipientArrayJSON.getJSONObject(i);
						// Each org.json object is turned back into text and re-parsed as a Gson
						// tree, so Gson can map it onto ClassMember.
						JsonElement mJson =  new JsonParser().parse(recipientJSON.toString());
						Gson gson = new Gson();
						ClassMember member =  gson.fromJson(mJson, ClassMember.class);
						
						if (recipientType.equals(RECIPIENT_TYPE_READ)){
							readRecipients.add(member);
						} else if (recipientType.equals(RECIPIENT_TYPE_UNREAD)){
							unreadRecipients.add(member);
						}

						}

				}


			} catch (JSONException e) {

			}
			
	}


	
	/**
	 * Backed by the same summaryRows list, so summaryRows.set in the response handler is shown
	 * after notifyDataSetChanged.
	 */
	private class ReadReceiptSummaryAdapter extends ArrayAdapter<Pair<String,String> >{

		ReadReceiptSummaryAdapter(){
			super(ReadReceiptSummaryActivity.this, R.layout.listrow_message_options, summaryRows);			
		}

		@Override
		 public View getView(int position, View convertView, ViewGroup parent)
		 {
			 View row = convertView;

			 // Reuses a recycled row when one is given; only a new row is inflated.
			 if(convertView == null)
			 {
				 // Create a new view
				 LayoutInflater inflater = getLayoutInflater();
			      row = inflater.inflate(R.layout.listrow_message_options, parent, false);
			 }
			 
			//get the summary row data
			 Pair<String,String> pair = getItem(position); 
			 TextView tv = (TextView) row.findViewById(R.id.messageOptionLabel);
			 tv.setText(pair.first);
			 
			 tv = (TextView) row.findViewById(R.id.messageOptionDetail);
			 tv.setText(pair.second);
			 ImageView iv = (ImageView) row.findViewById(R.id.imageView);

			 //use different icon for each row
			 iv.setVisibility(View.VISIBLE);

			 // The icon follows the position, so it relies on the SENT/READ/UNREAD index order.
			 switch (position) {
				 case 0:
				     iv.setImageResource(R.drawable.icon_plane);
				     break;
				 case 1:
					 iv.setImageResource(R.drawable.icon_face_smile);
				     break;
					 case 2:
						 iv.setImageResource(R.drawable.icon_face_frown);
						 break;
				 case 3:
					 iv.setImageResource(R.drawable.icon_face_meh);
					 break;
				 default:
					 break;
			 }
			
			 return row;
	    }
		
		
	}




}
