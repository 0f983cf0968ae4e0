/*
 * Shows five category rows, each with the number of unread cached class messages of its types, and
 * sends a tap to the log of one type, to a dialog of the four legacy actions, or to the Scholastic
 * menu. The counts are read from the class messages cached in ApplicationController. onResume
 * draws from that cache at once, then asks CMNetworking for fresh messages;
 * shouldRefreshMessageCounts replaces the cache and redraws. The cmn field is created in onResume,
 * and the click listeners set in onCreate use it.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ClassMenuListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.CMNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The class menu: the message categories with their unread counts, the legacy actions and the
 * Scholastic menu. Teachers, admins and volunteers open the class settings from the class photo.
 */
public class ClassMenuActivity extends BaseActivity {
	private final static String TAG = "ClassMenuActivity";
	ClassMenuListAdapter customAdapter;
	/**
	 * Backs the adapter; showUI clears and refills this same object, so the adapter never needs a
	 * new list.
	 */
	ArrayList<Pair<String, Integer>> list;
	/**
	 * Null until the first onResume, then replaced on every resume.
	 */
	CMNetworking cmn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ClassMenuActivity");
		setContentView(R.layout.activity_scholastic_menu);
		customActionBar(R.layout.abs_classmenu_new);
		ListView myListView = (ListView) findViewById(R.id.listView);
		list = new ArrayList<Pair<String, Integer>>();
		// The adapter keeps a reference to list, so rows change only when notifyDataSetChanged is
		// called after a refill.
		customAdapter = new ClassMenuListAdapter(getBaseContext(), list);

