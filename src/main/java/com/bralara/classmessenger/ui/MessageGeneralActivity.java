package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.ServerRequestStr;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.SwipeDismissListViewTouchListener;

import java.util.HashMap;
import java.util.List;

/**
  * An Activity class to show all messages received or sent in a particular group.   
  * 
  *
  */

public class MessageGeneralActivity extends BaseActivity{

	private final String TAG = "MessageGeneralActivity";
	
	/**
	 * List of messages that will be populate under one list.
	 */
	public List<Message> myList; // list of messages representing the entire messages
	private ListView messagelistView;
	int msgType;
	public MessageListAdapter customAdapter;
	int swipedIndex;
	RequestQueue requestQueue;
	String classmemberid;
	
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Setting Crashlytics Log
		Crashlytics.log(Log.DEBUG,TAG,"onCreate of MessageGeneralActivity");
        
      	setContentView(R.layout.message_general_list);
        
        customActionBar(R.layout.abs_normal);
        
      	Bundle b = getIntent().getExtras();
        // This is an unchecked cast of the serialized list. onResume reads its first element.
        myList = (List<Message>) b.getSerializable("messagesInGroup");  
      	classmemberid = b.getString("classmemberid");
      	
      	msgType = b.getInt("msg_type");
      	
      	messagelistView = (ListView) findViewById(R.id.generalMsglistView);
		
      	
      	messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
			public void onItemClick(AdapterView<?> parentView, View view, int index, long id) {                
            	
            	Message curMsg = myList.get(index);
            	
                // readmsg is parsed as an int, and only 0 triggers the read-status update.
                if(Integer.valueOf(curMsg.readmsg) == 0) {
                	// asynch request to set msg as read, remove alert icon, refresh count etc.
                	CMNetworking cmn = new CMNetworking(MessageGeneralActivity.this);
                	cmn.updateMsgReadStatus(curMsg);
                }
                
                Intent messagedetail;
                // Type 9 groups open ScholasticREDMessageActivity instead of the general detail
                // screen.
                if (msgType == 9) {
                	messagedetail = new Intent(getBaseContext(), ScholasticREDMessageActivity.class);
                } else {
                	messagedetail = new Intent(getBaseContext(), MessageDetailActivity.class);
                }
				// MessageDetailActivity reads this object from the "message" extra.
				messagedetail.putExtra("message",myList.get(index));
				startActivity(messagedetail);
				
				pushView();
            }
            
        });  
      	
      	SwipeDismissListViewTouchListener touchListener =
                new SwipeDismissListViewTouchListener(
                        messagelistView,
                        
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            
							@Override
							public boolean canDismiss(int i) {
								return true;
							}
							
                            
							@Override
							public void onDismiss(ListView listView,
									int[] reverseSortedPositions) {
								
								// A swipe never removes a row; it toggles selection. Swiping the
								// selected row clears it, and any other row becomes selected.
								// Positions arrive reverse-sorted, so with several the last one
								// handled wins.
								for(int positions : reverseSortedPositions) {
                            		if(customAdapter.selectedIndex == positions) {
                            			customAdapter.selectedIndex = -1;                                        
                            		} else {   
                            			customAdapter.selectedIndex = positions;
                            		}
                                    customAdapter.notifyDataSetChanged();
                                   
                                }
								
							}
							
							@Override
							public void onDismissSingle(ListView listView, View dismissView,
									int position) {
								
							}
                        });
        messagelistView.setOnTouchListener(touchListener);
        // Setting this scroll listener is required to ensure that during ListView scrolling,
        // we don't look for swipes.
        messagelistView.setOnScrollListener(touchListener.makeScrollListener()); 
        
    }
	
	@Override
	public void onResume() {
		super.onResume();
		
		    // Index 0 is read before the list is replaced. An empty list means every message in
		    // the group has been deleted.
		    if(myList.isEmpty()) {
		    	finish();
		    	return;
		    }
		    String rootID = myList.get(0).rootmsgid;
		    
		    // Refresh the message group list, in case any messages were sent/received
		    HashMap<String,List<Message>> groups =  HelpUtils.getCategorizedMsgByRootID(ApplicationController.getCurClassMessages());
		    // The group is rebuilt from the cached class messages. A missing group means it was
		    // deleted, and the adapter is recreated so indexes match the refreshed list.
		    myList = groups.get(rootID);
		    if(myList == null) {
		    	// the message group has been deleted
		    	finish();
		    }
		    else {
				customAdapter = new MessageListAdapter(MessageGeneralActivity.this,R.layout.listrow_message,myList,msgType);
				messagelistView.setAdapter(customAdapter);
		    }
		
	}
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
       
        super.onCreateOptionsMenu(menu);
		
		return true;
        	
	}
	
	 public void showWarningDialog( final MessageListAdapter customAdapter,final List<Message> items, final int index)
	    {
		
		/**
		* Asks for confirmation before deleting the message at the given index.
		*/
		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(MessageGeneralActivity.this);
		
		alertDialog.setTitle("Delete Message...");
		alertDialog.setMessage("Are you sure you want to remove this message ?");
		

		alertDialog.setPositiveButton("YES",
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		// This removes from myList at the given index, the same list the success listener edits.
		removeItemAt(myList, index);
		
		}
		});
		
		
		alertDialog.setNegativeButton("NO",
		new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
		customAdapter.selectedIndex = -1;
		customAdapter.notifyDataSetChanged();
		dialog.cancel();
		}
		});
		
		// Showing Alert Message
		alertDialog.show();
        }

    
    protected void removeItemAt(List<Message> items, int index) {
    	
    	Message msg = items.get(index);
    	// The index is kept because the success callback removes by position from myList, not by
    	// id.
    	swipedIndex = index;
    	HashMap<String, String> args = new HashMap<String, String>();
    	args.put("classmemberid", classmemberid);    	
    	args.put("msgid", msg.msgid);
        String url = "removeMessage";
        ServerRequestStr sqr = new ServerRequestStr(url, args, createSuccessListener(), createErrorListener());
        requestQueue = ApplicationController.getInstance().getRequestQueue();
	    requestQueue.add(sqr);
	    // The dialog is shown after queueing, and both listeners dismiss it without a null check.
	    ApplicationController.progress = ProgressDialog.show(MessageGeneralActivity.this, "Message", "Remove Message...", true); 
        
    }
    
    private Response.Listener<String> createSuccessListener() {
        return new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                	
                	// dismissing the progress dialog before showing any msg if necessary.
                	ApplicationController.progress.dismiss();
    	            
                    // if message cant be deleted due to server issue even then this msg is shown to user.
                	if (response.contains("error")) {
                       showAlert("We cannot delete the messages at this time. Please try again later or check your connection settings.");
                    } else {
                    	// remove message from app controllers cache
                    	ApplicationController.removeClassMessageWithID(myList.get(swipedIndex).msgid);
                    	myList.remove(swipedIndex);
                    	customAdapter.selectedIndex = -1;                                        
                        customAdapter.notifyDataSetChanged(); 
                    }
                    
                }
        };
 }
    
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                	// dismissing the progress dialog before showing any msg if necessary.
                	ApplicationController.progress.dismiss();
                	
                    // Failures are logged and shown; the list stays unchanged and the row leaves
                    // its remove state.
                    VolleyLog.e(TAG, "error:"+error.getMessage());
                    Log.d(TAG, "error:"+error.getMessage());
                    showAlert("We cannot delete the messages at this time. Please try again later or check your connection settings.");
                    customAdapter.selectedIndex = -1;
                    customAdapter.notifyDataSetChanged();
                }
        };
 }
}
