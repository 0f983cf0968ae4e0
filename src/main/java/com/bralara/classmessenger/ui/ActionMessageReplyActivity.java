/*
 * Reads a message group and a type code from the launching intent's extras and logs them. It sets
 * no layout and builds no views; its options menu only defers to the base class and reports the
 * menu as handled.
 */
package com.bralara.classmessenger.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.io.model.Message;

import java.util.List;

public class ActionMessageReplyActivity extends BaseActivity {
	private static final String TAG = "ActionMessageDetailActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ActionMessageDetailActivity");
		
		// Assumes extras are present and carry "messagesInGroup" as a serialized list.
		Bundle extras = getIntent().getExtras();
		List<Message> messagesInGroup = (List<Message>)extras.getSerializable("messagesInGroup");
		int msgType = extras.getInt("msg_type");

		Log.d(TAG, "msg list in Vol:" + messagesInGroup.toArray().toString());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return true;
	}
}