		myListView.setAdapter(customAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Dispatch goes by label prefix, so the labels written in showUI must keep these
				// prefixes. General, Homework and Reminder open the log of types 1, 3 and 4.
				Pair<String, Integer> item = (Pair) parent.getItemAtPosition(position);

				if (item.first.startsWith("General")) {
					showMessages(1);
				} else if (item.first.startsWith("Homework")) {
					showMessages(3);
				} else if (item.first.startsWith("Reminder")) {
					showMessages(4);
				} else if (item.first.startsWith("Actions")) {
					showActionsMenu();
				} else if (item.first.startsWith("Scholastic")) {
					Intent intent = new Intent(getBaseContext(), ScholasticMenuActivity.class);
					// Passes the unread count shown on the row, which is types 9 and 10 together.
					intent.putExtra("totalUnread", item.second);
					startActivity(intent);
					pushView();
				}
			}
		});

		// With no current class the photo keeps its layout image and gets no click listener.
		if (ApplicationController.getCurClass() != null) {
			ImageView classIcon = (ImageView) findViewById(R.id.imageClassPhoto);
			String classphoto = ApplicationController.getCurClass().classphoto;
			if (classphoto == null || classphoto.equals("")) {
				classIcon.setImageResource(R.drawable.ic_cmsgr);
			} else {
				// Decodes the named file from the app's saved_images directory; a missing or
				// unreadable file gives null and the layout image stays.
				Bitmap bitmap = BitmapFactory.decodeFile("data/data/com.bralara.classmessenger/saved_images/" + classphoto);
				if (bitmap != null) {
					classIcon.setImageBitmap(bitmap);
				}
			}
			// member type 1 (teacher, admin, volunteer) edits the class
			if (ApplicationController.getCurClass().membertype.equals(String.valueOf(1))) {
				classIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// the reply opens ClassEditActivity
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("userid", String.valueOf(CMUser.currentUser().getUserID(ClassMenuActivity.this)));
						// cmn was set in onResume, which runs before the activity takes any touch.
						cmn.callServer("getUserWithUserid", params);
					}
				});
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new CMNetworking bound to this activity each time it comes to the front.
		cmn = new CMNetworking(this);
		// Draws the counts from the cache first, so the rows are filled before the fetch returns.
		showUI();
		if (ApplicationController.getCurClass() != null) {
			// Without a current class there is no member id to fetch for, so only the cached
			// counts are shown.
			cmn.fetchMsgByTypeAndCounts(0, "100", ApplicationController.getCurClass().classmemberid, ApplicationController.getCurClass());
		}
	}

	/**
	 * Called by CMNetworking when the message counts have been fetched: reloads the messages of the
	 * member and recounts.
	 */
	public void shouldRefreshMessageCounts() {
		// Requires a current class, because the member id is read from it.
		cmn.fetchMsgByTypeAndCountsUsingBlock(0, "0", "100", ApplicationController.getCurClass().classmemberid, new Response.Listener<Object[]>() {
			@Override
			public void onResponse(Object[] rawResponse) {
				// Arrays.asList is fixed-size, so the array is copied into an ArrayList before it
				// replaces the whole cache.
				ApplicationController.setCurClassMessages(new ArrayList<Message>(Arrays.asList((Message[]) rawResponse)));
				showUI();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the cache and the rows stay as they were.
				CMServiceErrorHelper.showNetworkErrorMsg(ClassMenuActivity.this);
			}
		});
	}

	/**
	 * Unread messages (readmsg 0) of the given types.
	 */
	private int countUnread(int... types) {
		// Each message is tested against every given type. Example: countUnread(5, 6, 7, 8) over
		// messages (msgtype "6", readmsg "0") and (msgtype "5", readmsg "1") gives 1.
		// Integer.valueOf throws on a non-numeric msgtype or readmsg.
		int count = 0;
		ArrayList<Message> allmsgs = ApplicationController.getCurClassMessages();
		if (allmsgs == null) {
			return 0;
		}
		for (Message item : allmsgs) {
			for (int type : types) {
				if (Integer.valueOf(item.msgtype) == type && Integer.valueOf(item.readmsg) == 0) {
					count += 1;
				}
			}
		}
		return count;
	}

	public void showUI() {
		// Row order here is the display order. Each label must still match a startsWith branch in
		// the click listener.
		list.clear();
		list.add(new Pair("General", countUnread(1)));
		list.add(new Pair("Homework", countUnread(3)));
		list.add(new Pair("Reminder", countUnread(4)));
		// Actions sums the four legacy action types 5 to 8. Scholastic sums types 9 and 10.
		list.add(new Pair("Actions", countUnread(5, 6, 7, 8)));
		list.add(new Pair("Scholastic", countUnread(9, 10)));
		customAdapter.notifyDataSetChanged();
	}

	private void showMessages(int msgType) {
		Intent intent = new Intent(getBaseContext(), MessageActivity.class);
		// MessageActivity reads msg_type to filter its log to this one type.
		intent.putExtra("msg_type", msgType);
		startActivity(intent);
		pushView();
	}

	/**
	 * The legacy actions, in the order of Constants.actionMenuPositionToMsgType.
	 */
	private void showActionsMenu() {
		// Each count uses the type its label stands for. Constants.actionMenuPositionToMsgType
		// must map each row position to that same type, or the count and the opened log disagree.
		ArrayList<Pair<String, Integer>> actions = new ArrayList<Pair<String, Integer>>();
		actions.add(new Pair("Donate", countUnread(5)));
		actions.add(new Pair("Volunteer", countUnread(7)));
		actions.add(new Pair("Survey", countUnread(8)));
		actions.add(new Pair("Meet with Me", countUnread(6)));

		ListView actionList = new ListView(this);
		actionList.setAdapter(new ClassMenuListAdapter(this, actions));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(actionList);
		final AlertDialog dialog = builder.create();
		dialog.show();
		// The listener is attached after show; a tap closes the dialog before the log opens.
		actionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dialog.dismiss();
				showMessages(Constants.actionMenuPositionToMsgType.get(position));
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		ImageButton memberBtn = (ImageButton) findViewById(R.id.membersButton);
		// Members not of type 1 get a different icon. The button still calls showMembers for
		// everyone.
		if (ApplicationController.getCurClass() != null && !ApplicationController.getCurClass().membertype.equals(String.valueOf(1))) {
			memberBtn.setImageDrawable(getResources().getDrawable(R.drawable.header_studentbttn));
		}
		memberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MessageActivity.showMembers(ClassMenuActivity.this);
			}
		});

		findViewById(R.id.newmsgButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No class member is known until MessageActivity has loaded the members, so taps
				// before that do nothing.
				if (ApplicationController.getCurClassMember() == null) {
					return;
				}
				// A member list of exactly one opens NoMemberActivity instead of the composer.
				if (ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMembers().size() == 1) {
					startActivity(new Intent(getBaseContext(), NoMemberActivity.class));
				} else {
					Intent intent = new Intent(getBaseContext(), MessageNewActivity.class);
					intent.putExtra("msg_type", 1);
					intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
					intent.putExtra("isfromlog", false);
					startActivity(intent);
				}
				// Runs in both branches.
				pushView();
			}
		});

		findViewById(R.id.logButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), MessageActivity.class);
				intent.putExtra("msg_type", 0);
				intent.putExtra("isfromlog", true);
				// CLEAR_TOP returns to a MessageActivity already in the task, closing the screens
				// above it, instead of stacking another. msg_type 0 shows all types.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});
		// The buttons live in the custom action bar layout and are wired here, where its views are
		// found by id.
		return true;
	}

}
