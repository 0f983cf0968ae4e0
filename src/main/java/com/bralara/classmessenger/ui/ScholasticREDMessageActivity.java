/*
 * Shows a single message passed in as a serialized "message" extra: a title and icon chosen by
 * message type, the body, a recipients toggle for member type 1, an attachment image and a share
 * button. The attachment is loaded from the app's saved_images folder only when its canonical path
 * stays inside that folder and the file exists. Otherwise it is downloaded through the shared
 * Volley ImageLoader from the media directory, with .pdf names mapped to .jpg, while the shared
 * progress dialog is shown. Tapping the image opens the raw attachment name in a web view screen.
 */
package com.bralara.classmessenger.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.Config;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;

import java.io.File;
import java.io.IOException;

public class ScholasticREDMessageActivity extends BaseActivity {
    TextView titleLbl;
    ImageView titleImg;
    protected int msgType;
    RequestQueue requestQueue;
    // Volley's ImageLoader for handling images
    ImageLoader mImageLoader;

    WebView webView ;
    private static final String TAG = "ScholasticREDMessageActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of ScholasticREDMessageActivity");



        setContentView(R.layout.activity_scholastic_redmessage);
        customActionBar(R.layout.abs_normal);
        titleLbl = (TextView) findViewById(R.id.title);
        titleImg = (ImageView) findViewById(R.id.icon);
        // The intent must carry extras with a Message under "message", or this line throws before
        // any view is filled.
        final Message msg = (Message)getIntent().getExtras().getSerializable("message");
        Log.d(TAG, "message in scholatic message act:"+msg.toString());
        // msgtype is compared as the string "9" for the reminder title; every other type gets the
        // resource title.
        if( msg.msgtype.equals(String.valueOf(9))){
            titleLbl.setText("Read Every Day reminder");
            titleImg.setImageResource(R.drawable.scholastic_icon_app);
        } else {
            titleLbl.setText("Resource message");
            titleImg.setImageResource(R.drawable.library_icon_app);
        }
        TextView msgFrom = (TextView)findViewById(R.id.messageFrom);
        TextView msgContent = (TextView)findViewById(R.id.messageContent);

        msgContent.setText(msg.msgbody);
        if(msg.senderid.equals(msg.recipientid)){
            msgFrom.setText("From: Me " );
        } else {
            msgFrom.setText("From:  " + msg.sendername);
        }
        // The sender label is filled in and then hidden, so it never shows on screen.
        msgFrom.setVisibility(View.GONE);


        final Button toBtn = (Button)findViewById(R.id.toButton);



        if(ApplicationController.getCurClassMember() == null){
            ApplicationController.setCurClassMember(ApplicationController.getCurClassMember());
        }
        // membertype must parse as an integer or NumberFormatException is thrown. Only type 1 gets
        // the recipients toggle; for others, and when no member is known, the whole "to" row is
        // hidden.
        if(ApplicationController.getCurClassMember() != null && Integer.valueOf(ApplicationController.getCurClassMember().membertype) == 1){
            final TextView recipientTxt = (TextView) findViewById(R.id.textRecipients);
            recipientTxt.setVisibility(View.GONE);
            toBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The button text doubles as the toggle state: "close list" means the
                    // recipients are currently shown.
                    if(toBtn.getText().toString().equals("close list" )){
                        toBtn.setText("show list");

                        recipientTxt.setVisibility(View.GONE);
                    } else {
                        toBtn.setText("close list");
                        recipientTxt.setVisibility(View.VISIBLE);
                        // For a message the user sent to themselves, the recipients are looked up
                        // through HelpUtils; otherwise the recipient is the user, shown as "Me".
                        if(msg.senderid.equals(msg.recipientid)){
                            HelpUtils.getRecipientsForMessage(msg.msgid,msg.senderid,recipientTxt, ScholasticREDMessageActivity.this);
                        } else {
                            recipientTxt.setText("Me");
                        }
                    }

                }
            });
        } else {
            findViewById(R.id.toLayout).setVisibility(View.GONE);
        }

        final ImageView attachedImag = (ImageView) findViewById(R.id.imgAttachment);
        attachedImag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
                Log.d(TAG, "poster url for pdf:" +msg.attachments);
                intent.putExtra("url", msg.attachments);
                startActivity(intent);
                pushView();
            }
        });
        // attachments must be non-null; an empty name skips image loading entirely.
        if(!msg.attachments.equals("")){
            // Attempt to load from disk
            File imgDir = new File("data/data/com.bralara.classmessenger/saved_images/");
            File localImg = new File("data/data/com.bralara.classmessenger/saved_images/" + msg.attachments);
            // Example: "a/../b.jpg" resolves inside saved_images and is read from disk, while
            // "../x.jpg" resolves outside it, fails the check and falls through to the download.
            if(isInsideFolder(imgDir, localImg) && localImg.exists()) {
                Bitmap bitmap = null;
                String imgPath = "data/data/com.bralara.classmessenger/saved_images/" + msg.attachments;
                Log.d(TAG, "imgpath:"+imgPath);
                // decodeFile returns null for an unreadable file, which leaves the image empty
                // without trying a download.
                bitmap = BitmapFactory.decodeFile(imgPath);
                if(bitmap != null){
                    attachedImag.setImageBitmap(bitmap);
                }

            } else {
                Log.d(TAG, "imgpath not exist, download from s3:");
                //do the networking here
                ApplicationController.progress = new ProgressDialog(this);
                ApplicationController.progress.setMessage("loading image");
                // Unlike the list screen, this dialog can be dismissed with back.
                ApplicationController.progress.setCancelable(true);
                ApplicationController.progress.show();

                String url = Config.kAPIMediaDir() + msg.attachments;
                // For example, "poster.pdf" becomes ".../poster.jpg"; replace changes every
                // occurrence anywhere in the URL, not only the extension.
                url = url.replace(".pdf",".jpg");
                url = url.replace(".PDF",".jpg");

                requestQueue =  ApplicationController.getInstance().getRequestQueue();
                mImageLoader = ApplicationController.getInstance().getmImageLoader();
                mImageLoader.get(url,new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Log.d(TAG, "get image downloaded");
                        Log.d(TAG, "this is a ScholasticREDMessageActivity");
                        Bitmap bitmap = null;

                        bitmap = response.getBitmap();
                        // Scales the bitmap to a width of at most 800 pixels before it is
                        // displayed.
                        bitmap = ImageUtils.resizeBitmapMaxWidth(bitmap, 800);


                        if(bitmap != null){
                            attachedImag.setImageBitmap(bitmap);
                        }
                        // Volley calls onResponse once at once with isImmediate true; for a cache
                        // miss that call has a null bitmap, and the dialog stays up until the
                        // network response arrives with isImmediate false.
                        if(ApplicationController.progress != null && (!isImmediate || response.getBitmap() != null)){
                            ApplicationController.progress.dismiss();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, String.valueOf(error.getMessage()));
                        if (ApplicationController.progress != null) {
                            ApplicationController.progress.dismiss();
                        }
                    }
                });
            }
        }

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ext_message = msg.msgbody;
                ext_message += "\n\n";
                // The shared text is the body, a blank line, then the media URL with the
                // attachment name left unmapped, and another blank line.
                ext_message += Config.kAPIMediaDir() + msg.attachments + "\n\n";
             Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, ext_message);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, "Title of the dialog the system will open"));


            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);


        return true;
    }

    /**
     * Canonical paths resolve the relative paths and any "." or ".." parts before the comparison.
     * The separator is appended so that a sibling folder such as "saved_images2" cannot pass as a
     * prefix match. An IOException counts as outside, which sends the caller to the download path.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

}
