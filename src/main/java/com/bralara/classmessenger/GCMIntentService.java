/*
 * Older GCM client service: the constructor hands SENDER_ID to GCMBaseIntentService, and the
 * registration, unregistration and error callbacks only log their ids. onMessage does the work: it
 * parses the JSON "message" extra into a Message with Gson, posts a notification titled with
 * pushbanner and showing msgbody that opens MainActivity, then lights the screen for five seconds.
 * Exceptions inside onMessage are caught and printed, so a malformed payload posts nothing and the
 * service keeps running.
 */
package com.bralara.classmessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.io.model.Message;

import java.util.Timer;
import java.util.TimerTask;

public class GCMIntentService extends GCMBaseIntentService {
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final String TAG = "GCM Service";
    
    public GCMIntentService() {
        super(SENDER_ID);
    }
    
    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "onRegistered: registrationId=" + registrationId);
        
        // The registration id is only logged here, to Logcat above and to the Crashlytics log.
        Crashlytics.log(Log.DEBUG, TAG, "get GCM reg id: " + registrationId);
        
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "onUnregistered: registrationId=" + registrationId);
    }
 
    @Override
    protected void onMessage(Context context, Intent data) {
    	
    	
    	try {
	    	String message = data.getStringExtra("message");
	    	data.getStringExtra("payload");
	    	Crashlytics.log(Log.DEBUG, TAG, "get GCM message: " + message);
	    	JsonParser parser=new JsonParser();
	    	// A malformed string makes parse throw, which the catch at the end of this method
	    	// absorbs.
	    	JsonElement elem = parser.parse(message);
		    Gson gson = new Gson();
		    Message msg = gson.fromJson(elem, Message.class);
		    Log.d(TAG, "message is:" + msg.toString());
		    Intent intent = new Intent(this, MainActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
			// build notification
			android.app.Notification n  = new Notification.Builder(this)
			        .setSmallIcon(R.drawable.ic_cmsgr)
			        .setWhen(System.currentTimeMillis())
			        .setContentTitle(msg.pushbanner)
			        .setContentText(msg.msgbody)
			        .setContentIntent(pIntent).getNotification();
			 
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = 
			  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Same fixed id on every push, so a new notification replaces the last one.
			notificationManager.notify(R.string.app_name, n);
			
		
			
			//wake up the device 
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	        // Unlike the partial lock in CustomGcmListenerService, ACQUIRE_CAUSES_WAKEUP with
	        // SCREEN_BRIGHT_WAKE_LOCK turns the screen on as soon as the lock is acquired.
	        PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GCM_PUSH");
	        mWakelock.acquire();

	        //Release it 5 seconds later
	        Timer t = new Timer();
	        TimerTask task = new TimerTask() {
	            public void run() {
	                mWakelock.release();
	                t.cancel();
	            }
	        };
	        // The task fires after 5000 ms, releases the lock and cancels the Timer so its thread
	        // ends.
	        t.schedule(task, 5000);
	    } catch (Exception e) {
    		e.printStackTrace();
    	}
    			
    }
 
    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "onError: errorId=" + errorId);
    }
}
