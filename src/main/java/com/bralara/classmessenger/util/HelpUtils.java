/*
 * Static helpers shared by the screens of a class-messaging app: keyboard, sound, font and dialog
 * handling, input checks, date-string conversion, and grouping of messages, meeting slots and
 * class members. Most member helpers read the current class and roster from the static getters on
 * ApplicationController, so they assume those have been loaded. Date helpers parse and reformat
 * strings in fixed patterns, and the recipient helpers turn ClassMember arrays from network
 * responses into comma-joined name strings. One overload of groupAndSortingMembers removes the
 * current member from the shared roster list before it sorts.
 */
package com.bralara.classmessenger.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.MeetIndivItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.MessageSummary;
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.JoinClassReminderActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HelpUtils {
	
	private final static String TAG = "HelpUtils";
	
	/**
	 * Hides the soft keyboard for the focused view. When nothing has focus, a fresh View stands in
	 * so the window-token lookup never runs on null.
	 */
	public static void hideKeyboard(Activity act) {

        InputMethodManager inputMethodManager = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = act.getCurrentFocus();
        if (view == null) {
            view = new View(act);
        }
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * Plays an asset file by name on a new MediaPlayer. The player releases itself from its
	 * completion listener. The file descriptor is closed once setDataSource has taken it, and IO
	 * or state errors are only printed.
	 */
	public static void playsound(String soundFileName, Context context) {
			MediaPlayer mp = new MediaPlayer();
			             
			//soundFileName can be something like 'beep.mp3'            
			//put the sound file into /assets   
			
			if (mp.isPlaying())
			{
			    mp.stop();
			    mp.reset();
			}
			try
			{
				AssetFileDescriptor afd = context.getAssets().openFd(soundFileName);
			    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			    afd.close();
			    mp.prepare();
			    mp.start();
				    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				         @Override
				         public void onCompletion(MediaPlayer mp) {
				             mp.release();
				         }
				     });
			}
			catch (IllegalStateException e){
			    e.printStackTrace();
			}
			catch (IOException e){
			    e.printStackTrace();
			}
	}
	
	/**
	 * Walks the view tree depth first and applies the typeface to every child that is an instance
	 * of any class in viewTypes. The matching views are cast to TextView, so each entry must be a
	 * TextView subclass or the cast fails. A matching view is not searched further; only
	 * non-matching ViewGroups are recursed into.
	 */
	public static void setFont(ViewGroup group, Typeface font, List<Class<? extends View>> viewTypes) {
	    int count = group.getChildCount();
	    View v;
	    for(int i = 0; i < count; i++) {
	        v = group.getChildAt(i);
	        boolean isClassViewType = false;
	        for (Class<? extends View> viewType : viewTypes) {
	        	if (viewType.isInstance(v))
	        		isClassViewType = true;
	        }

	        if(isClassViewType)
	            ((TextView)v).setTypeface(font);
	        else if(v instanceof ViewGroup)
	            setFont((ViewGroup)v, font, viewTypes);
	    }
	}
	
	/**
	 * Returns the member count of the last item flagged for the given type, or -1 when none match.
	 * "nomeet" checks dontNeedToMeet and "nonework" checks noneWork (&& binds tighter than ||),
	 * and items with a null ID list are skipped. Any other type string always gives -1.
	 */
	public static int getSumForSpecialTimeslots(ArrayList<MeetIndivItem> meetIndivSummary, String type) {
		int sum = -1;
		for (MeetIndivItem item : meetIndivSummary) {
			if (item.classMemberIDs != null && (type.equals("nomeet") && item.dontNeedToMeet || type.equals("nonework") && item.noneWork)) {
			   sum = item.classMemberIDs.size();
			}
		}
		return sum;
	}
	
	// return the name of the class member who took the timeslot of the given Meet Individually item
	public static String getClassMemberNameForSelectedMeetIndivItem(ArrayList<MeetIndivItem> meetIndivSummary, MeetIndivItem meetIndivItem) {
		String classMemberName = "";
	    for (MeetIndivItem item : meetIndivSummary) {
	    	if (meetIndivItem.itemDate.compareTo(item.itemDate) == 0 && item.classMemberID.length() > 0) {
				for (ClassMember member : ApplicationController.getCurClassMembers()) {
					if (member.classmemberid.equals(item.classMemberID)) {
						classMemberName = member.fullname;
						break;
					}
				}
				break;
	    	}
	    }
		return classMemberName;
	}
	
	/**
	 * A slot counts as taken when any summary item has the same date and a non-empty
	 * classMemberID. compareTo is used, so the times must match to the millisecond.
	 */
	public static boolean meetIndivItemSelected(ArrayList<MeetIndivItem> meetIndivSummary, MeetIndivItem meetIndivItem) {
		boolean itemSelected = false;
	    for (MeetIndivItem item : meetIndivSummary) {
	    	if (meetIndivItem.itemDate.compareTo(item.itemDate) == 0 && item.classMemberID.length() > 0) {
	    		itemSelected = true;
	    		break;
	    	}
	    }
		return itemSelected;
	}
	
	/**
	 * Returns null for an empty list. The result is a new Date, so changing it leaves the item
	 * untouched.
	 */
	public static Date getEarliestMeetIndivDate(ArrayList<MeetIndivItem> meetIndivItems) {
		Date earliestDate = null;
		for (MeetIndivItem meetIndivItem : meetIndivItems) {
			if (earliestDate == null || meetIndivItem.itemDate.before(earliestDate))
				earliestDate = new Date(meetIndivItem.itemDate.getTime());
		}
		return earliestDate;
	}
	
	/**
	 * Same scan as getEarliestMeetIndivDate, over volunteer items: null when the list is empty,
	 * otherwise a copy of the smallest date.
	 */
	public static Date getEarliestVolunteerDate(ArrayList<VolunteerItem> volunteerItems) {
		Date earliestDate = null;
		for (VolunteerItem volunteerItem : volunteerItems) {
			if (earliestDate == null || volunteerItem.itemDate.before(earliestDate))
				earliestDate = new Date(volunteerItem.itemDate.getTime());
		}
		return earliestDate;
	}
	
	/**
	 * Maps a duration label to minutes as a string, e.g. "1.5 hours" gives "90". Any label not
	 * listed yields "", and matching is exact, including case and spacing.
	 */
	public static String convertMeetGroupDurationForAPI(String duration) {
		String meetGroupDuration = "";
		if (duration.equals("5 minutes"))
			meetGroupDuration = "5";
		else if (duration.equals("10 minutes"))
			meetGroupDuration = "10";
		else if (duration.equals("15 minutes"))
			meetGroupDuration = "15";
		else if (duration.equals("20 minutes"))
			meetGroupDuration = "20";
		else if (duration.equals("30 minutes"))
			meetGroupDuration = "30";
		else if (duration.equals("45 minutes"))
			meetGroupDuration = "45";
		else if (duration.equals("1 hour"))
			meetGroupDuration = "60";
		else if (duration.equals("1.5 hours"))
			meetGroupDuration = "90";
		else if (duration.equals("2 hours"))
			meetGroupDuration = "120";
		else if (duration.equals("2.5 hours"))
			meetGroupDuration = "150";
		else if (duration.equals("3 hours"))
			meetGroupDuration = "180";
		else if (duration.equals("3.5 hours"))
			meetGroupDuration = "210";
		else if (duration.equals("4 hours"))
			meetGroupDuration = "240";
		return meetGroupDuration;
	}
	
	/**
	 * Inverse of convertMeetGroupDurationForAPI, e.g. "150" gives "2.5 hours". Unknown minute
	 * values give "".
	 */
	public static String convertMeetGroupDurationFromAPI(String duration) {
		String meetGroupDuration = "";
		if (duration.equals("5"))
			meetGroupDuration = "5 minutes";
		else if (duration.equals("10"))
			meetGroupDuration = "10 minutes";
		else if (duration.equals("15"))
			meetGroupDuration = "15 minutes";
		else if (duration.equals("20"))
			meetGroupDuration = "20 minutes";
		else if (duration.equals("30"))
			meetGroupDuration = "30 minutes";
		else if (duration.equals("45"))
			meetGroupDuration = "45 minutes";
		else if (duration.equals("60"))
			meetGroupDuration = "1 hour";
		else if (duration.equals("90"))
			meetGroupDuration = "1.5 hours";
		else if (duration.equals("120"))
			meetGroupDuration = "2 hours";
		else if (duration.equals("150"))
			meetGroupDuration = "2.5 hours";
		else if (duration.equals("180"))
			meetGroupDuration = "3 hours";
		else if (duration.equals("210"))
			meetGroupDuration = "3.5 hours";
		else if (duration.equals("240"))
			meetGroupDuration = "4 hours";
		return meetGroupDuration;
	}
	
    /**
     * Sends a send intent with the mail MIME type through a chooser titled by title. If no app can
     * handle it, a short toast is shown instead of throwing.
     */
    public static void sendEmail(Context context, String[] recipientList, String title, String subject, String body)
    {
       Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
       emailIntent.setType("message/rfc822");
       emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipientList);
       emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
       emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
       try
       {
          context.startActivity(Intent.createChooser(emailIntent, title));
       }
       catch (ActivityNotFoundException ex)
       {
          Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
       }
    }
    
    /**
     * Checks whether the given string is a well-formed email address.
     */
    public static boolean validateEmail(String email) 
    {
    	 // The local part allows letters, digits, _, + and -, with dot-separated segments. The
    	 // domain needs at least one label and must end in a dot and two or more letters.
    	 String EMAIL_PATTERN = "^[_A-Za-z0-9+-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
         Pattern pattern = Pattern.compile(EMAIL_PATTERN);
         Matcher matcher = pattern.matcher(email);
         return matcher.matches();
    }
    
    /**
     * Numbers without a leading + are read with "US" as the default region. Text that cannot be
     * parsed gives false rather than an exception.
     */
    public static boolean validPhoneNumber(String target) 
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean isValid = false;
		try {
			Phonenumber.PhoneNumber northAmericanNumber = 
			          phoneUtil.parse(target, "US");
			 isValid = phoneUtil.isValidNumber(northAmericanNumber);
		} catch (NumberParseException e) {
		}
       
        
        return isValid;
    }
    
    public static boolean validEditText(EditText et)
    {
    	// A null field or text that is only whitespace counts as empty.
    	return (et != null && et.getText().toString().trim().length() > 0);
    }
    
    /**
     * Shows the message to the user in an alert dialog.
     */
    public static void showToast(String msg, Activity act) {
        // Despite the name, this shows the blocking alert dialog, not a toast.
        showOfflineErrorAlertDialog(msg, act);
    }
    
    /**
    *
    * Shows the error alert as a dialog box with 'OK' button. OK button closes
    * the dialog and, on the join class reminder screen, finishes the activity.
    */
   public static void showOfflineErrorAlertDialog(String msg, final Activity activity) {

       // Any failure while building or showing the dialog, such as a finished activity, is caught
       // and printed, so callers never see it.
       try { // if the activity is already closed, it will throw an exception
       TextView messageView = new TextView(activity);
       messageView.setGravity(Gravity.CENTER);
       messageView.setPadding(20, 20, 20, 20);
       messageView.setTextSize(16f);
       messageView.setText(msg);

       AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);

       myAlertDialog.setView(messageView);
       myAlertDialog.setPositiveButton("OK",
                       new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface arg0, int arg1) {
                                   // Pressing OK finishes the activity only when it is a
                                   // JoinClassReminderActivity; elsewhere the dialog just closes.
                                   if (activity instanceof JoinClassReminderActivity)
                                       activity.finish();
                               }
                       });

       if ( activity != null )
       if ( myAlertDialog != null ) {
                       myAlertDialog.show();
               }
       } catch (Exception e) {
               e.printStackTrace();
       }
   }
	
	/**
	 * Groups messages by threadtitle, keeping list order within each group. A null title is a
	 * valid HashMap key, so such messages still form one group.
	 */
	public static HashMap<String, List<Message>> getCategorizedMsg(List<Message> msgList){
		
		HashMap<String, List<Message>> groupedMsg = new HashMap<String, List<Message>>();
		Iterator<Message> iterator = msgList.iterator();
		while(iterator.hasNext()) 
		{
			Message msg = iterator.next();
			String threadTitle = msg.threadtitle;
			if (groupedMsg.keySet().contains(threadTitle)){
				
				groupedMsg.get(threadTitle).add(msg);
				
			}
			
			else {
				List<Message> list = new ArrayList<Message>();
				list.add(msg);
				groupedMsg.put(threadTitle, list);
			}
		}
		return groupedMsg;
	}
	
	/**
	 * Groups messages by rootmsgid and returns an empty map for a null list. The first message of
	 * a group carries the unread flag for the whole thread.
	 */
	public static HashMap<String, List<Message>> getCategorizedMsgByRootID(List<Message> msgList){
		
		HashMap<String, List<Message>> groupedMsg = new HashMap<String, List<Message>>();
		if (msgList != null)
		{
			Iterator<Message> iterator = msgList.iterator();
			
			while(iterator.hasNext()) 
			{
				Message msg = iterator.next();
				
				String rootmsgid = msg.rootmsgid;
				
				if (groupedMsg.keySet().contains(rootmsgid))
				{
					groupedMsg.get(rootmsgid).add(msg);
					// Only messages after the first in a group set the flag; the first message's
					// own readmsg is not checked here. Any value other than "1" counts as unread.
					if (!msg.readmsg.equals("1"))
						if (groupedMsg.get(rootmsgid).size() > 0)
							groupedMsg.get(rootmsgid).get(0).threadHasUnread = true;
				}
				
				else {
					List<Message> list = new ArrayList<Message>();
					list.add(msg);
					groupedMsg.put(rootmsgid, list);
				}
			}
		}
		return groupedMsg;
	}
	
	//get the list of messages by specific message type: announcement, message, or file from a list of messages
	public static ArrayList<Message> getCategorizedMsgByType(List<Message> AllMsgList, String msgType)
	{
		// Exact, case-sensitive match on msgtype. Each message's msgtype must be non-null, since
		// equals is called on it.
		ArrayList<Message> categorizedMsg = new ArrayList<Message>();
		Iterator<Message> iterator = AllMsgList.iterator();
		
		while(iterator.hasNext()) 
		{
			Message msg = iterator.next();
			
			String type = msg.msgtype;
			if (type.equals(msgType))
			{
				categorizedMsg.add(msg);
			}
		}
		
		return categorizedMsg;
	}
	
    public static int convertDevicePixesToPixels(Context ctxt, int dp) {
    	// Multiplies by screen density and adds 0.5 so the cast rounds. At density 1.5, 3 dp gives
    	// 4.5 + 0.5 = 5 px; at density 2.0, 10 dp gives 20 px.
    	float scale = ctxt.getResources().getDisplayMetrics().density;
    	return (int) (dp * scale + 0.5f);
    }
    
    public static int convertPixelsToDevicePixels(Context ctxt, int dp) {
    	float scale = ctxt.getResources().getDisplayMetrics().density;
    	return (int) ((dp- 0.5f)/scale);
    }
    
    public static Date stringToDate(String input) {
		// Parses strings such as "Mon Mar 02 ..." in the pattern day name, month, day, year,
		// 12-hour time and AM/PM, using the default locale and time zone. It returns null when
		// parsing fails.
		SimpleDateFormat formatter = new SimpleDateFormat("E MMM dd yyyy hh:mm a");

		Date myDate = new Date();

		try {

			myDate = formatter.parse(input);

		} catch (Exception e) {
			Log.d("HelpUtils", e.getMessage());
			myDate = null;
		}
		return myDate;
	}
    
    /**
     * Converts display text back to server form. The input is read as UTC and written in the
     * device zone with a zone suffix, and the result is null on a parse error.
     */
    public static String getDateTimeStr(String timeStr)
    {
    	String outputDate = null;
		try {
			System.out.println( TimeStampConverter("E MMM dd yyyy hh:mm a", timeStr, "yyyy-MM-dd HH:mm:ss z") );
			outputDate = TimeStampConverter("E MMM dd yyyy hh:mm a", timeStr, "yyyy-MM-dd HH:mm:ss z");
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return outputDate;
    }
    
    /*
     * used for message list to show the message cell time string
     */
    public static String getDateTimeForMessageList(String timeStr)
    {
    	String outputDate = null;
		try {
			outputDate = TimeStampConverter("yyyy-MM-dd HH:mm:ss", timeStr, "E MMM dd yyyy hh:mm a");

		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return outputDate;
    }
    
    /**
     * Same UTC-to-local conversion, keeping only month, day and year.
     */
    public static String getDateTimeForScholaticEvent(String timeStr)
    {
    	String outputDate = null;
		try {
			System.out.println( TimeStampConverter("yyyy-MM-dd HH:mm:ss", timeStr, "MMM dd yyyy") );
			outputDate = TimeStampConverter("yyyy-MM-dd HH:mm:ss", timeStr, "MMM dd yyyy");
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return outputDate;
    }
    
    /**
     * Parses with the input pattern in UTC, then formats the same instant in the device's default
     * zone. For example, 18:30:00 read as UTC prints as 01:30 PM on a device five hours behind
     * UTC. A string that does not match throws ParseException to the caller.
     */
    private static String TimeStampConverter(String inputFormat, String inputTimeStamp, String outputFormat) throws ParseException{
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat);
    	TimeZone utcZone = TimeZone.getTimeZone("UTC");
    	simpleDateFormat.setTimeZone(utcZone);
    	Date myDate = simpleDateFormat.parse(inputTimeStamp);

    	SimpleDateFormat simpleDateFormatOutput = new SimpleDateFormat(outputFormat);
    	simpleDateFormatOutput.setTimeZone(TimeZone.getDefault());
    	String formattedDate = simpleDateFormatOutput.format(myDate);
    	return formattedDate;
	}
    
    /**
     * Reformats a server-style timestamp for display without moving it between zones. Null on a
     * parse error.
     */
    public static String getDateTimeForLocalTime(String timeStr)
    {
    	String outputDate = null;
		try {
			outputDate = TimeStampConverterForLocal("yyyy-MM-dd HH:mm:ss", timeStr, "E MMM dd yyyy hh:mm a");
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return outputDate;
    }
    
    /**
     * Turns display text into server form plus a zone suffix, keeping the same local clock time.
     * Null on a parse error.
     */
    public static String getDateTimeForLocalTimeForSendingToServer(String timeStr)
    {
    	String outputDate = null;
		try {
			outputDate = TimeStampConverterForLocal("E MMM dd yyyy hh:mm a", timeStr, "yyyy-MM-dd HH:mm:ss z");
		} catch (ParseException e) {
		    e.printStackTrace();
		}
		return outputDate;
    }
    
    /**
     * Unlike TimeStampConverter, both parsing and formatting use the default zone, so only the
     * layout changes and the clock time stays the same.
     */
    private static String TimeStampConverterForLocal(String inputFormat, String inputTimeStamp, String outputFormat) throws ParseException{
    	SimpleDateFormat simpleDateFormat = new SimpleDateFormat(inputFormat);

    	Date myDate = simpleDateFormat.parse(inputTimeStamp);

    	SimpleDateFormat simpleDateFormatOutput = new SimpleDateFormat(outputFormat);
    	simpleDateFormatOutput.setTimeZone(TimeZone.getDefault());
    	String formattedDate = simpleDateFormatOutput.format(myDate);
    	return formattedDate;
	}
    
    /**
     * Counts how often each choice from the last message in the list was picked by the other
     * messages. The list must not be empty, or get(size-1) throws.
     */
    public static ArrayList<MessageSummary> countEachItemSelected(List<Message> messagelist)
    {
    	HashMap<String, Integer> itemcountMap = new HashMap<String, Integer>();
    	Message firstMsg = messagelist.get(messagelist.size()-1);
    	Log.d(TAG,"first msg:"+firstMsg.toString());
    	// An items string such as ["Pizza","Salad"] loses its brackets, is split on commas and
    	// then has its quotes removed, giving keys Pizza and Salad, each starting at 0. Spaces
    	// around commas are kept, so the keys must match the reply text exactly.
    	String[] firstMsgItemArray = firstMsg.items.replace("[", "").replace("]", "").split(",");
    	
    	for (int i=0;i<firstMsgItemArray.length;i++)
    	{
    		Log.d(TAG,"this item:"+firstMsgItemArray[i]);
    		String itemtitle = firstMsgItemArray[i].replace("\"", "");
    		itemcountMap.put(itemtitle, 0);
    	}
    	
    	HashMap<String, List<Message>> groupedMsg = new HashMap<String, List<Message>>();
    	ArrayList<MessageSummary> summary = new ArrayList<MessageSummary>();
    	Iterator<Message> iterator = messagelist.iterator();
		while(iterator.hasNext()) 
		{
			Message curMsg= iterator.next();
			Log.d(TAG,"cur msg:"+curMsg.toString());
			
			// Messages sent to oneself and messages with no items are skipped. Items not among the
			// last message's choices are ignored rather than added.
			if (!curMsg.senderid.equals(curMsg.recipientid) && !curMsg.items.isEmpty())
			{
				String items = curMsg.items;
				items = items.replace("[", "").replace("]", "");
				String[] itemArray= items.split(",");
				for (int i=0;i<itemArray.length;i++)
			    {
					Log.d(TAG,"this item:"+itemArray[i]);
					String itemtitle = itemArray[i].replace("\"", "");
					
					if (itemcountMap.containsKey(itemtitle))
					{
						int mycounter = itemcountMap.get(itemtitle).intValue();
						itemcountMap.put(itemtitle, mycounter+1);
					}
			    }
			}
			
    	}
    	// One summary entry per choice; the order follows HashMap iteration, not the order of the
    	// items string.
    	Iterator iter = itemcountMap.keySet().iterator();
        String title;
        while(iter.hasNext()) {
            title = (String) iter.next();
            MessageSummary item = new MessageSummary();
            item.title = title;
            item.number = String.valueOf(itemcountMap.get(title));
            summary.add(item);
        }
    
        Log.d(TAG,"summary list:"+summary.toString());
        Iterator<MessageSummary> itertor = summary.iterator();
        while(itertor.hasNext()) 
		{
        	MessageSummary item= itertor.next();
        	Log.d(TAG,"summary title:"+item.title);
        	Log.d(TAG,"summary count:"+item.number);
		}
        
        return summary;

    }
    
    /**
     * Looks up this app's package by its fixed name. It returns 0 if the package is not found.
     */
    public static int getVersionCode(Context context){
        int v = 0;
         try {
             v = context.getPackageManager().getPackageInfo("com.bralara.classmessenger", PackageManager.GET_META_DATA).versionCode;
         } catch (PackageManager.NameNotFoundException e) {
         }
         return v;
    }
    
    /**
     * Returns null if the package is not found.
     */
    public static String getVersionName(Context context){
        String v = null;
        try {
             v = context.getPackageManager().getPackageInfo("com.bralara.classmessenger", PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }
    
    /**
     * True as soon as any reported network is in the CONNECTED state. False when the service or
     * its list is unavailable.
     */
    public static boolean hasConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }
    
	/**
	 * Stores the dialog in the shared ApplicationController.progress field so other code can
	 * dismiss it. Back-press dismissal is off, so the Cancel button is the only way out for the
	 * user. That button cancels cmn's current request, if there is one, before closing.
	 */
	public static void showCancelableProgressDialog(String msg, Activity act, final CMNetworking cmn) {
		ApplicationController.progress = new ProgressDialog(act);
		ApplicationController.progress.setMessage(msg);
		ApplicationController.progress.setCancelable(false);
		ApplicationController.progress.setButton(DialogInterface.BUTTON_NEGATIVE,
			"Cancel", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "dialog cancled");
					if (cmn.getCurrentRequest() != null)
						cmn.getCurrentRequest().cancel();
					dialog.dismiss();
				}
		});
		ApplicationController.progress.show();
	 }
	
	/**
	 * rawResponse must be a ClassMember[], and names fall back to email when fullname is empty.
	 * For a plain reply only the original sender is listed. For reply-all or editing, the current
	 * member is left out and role rules filter the rest. Members whose IDs are missing from
	 * validRecipientIds go to the invalid list.
	 */
	public static HashMap<String, String> groupMessageRecipients(ArrayList<String> validRecipientIds, Object rawResponse, boolean isReplyAll, String senderid, boolean editingMessage, boolean isStudent, boolean isParent, boolean parentMessagingEnabled) {
		ArrayList<String> recipients = new ArrayList<String>();
		ArrayList<String> invalidRecipients = new ArrayList<String>();

		ClassMember[] response = (ClassMember[]) rawResponse;
		for(int i=0;i<response.length;i++)
		{
			ClassMember item = response[i];
			String recipientName = item.fullname.isEmpty() ? item.email: item.fullname;
			if (!isReplyAll && !editingMessage) {
				if (item.classmemberid.equals(senderid))
					recipients.add(recipientName);
			} else if (editingMessage || isReplyAll) {
					// remove self from the recipients 
				if (item.classmemberid.equals(ApplicationController.getCurClassMember().classmemberid))
					continue;
				String currentClassMemberId = "";
				// Member type codes, as the comments here use them: 1 teacher, 3 parent, 4
				// student. A non-numeric membertype throws NumberFormatException.
				int memberType = Integer.valueOf(item.membertype).intValue();
				if (ApplicationController.getCurClassMember() != null)
					currentClassMemberId = ApplicationController.getCurClassMember().classmemberid;
				boolean isSelf = (currentClassMemberId != "" && item.classmemberid.equals(currentClassMemberId));
				
				// skip the recipient if:
				//     user is a student && recipient is not self && recipient is not a teacher
				//  || user is a parent && (recipient is a student
				//         || (parent messaging is disabled && recipient is not self && recipient is a parent))
				if ((isStudent && !isSelf && memberType != 1)
						|| (isParent && (memberType == 4 || (!parentMessagingEnabled && !isSelf && memberType == 3) ) ) )
					continue;
    			if (!validRecipientIds.contains(item.classmemberid) && !isSelf)
    				invalidRecipients.add(recipientName);
    			else
    				recipients.add(recipientName);
			}
		}
		// The glue is a comma only when both lists are non-empty. For example, valid [Ann, Bob]
		// and invalid [Cy] give "Ann, Bob" and ", Cy", so recipientsStr is "Ann, Bob, Cy". With no
		// valid names, the invalid string is just "Cy".
		String glue = "";

		if (recipients.size() > 0 && invalidRecipients.size() > 0)
			glue = ", ";
		
		// Arrays.toString yields "[Ann, Bob]", and stripping the brackets leaves the ", "-joined
		// names.
		String validRecipientsStr = Arrays.toString(recipients.toArray()).replaceAll("\\[|\\]", "");		
		String invalidRecipientsStr = glue + Arrays.toString(invalidRecipients.toArray()).replaceAll("\\[|\\]", "");
		String recipientsStr = validRecipientsStr + invalidRecipientsStr;
		
		HashMap<String, String> returnValues = new HashMap<String, String>();
		returnValues.put("validRecipientsStr", validRecipientsStr);
		returnValues.put("invalidRecipientsStr", invalidRecipientsStr);
		returnValues.put("recipientsStr", recipientsStr);
		returnValues.put("glue", glue);
		return returnValues;
	}
    
    /**
     * Fetches a message's recipients asynchronously and writes their names, joined with ", ", into
     * v. v must be a TextView. Errors are only logged, leaving the view unchanged.
     */
    public static void getRecipientsForMessage(String msgid, String senderid, final View v, Activity act)
    {
   	    HashMap<String,String> params = new HashMap<String,String>();
   	    params.put("msgid", msgid);
   	    params.put("classmemberid", senderid);
   	 
   		CMNetworking cmn = new CMNetworking(act);
   	    cmn.getAllRecipientsForMessage(params, 
			new Response.Listener<Object[]>() {
            @Override
            public void onResponse(Object[] rawResponse) {
				ArrayList<String> resultArr = new ArrayList<String>();

				
				ClassMember[] response = (ClassMember[]) rawResponse;
				for(int i=0;i<response.length;i++)
				{
					ClassMember item = response[i];
					if (item.fullname.isEmpty())
    			   		resultArr.add(item.email);
    			   else
    			   		resultArr.add(item.fullname);
				}
				String resultStr = Arrays.toString(resultArr.toArray()).replaceAll("\\[|\\]", "");
				((TextView) v).setText(resultStr);

           	}
      
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            	Log.d(TAG, "error from get message"+error.getMessage());
            }
        });

    }
    
    //group and sort the members in this order: current member, Teacher, Admin, Volunteer, then Parents and Students
	public static ArrayList<ClassMember> groupAndSortingMembers()
	{
		//move the current member to the front of the list
		ApplicationController.getCurClassMembers().remove(ApplicationController.getCurClassMember());
		// The removal above changes the shared roster list itself, so later callers of
		// getCurClassMembers will not find the current member there.
		ArrayList<ClassMember> allmemberlist = groupAndSortingMembers(ApplicationController.getCurClassMembers());
		allmemberlist.add(0, ApplicationController.getCurClassMember());
		return allmemberlist;

	}

	/**
	 * Orders members as full-authority teachers (type 1 subtype 1), admins (subtype 4), volunteers
	 * (subtype 5), then parents and students (types 3 and 4), keeping input order within each
	 * group. Members with other type or subtype codes are left out. Full-authority teachers
	 * matching the current member are also dropped, so a current member must be set.
	 */
	public static ArrayList<ClassMember> groupAndSortingMembers(ArrayList<ClassMember> classMembers)
	{
		ArrayList<ClassMember> allTeachers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allAdmins = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allVolunteers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allParentStudents = new ArrayList<ClassMember>();

		for (ClassMember classMember : classMembers) {

			if (Integer.valueOf(classMember.membertype).intValue() == 1)  //Teacher
			{
				if (Integer.valueOf(classMember.membersubtype).intValue() == 1)   //Full-authority
				{
					if (!ApplicationController.getCurClassMember().classmemberid.equals(classMember.classmemberid))
						allTeachers.add(classMember);
				}
				else if (Integer.valueOf(classMember.membersubtype).intValue() == 4)  //Teacher Admin
					allAdmins.add(classMember);
				else if (Integer.valueOf(classMember.membersubtype).intValue() == 5)  //Teacher Volunteer
					allVolunteers.add(classMember);

			}
			else if (Integer.valueOf(classMember.membertype).intValue() == 3 || Integer.valueOf(classMember.membertype).intValue() == 4)  //Parent or Student
				allParentStudents.add(classMember);
		}

		ArrayList<ClassMember> allmemberlist = new ArrayList<ClassMember>();
		allmemberlist.addAll(allTeachers);
		allmemberlist.addAll(allAdmins);
		allmemberlist.addAll(allVolunteers);
		allmemberlist.addAll(allParentStudents);
		
		return allmemberlist;

	}

	/**
	 * Same grouping and order as groupAndSortingMembers(list), but the current member is kept and
	 * no current member is needed.
	 */
	public static ArrayList<ClassMember> groupAndSortingMembersWithSelf(ArrayList<ClassMember> classMembers)
	{
		ArrayList<ClassMember> allTeachers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allAdmins = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allVolunteers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allParentStudents = new ArrayList<ClassMember>();

		for (ClassMember classMember : classMembers) {

			if (Integer.valueOf(classMember.membertype).intValue() == 1)  //Teacher
			{
				if (Integer.valueOf(classMember.membersubtype).intValue() == 1)   //Full-authority
				{
					{
						allTeachers.add(classMember);
					}
				}
				else if (Integer.valueOf(classMember.membersubtype).intValue() == 4)  //Teacher Admin
					allAdmins.add(classMember);
				else if (Integer.valueOf(classMember.membersubtype).intValue() == 5)  //Teacher Volunteer
					allVolunteers.add(classMember);

			}
			else if (Integer.valueOf(classMember.membertype).intValue() == 3 || Integer.valueOf(classMember.membertype).intValue() == 4)  //Parent or Student
				allParentStudents.add(classMember);
		}

		ArrayList<ClassMember> allmemberlist = new ArrayList<ClassMember>();
		allmemberlist.addAll(allTeachers);
		allmemberlist.addAll(allAdmins);
		allmemberlist.addAll(allVolunteers);
		allmemberlist.addAll(allParentStudents);

		return allmemberlist;

	}
	
	//get all of the teachers, teacher-admins and teacher-volunteers in the class
	public static ArrayList<ClassMember> getTAVMembers()
	{
		// Returns full-authority teachers, then admins, then volunteers from the current roster.
		// The result is empty when no roster is loaded.
		ArrayList<ClassMember> allTeachers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allAdmins = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allVolunteers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allParentStudents = new ArrayList<ClassMember>();
		if (ApplicationController.getCurClassMembers() != null)
		{
			for (ClassMember classMember : ApplicationController.getCurClassMembers()) {

				if (Integer.valueOf(classMember.membertype).intValue() == 1)  //Teacher
				{
					if (Integer.valueOf(classMember.membersubtype).intValue() == 1)   //Full-authority
						allTeachers.add(classMember);
					else if (Integer.valueOf(classMember.membersubtype).intValue() == 4)  //Teacher Admin
						allAdmins.add(classMember);
					else if (Integer.valueOf(classMember.membersubtype).intValue() == 5)  //Teacher Volunteer
						allVolunteers.add(classMember);

				}
				else if (Integer.valueOf(classMember.membertype).intValue() == 3 || Integer.valueOf(classMember.membertype).intValue() == 4)  //Parent or Student
					allParentStudents.add(classMember);
			}
		}

		ArrayList<ClassMember> allmemberlist = new ArrayList<ClassMember>();
		allmemberlist.addAll(allTeachers);
		allmemberlist.addAll(allAdmins);
		allmemberlist.addAll(allVolunteers);

		return allmemberlist;
	}
	
	/**
	 * Linear search of the current roster by classmemberid. Returns the first match, or null when
	 * there is no match or no roster.
	 */
	public static ClassMember getClassMemberWIthID(String classMemberID)
	{
		ClassMember classMemberToReturn = null;
		if (ApplicationController.getCurClassMembers() != null)
		{
			Iterator<ClassMember> iterator = ApplicationController.getCurClassMembers().iterator();
		
			while(iterator.hasNext()) 
			{
				ClassMember classMember = iterator.next();
				if (classMember.classmemberid.equals(classMemberID)) 
				{
					classMemberToReturn = classMember;
					break;
				}
			}
		}	
		return classMemberToReturn;
	}
	
	/**
	 * Counts roster members of type 1 whose permissions value is 1. The result is true only when
	 * that count is exactly one, so it is false for zero as well as for two or more.
	 */
	public static boolean onlyOneTAVwithFullAuthorityInClass()
	{
		boolean result = false;
		int count = 0;
		for (ClassMember classMember : ApplicationController.getCurClassMembers()) {
			
			if (Integer.valueOf(classMember.membertype).intValue() == 1 && Integer.valueOf(classMember.permissions).intValue() == 1)
				count++;
		}
		
		if (count == 1)
			result = true;
		
		return result;
	}
	
	/**
	 * Returns parents (type 3) and, when includeStudents is set, students (type 4) in roster
	 * order.
	 */
	public static ArrayList<ClassMember> getNonTAVClassMembers(boolean includeStudents)
	{
		ArrayList<ClassMember> allTeachers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allAdmins = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allVolunteers = new ArrayList<ClassMember>();
		ArrayList<ClassMember> allParentStudents = new ArrayList<ClassMember>();
		for (ClassMember classMember : ApplicationController.getCurClassMembers()) {

			if (Integer.valueOf(classMember.membertype).intValue() == 1)  //Teacher
			{
				if (Integer.valueOf(classMember.membersubtype).intValue() == 1)   //Full-authority
					allTeachers.add(classMember);
				else if (Integer.valueOf(classMember.membersubtype).intValue() == 4)  //Teacher Admin
					allAdmins.add(classMember);
				else if (Integer.valueOf(classMember.membersubtype).intValue() == 5)  //Teacher Volunteer
					allVolunteers.add(classMember);

			}
			else if (Integer.valueOf(classMember.membertype).intValue() == 3 || (Integer.valueOf(classMember.membertype).intValue() == 4 && includeStudents))  //Parent or Student
				allParentStudents.add(classMember);
		}
		
		return allParentStudents;
	}
	
	//this is used to get all of the Members' classmemberid
	public static ArrayList<String> getAllMembersClassMemberIDS()
	{
		// One ID per roster entry, in roster order, with duplicates kept.
		ArrayList<String> allmembersIDS = new ArrayList<String>();
		for (ClassMember classMember : ApplicationController.getCurClassMembers()) 
		{
			allmembersIDS.add(classMember.classmemberid);
		}
		
		return allmembersIDS;
	}
	
	//this is used to get all of the students' classmemberid
	public static ArrayList<String> getAllStudentsClassMemberIDS()
	{
		// Collects members of type 4, the code the grouping helpers label as students.
		ArrayList<String> allstudentsIDS = new ArrayList<String>();
		for (ClassMember classMember : ApplicationController.getCurClassMembers()) 
		{
			if (Integer.valueOf(classMember.membertype).intValue() == 4)
			{
				allstudentsIDS.add(classMember.classmemberid);
			}
		}
		
		return allstudentsIDS;
	}
	
	//this is used to get all of the parent's classmemberid
	public static ArrayList<String> getAllParentsClassMemberIDS()
	{
		// Collects members of type 3, the code the grouping helpers label as parents.
		ArrayList<String> allparentsIDS = new ArrayList<String>();
		for (ClassMember classMember : ApplicationController.getCurClassMembers()) 
		{
			if (Integer.valueOf(classMember.membertype).intValue() == 3)
			{
				allparentsIDS.add(classMember.classmemberid);
			}
		}
		
		return allparentsIDS;
	}
}
