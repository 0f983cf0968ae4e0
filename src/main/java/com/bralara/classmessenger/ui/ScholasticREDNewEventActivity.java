/*
 * Lets a teacher compose either a recurring Read Every Day message or, when started with msgType
 * 10, a resource message that carries a document. Three buttons open picker activities for
 * results: frequency, repeat count and poster or document. onActivityResult stores each choice in
 * the public fields and updates the description text and preview. The save handler checks those
 * fields, builds a Message, and hands it to MembersPickerActivity as the "message" extra. The live
 * instance is kept in a static field that other classes can read through getInstance.
 */
package com.bralara.classmessenger.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.io.model.poster;
import com.bralara.classmessenger.util.HelpUtils;

import java.io.File;

public class ScholasticREDNewEventActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult to tell
     * the three pickers apart.
     */
    static final int FREQUENCY_REQUEST = 1;  // The request code
    static final int REPEAT_REQUEST = 2;
    static final int POSTER_REQUEST = 3;
    ImageButton btnFreq;
    ImageButton btnRepeat;
    public String frequncy_result = "";
    public String repeat_result = "";
    public EditText msgBody;
    TextView title;
    TextView desc;
    TextView posterContent;
    ImageView posterImg;
    ImageButton btnItems;
    /**
     * -9 marks "not chosen yet" for the poster, frequency and repeat fields; the save handler
     * refuses to send while a required one still holds it.
     */
    public int posterSelected = -9;
    public poster selectedPoster;
    public int freqSelected = -9;
    public int repeatSelected = -9;
    /**
     * Defaults to -1 when the intent has no "msgType" extra, and any value other than 10 gives the
     * Read Every Day form.
     */
    private int msgType = -1;
    public boolean isResourcesActivity = false ;
    private final static String TAG = "ScholasticREDNewEventActivity";

    /**
     * Holds the most recently created activity and is set in onCreate, so getInstance returns null
     * before the first onCreate and after that activity is destroyed.
     */
    private static ScholasticREDNewEventActivity instance;

    public static ScholasticREDNewEventActivity getInstance() {
        return instance;
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points to this activity, so destroying an older activity does
        // not wipe out a newer one that has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticREDNewEventActivity");
        setContentView(R.layout.activity_scholastic_rednewevent);
        customActionBar(R.layout.abs_addmessage);
        instance = this;
        selectedPoster = new poster();

        // msgType is read before isResourcesActivity is derived from it, and the value is also
        // forwarded to the poster picker.
        msgType = getIntent().getIntExtra("msgType", -1);
        isResourcesActivity = (msgType == 10);
        msgBody = (EditText) findViewById(R.id.messageContent);
        posterContent = (TextView) findViewById(R.id.posterContent);

        title = (TextView) findViewById(R.id.title);
        desc = (TextView) findViewById(R.id.desc);

        btnFreq = (ImageButton) findViewById(R.id.btnFreq);
        btnRepeat = (ImageButton) findViewById(R.id.btnRepeat);
        btnItems = (ImageButton) findViewById(R.id.btnItems);
        posterImg = (ImageView) findViewById(R.id.imgAttached);

        // Repeat stays disabled and greyed out until a frequency has been opened or picked.
        btnRepeat.setEnabled(false);
        btnRepeat.setBackgroundColor(Color.LTGRAY);

        btnFreq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] arr = getResources().getStringArray(R.array.scholastic_event_frequency);

                Intent intent = new Intent(getBaseContext(), ActionDataSelectionActivity.class);
                intent.putExtra("dataArr", arr);
                intent.putExtra("selected", frequncy_result);
                intent.putExtra("msgtype", 9);
                startActivityForResult(intent, FREQUENCY_REQUEST);
                // On the first frequency click, while no frequency is stored, repeat is enabled
                // right away; the frequency result can disable it again when the frequency maps to
                // 1.
                if (frequncy_result.equals("")) {
                    btnRepeat.setEnabled(true);
                }
            }
        });

        btnRepeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] arr = getResources().getStringArray(R.array.scholastic_event_repeat);

                Intent intent = new Intent(getBaseContext(), ActionDataSelectionActivity.class);
                intent.putExtra("dataArr", arr);
                intent.putExtra("selected", repeat_result);
                intent.putExtra("msgtype", 9);
                startActivityForResult(intent, REPEAT_REQUEST);

            }
        });

        btnItems.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent(getBaseContext(), ScholasticPosterSelection.class);
                                            intent.putExtra("selected", posterSelected);
                                            intent.putExtra("msgType", msgType);
                                            startActivityForResult(intent, POSTER_REQUEST);
                                        }
                                    }
        );

        // Resource mode hides the frequency and repeat buttons, so their values stay at -9. The
        // save handler skips those checks in this mode. The items listener set above is replaced
        // by one that does the same work and also logs the click.
        if (isResourcesActivity){
            title.setText("New Resource Message");
            ImageView img = (ImageView) findViewById(R.id.icon);
            img.setImageResource(R.drawable.library_icon_app);
            btnRepeat.setVisibility(View.GONE);
            btnFreq.setVisibility(View.GONE);
            desc.setText("Choose a document to send \nParents or Students");
            btnItems.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "document selection button clickedd");
                    Intent intent = new Intent(getBaseContext(), ScholasticPosterSelection.class);
                    intent.putExtra("selected", posterSelected);
                    intent.putExtra("msgType", msgType);
                    startActivityForResult(intent, POSTER_REQUEST);
                }
            });
        }

    }


    /**
     * The save button's click handler is attached here, so it is only active once the options menu
     * has been created.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu){
        super.onCreateOptionsMenu(menu);

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // All whitespace is stripped before the emptiness test, so a body of only spaces
                // or newlines counts as empty.
                if (msgBody.getText().toString().replaceAll("\\s+", "").isEmpty()){
                    if (isResourcesActivity) {
                        HelpUtils.showToast("Please enter a message", ScholasticREDNewEventActivity.this);
                    }
                    else{
                        HelpUtils.showToast("Please enter a Read Every Day message", ScholasticREDNewEventActivity.this);
                    }

                } else {

                    // Resource mode only needs a document choice; the recurring form needs
                    // frequency, repeat and poster in that order, and the first missing one is
                    // reported.
                    if (isResourcesActivity) {
                        if (posterSelected == -9) {
                            HelpUtils.showToast("Please select a resource", ScholasticREDNewEventActivity.this);
                            return;
                        }
                    } else {
                        Log.d(TAG, "freq:" + freqSelected);
                        if (freqSelected == -9) {
                            HelpUtils.showToast("Please select a frequency", ScholasticREDNewEventActivity.this);
                            return;
                        }
                        if (repeatSelected == -9) {
                            HelpUtils.showToast("Please select how many times to repeat", ScholasticREDNewEventActivity.this);
                            return;
                        }
                        if (posterSelected == -9) {
                            HelpUtils.showToast("Please select a poster", ScholasticREDNewEventActivity.this);
                            return;
                        }
                    }

                    final Intent intent = new Intent(ScholasticREDNewEventActivity.this,
                            MembersPickerActivity.class);

                    intent.putExtra("senderid", ApplicationController.getCurClassMember().classmemberid);
                    final Message msg = new Message();

                    if (isResourcesActivity) {
                        msg.msgtype = String.valueOf(10);
                        msg.msgbody = msgBody.getText().toString();
                        Log.d(TAG, "to be attached:" + selectedPoster);
                        Log.d(TAG, "to be attached:" + selectedPoster.document);
                        // A document index of -1 ("No Document") passes validation but adds no
                        // attachment; only a real index attaches the document path under
                        // assets/scholastic/.
                        if (posterSelected >= 0) {
                            msg.attachments = "assets/scholastic/"+selectedPoster.document ;
                        }
                    } else {
                        msg.msgtype = String.valueOf(9);
                        msg.msgbody = msgBody.getText().toString();
                        msg.recurrencetype = String.valueOf(freqSelected);
                        msg.recurrencecount = String.valueOf(repeatSelected);
                        // Real poster indexes are sent one-based and the negative choices
                        // unchanged. Index 0 becomes "1", while -1 (none) and -2 (random) are sent
                        // as "-1" and "-2". -9 cannot reach here because of the check above.
                        if (posterSelected >= 0) {
                            msg.poster = String.valueOf(posterSelected + 1);
                        } else {
                            msg.poster = String.valueOf(posterSelected);
                        }
                        msg.secsfromgmt = "1800";
                    }

                    // The message is Serializable and travels inside a Bundle; the member picker
                    // gets it under "message", together with the sender's class member id.
                    final Bundle b = new Bundle();
                    b.putSerializable("message", msg);
                    intent.putExtras(b);
                    startActivity(intent);
                }

            }
        });
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == FREQUENCY_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // A missing "result" means nothing was picked, and the earlier frequency stays in
                // place.
                String result = data.getStringExtra("result");
                if (result == null) {
                    // no item was selected
                    return;
                } else {
                    frequncy_result = result;
                    desc.setText(frequncy_result);
                    // Maps the chosen label to its numeric recurrence type. A type of 1 fixes the
                    // repeat count at 1 and locks the repeat button, and any other type unlocks
                    // it.
                    freqSelected = Constants.getRecurTypeValue.get(result);
                    if (freqSelected ==1){
                      btnRepeat.setEnabled(false);
                      btnRepeat.setBackgroundColor(Color.LTGRAY);
                      repeatSelected = 1;
                    }
                    else{
                        btnRepeat.setEnabled(true);
                        btnRepeat.setBackgroundColor(Color.TRANSPARENT);
                    }

                    Log.d(TAG, "selected result:" + result);
                }
            }
        }
        if (requestCode == REPEAT_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                String result = data.getStringExtra("result");
                // The description is rewritten even when no repeat was returned, showing the
                // stored frequency and the previous repeat text.
                if (result != null) {
                    repeat_result = result;
                    repeatSelected = Constants.getRepeatValue.get(repeat_result);
                }
                desc.setText(frequncy_result + "\n" + repeat_result);
            }
        }
        if (requestCode == POSTER_REQUEST) {
            if (resultCode == RESULT_OK) {

                // A missing result defaults to -1 and is handled like an explicit "no poster" or
                // "no document" choice.
                int result = data.getIntExtra("result", -1);
                Log.d(TAG, "poster selected:" + result);
                posterSelected = result;

                // The preview is shown on every result; only the recurring "no poster" case hides
                // it again.
                posterImg.setVisibility(View.VISIBLE);

                if (posterSelected == -1) {
                    if (isResourcesActivity){
                        posterContent.setText("No Document");
                        desc.setText("No Document");
                    }
                    else {
                        posterContent.setText("No poster selected");
                        posterImg.setVisibility(View.GONE);
                        desc.setText(frequncy_result + "/" + repeat_result + "/" + "No poster selected");
                    }
                }

                // -2 stands for a random poster, and no poster object is expected for it.
                if (posterSelected == -2) {
                    posterContent.setText("A Random poster selected");
                }


                Bundle b = data.getExtras();
                if (b != null) {
                    // selectedPoster is replaced only for a real index that came with a serialized
                    // poster; otherwise the earlier poster stays in place.
                    if (posterSelected >= 0 && b.getSerializable("selected_poster") != null) {
                        selectedPoster = (poster) b.getSerializable(
                                "selected_poster");

                        posterContent.setText(selectedPoster.title);
                        posterContent.append("\n\n" + selectedPoster.description);
                        if (!selectedPoster.document.equals("")) {

                            //check if thumb is in cache
                            String thumbName = "assets/scholastic/"+selectedPoster.document.replace(".pdf", ".jpg").replace(".PDF", ".jpg");

                            File localImg = new File("data/data/com.bralara.classmessenger/saved_images/" + thumbName);
                            Log.d(TAG, "imgpath location:" + localImg);
                            // If the thumbnail file is missing or cannot be decoded, posterImg
                            // keeps whatever image it showed before.
                            if (localImg.exists()) {
                                String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + thumbName;
                                Log.d(TAG, "imgpath:" + imgPath);
                                Bitmap myBitmap = BitmapFactory.decodeFile(imgPath);
                                if (myBitmap != null) {
                                    posterImg.setImageBitmap(myBitmap);
                                }
                            }
                        }
                        if (isResourcesActivity){
                            desc.setText(selectedPoster.title);
                        }
                    }
                }
            }
        }
    }

}
