package com.bralara.classmessenger.ui;

import android.os.Bundle;

/**
 * The "Meet with Me" message detail. ActionMessageDetailActivity already shows and answers meet
 * messages (msgtype 6); this adds the isfromlog flag that CMNetworking reads after a
 * replyToMeetMessage, as the other action detail screens have it.
 */
public class ActionMeetMessageDetail extends ActionMessageDetailActivity {
	public boolean isfromlog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		isfromlog = getIntent().getBooleanExtra("isfromlog", false);
		super.onCreate(savedInstanceState);
	}
}
