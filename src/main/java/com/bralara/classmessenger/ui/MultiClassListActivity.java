/*
 * Lets the user pick several classes from a list fetched from the server, then returns the choice
 * to the caller. onCreate reads the starting selection of class ids from the intent, shows a
 * progress dialog and requests the user's classes. The response fills classList and refreshes
 * ClassListAdapter. The adapter puts an "All Classes" toggle row ahead of the classes and handles
 * taps by editing selectedClassIDs and allClassesSelected, which getView reads to draw the check
 * marks. Save maps each selected class id to its class member id and returns both lists with
 * RESULT_OK.
 */
package com.bralara.classmessenger.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiClassListActivity extends BaseActivity implements MessageWithAttachment{

    private static final String TAG = "MultiClassList";

    /**
     * Filled only by the server response. The adapter wraps this same list, so adding to it and
     * then calling notifyDataSetChanged updates the rows.
     */
    private ArrayList<CMClass> classList;
    /**
     * Starts from the caller's "class_ids" extra, or empty when that extra is absent, and
     * onItemClick edits it in place.
     */
    private ArrayList<String> selectedClassIDs;
    /**
     * True when the count of selected ids equals the count of loaded classes; it drives the check
     * mark on the "All Classes" row.
     */
    private boolean allClassesSelected;

    private ClassListAdapter classListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MultiClassList");

        setContentView(R.layout.activity_multi_class_list);
        customActionBar(R.layout.abs_message_settings);

        classList = new ArrayList<CMClass>();

        selectedClassIDs = getIntent().getStringArrayListExtra("com.bralara.classmessenger.class_ids");
        if (selectedClassIDs == null)
            selectedClassIDs = new ArrayList<String>();

        ListView listViewClassList = (ListView)findViewById(R.id.listViewClasses);
        listViewClassList.setDivider(null);
        listViewClassList.setDividerHeight(0);

        classListAdapter = new ClassListAdapter();
        listViewClassList.setOnItemClickListener(classListAdapter);
        listViewClassList.setAdapter(classListAdapter);

        // The dialog is stored in the shared ApplicationController.progress field, and both
        // response callbacks dismiss it through that field.
        ApplicationController.progress = new ProgressDialog(this);
        ApplicationController.progress.setMessage("Loading Classes...");
        ApplicationController.progress.show();

        HashMap<String, String> params = new HashMap<String,String>();
        params.put("userid", String.valueOf(ApplicationController.getCurClassMember().userid));
        CMNetworking cmn = new CMNetworking(this);
        cmn.getAllClassesAndCMIDsForUser(
                params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rawResponse) {
                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                        try {
                            // The response must be a JSON array of class objects, and Gson turns
                            // each one into a CMClass via its string form. A JSONException ends
                            // the loop but keeps the classes already added.
                            JSONArray responseDataJSON = new JSONArray(rawResponse);
                            for (int i=0; i<responseDataJSON.length(); i++) {
                                JSONObject classJSON = responseDataJSON.getJSONObject(i);
                                JsonParser parser = new JsonParser();
                                JsonElement mJson =  parser.parse(classJSON.toString());
                                Gson gson = new Gson();
                                //Create class from Json input then save object
                                CMClass cmClass = gson.fromJson(mJson, CMClass.class);
                                classList.add(cmClass);
                            }

                            // Only the counts are compared: with 3 classes loaded and 3 ids passed
                            // in, the "All Classes" row starts checked.
                            allClassesSelected = (selectedClassIDs.size() == classList.size());

                            classListAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Log.e(TAG, "getAllClassesAndCMIDsForUser returned invalid data", e);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                        // After a network error the list stays empty and shows only the "All
                        // Classes" row.
                        Log.d(TAG, "getRecipientList got error:" + error.getMessage());
                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        /*** LISTENERS ***/
        View.OnClickListener cancelButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClassListActivity.this.finish();
                MultiClassListActivity.this.popView();
            }
        };
        findViewById(R.id.cancelButton).setOnClickListener(cancelButtonClickListener);

        View.OnClickListener saveButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Follows the order of selectedClassIDs and takes the member id of the first class
                // whose classid matches. An id with no matching class adds nothing, so this list
                // can end up shorter than the id list.
                ArrayList<String> selectedClassMemberIDs = new ArrayList<String>();
                for (String classID : selectedClassIDs) {
                    for (CMClass cmClass : classList) {
                        if (classID.equals(cmClass.classid)) {
                            selectedClassMemberIDs.add(cmClass.classmemberid);
                            break;
                        }
                    }
                }
                Intent returnIntent = new Intent();
                // The ids go back under the same "class_ids" key the caller used for the starting
                // selection, and the member ids go under "class_members".
                returnIntent.putExtra("com.bralara.classmessenger.class_ids", selectedClassIDs);
                returnIntent.putExtra("com.bralara.classmessenger.class_members", selectedClassMemberIDs);
                MultiClassListActivity.this.setResult(Activity.RESULT_OK, returnIntent);
                MultiClassListActivity.this.finish();
                MultiClassListActivity.this.popView();
            }
        };
        findViewById(R.id.saveButton).setOnClickListener(saveButtonClickListener);

        return true;
    }

    @Override
    public void setAttachedImg(Bitmap bitmap, int position){

        this.classListAdapter.notifyDataSetChanged();

    }
    @Override
    public void showInWebView(String imgLocalPath) {

    }

    /**
     * Adds one extra row ahead of the classes: position 0 is the "All Classes" toggle, and
     * position n shows classList entry n-1. The same object also handles row taps.
     */
    private class ClassListAdapter extends ArrayAdapter<CMClass> implements AdapterView.OnItemClickListener {

        ClassListAdapter() {
            super(MultiClassListActivity.this, R.layout.listrow_class, classList);
            // The toggle starts unchecked until the server response recomputes it.
            allClassesSelected = false;
        }

        @Override
        public int getCount() {
            // The extra row is "All Classes", so an empty class list still shows one row.
            return classList.size()+1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            // Reuses a recycled row when one is offered and inflates a new one otherwise.
            if(convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.listrow_class, parent, false);
            } else {
                row = convertView;
            }
            if (position == 0) {
                TextView className = (TextView) row.findViewById(R.id.textViewClassName);
                className.setText("All Classes");

                ImageView classPhoto = (ImageView) row.findViewById(R.id.imageViewClassPhoto);
                classPhoto.setImageResource(R.drawable.member_blk);

                ImageView selected = (ImageView) row.findViewById(R.id.imageViewSelected);
                if (allClassesSelected)
                    selected.setImageResource(R.drawable.solid_check);
                else
                    selected.setImageResource(R.drawable.dotted_check);
            } else {
                CMClass cmClass = classList.get(position-1);

                //Create background row
                int id_rl;
                // classtype is a string parsed as an integer. Type 2 gets the black arrow bar
                // background, and every other type gets the blue one.
                if(Integer.valueOf(cmClass.classtype) == 2){
                    id_rl = R.drawable.home_blackarrowbar;
                }
                else    {
                    id_rl = R.drawable.classmenu_bluearrowbar;
                     }
                row.findViewById(R.id.classRL).setBackgroundResource(id_rl);
                TextView className = (TextView) row.findViewById(R.id.textViewClassName);
                className.setText(cmClass.classname);

                ImageView selected = (ImageView) row.findViewById(R.id.imageViewSelected);
                // The check mark reflects membership in selectedClassIDs, so it changes on the
                // next redraw after a tap.
                if (selectedClassIDs.contains(cmClass.classid))
                    selected.setImageResource(R.drawable.solid_check);
                else
                    selected.setImageResource(R.drawable.dotted_check);

                ImageView classPhoto = (ImageView) row.findViewById(R.id.imageViewClassPhoto);
                // A class with an empty photo name shows the default app icon.
                if (cmClass.classphoto.equals("".trim())) {
                    classPhoto.setImageResource(R.drawable.ic_cmsgr);
                } else {
                    File localImg = new File("data/data/com.bralara.classmessenger/saved_images/" + cmClass.classphoto);
                    // Photos are cached by file name under the app's saved_images folder. A cached
                    // file is decoded and shown; if decoding returns null, the image view is left
                    // as it was.
                    if (localImg.exists()) {
                        String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + cmClass.classphoto;
                        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                        if(bitmap != null) {
                            classPhoto.setImageBitmap(bitmap);
                        }
                    } else {

                        // When the file is absent, a download starts with the class's index in
                        // classList and this activity as the receiver, which later calls
                        // setAttachedImg.
                        int itemIndex = position-1;
                        ImageUtils.downloadImgFromS3(cmClass.classphoto, itemIndex, MultiClassListActivity.this);
                    }
                }
            }
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Tapping "All Classes" flips the toggle. Turning it on selects every loaded class;
            // turning it off clears the list back to just the current class. For example, with
            // classes A, B and C and current class B, turning it off leaves only B selected.
            if (i==0) {
                //ALL CLASSES
                allClassesSelected = !allClassesSelected;
                selectedClassIDs.clear();
                if (allClassesSelected) {
                    for(CMClass cmClass : classList) {
                        selectedClassIDs.add(cmClass.classid);
                    }
                } else {
                    //always add current class to unselect all
                    selectedClassIDs.add(ApplicationController.getCurClassMember().classid);
                }
            } else {
                CMClass cmClass = classList.get(i-1);
                // The current class can never be removed: tapping it while it is selected does
                // nothing, while any other class toggles on or off. For example, with current
                // class B and both A and B selected, tapping A leaves only B, and tapping B after
                // that still leaves B.
                if (selectedClassIDs.contains(cmClass.classid) && !ApplicationController.getCurClassMember().classid.equals(cmClass.classid)) {
                    //CLASS ALREADY SELECTED
                    selectedClassIDs.remove(cmClass.classid);
                } else if (!selectedClassIDs.contains(cmClass.classid)) {
                    //CLASS NOT SELECTED YET
                    selectedClassIDs.add(cmClass.classid);
                }
                // Recomputed after each single tap so the "All Classes" check follows the list;
                // selecting the last unselected class turns it on.
                allClassesSelected = (selectedClassIDs.size() == classList.size());
            }

            // Redraws every row so the check marks match the new selection.
            notifyDataSetChanged();
        }
    }
}
