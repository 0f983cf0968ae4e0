/*
 * Screen shown after a join request for the current class, letting the member send the teacher
 * (or, for class type 2, the Person in Charge) a follow-up note. onCreate fills the header from
 * the class held in ApplicationController and wires the two buttons. Submit runs sendAction, which
 * queues a Volley ServerRequest and opens a shared progress dialog. The success or error listener
 * later dismisses that dialog and shows a toast or an alert. The class object read in onCreate is
 * reused by the success listener to pick its wording.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.ServerRequest;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class JoinClassReminderActivity extends BaseActivity {
    protected TextView classNameLbl, teacherNameLbl;
    protected TextView classInfoText;
    protected EditText noteText;
    /**
     * Current class captured in onCreate; the success listener reads its classtype to choose the
     * toast wording.
     */
    public CMClass classObj;
    protected ImageView classImg;
    protected static final String TAG = "JoinClassReminderActivity";

    RequestQueue requestQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_joinclass_reminder);
        customActionBar(R.layout.abs_normal);
        // Taken once from the application-wide current class; when it is null the header is left
        // as laid out and no photo is loaded.
        classObj = ApplicationController.getCurClass();

        classNameLbl = (TextView) findViewById(R.id.classNameLbl);
        teacherNameLbl = (TextView) findViewById(R.id.teacherNameLbl);
        classInfoText = (TextView) findViewById(R.id.classInfoText);
        noteText = (EditText) findViewById(R.id.noteText);
        classImg = (ImageView) findViewById(R.id.classImg);

        if (classObj != null) {
            try {
                classNameLbl.setText(classObj.classname);
                teacherNameLbl.setText(classObj.teachername);

            String classphoto = classObj.classphoto;

                // The photo is loaded by file name from the app's saved_images directory; a null
                // name or a file that fails to decode leaves the default image in place.
                String ImgPath = "data/data/com.bralara.classmessenger/saved_images/"+ classphoto;
            if (classphoto != null) {
                Bitmap bitmap = BitmapFactory.decodeFile(ImgPath);
                if (bitmap != null) {
                    classImg.setImageBitmap(bitmap);
                }
            }
            } catch (Exception e) {
                e.printStackTrace();
                }
        }

        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendAction();
            }
        });

        findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
                popView();
            }
        });

        if (ApplicationController.getCurClass() != null) {
            // Class type 2 swaps in Staffroom wording and a different background for the info box;
            // classtype must be numeric, or Integer.valueOf throws NumberFormatException.
            if (Integer.valueOf(ApplicationController.getCurClass().classtype) == 2) {
                LinearLayout ll = (LinearLayout) findViewById(R.id.classInfoLO);
                ll.setBackgroundResource(R.drawable.home_blackarrowbar);
                TextView text = (TextView) findViewById(R.id.txt4);
                text.setText("Your request to join the Staffroom has been sent to the Person in Charge for approval.\n\nYou will be able to send and receive messages once it has been approved.\n\nIf you like, you can send the Person in Charge a followup note:");

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    protected void sendAction() {
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            // Request body: the member id from the current class and the note with surrounding
            // whitespace removed, so a blank note is sent as an empty string.
            params.put("classmemberid", ApplicationController.getCurClass().classmemberid);
            params.put("note", noteText.getText().toString().trim());

            String url = "sendJoinClassReminderToTeacher";

            // The string is handed to ServerRequest as its endpoint name, together with the two
            // listeners built below.
            ServerRequest jsObjRequest = new ServerRequest(url, params, createSuccessListener(), createErrorListener());
            requestQueue = ApplicationController.getInstance().getRequestQueue();

            requestQueue.add(jsObjRequest);
            // The dialog is stored in ApplicationController so either listener can dismiss it;
            // Volley delivers callbacks on the main thread, so neither runs before this assignment
            // completes.
            ApplicationController.progress = ProgressDialog.show(JoinClassReminderActivity.this, "Sending", "Sending...", true);
        } catch (Exception e) {
            e.printStackTrace();
            showAlert("We could not send the message at this time. Please try again later or check your connection settings.");
        }
    }

    private Response.Listener<JSONObject> createSuccessListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {

                ApplicationController.progress.dismiss();

                // Any reply without an "error" key counts as success; the screen stays open in
                // both cases.
                if (!response.has("error")) {
                    if (Integer.valueOf(classObj.classtype) == 2) HelpUtils.showToast("Message was successfully sent to the Person in Charge.", JoinClassReminderActivity.this);
                    else HelpUtils.showToast("Message was successfully sent to the teacher.", JoinClassReminderActivity.this);
                } else {
                    showAlert("We could not send the message at this time. Please try again later or check your connection settings.");
                }
            }

        };
    }

    /**
     * A network failure dismisses the dialog, logs the message and shows an alert.
     */
    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApplicationController.progress.dismiss();
                VolleyLog.e(TAG, "error:" + error.getMessage());
                Log.d(TAG, "error:" + error.getMessage());
                showAlert("We could not send the message at this time. Please try again later or check your connection settings.");
            }

        };

    }

}
