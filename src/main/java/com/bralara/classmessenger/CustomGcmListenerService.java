/*
 * Turns each incoming push into a status-bar notification: the JSON in the "message" extra is
 * parsed with Gson into a Message, whose pushbanner and msgbody become title and text, and tapping
 * it opens MainActivity. A partial wake lock then keeps the CPU on for five seconds. Any exception
 * on the way is caught and printed, so a bad payload just posts nothing.
 */
package com.bralara.classmessenger;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.io.model.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CustomGcmListenerService extends GcmListenerService{
    private static final String TAG = "CustGcmListenerService";
	
    @Override
    public void onMessageReceived(String from, Bundle data) {
    	try {
	    	String message = data.getString("message");
	    	data.getString("payload");
	    	Crashlytics.log(Log.DEBUG, TAG, "get GCM message: " + message);
	    	JsonParser parser=new JsonParser();
	    	JsonElement elem = parser.parse(message);
		    Gson gson = new Gson();
		    Message msg = gson.fromJson(elem, Message.class);
		    Log.d(TAG, "message is:" + msg.toString());
		    Intent intent = new Intent(this, MainActivity.class);
			// Request code 0 and no flags, so every notification shares the same PendingIntent to
			// MainActivity.
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
			// build notification
			android.app.Notification n  = new Notification.Builder(this)
			        .setSmallIcon(R.drawable.ic_cmsgr)
			        .setWhen(System.currentTimeMillis())
			        .setContentTitle(msg.pushbanner)
			        .setContentText(msg.msgbody)
			        .setContentIntent(pIntent).getNotification();
			 
			// Auto-cancel removes the notification once the user taps it.
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = 
			  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// The id is the app-name resource for every push, so each new notification replaces
			// the previous one instead of stacking.
			notificationManager.notify(R.string.app_name, n);
			
			//wake up the device 
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
	        PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCM_PUSH");
	        mWakelock.acquire();

	        //Release it 5 seconds later
	        Timer t = new Timer();
	        TimerTask task = new TimerTask() {
	            public void run() {
	                mWakelock.release();
	                t.cancel();
	            }
	        };
	        // After 5000 ms the task releases the lock and cancels the Timer, which ends the
	        // timer's thread.
	        t.schedule(task, 5000);
	    } catch (Exception e) {
    		e.printStackTrace();
    	}
    }
}
