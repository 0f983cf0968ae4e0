package com.bralara.classmessenger.ui;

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

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ClassMenuListAdapter;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.SharedPreferenceManager;

import java.util.ArrayList;

public class ScholasticMenuActivity extends BaseActivity {
	private final static String TAG = "ScholasticMenuActivity";
	ImageButton logBtn;
	ClassMenuListAdapter customAdapter;
	ArrayList<Pair<String, Integer>> list;
	boolean isTeacher;
	int totalUnread = 0;
	SharedPreferenceManager sharePref;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticMenuActivity");
		setContentView(R.layout.activity_scholastic_menu);		
		customActionBar(R.layout.abs_classmenu_new);
		totalUnread = getIntent().getExtras().getInt("totalUnread");
		ListView myListView = (ListView) findViewById(R.id.listView);
		list = new ArrayList<Pair<String, Integer>>();
		customAdapter = new ClassMenuListAdapter(getBaseContext(), list);

		myListView.setAdapter(customAdapter);
		myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Pair<String, Integer> item = (Pair) parent.getItemAtPosition(position);
				// member type 1 is a teacher
				Boolean isTeacher = ApplicationController.getCurClass().membertype.equals(String.valueOf(1));
				
				if (item.first.startsWith("Read Every Day")) {
					if (isTeacher) {
						Intent intent = new Intent(getBaseContext(), ScholasticREDEventsListActivity.class);
						intent.putExtra("msgType", 9);
						startActivity(intent);
					} else {
						Intent intent = new Intent(getBaseContext(), MessageActivity.class);
						intent.putExtra("msg_type", 9);
						startActivity(intent);
					}
				} else if (item.first.startsWith("My Account")) {
					Intent intent = new Intent(getBaseContext(), MoreWebActivity.class);
					intent.putExtra("section", "scholastic");
					intent.putExtra("url", "http://www.campusnotes.example/scholasticaccount");
					startActivity(intent);
				} else if (item.first.startsWith("Resources")) {
					Intent intent = new Intent(getBaseContext(), MessageActivity.class);
					intent.putExtra("msg_type", 10);
					startActivity(intent);
				}
				pushView();
			}
		});

		if (ApplicationController.getCurClass() != null) {
			ImageView classIcon = (ImageView) findViewById(R.id.imageClassPhoto);
			if (ApplicationController.getCurClass().classphoto.equals("")) {
				classIcon.setImageResource(R.drawable.ic_cmsgr);
			} else {
				String classphoto = ApplicationController.getCurClass().classphoto;
				String imagePath = "data/data/com.bralara.classmessenger/saved_images/" + classphoto;
				if (classphoto != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
					if (bitmap != null) {
						classIcon.setImageBitmap(bitmap);
					}
				}
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		sharePref = new SharedPreferenceManager(this);
		if (ApplicationController.getCurClassMember() == null) {
			ApplicationController.setCurClassMember(ApplicationController.getCurClassMember());
			Log.d(TAG, "recovered the current class member" + ApplicationController.getCurClassMember());
		}
		showUI();
	}

	public void showUI() {
		int count_red = 0;
		int count_resources = 0;
		ArrayList<Message> allmsgs = ApplicationController.getCurClassMessages();
		// count unread (readmsg 0) messages of type 9 (Read Every Day) and 10 (Resources)
		for (Message item : allmsgs) {
			if ((Integer.valueOf(item.msgtype) == 9) && (Integer.valueOf(item.readmsg) == 0)) {
				count_red += 1;
			} else if ((Integer.valueOf(item.msgtype) == 10) && (Integer.valueOf(item.readmsg) == 0)) {
				count_resources += 1;
			}
		}
		list.clear();
		list.add(new Pair("Read Every Day", count_red));
		list.add(new Pair("My Account", 0));
		list.add(new Pair("Resources", count_resources));
		customAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (ApplicationController.getCurClassMember() == null) {
			return false;
		}
		ImageButton memberBtn = (ImageButton) findViewById(R.id.membersButton);
		if (Integer.valueOf(ApplicationController.getCurClassMember().membertype) != 1) {
			memberBtn.setImageDrawable(getResources().getDrawable(R.drawable.header_studentbttn));
		}
		memberBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "cur class member:" + ApplicationController.getCurClassMember());
				int membertype = Integer.valueOf(ApplicationController.getCurClassMember().membertype);
				if (ApplicationController.getCurClassMember().permissions == null) {
					ApplicationController.getCurClassMember().permissions = "0"; // default to 0
				}
				Integer.valueOf(ApplicationController.getCurClassMember().permissions);
				if (membertype == 1) {
					Intent intent = new Intent(getBaseContext(), MembersActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getBaseContext(), MemberInfoActivity.class);
					ClassMember curMember = ApplicationController.getCurClassMember();
					Bundle bundle = new Bundle();
					bundle.putSerializable("selectedmember", curMember);
					intent.putExtras(bundle);
					startActivity(intent);
				}
				pushView();
			}
		});

		findViewById(R.id.newmsgButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMembers().size() == 1) {
					Intent intent = new Intent(getBaseContext(), com.bralara.classmessenger.ui.NoMemberActivity.class);
					startActivity(intent);
					finish();
				} else {
					Log.d(TAG, "new general message");
					if (ImageUtils.curAttachedImg != null) {
						ImageUtils.curAttachedImg = null;
						ImageUtils.curAttachedImgName = ""; //Reset
					}

					int msgType = 1;
					Intent intent = new Intent(getBaseContext(), MessageNewActivity.class);
					intent.putExtra("msg_type", msgType);
					intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
					intent.putExtra("isfromlog", true);
					if (intent != null) {
						startActivity(intent);
					}
					finish();
					pushView();
				}
			}
		});

		ImageButton logBtn = (ImageButton) findViewById(R.id.logButton);
		logBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getBaseContext(), MessageActivity.class);
				intent.putExtra("msg_type", 0);
				intent.putExtra("isfromlog", true);
				startActivity(intent);
			}
		});
		return true;
	}

}
