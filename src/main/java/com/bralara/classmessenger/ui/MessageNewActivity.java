/*
 * Screen for composing a new class message, or for editing a pending one, with text, images,
 * Dropbox or Google Drive links and message settings. onCreate either sends the user on to
 * MessageActivity when the current class has exactly one member, or reads the launching extras,
 * picks the header from msg_type and wires the attachment, switcher and settings controls. Images
 * are tracked in the static ImageUtils.curAttachedImages list, and the rows in the
 * messageAttachments container mirror that list by index. The save button is wired in
 * onCreateOptionsMenu. It rejects blank text, then either shows image options for the largest
 * image or opens MembersPickerActivity with the composed message.
 */
package com.bralara.classmessenger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dropbox.chooser.android.DbxChooser;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.util.DeviceUtils;
import com.bralara.classmessenger.util.HelpUtils;
import com.bralara.classmessenger.util.ImageUtils;
import com.bralara.classmessenger.util.MessageWithAttachment;
import com.bralara.classmessenger.util.cameraDialog;

import java.util.ArrayList;

public class MessageNewActivity extends BaseActivity implements MessageWithAttachment {

    /**
     * Tag for the Crashlytics and Log calls in this class.
     */
    private static final String TAG = "MessageNewActivity";
    // Dropbox filepicker
    static final int DBX_CHOOSER_REQUEST = 0;
    /**
     * Static handle on the live composer. It is set only on the non-redirect path of onCreate and
     * cleared in onDestroy only if it still points at that same activity, so a newer instance is
     * not wiped by an older one being destroyed.
     */
    public static MessageNewActivity instance;
    /**
     * Read from the msg_type extra. 1, 3 and 4 choose the header icon and title, and the value is
     * forwarded as the msgtype extra to the members picker.
     */
    public int msg_type;
    ImageView icon;
    TextView title;
    /**
     * Forwarded unchanged as the attachment extra; starts empty.
     */
    public String attachment_name = "";
    /**
     * Taken from the isfromlog extra (false if absent), passed to the message switcher and
     * forwarded to the picker.
     */
    boolean isfromlog = false;
    public EditText msgbody;
    private TextView attachmentLabel;
    /**
     * Comes from the senderid extra and is only passed on to MembersPickerActivity.
     */
    private String senderid;
    /**
     * When true, the body is prefilled with sample text and a demo popup is shown; the flag is
     * also forwarded to the picker.
     */
    private boolean demoInProgress = false;
    /**
     * Check mark shown briefly each time an image is attached.
     */
    private ImageView imgSuccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate of MessageNewActivity");
        setContentView(R.layout.activity_message_new);
        customActionBar(R.layout.abs_addmessage);
        // A null member list falls through to the normal path. With exactly one member the user is
        // sent on to MessageActivity with msg_type 0 and isfromlog true, and this activity
        // finishes without setting instance or wiring any views.
        if (ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMembers().size() == 1) {
            Intent intent = new Intent(getBaseContext(), MessageActivity.class);
            intent.putExtra("msg_type", 0);
            intent.putExtra("isfromlog", true);
            startActivity(intent);
            finish();
        } else {
            instance = this;
            isfromlog = getIntent().getBooleanExtra("isfromlog", false);

            // The launching intent must carry extras. A missing msg_type reads as 0, which matches
            // no case in the switch below and leaves the layout's own icon and title.
            Bundle extras = getIntent().getExtras();
            senderid = extras.getString("senderid");
            msg_type = extras.getInt("msg_type");
            demoInProgress = extras.getBoolean("com.bralara.classmessenger.demo_in_progress", false);
            attachmentLabel = (TextView) findViewById(R.id.attachmentLabel);
            imgSuccess = (ImageView) findViewById(R.id.imgSuccess);

            msgbody = (EditText) findViewById(R.id.messageContent);

            icon = (ImageView) findViewById(R.id.icon);

            title = (TextView) findViewById(R.id.title);

            // Clears images left by an earlier composer, so the list starts empty and its indexes
            // line up with the rows added later.
            ImageUtils.curAttachedImages.clear();

            switch (msg_type) {
                case 1:
                    icon.setImageResource(R.drawable.message_icon);
                    title.setText("New message");
                    break;
                case 3:
                    icon.setImageResource(R.drawable.classmenu_homework);
                    title.setText("New Homework message");
                    break;
                case 4:
                    icon.setImageResource(R.drawable.classmenu_reminder);
                    title.setText("New Reminder message");
                    break;
            }

            // editingMessage and editingMessageData are inherited; in this mode the pending
            // message's text and attachments are loaded into the screen.
            if (editingMessage) {
                // Display message body
                msgbody.setText(editingMessageData.msgbody);

                // Display any images attached to the message
                ArrayList<Attachment> items = new ArrayList<>();
                // Attachments are stored as one comma-separated string, and empty pieces are
                // skipped. For example "a.jpg,,b.jpg," yields two attachments, and an empty string
                // yields none.
                String[] attachments = editingMessageData.attachments.split(",");
                for (String attachmentString : attachments) {
                    if (!attachmentString.equals("")) {
                        Attachment attachment = new Attachment();
                        attachment.setAttachment(attachmentString);
                        items.add(attachment);
                    }
                }
                // i is both the row's position in the container and its tag. setAttachedImg later
                // finds a row by that tag to put the downloaded bitmap into it.
                int i = 0;
                for (Attachment attachment : items) {
                    View attachmentView = ImageUtils.getAttachmentView(this, attachment, i);
                    attachmentView.setTag(i);
                    ViewGroup insertPoint = (ViewGroup) findViewById(R.id.messageAttachments);
                    insertPoint.addView(attachmentView, i, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    i++;
                }
                // The label counts the rows just added, e.g. 1 gives "1 Attachment:" and 3 gives
                // "3 Attachments:". With no rows the label is left as the layout has it.
                if (i > 0) {
                    attachmentLabel.setText(i + " Attachment" + (i > 1 ? "s" : "") + ":");
                }
                // While editing, new photos cannot be added; the Dropbox button's right margin is
                // set to 20 instead.
                findViewById(R.id.photoButton).setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.dbButton).getLayoutParams();
                params.setMargins(0, 0, 20, 0);
                findViewById(R.id.dbButton).setLayoutParams(params);

                // The remove control appears only while editing. After a Yes in the confirmation
                // dialog, removePendingMessage gets the message type and the current member's
                // classmemberid, while NO simply closes the dialog.
                ImageButton removeButton = (ImageButton) findViewById(R.id.removeButton);
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        TextView msgV = new TextView(MessageNewActivity.this);
                        msgV.setGravity(Gravity.CENTER);
                        msgV.setPadding(20, 20, 20, 20);
                        msgV.setTextSize(16);
                        msgV.setText("Are you sure you want to remove this pending message?");
                        Builder myAlertDialog = new Builder(MessageNewActivity.this);
                        myAlertDialog.setView(msgV);
                        myAlertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                removePendingMessage(msg_type, ApplicationController.getCurClass().classmemberid);
                            }
                        });
                        myAlertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        myAlertDialog.show();
                    }
                });
            }

            findViewById(R.id.photoButton).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The limit counts only images in curAttachedImages. At 4 or more an OK-only
                    // notice is shown, and otherwise the camera dialog is opened for picking
                    // several images.
                    if (ImageUtils.curAttachedImages.size() >= 4) {
                        TextView msgV = new TextView(MessageNewActivity.this);
                        msgV.setGravity(Gravity.CENTER);
                        msgV.setPadding(20, 20, 20, 20);
                        msgV.setTextSize(16);
                        msgV.setText("You can only attach up to 4 images to a message.");
                        Builder myAlertDialog = new Builder(MessageNewActivity.this);
                        myAlertDialog.setView(msgV);

                        myAlertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        myAlertDialog.show();
                    } else {
                        cameraDialog.startDialogForMultipleImages(MessageNewActivity.this);
                    }
                }
            });

            // Dropbox chooser
            final DbxChooser mChooser = new DbxChooser("YOUR_DROPBOX_APP_KEY");

            // Opens the Dropbox chooser asking for a preview link, under request code
            // DBX_CHOOSER_REQUEST. The result arrives in onActivityResult, which appends the link
            // to the body.
            findViewById(R.id.dbButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mChooser.forResultType(DbxChooser.ResultType.PREVIEW_LINK).launch(MessageNewActivity.this, DBX_CHOOSER_REQUEST);
                }
            });

            // membertype is compared as a string: "1" sets isTAV and "3" sets isParent, and these
            // two flags decide which extra controls appear.
            boolean isTAV = false;
            if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) {
                isTAV = true;
            }

            boolean isParent = false;
            if (ApplicationController.getCurClassMember().membertype.equals(String.valueOf(3))) {
                isParent = true;
            }

            // The message-type switcher is offered only to those two member types and never while
            // editing a pending message.
            if ((isTAV || isParent) && !editingMessage) {
                findViewById(R.id.switchMessage).setVisibility(View.VISIBLE);
                findViewById(R.id.switchMessage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Show dialog to let user pick new message
                        showMessageSwitcher(MessageNewActivity.this, msg_type, isfromlog, false);
                    }
                });
            }

            // The settings control appears only for membertype "1"; the settings it collects go
            // out later as the message_settings extra.
            if (isTAV) {
                findViewById(R.id.settingsButton).setVisibility(View.VISIBLE);
                findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Show dialog to let user pick message settings
                        showMessageSettings(true);
                    }
                });
            }

            // Demo mode prefills the body and shows the demo popup with its step-one views hidden.
            if (demoInProgress) {
                msgbody.setText("Please work with your child on the 7 times tables tonight.  We'll have a small quiz on Tuesday.");
                View customView = getLayoutInflater().inflate(R.layout.popup_demo_class, null);
                customView.findViewById(R.id.textViewDemoStep1).setVisibility(View.GONE);
                customView.findViewById(R.id.linearLayoutDemoStep1).setVisibility(View.GONE);
                customView.findViewById(R.id.linearLayout2DemoStep1).setVisibility(View.GONE);
                Builder builder = new Builder(this);
                builder.setView(customView);
                final AlertDialog dialog = builder.create();

                // Window features must be requested before the dialog's content is set up, so this
                // call has to come before show.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

                // The window attributes are changed after show and written back, placing the popup
                // at the top right, 60 units down (70 on tablets), 300 units wide, with the
                // background dimmed to half.
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                dialog.setCanceledOnTouchOutside(true);
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                params.x = 0;
                params.y = HelpUtils.convertDevicePixesToPixels(this, 60);
                params.width = HelpUtils.convertDevicePixesToPixels(this, 300);
                if (DeviceUtils.isTablet(this))
                    params.y = HelpUtils.convertDevicePixesToPixels(this, 70);
                params.dimAmount = 0.5f;
                dialog.getWindow().setAttributes(params);

                Button buttonOk = (Button) customView.findViewById(R.id.buttonOk);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            // Inherited setup; a file picked from Google Drive comes back through
            // setGoogleDriveFileLink.
            initGoogleDriveChooser();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ApplicationController.getCurClassMember() == null) {
            ApplicationController.setCurClassMember(ApplicationController.getCurClassMember());
        }
    }

    @Override
    public void onDestroy() {
        // Clears the static handle only when it still refers to this activity.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        try {
            // The action-bar buttons get their listeners here, so they respond only once the
            // options menu has been created. An exception while wiring save is printed, and the
            // back and home wiring still runs.
            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String message = msgbody.getText().toString();
                    // All whitespace is stripped before the emptiness test, so text like " \n\t "
                    // counts as empty and only a toast is shown.
                    if (message.replaceAll("\\s+", "").isEmpty()) {
                        HelpUtils.showToast("Please enter a message.", MessageNewActivity.this);
                    } else {
                        // Non-teachers send a plain message
                        if (!ApplicationController.getCurClassMember().membertype.equals(String.valueOf(1))) {
                            // Only the header is reset for members whose type is not "1"; msg_type
                            // itself is unchanged and still goes to the picker.
                            icon.setImageResource(R.drawable.message_icon);
                            title.setText("New Message");
                        }
                        // Passes true as the fromDirectTAV flag into the image check before the
                        // picker is opened.
                        imageDimensionChecking(true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageButton backBtn = (ImageButton) findViewById(R.id.backButton);
        backBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d(TAG, "img cache cleared");
                // Leaving clears the shared image list so the next composer starts without these
                // images.
                ImageUtils.curAttachedImages.clear();
                finish();
            }
        });
        findViewById(R.id.homeButton).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Log.d(TAG, "img cache cleared");
                ImageUtils.curAttachedImages.clear();
                // CLEAR_TOP returns to an existing class screen instead of stacking a new one;
                // popView is then run on this activity.
                Intent clsIntent = new Intent(MessageNewActivity.this, CMClassActivity.class);
                clsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(clsIntent);
                popView();
            }
        });
        return true;
    }

    /**
     * Packs the composed message into the extras for MembersPickerActivity, reading the body text
     * at call time. The settings and editing values are inherited fields, and the attached images
     * are not put in the intent; they stay in the static ImageUtils.curAttachedImages list.
     */
    public void startSendSelectionActivity() {
        Intent nxt = new Intent(MessageNewActivity.this, MembersPickerActivity.class);
        nxt.putExtra("senderid", senderid);
        nxt.putExtra("msgbody", msgbody.getText().toString());
        nxt.putExtra("msgtype", msg_type);
        nxt.putExtra("attachment", attachment_name);
        nxt.putExtra("isfromlog", isfromlog);
        nxt.putExtra("com.bralara.classmessenger.is_scheduled_or_repeating", isScheduledOrRepeatingMessage());
        nxt.putExtra("com.bralara.classmessenger.message_settings", messageSettings);
        nxt.putExtra("com.bralara.classmessenger.editing_message", editingMessage);
        nxt.putExtra("com.bralara.classmessenger.editing_message_data", editingMessageData);
        nxt.putExtra("com.bralara.classmessenger.original_message_settings", originalMessageSettings);
        nxt.putExtra("com.bralara.classmessenger.demo_in_progress", demoInProgress);
        startActivity(nxt);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 belongs to the Dropbox chooser and is not passed to super, and a
        // cancelled pick is ignored. Every other code goes to super first and then to
        // cameraDialog, which handles the photo results.
        if (requestCode == DBX_CHOOSER_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                DbxChooser.Result result = new DbxChooser.Result(data);
                Log.d("main", "Link to selected file: " + result.getLink());

                // Each chosen link goes on a new line after the existing text, so picking two
                // files adds two lines.
                msgbody.append("\n" + result.getLink());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            cameraDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void setGoogleDriveFileLink(String googleDriveFileLink) {
        // Drive links are added the same way as Dropbox links, one per new line.
        msgbody.append("\n" + googleDriveFileLink);
    }

    @Override
    public void showInWebView(String imageURL) {
        // Closes the shared progress dialog if it is still visible before opening the URL in the
        // web view screen; pushView runs after the activity is started.
        if (ApplicationController.progress != null) {
            if (ApplicationController.progress.isShowing()) {
                ApplicationController.progress.dismiss();
            }
        }
        Intent intent = new Intent(getBaseContext(), ScholasticWebViewActivity.class);
        intent.putExtra("url", imageURL);
        startActivity(intent);
        pushView();
    }

    @Override
    public void setAttachedImg(Bitmap photo, int order) {
        // A null photo is ignored. Otherwise a row tagged with order must exist, as the editing
        // branch of onCreate creates, and its image is resized for the screen width before the
        // bitmap is set.
        if (photo != null) {
            ViewGroup insertPoint = (ViewGroup) findViewById(R.id.messageAttachments);
            RelativeLayout viewToReplace = (RelativeLayout) insertPoint.findViewWithTag(order);
            ImageView attachedImage = (ImageView) viewToReplace.findViewById(R.id.imgAttachment);
            attachedImage.setLayoutParams(ImageUtils.getImageDimensionsForScreenWidth(this, photo));
            attachedImage.setImageBitmap(photo);
        }
    }

    /**
     * Called once a picked image has been added to curAttachedImages. The check mark stays fully
     * visible for 1 s, fades over the next 1 s and is then hidden.
     */
    public void imageAttachmentSelected(Bitmap photo) {
        imgSuccess.setVisibility(View.VISIBLE);
        AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setStartOffset(1000);
        fadeOut.setDuration(1000);
        fadeOut.setAnimationListener(new AnimationListener() {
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
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View attachmentView = vi.inflate(R.layout.row_image_attachment, null);
        ImageView attachedImage = (ImageView) attachmentView.findViewById(R.id.imgAttachment);
        // The preview bitmap is scaled by ImageUtils.resizeBitmapMaxWidth with a limit of 768.
        attachedImage.setImageBitmap(ImageUtils.resizeBitmapMaxWidth(photo, 768));
        // Hook up remove button to remove image
        ImageButton removeButton = (ImageButton) attachmentView.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row is the remove button's direct parent, and the container is looked up
                // again when the tap happens.
                final RelativeLayout row = (RelativeLayout) v.getParent();
                final ViewGroup insertPoint = (ViewGroup) findViewById(R.id.messageAttachments);
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                fadeOut.setDuration(300);
                fadeOut.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The row's index in the container is used as its index in
                        // curAttachedImages. This relies on rows and list entries staying in the
                        // same order. The position is read once the 300 ms animation ends, when
                        // the row is taken out of the layout.
                        int imagePosition = insertPoint.indexOfChild(row);
                        ImageUtils.curAttachedImages.remove(imagePosition);
                        insertPoint.removeViewAt(imagePosition);
                        updateAttachmentLabel();
                    }
                });
                // Hiding the button at once stops a second tap during the 300 ms fade from
                // queueing another removal of the same row.
                v.setVisibility(View.GONE);
                row.startAnimation(fadeOut);
            }
        });
        ViewGroup insertPoint = (ViewGroup) findViewById(R.id.messageAttachments);
        // The row goes in at the list's last index, so the photo must already be in
        // curAttachedImages. For example, with 3 images listed the new row is inserted at index 2,
        // matching its list entry.
        insertPoint.addView(attachmentView, ImageUtils.curAttachedImages.size() - 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateAttachmentLabel();
    }

    private void imageDimensionChecking(boolean fromDirectTAV) {
        // If any image is attached, image options are shown for the largest one starting from
        // index 0. Otherwise the members picker opens straight away.
        final Bitmap curSelectedImg = ImageUtils.getLargestImage();
        if (curSelectedImg != null) {
            ImageUtils.showImageOptions(0, curSelectedImg, fromDirectTAV, this);
        } else {
            startSendSelectionActivity();
        }
    }

    private void updateAttachmentLabel() {
        // Hidden at zero images; otherwise, for example, 1 gives "1 Attachment:" and 2 gives "2
        // Attachments:".
        if (ImageUtils.curAttachedImages.size() == 0) {
            attachmentLabel.setVisibility(View.GONE);
        } else {
            attachmentLabel.setVisibility(View.VISIBLE);
            attachmentLabel.setText(ImageUtils.curAttachedImages.size() + " Attachment" + (ImageUtils.curAttachedImages.size() > 1 ? "s" : "") + ":");
        }
    }
}
