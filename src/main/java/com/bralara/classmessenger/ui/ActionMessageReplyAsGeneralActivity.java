/*
 * Lets a class member reply to an action message (meet with me, donate, survey, volunteer or a
 * general one), with optional images and file links. The original message's ids, type and thread
 * title arrive as intent extras and are kept in fields that both send paths use. Images collect in
 * the static list ImageUtils.curAttachedImages, which is emptied on entry and after each completed
 * send; each image also gets a row in the attachments container, in the same order. Dropbox and
 * Google Drive picks are added to the body as links. Sending either saves a scheduled or repeating
 * message or replies at once through CMNetworking, with the shared ApplicationController.progress
 * dialog shown until a callback dismisses it.
 */
package com.bralara.classmessenger.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.crashlytics.android.Crashlytics;
import com.dropbox.chooser.android.DbxChooser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.cameraDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for answering one message; the header text, icon and send route depend on the extras it
 * is started with.
 */
public class ActionMessageReplyAsGeneralActivity extends BaseActivity {
    /**
     * Request code for the Dropbox chooser. onActivityResult handles it before calling super, so
     * the base class never sees this code.
     */
    static final int DBX_CHOOSER_REQUEST = 0;

    // What type of message are you responding to
    String msgtype;
    /**
     * Id of the message being answered; it goes to both the scheduled save and the immediate
     * reply.
     */
    String msgid;
    /**
     * Author of the original message; the scheduled path uses it as the reply's only recipient id.
     */
    String senderid;
    private String rootMsgId;
    private String threadTitle;

    private static final String TAG = "ActionMessageReplyAsGeneralActivity";

    private TextView attachmentLabel;
    private ImageView imgSuccess;
    public ImageView imgAttached;

    /**
     * Passed unchanged as the attachments value in both send paths; image bitmaps travel through
     * ImageUtils instead.
     */
    public String attachment_name = ""; // sent as the attachments of the reply
    EditText msgbody; // used to store the body of the reply message

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

        setContentView(R.layout.activity_message_new);

        customActionBar(R.layout.abs_send);

        // Any missing extra stays null; only msgtype is null-checked before use.
        msgtype = getIntent().getStringExtra("msgtype");
        msgid = getIntent().getStringExtra("msgid");
        senderid = getIntent().getStringExtra("senderid");
        rootMsgId = getIntent().getStringExtra("rootmsgid");
        threadTitle = getIntent().getStringExtra("threadtitle");

        TextView title = (TextView) findViewById(R.id.title);
        ImageView icon = (ImageView) findViewById(R.id.icon);

        // Default header, kept when msgtype is null or matches none of the checks below. Survey
        // accepts two type values, 8 and 15.
        title.setText("Message Reply");

        if(msgtype!=null) {
            //meet with me
            if( msgtype.equals(String.valueOf(6))) {
                title.setText("Meet with Me Reply");
                Drawable d = getResources().getDrawable(R.drawable.actionsmenu_meetme);
                icon.setImageDrawable(d);
            }
            //donate
            if(msgtype.equals(String.valueOf(5))) {
                title.setText("Donate Reply");
                Drawable d = getResources().getDrawable(R.drawable.actionsmenu_donate);
                icon.setImageDrawable(d);
            }
            //survey
            if(msgtype.equals(String.valueOf(8)) || msgtype.equals(String.valueOf(15))) {
                title.setText("Survey Reply");
                Drawable d = getResources().getDrawable(R.drawable.actionsmenu_survey);
                icon.setImageDrawable(d);
            }
            //volunteer
            if(msgtype.equals(String.valueOf(7))) {
                title.setText("Volunteer Reply");
                Drawable d = getResources().getDrawable(R.drawable.actionsmenu_volunteer);
                icon.setImageDrawable(d);
            }
        }

        attachmentLabel = (TextView) findViewById(R.id.attachmentLabel);
        imgSuccess = (ImageView) findViewById(R.id.imgSuccess);
        msgbody = (EditText) findViewById(R.id.messageContent);

        // The image list is static and would otherwise carry images left over from an earlier
        // compose screen.
        ImageUtils.curAttachedImages.clear();

        findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Caps attachments at four. At four or more images an informational dialog is
                // shown and no picker opens; below that the multi-image camera dialog takes over.
                if (ImageUtils.curAttachedImages.size() >= 4) {

                    TextView messageView = new TextView(ActionMessageReplyAsGeneralActivity.this);
                    messageView.setGravity(Gravity.CENTER);
                    messageView.setPadding(20,20,20,20);
                    messageView.setTextSize(16);
                    messageView.setText("You can only attach up to 4 images to a message.");

                    AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(ActionMessageReplyAsGeneralActivity.this);
                    myAlertDialog.setView(messageView);
                    myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
                    myAlertDialog.show();
                } else {
                    cameraDialog.startDialogForMultipleImages(ActionMessageReplyAsGeneralActivity.this);
                }
            }
        });


        // Setup the Dropbox chooser to let the user select a file from their dropbox and attach it to the message
        final DbxChooser mChooser = new DbxChooser("DROPBOX_APP_KEY");
        findViewById(R.id.dbButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for a preview link rather than the file itself; the result comes back
                // through onActivityResult with DBX_CHOOSER_REQUEST.
                mChooser.forResultType(DbxChooser.ResultType.PREVIEW_LINK).launch(ActionMessageReplyAsGeneralActivity.this, DBX_CHOOSER_REQUEST);
            }
        });

        boolean isTAV = false;
        // Only a member whose membertype is "1" gets the settings button. For anyone else it keeps
        // its layout visibility and has no click listener.
        if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) {
            isTAV = true;
        }

        // allow specific settings for the message to be set
        if (isTAV) {
            findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
            findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMessageSettings(false);
                }
            });
        }

        // Sets up the Drive picker from the base class; picked files come back through
        // setGoogleDriveFileLink.
        initGoogleDriveChooser();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The send button sits in the custom action bar, so its listener is attached here rather
        // than in onCreate. The method returns true so the menu is shown.
        findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace is stripped before the empty check, so a body of only spaces and line
                // breaks such as "  \n " counts as empty and only shows a toast.
                if( msgbody.getText().toString().replaceAll("\\s+", "").isEmpty()) {
                    HelpUtils.showToast("Please enter a message.", ActionMessageReplyAsGeneralActivity.this);
                }else {
                    // When any image is attached, control passes to ImageUtils.showImageOptions
                    // for the largest one instead of sending straight away.
                    Bitmap largestImage = ImageUtils.getLargestImage();
                    if (largestImage != null) {
                        ImageUtils.showImageOptions(0, largestImage, false, ActionMessageReplyAsGeneralActivity.this);
                    } else {
                        sendReplyMsg();
                    }
                }
            }
        });
        return true;
    }

    /**
     * Sends the composed reply, choosing the scheduled or immediate route from the message
     * settings. Any exception thrown while building the request is printed and swallowed, leaving
     * the screen as it was.
     */
    public void sendReplyMsg() {
        try {
            // if a scheduled or repeating message is being sent, create it instead of replying right away
            if (isScheduledOrRepeatingMessage()) {

                // Build up the parameters for the new scheduled/repeating message in a HashMap
                HashMap<String,String> params = new HashMap<>();
                // String.valueOf turns a null msgtype into the text "null" here, while the
                // immediate path passes msgtype as is.
                params.put("msgtype", String.valueOf(msgtype));
                params.put("msgid", msgid);
                // The sender is the current member's id in the current class, not the senderid
                // extra, which becomes the recipient below.
                params.put("senderid", ApplicationController.getCurClass().classmemberid);
                params.put("msgbody", msgbody.getText().toString());
                params.put("attachments", attachment_name);
                params.put("rootmsgid", rootMsgId);
                params.put("recipientids", senderid);
                params.put("threadtitle", threadTitle);
                params.put("blockedmembers", "");

                // Marks the saved message with subtype 4, the only subtype this screen sends.
                params.put("msgsubtype", String.valueOf(4));

                //Show a progress dialog
                ApplicationController.progress = ProgressDialog.show(ActionMessageReplyAsGeneralActivity.this, "Save Message", "saving... ", true);

                // On success the static image state is reset. A response whose "error" key is
                // present shows that message and keeps the screen open. A response that cannot be
                // parsed as JSON falls through and finishes the activity like a success.
                createScheduledOrRepeatingMessage(params, true, false, ActionMessageReplyAsGeneralActivity.this, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String rawResponse) {
                        //Cancel/hide the progress dialog
                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                        ImageUtils.curAttachedImgName = "";
                        ImageUtils.curAttachedImg = null;
                        ImageUtils.curAttachedImages.clear();

                        try {
                            JSONObject jsonResponse = new JSONObject(rawResponse);
                            if (jsonResponse.has("error")) {
                                String errorMsg = jsonResponse.getString("error");
                                CMServiceErrorHelper.showAPIErrorMsg(errorMsg, ActionMessageReplyAsGeneralActivity.this);
                                return;
                            }
                        } catch (JSONException e) {
                        }
                        ActionMessageReplyAsGeneralActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the images are cleared here as well, so a retry
                        // from this screen goes without them.
                        Crashlytics.log(Log.ERROR, TAG, error.getMessage());
                        VolleyLog.e(TAG, "error from createMsgEvent: " + error.getMessage());
                        //Cancel/hide the progress dialog
                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                        ImageUtils.curAttachedImgName = "";
                        ImageUtils.curAttachedImg = null;
                        ImageUtils.curAttachedImages.clear();
                        CMServiceErrorHelper.showNetworkErrorMsg(ActionMessageReplyAsGeneralActivity.this);
                    }
                });
            } else {
                // Otherwise, send the reply right away

                // The CMNetworking object holds the interface to the server in this activity
                final CMNetworking cmn = new CMNetworking(ActionMessageReplyAsGeneralActivity.this);

                //Show a progress dialog
                ApplicationController.progress = new ProgressDialog(ActionMessageReplyAsGeneralActivity.this);
                ApplicationController.progress.setMessage("Sending...");
                // Back and outside taps cannot close the dialog; only the Cancel button or a
                // callback dismisses it.
                ApplicationController.progress.setCancelable(false);
                ApplicationController.progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //cancel the volley request
                        if (cmn.getCurrentRequest() != null) cmn.getCurrentRequest().cancel();
                        dialog.dismiss();
                    }
                });
                ApplicationController.progress.show();

                // Call the replyToGeneralMessage method of the CMNetworking endpoint API interface
                // to reply back to the message with provided msgid
                cmn.replyToGeneralMessage(msgtype, msgid, msgbody.getText().toString(), attachment_name, threadTitle, new Response.Listener<Object>() {
                    @Override
                    public void onResponse(Object rawResponse) {
                        //Cancel/hide the progress dialog
                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();

                        ImageUtils.curAttachedImgName = "";
                        ImageUtils.curAttachedImg = null;
                        ImageUtils.curAttachedImages.clear();
                        Log.d(TAG, "reply from replyToGeneralMessage:" + rawResponse.toString());
                        ActionMessageReplyAsGeneralActivity.this.finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the dialog goes away and the user is told; the screen, body
                        // text and attachments stay so the reply can be sent again.
                        Log.d(TAG, "error from get message" + error.getMessage());
                        //Cancel/hide the progress dialog
                        if (ApplicationController.progress != null) ApplicationController.progress.dismiss();
                        CMServiceErrorHelper.showNetworkErrorMsg(ActionMessageReplyAsGeneralActivity.this);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Routes results by request code. Dropbox (code 0) appends the picked link on a new line of
     * the body; every other code goes to the base class first and then to
     * cameraDialog.handleActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DBX_CHOOSER_REQUEST) {
            if (resultCode == RESULT_OK) {
                DbxChooser.Result result = new DbxChooser.Result(data);
                Log.d("main", "Link to selected file: " + result.getLink());
                msgbody.append("\n" + result.getLink());
            }

        } else {
            super.onActivityResult(requestCode,resultCode,data);
            // For request code 10 with RESULT_OK, the send button is relabelled SAVE when the
            // message is now scheduled or repeating, and SEND otherwise.
            if (requestCode == 10) {
                if (resultCode == RESULT_OK) {

                    if (isScheduledOrRepeatingMessage()) {
                        updateActionBarButtonText(R.id.sendButton, "SAVE");
                    } else {
                        updateActionBarButtonText(R.id.sendButton, "SEND");
                    }
                }
            }
            cameraDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setGoogleDriveFileLink(String fileLink) {
        msgbody.append("\n" + fileLink);
    }

    /**
     * Add new image to the attachments and show 'SUCCESS' label for a moment.
     */
    public void imageAttachmentSelected(Bitmap bitmap) {

        // Show the 'SUCCESS' indicator
        // when an image is attached,
        // then fade it out until it
        // becomes invisible
        imgSuccess.setVisibility(View.VISIBLE);
        // The indicator stays fully visible for the 1000 ms offset and then fades over 1000 ms,
        // about two seconds in all, before it is set GONE.
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgSuccess.setVisibility(View.GONE);
            }
        });
        imgSuccess.setAnimation(fadeOut);


        // Create a new view for each image that is to be
        // displayed in the attachment view at the bottom
        // of the layout
        final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View attachmentView = inflater.inflate(R.layout.row_image_attachment, null);

        // Get the ImageView in the layout that is to
        // display the image
        ImageView attachedImage = (ImageView) attachmentView.findViewById(R.id.imgAttachment);

        // Take the bitmap image passed to us as a parameter
        // and scale it down to 768 pixels wide
        attachedImage.setImageBitmap( ImageUtils.resizeBitmapMaxWidth( bitmap, 768 ) );

        // Remove button
        ImageButton removeButton = (ImageButton) attachmentView.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final View rowView = (RelativeLayout) view.getParent();
                final ViewGroup insertPoint = ((ViewGroup) findViewById(R.id.messageAttachments));
                // A row's position in the container doubles as its index in curAttachedImages.
                // Rows and list entries must stay in the same order, or the wrong image is
                // dropped.
                // The image and its row leave together when the 300 ms fade ends, so the row's
                // position is read then.

                Animation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(300);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The index is read at the end of the fade, not at the click, because
                        // other rows may have been removed while this one faded. E.g. rows A, B,
                        // C: removing A during B's fade leaves B at index 0, and that is the list
                        // entry removed.
                        int imagePosition = insertPoint.indexOfChild(rowView);
                        ImageUtils.curAttachedImages.remove(imagePosition);
                        insertPoint.removeViewAt(imagePosition);
                        updateAttachmentLabel();
                    }
                });
                // Hiding the remove button at once stops a second tap from starting another
                // removal of the same row during the fade.
                view.setVisibility(View.GONE);
                rowView.startAnimation(fadeOut);
            }
        });


        // Add new image view
        final ViewGroup insertPoint = ((ViewGroup) findViewById(R.id.messageAttachments));
        // The index size() - 1 means the new bitmap is already the last entry of curAttachedImages
        // before this method runs, so row i matches entry i. E.g. with two images listed, the row
        // goes in at index 1. With an empty list the index is -1, which ViewGroup.addView treats
        // as appending at the end.
        insertPoint.addView(attachmentView, ImageUtils.curAttachedImages.size() - 1,
                                            new ViewGroup.LayoutParams(
                                                      ViewGroup.LayoutParams.MATCH_PARENT,
                                                      ViewGroup.LayoutParams.WRAP_CONTENT
                                            )
        );

        // Update label to show how many attachments there are
        updateAttachmentLabel();
    }

    /**
     * Hides the label when no image is attached. Otherwise the count gets a plural "s" only above
     * one, e.g. "1 Attachment:" and "3 Attachments:".
     */
    private void updateAttachmentLabel() {
        if (ImageUtils.curAttachedImages.size() == 0) {
            attachmentLabel.setVisibility(View.GONE);
        } else {
            attachmentLabel.setVisibility(View.VISIBLE);
            attachmentLabel.setText(ImageUtils.curAttachedImages.size() + " Attachment" + ((ImageUtils.curAttachedImages.size() > 1) ? "s" : "") + ":");
        }
    }
}
