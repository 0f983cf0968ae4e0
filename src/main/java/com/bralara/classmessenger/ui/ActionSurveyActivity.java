/*
 * Shows one survey thread: the list of messages that share a root message and, only when the
 * message type is not 15 and the current class's membertype parses to 1, a tally of how many
 * replies picked each option, sorted most-picked first. onCreate reads the thread and its type
 * from the intent extras, builds the tally and wires a click listener that sends each tapped
 * message to a reply, detail or cancelled-toast path. onResume reloads the thread from the class's
 * current messages by root id, recounts, and rebuilds both list adapters, or finishes the screen
 * when the thread is gone. The itemcountMap field is shared state that countEachItemSelected fills
 * and onResume clears before each recount.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.MessageListAdapter;
import com.bralara.classmessenger.adapter.MessageSummaryAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.MessageSummary;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyMessageDetailActivity;
import com.bralara.classmessenger.ui.ex_survey.ExActionSurveyReplyActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ActionSurveyActivity extends BaseActivity {

    private List<Message> messagelist;
    private ListView messagelistView;
    int msgType;
    /**
     * Maps each option title to the number of replies that chose it; its keys come only from the
     * options of the thread's last message.
     */
    HashMap<String, Integer> itemcountMap;
    ArrayList<MessageSummary> summaryList;
    boolean isfromlog;
    private static final String TAG = "ActionSurveyActivity";
    /**
     * Set in onCreate so other classes can reach the live screen; it points at the last created
     * instance until that instance is destroyed.
     */
    private static ActionSurveyActivity instance;
    public static ActionSurveyActivity getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        // Clears the static reference only if it still points at this screen, so destroying an
        // older instance does not drop a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionSurveyActivity");
        setContentView(R.layout.activity_action_survey);
        customActionBar(R.layout.abs_normal);
        instance=this;
        isfromlog = getIntent().getBooleanExtra("isfromlog",false);

        ImageView icon = (ImageView)findViewById(R.id.icon);
        TextView title= (TextView)findViewById(R.id.title);
        messagelistView = (ListView)findViewById(R.id.messagelistView);
        icon.setImageResource(R.drawable.actionsmenu_survey);
        title.setText(R.string.title_activity_action_survey);
        
        //get message array
        Bundle b = getIntent().getExtras();
        // The list must not be empty: countEachItemSelected reads its last element and onResume
        // reads its first.
        messagelist =  (List)b.getSerializable("messagesInGroup");
        msgType = b.getInt("msg_type");
        
        Log.d(TAG, "loading survey msg");
        
        boolean showSummaryData = true;
        
        if (msgType == 15) {
            showSummaryData = false;
        }
        else {
            // The membertype string is parsed as a number, so a non-numeric value throws here.
            int membertype =Integer.valueOf(ApplicationController.getCurClass().membertype);
            if(membertype!=1){
                showSummaryData=false;
            }
        }
        
        // Count the number of messages for each item
        Log.d(TAG, "msg list in donate:"+ messagelist.toArray().toString());
        summaryList = new ArrayList<MessageSummary>();
        itemcountMap = new HashMap<String, Integer>();
        // Replaces the empty list created just above with the freshly counted summary.
        summaryList = countEachItemSelected(messagelist);

        // Sorts by count, descending; counts are strings parsed to ints, so with p1 = "3" and p2 =
        // "5" the result is 2 and the entry with 5 comes first.
        Collections.sort(summaryList, new Comparator<MessageSummary>() {
        	@Override
        	public int compare(MessageSummary p1, MessageSummary p2) {
        		return Integer.valueOf(p2.number) - Integer.valueOf(p1.number);
        	}
        });

        if (!showSummaryData) {
            findViewById(R.id.txt1).setVisibility(View.GONE);
            findViewById(R.id.txt2).setVisibility(View.GONE);
            findViewById(R.id.summarylistView).setVisibility(View.GONE);
            findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }
        else {
        	ListView summarylistView = (ListView)findViewById(R.id.summarylistView);
        	summarylistView.setFastScrollEnabled(true);

        	MessageSummaryAdapter customAdapter = new MessageSummaryAdapter(this, summaryList);

        	summarylistView.setAdapter(customAdapter);
        }

        messagelistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	   Log.d(TAG, "msg type for Action:"+msgType);
                   // Position indexes messagelist directly, which matches because onResume builds
                   // the list adapter from this same list.
                   Message curMsg = messagelist.get(position);
                   // An unread message (readmsg 0) has its read status updated through the network
                   // helper before the screen changes.
                   if (Integer.valueOf(curMsg.readmsg) == 0) {
                       CMNetworking cmn = new CMNetworking(ActionSurveyActivity.this);
                       cmn.updateMsgReadStatus(curMsg);
                   }

                   if (msgType == 15) {
                       // A reply (its msgid differs from the root id) whose subtype is not 1 takes
                       // the student paths; the root message and subtype-1 messages fall to the
                       // else branch.
                       if (!curMsg.msgid.equals(curMsg.rootmsgid) && Integer.parseInt(curMsg.msgsubtype) != 1) {
                           // Non-empty items marks a multiple-choice reply; status 2 means
                           // cancelled, which only shows a toast instead of opening the reply
                           // screen.
                           if (!curMsg.items.equals("")) { //student MCQ
                               if (Integer.parseInt(curMsg.status) == 2) { //cancelled
                                   HelpUtils.showToast("This survey response has been cancelled."
                                           ,ActionSurveyActivity.this);
                               }
                               else {
                                   Intent intent = new Intent(ActionSurveyActivity.this, ExActionSurveyReplyActivity.class);
                                   intent.putExtra("message", curMsg);
                                   intent.putExtra("com.bralara.classmessenger.editing_sent_message", true);
                                   startActivity(intent);
                                   pushView();
                               }
                           }
                           else { //student free text
                               Intent intent = new Intent(ActionSurveyActivity.this, MessageDetailActivity.class);
                               intent.putExtra("msg_type", msgType);
                               intent.putExtra("message", curMsg);
                               intent.putExtra("isfromlog",false);
                               startActivity(intent);
                               pushView();
                           }
                       }
                       else { //root message or student reflection
                           //All "No response" -> response controller page
                           if (Integer.parseInt(curMsg.status) == 2) { //cancelled
                               HelpUtils.showToast("This survey has been cancelled.",
                                       ActionSurveyActivity.this);
                           }
                           else {
                               // Scans the whole thread: any subtype-2 message with status 0 sends
                               // the tap to the detail screen, otherwise to the response
                               // controller. Statuses 1, 1, 0 among three subtype-2 messages give
                               // the detail screen.
                               boolean showResponseController = true;
                               for (Message message : messagelist) {
                                   if (Integer.parseInt(message.msgsubtype) == 2) {
                                       if (Integer.parseInt(message.status) == 0) {
                                           showResponseController = false;
                                       }
                                   }
                               }

                               if (showResponseController) {
                                   Intent intent = new Intent(ActionSurveyActivity.this, ExActionSurveyReplyActivity.class);
                                   intent.putExtra("message", curMsg);
                                   startActivity(intent);
                                   pushView();
                               }
                               else {
                                   Intent intent = new Intent(ActionSurveyActivity.this, ExActionSurveyMessageDetailActivity.class);
                                   intent.putExtra("message", curMsg);
                                   startActivity(intent);
                                   pushView();
                               }
                           }
                       }
                   }
                   else {
                	   	// Types other than 15 go to one detail screen that also receives the
                	   	// computed summary list.
                	   	Intent intent = new Intent(getBaseContext(), ActionSurveyMessageDetail.class);

                    	intent.putExtra("message", (Serializable) messagelist.get(position));
                    	// The last position is flagged as the first message, matching
                    	// countEachItemSelected, which takes the thread's last element as the one
                    	// defining the options.
                    	intent.putExtra("isfirstmsg", position == messagelist.size() - 1);

                    	Bundle b = new Bundle();
                    	b.putSerializable("summarylist", summaryList);
                    	intent.putExtras(b);            	

                    	startActivity(intent);
                    	pushView();
                   }
               }
        });
    }

    @Override
    public void onResume () {
    	super.onResume();

    	// Runs after onCreate as well as on every return, so the lists always reflect the class's
    	// current messages rather than the intent's snapshot.
    	HashMap<String, List<Message>> groupedMessages = HelpUtils.getCategorizedMsgByRootID(ApplicationController.getCurClassMessages());
        // Uses the root id of the previously held list, so that list must still be non-empty here.
        String rootMessageID = messagelist.get(0).rootmsgid;
        messagelist = groupedMessages.get(rootMessageID);

        //go back if all messages deleted
        if (messagelist == null) {
            // A null group means no message with this root id remains, so the screen closes
            // instead of showing a stale thread.
            finish();
        }
        else {
            // Resets counts so the recount does not add onto the previous totals.
            itemcountMap.clear();
            summaryList = countEachItemSelected(messagelist);
            Collections.sort(summaryList, new Comparator<MessageSummary>() {
                @Override
                public int compare(MessageSummary p1, MessageSummary p2) {
                    return Integer.valueOf(p2.number) - Integer.valueOf(p1.number);
                }
            });
            ((ListView)findViewById(R.id.summarylistView)).setAdapter(new MessageSummaryAdapter(this, summaryList));
            MessageListAdapter messageListAdapter = new MessageListAdapter(this, R.layout.listrow_message, messagelist, msgType);
            messagelistView.setAdapter(messageListAdapter);
        }
    }


    /**
     * Builds one summary entry per option title. Options are parsed from the last message's items
     * string: ["A","B"] loses its brackets, splits on commas and loses its quotes, giving A and B,
     * each seeded at 0. Every reply whose response equals a 1-based option index then adds one to
     * that title, so response "2" on ["A","B"] counts B. Duplicate titles collapse into one key,
     * and HashMap order is arbitrary, which is why callers sort the result.
     */
    private ArrayList<MessageSummary> countEachItemSelected (List<Message> messagelist) {
    	Message firstMsg=messagelist.get(messagelist.size()-1);
    	Log.d(TAG, "first msg:"+firstMsg.toString());
    	String [] firstMsgItemArray =firstMsg.items.replace("[","").replace("]","").split(",");
    	for(int i=0;i<firstMsgItemArray.length;i++){
    		Log.d(TAG,"this item:"+firstMsgItemArray[i]);
    		String itemtitle=firstMsgItemArray[i].replace("\"","");
    		itemcountMap.put(itemtitle, 0);

    	}
    	ArrayList<MessageSummary> summary = new ArrayList<MessageSummary>();
    	for(Message curMsg:messagelist){
    		Log.d(TAG,"cur msg:"+curMsg.toString());
    		// Skips messages whose sender is also the recipient and messages carrying no options.
    		if (!curMsg.senderid.equals(curMsg.recipientid) && !curMsg.items.isEmpty()) {
	    		String [] itemArray =curMsg.items.replace("[","").replace("]","").split(",");

	    		for(int i=0;i<itemArray.length;i++){
	    			Log.d(TAG,"this item:"+itemArray[i]);
	    			String itemtitle=itemArray[i].replace("\"","");
	    			// Only titles already seeded from the last message are counted; a reply's
	    			// option that is not among them is ignored.
	    			if(curMsg.response.equals(String.valueOf(i+1)) && itemcountMap.containsKey(itemtitle)){
	    				int mycounter = itemcountMap.get(itemtitle);
	    				mycounter++;
	    				itemcountMap.put(itemtitle, mycounter);
	    			}
	    		}
    		}
    	}
    	// Every seeded title yields an entry, so options nobody chose still appear with a count of
    	// 0.
    	for(String title:itemcountMap.keySet()){
    		MessageSummary item = new MessageSummary();
    		item.title=title;
    		item.number=String.valueOf(itemcountMap.get(title));
    		summary.add(item);
    	}
    	return summary;
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The back button listener is wired only when the options menu is created, not in
        // onCreate.
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Returns to the message list with msg_type 0 when opened from the log and 8
                // otherwise, then finishes this screen so it does not stay on the back stack.
                Intent intent = new Intent(getBaseContext(), MessageActivity.class);
                if(isfromlog)
                    intent.putExtra("msg_type", 0);
                else
                    intent.putExtra("msg_type", 8);
                startActivity(intent);
                finish();
                popView();
			}
		});

        return true;
    }


}
