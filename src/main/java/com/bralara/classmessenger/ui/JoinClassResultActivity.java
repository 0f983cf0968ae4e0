/*
 * Lists the classes returned by a class search and routes a tapped class to the matching join
 * screen. onCreate parses the "classList" intent extra, a JSON array string, into CMClass objects
 * with Gson and binds them to a ClassListArrayAdapter. The click handler decodes the same array
 * element again by position and picks the next screen from its registrationmode. Home and back
 * buttons are wired when the options menu is created.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.ClassListArrayAdapter;
import com.bralara.classmessenger.io.model.CMClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class JoinClassResultActivity extends BaseActivity {
    public ClassListArrayAdapter customAdapter;
    public ListView myListView;
    public List<CMClass> myList;
    private static final String TAG = "JoinClassResultActivity";
    protected String classList;
    protected String searchParameters;
    protected String searchMethod;
    protected JsonArray classListArray;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_joinclass_result);
        customActionBar(R.layout.abs_normal);

        ListView myListView = (ListView) findViewById(R.id.listView);

        Bundle extras = getIntent().getExtras();
        // classList must hold a JSON array string, otherwise getAsJsonArray throws and the screen
        // fails to start.
        classList = extras.getString("classList");
        searchMethod = extras.getString("searchMethod");

        JsonParser parser = new JsonParser();
        JsonElement elem = parser.parse(classList);
        classListArray = elem.getAsJsonArray();

        // Elements are added in array order, so each list position matches the index into
        // classListArray that the click handler uses.
        Iterator<JsonElement> iterator = classListArray.iterator();

        List<CMClass> myList = new ArrayList<CMClass>();
        Gson gson = null;
        while (iterator.hasNext()) {
            JsonElement json2 = iterator.next();
            gson = new Gson();
            Log.d(TAG, "json 2:" + json2.getAsJsonObject());
            CMClass classObj = gson.fromJson(json2, CMClass.class);
            Log.d(TAG, classObj.toString());
            myList.add(classObj);
        }
        customAdapter = new ClassListArrayAdapter(this, R.layout.listrow_items, myList);
        myListView.setAdapter(customAdapter);
        myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                Gson gson = new Gson();

                // Rebuilds the tapped class from the raw JSON instead of the adapter's list,
                // relying on the matching order noted above.
                CMClass classObj = gson.fromJson(classListArray.get(position), CMClass.class);

                int regMode = classObj.registrationmode;

                // Mode 0 opens the closed-class screen; mode 2 opens the open-class screen with
                // regModeApprove false and mode 1 with it true; any other value does nothing. Each
                // passes the CMClass as the "classObj" extra, which compiles only because CMClass
                // is Serializable or Parcelable.
                if (regMode == 0) {
                    Intent intent = new Intent(getBaseContext(), JoinClassClosedActivity.class);
                    intent.putExtra("classObj", classObj);
                    startActivity(intent);
                } else if (regMode == 2) {
                    Intent intent = new Intent(getBaseContext(), JoinClassOpenActivity.class);
                    intent.putExtra("classObj", classObj);
                    intent.putExtra("regModeApprove", false);
                    startActivity(intent);
                } else if (regMode == 1) {
                    Intent intent = new Intent(getBaseContext(), JoinClassOpenActivity.class);
                    intent.putExtra("classObj", classObj);
                    intent.putExtra("regModeApprove", true);
                    startActivity(intent);

                }

            }

        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Home opens CMClassActivity and closes this screen; back only closes it.
        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), CMClassActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        return true;
    }
}
