/*
 * Lets the user pick one poster from a JSON list, or choose "none" or "random", and hands that
 * choice back to the calling activity. The extras supply the current selection and a message type.
 * Type 10 switches to a resources list and hides the random option; type 9 only changes the
 * header. The choice is held in posterSelected and copied into the adapter's mSelectedItem so the
 * list highlights it. The none/random labels and the row handlers each repaint both labels, a long
 * press on the selected row opens its document, and the save button returns the result.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.adapter.REDPosterViewAdapter;
import com.bralara.classmessenger.io.model.poster;
import com.bralara.classmessenger.util.CMNetworking;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScholasticPosterSelection extends BaseActivity
{
    private static final String TAG = "ScholasticPosterSelection";

    CMNetworking cmn ;

    public REDPosterViewAdapter customAdapter;

    ListView listView;

    public List myList;
    /**
     * Seeded from the "selected" extra and returned as-is under "result", so a non-negative value
     * must match the order rows were appended from the JSON.
     */
    int posterSelected = -1; //-1 none, -2 random, otherwise the index of the selected poster.
    /**
     * Read from the "msgType" extra; 9 changes only the header, while 10 also picks the resources
     * file and hides the random label.
     */
    int msgType = -1;
    boolean isResourcesActivity = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);
        setContentView(R.layout.activity_scholastic_red_poster_list);
        customActionBar(R.layout.abs_save);

        Bundle extra = getIntent().getExtras();
        // Bundle.getInt yields 0 for a missing key, which would mean the first row is selected
        // rather than none.
        posterSelected = extra.getInt("selected");
        msgType = extra.getInt("msgType");

        if(msgType == 10)
            isResourcesActivity = true;

        ImageView imageView = (ImageView) findViewById(R.id.icon);
        TextView txtTitle = (TextView) findViewById(R.id.title);

        if(msgType == 9){
            txtTitle.setText("Read Every Day reminder");
            Drawable drawable = getResources().getDrawable(R.drawable.scholastic_icon_app);
            imageView.setImageDrawable(drawable);
        }

        if(msgType == 10){
            txtTitle.setText("Resources");
            Drawable drawable = getResources().getDrawable(R.drawable.library_icon_app);
            imageView.setImageDrawable(drawable);
        }
                // None and random act as two mutually exclusive pseudo-rows outside the list:
                // picking one paints it blue-on-white and the other white-on-blue, and pushes -1
                // or -2 into the adapter so no list row stays highlighted.
                final TextView noneTxt = (TextView) findViewById(R.id.textNone);
                final TextView randomTxt = (TextView) findViewById(R.id.textRandom);

                noneTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundColor(getResources().getColor(R.color.cm_blue));
                        ((TextView)v).setTextColor(getResources().getColor(R.color.white));

                        randomTxt.setBackgroundColor(getResources().getColor(R.color.white));
                        randomTxt.setTextColor(getResources().getColor(R.color.cm_blue));
                        // customAdapter is assigned later in onCreate, but clicks can only arrive
                        // after onCreate returns, so it is set by then.
                        customAdapter.mSelectedItem = -1;
                        customAdapter.notifyDataSetChanged();
                        posterSelected = -1;

                    }
                });


                randomTxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setBackgroundColor(getResources().getColor(R.color.cm_blue));
                        ((TextView)v).setTextColor(getResources().getColor(R.color.white));

                        noneTxt.setBackgroundColor(getResources().getColor(R.color.white));
                        noneTxt.setTextColor(getResources().getColor(R.color.cm_blue));

                        customAdapter.mSelectedItem = -2;
                        customAdapter.notifyDataSetChanged();
                        posterSelected = -2;
                    }
                });
                // Restores the label highlight for an incoming -1 or -2; a row index is
                // highlighted by the adapter only once the JSON has loaded.
                if(posterSelected == -1){
                    noneTxt.setBackgroundColor(getResources().getColor(R.color.cm_blue));
                    noneTxt.setTextColor(getResources().getColor(R.color.white));

                    randomTxt.setBackgroundColor(getResources().getColor(R.color.white));
                    randomTxt.setTextColor(getResources().getColor(R.color.cm_blue));
                }
                if(posterSelected == -2)
                {
                    randomTxt.setBackgroundColor(getResources().getColor(R.color.cm_blue));
                    randomTxt.setTextColor(getResources().getColor(R.color.white));


                    noneTxt.setBackgroundColor(getResources().getColor(R.color.white));
                    noneTxt.setTextColor(getResources().getColor(R.color.cm_blue));
                }




        listView = (ListView) findViewById(R.id.posterlistView);

        // The adapter shares this list, so rows appended in the response callback appear after
        // notifyDataSetChanged.
        myList = new ArrayList<poster>();

        customAdapter = new REDPosterViewAdapter(this, R.layout.list_row_poster, myList);
        listView.setAdapter(customAdapter);



        // The file name is the only difference in what is fetched: resources.json for type 10,
        // redposters.json otherwise.
        String name = Config.kScholasticMediaDir() + "redposters.json";
        if(isResourcesActivity)
            name = Config.kScholasticMediaDir() + "resources.json";

        cmn = new CMNetworking(this);
        cmn.getScholasticPosters(name, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                String convertedResp=response;

                                try {
                                 // Re-encodes the response's chars as ISO-8859-1 bytes and decodes
                                 // them as UTF-8, restoring multibyte text that was read as
                                 // Latin-1; for example the bytes C3 A9 arrive as "Ã©" and become
                                 // "é". If the encoding lookup fails, the unconverted response is
                                 // used.
                                 convertedResp = new String(response.getBytes("ISO-8859-1"), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG,"raw response after convertion:"+convertedResp);

                                JsonParser jp = new JsonParser();
                                JsonElement je = jp.parse(convertedResp);
                                // The document must be a top-level JSON array; getAsJsonArray
                                // throws IllegalStateException for an object or primitive.
                                JsonArray arr = je.getAsJsonArray();
                                Iterator arrIj = arr.iterator();
                                while (arrIj.hasNext()) {
                                    JsonElement produce = (JsonElement) arrIj.next();
                                    Gson gson = new Gson();
                                    Log.d(TAG,"poster json:"+produce.toString());
                                    poster mmessage = gson.fromJson(produce, poster.class);
                                    Log.d(TAG,mmessage.toString());

                                    myList.add(mmessage);
                                }
                                // The selection is applied only after the rows exist, so an
                                // incoming index highlights the right row.
                                customAdapter.mSelectedItem = posterSelected;
                                customAdapter.notifyDataSetChanged();


                            }
                        },


                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged; the list stays empty and only none/random
                        // remain selectable.
                        Log.d(TAG, "error"+error.getMessage());

                    }
                }
        );


        // A tap clears both labels and makes the tapped position the selection.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                noneTxt .setBackgroundColor(getResources().getColor(R.color.white));
                noneTxt.setTextColor(getResources().getColor(R.color.cm_blue));
                randomTxt.setBackgroundColor(getResources().getColor(R.color.white));
                randomTxt.setTextColor(getResources().getColor(R.color.cm_blue));
                customAdapter.mSelectedItem = i;
                customAdapter.notifyDataSetChanged();
                posterSelected = i;

            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                Log.d(TAG, "long pressed of item.." + posterSelected);
                if(posterSelected!= -9) {
                    // Only a long press on the row that is already selected opens it, so the user
                    // taps to select first; the path is "assets/scholastic/" plus that poster's
                    // document field. Returning false leaves the long press unconsumed.
                    if (posterSelected == position ){
                        Intent intent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);

                        String poster_url = "assets/scholastic/"+((poster)myList.get(posterSelected)).document;

                        Log.d(TAG,"poster url:" + poster_url);


                        intent.putExtra("url", poster_url);

                        startActivity(intent);
                        pushView();
                    }

                }
                return false;
            }
        });

        // Random is hidden for resources, leaving only none or a specific entry.
        if(isResourcesActivity){
            randomTxt.setVisibility(View.GONE);

        }

    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);


        // The save button belongs to the custom action bar layout, so its listener is attached
        // here, once the options menu is created.
        View view = findViewById(R.id.saveButton);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result",posterSelected);
                // The poster itself is bundled only for an index inside the loaded list; -1, -2 or
                // an index past the end (for example before the list loads) return just the
                // "result" int.
                if(posterSelected>=0 && posterSelected < myList.size()){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("selected_poster", (poster)myList.get(posterSelected));
                    returnIntent.putExtras(bundle);

                }
                setResult(RESULT_OK,returnIntent);
                finish();

            }
        });

        return true;
    }
}
