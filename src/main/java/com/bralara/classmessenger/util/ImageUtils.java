package com.bralara.classmessenger.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Attachment;
import com.bralara.classmessenger.io.model.ImageAttachment;
import com.bralara.classmessenger.ui.ActionMessageDetailActivity;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BuildClassActivity;
import com.bralara.classmessenger.ui.ClassEditActivity;
import com.bralara.classmessenger.ui.MemberInfoActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageNewActivity;
import com.bralara.classmessenger.ui.MessageReplyActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Image attachments: the images picked for the message being written, resizing, the attachment
 * rows, upload to the photo bucket and download into the local saved_images cache.
 *
 * Files are cached as SAVED_IMAGES + name, the path every screen checks before it asks for a
 * download. Uploads and downloads run off the main thread; the screen that asked is called back
 * on the main thread.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";

    private static final String SAVED_IMAGES = "data/data/com.bralara.classmessenger/saved_images/";

    // A single image wider than this is sent as "-small", with "-medium" and "-orig" variants.
    private static final int SMALL_WIDTH = 600;
    private static final int MEDIUM_WIDTH = 1200;

    // Single attachment (class photo, member photo, one image for a message)
    public static Bitmap curAttachedImg;
    public static String curAttachedImgName = "";

    // Images attached to the message being written
    public static List<ImageAttachment> curAttachedImages = new ArrayList<ImageAttachment>();

    // Local file path -> object name, as UploadPhoto.upload expects it
    public static HashMap<String, String> mapToS3 = new HashMap<String, String>();

    // Names being downloaded now, with the screens waiting for each, so a list that rebinds does
    // not fetch the same image twice and a screen asking meanwhile still gets it
    private static final HashMap<String, List<Downloaded>> downloading = new HashMap<String, List<Downloaded>>();

    // Set when an image to upload could not be cached; the next upload then does not go on
    private static boolean saveFailed = false;

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    // ---- Sizes

    /**
     * Enlarges by a whole factor; a factor below 2 leaves the bitmap as it is.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int scale) {
        if (bitmap == null || scale < 2) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale, true);
    }

    /**
     * Shrinks to at most maxWidth, keeping the aspect ratio. Narrower bitmaps come back unchanged.
     */
    public static Bitmap resizeBitmapMaxWidth(Bitmap bitmap, int maxWidth) {
        if (bitmap == null || bitmap.getWidth() <= maxWidth) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) maxWidth / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, maxWidth, height, true);
    }

    /**
     * Shrinks to fit within maxWidth x maxHeight, keeping the aspect ratio.
     */
    public static Bitmap resizeBitmapMaxDimensions(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float ratio = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    public static int getScreenWidth(Activity act) {
        DisplayMetrics metrics = act.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    /**
     * Layout params for an image inside an attachment row: the screen width, and the height that
     * keeps the bitmap's aspect ratio.
     */
    public static RelativeLayout.LayoutParams getImageDimensionsForScreenWidth(Activity act, Bitmap bitmap) {
        int width = getScreenWidth(act);
        int height = Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth());
        return new RelativeLayout.LayoutParams(width, height);
    }

    /**
     * The attached image with the most pixels, or null when nothing is attached.
     */
    public static Bitmap getLargestImage() {
        Bitmap largest = null;
        for (ImageAttachment attachment : curAttachedImages) {
            if (attachment.image != null && (largest == null
                    || attachment.image.getWidth() * attachment.image.getHeight() > largest.getWidth() * largest.getHeight())) {
                largest = attachment.image;
            }
        }
        return largest;
    }

    public static String getJoinedAttachmentsString() {
        StringBuilder joined = new StringBuilder();
        for (ImageAttachment attachment : curAttachedImages) {
            if (joined.length() > 0) {
                joined.append(",");
            }
            joined.append(attachment.imageName);
        }
        return joined.toString();
    }

    /**
     * Lets the member pick the size the attached images are sent in, then goes on sending: to the
     * recipient picker when fromDirectTAV (it uploads them), otherwise the images are uploaded
     * here and the reply is sent.
     */
    public static void showImageOptions(int checkedItem, Bitmap largestImage, final boolean fromDirectTAV, final Activity act) {
        final ArrayList<Integer> widths = new ArrayList<Integer>();
        ArrayList<String> labels = new ArrayList<String>();
        if (largestImage.getWidth() > SMALL_WIDTH) {
            widths.add(SMALL_WIDTH);
            labels.add("Small (" + SMALL_WIDTH + " px wide)");
        }
        if (largestImage.getWidth() > MEDIUM_WIDTH) {
            widths.add(MEDIUM_WIDTH);
            labels.add("Medium (" + MEDIUM_WIDTH + " px wide)");
        }
        widths.add(0);
        labels.add("Actual Size (" + largestImage.getWidth() + " x " + largestImage.getHeight() + ")");

        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle("Image Size");
        builder.setSingleChoiceItems(labels.toArray(new String[labels.size()]), Math.min(checkedItem, labels.size() - 1),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        int maxWidth = widths.get(which);
                        if (maxWidth > 0) {
                            for (ImageAttachment attachment : curAttachedImages) {
                                attachment.image = resizeBitmapMaxWidth(attachment.image, maxWidth);
                            }
                        }
                        if (fromDirectTAV) {
                            if (act instanceof MessageNewActivity) {
                                ((MessageNewActivity) act).attachment_name = getJoinedAttachmentsString();
                                ((MessageNewActivity) act).startSendSelectionActivity();
                            }
                        } else {
                            if (act instanceof MessageReplyActivity) {
                                ((MessageReplyActivity) act).attachment_name = getJoinedAttachmentsString();
                            } else if (act instanceof ActionMessageReplyAsGeneralActivity) {
                                ((ActionMessageReplyAsGeneralActivity) act).attachment_name = getJoinedAttachmentsString();
                            }
                            prepareImagesForUpload(act);
                        }
                    }
                });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    // ---- Attachment rows

    /**
     * A row_image_attachment row (RelativeLayout holding imgAttachment) for an attachment of a
     * shown message. An image not cached yet is downloaded and handed to the screen's
     * setAttachedImg with this index; a tap opens the image or document in the screen's web view.
     */
    public static View getAttachmentView(final Activity act, final Attachment attachment, int index) {
        RelativeLayout row = (RelativeLayout) LayoutInflater.from(act).inflate(R.layout.row_image_attachment, null);
        ImageView imageView = (ImageView) row.findViewById(R.id.imgAttachment);
        View removeButton = row.findViewById(R.id.removeButton);
        if (removeButton != null) {
            removeButton.setVisibility(View.GONE);
        }

        if (Attachment.ATTACHMENT_TYPE_DOCUMENT.equals(attachment.type)) {
            imageView.setImageResource(android.R.drawable.ic_menu_agenda);
            TextView documentName = new TextView(act);
            documentName.setText(attachment.documentFileName + (attachment.documentFileType != null ? " (" + attachment.documentFileType + ")" : ""));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.imgAttachment);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            row.addView(documentName, params);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (act instanceof MessageWithAttachment) {
                        ((MessageWithAttachment) act).showInWebView(attachment.documentRawText);
                    }
                }
            });
        } else {
            Bitmap bitmap = null;
            if (new File(attachment.imagePath).exists()) {
                bitmap = BitmapFactory.decodeFile(attachment.imagePath);
            }
            if (bitmap != null) {
                imageView.setLayoutParams(getImageDimensionsForScreenWidth(act, bitmap));
                imageView.setImageBitmap(bitmap);
            } else {
                downloadImgFromS3(attachment.imageName, index, act);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (act instanceof MessageWithAttachment && new File(attachment.imagePath).exists()) {
                        ((MessageWithAttachment) act).showInWebView(attachment.imagePath);
                    }
                }
            });
        }
        return row;
    }

    // ---- Upload

    /**
     * Caches the photo under its name, uploads it, then lets the class or member screen send its
     * update to the server.
     */
    public static void storeAnduploadPhotoToS3(final Bitmap photo, final String name, final Activity act, boolean isClassPhoto) {
        final String path = SAVED_IMAGES + name;
        showProgress(act, "Uploading photo...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean uploaded = saveBitmap(photo, path) && UploadPhoto.upload(path, name, act);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (!uploaded) {
                            HelpUtils.showToast("The photo could not be uploaded. Please try again.", act);
                        } else if (act instanceof BuildClassActivity) {
                            ((BuildClassActivity) act).addClassCallServer();
                        } else if (act instanceof ClassEditActivity) {
                            ((ClassEditActivity) act).updateClassCallServer();
                        } else if (act instanceof MemberInfoActivity) {
                            ((MemberInfoActivity) act).updateServer();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Uploads the single attached image, then sends the message. An image wider than SMALL_WIDTH
     * goes up as name-small, name-medium and name-orig; the message refers to name-small.
     */
    public static void uploadImagesToS3(Activity act) {
        mapToS3.clear();
        Bitmap image = curAttachedImg;
        String name = curAttachedImgName;
        if (image.getWidth() > SMALL_WIDTH) {
            String base = name.substring(0, name.lastIndexOf("."));
            String extension = name.substring(name.lastIndexOf("."));
            addToUpload(resizeBitmapMaxWidth(image, SMALL_WIDTH), base + "-small" + extension);
            addToUpload(resizeBitmapMaxWidth(image, MEDIUM_WIDTH), base + "-medium" + extension);
            addToUpload(image, base + "-orig" + extension);
        } else {
            addToUpload(image, name);
        }
        uploadAndContinue(act);
    }

    /**
     * Uploads every image in curAttachedImages under its name, then sends the message.
     */
    public static void prepareImagesForUpload(Activity act) {
        mapToS3.clear();
        for (ImageAttachment attachment : curAttachedImages) {
            addToUpload(attachment.image, attachment.imageName);
        }
        uploadAndContinue(act);
    }

    private static void addToUpload(Bitmap image, String name) {
        String path = SAVED_IMAGES + name;
        if (saveBitmap(image, path)) {
            mapToS3.put(path, name);
        } else {
            saveFailed = true;
        }
    }

    private static void uploadAndContinue(final Activity act) {
        final HashMap<String, String> toUpload = new HashMap<String, String>(mapToS3);
        final boolean allSaved = !saveFailed;
        saveFailed = false;
        showProgress(act, "Uploading image...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean uploaded = allSaved && UploadPhoto.upload(toUpload, act);
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        if (!uploaded) {
                            HelpUtils.showToast("The image could not be uploaded. Please try again.", act);
                        } else if (act instanceof MembersPickerActivity) {
                            ((MembersPickerActivity) act).sendMsg();
                        } else if (act instanceof MessageReplyActivity) {
                            ((MessageReplyActivity) act).sendReplyMsg();
                        } else if (act instanceof ActionMessageReplyAsGeneralActivity) {
                            ((ActionMessageReplyAsGeneralActivity) act).sendReplyMsg();
                        }
                    }
                });
            }
        }).start();
    }

    // ---- Download

    /**
     * Downloads the image into the cache, then shows it on the screen that asked: the legacy
     * action detail (medium image, or the original in its web view), the class or member photo
     * button, or the lists of the screen, which read the cache when they rebind.
     */
    public static void downloadImgFromS3(final String name, final Activity act) {
        download(name, act, new Downloaded() {
            @Override
            public void done(Bitmap bitmap, String path) {
                if (bitmap == null) {
                    if (act instanceof ActionMessageDetailActivity && name.contains("-orig")) {
                        dismissProgress();
                        HelpUtils.showToast("The image could not be downloaded. Please try again.", act);
                    }
                    return;
                }
                if (act instanceof ActionMessageDetailActivity) {
                    ActionMessageDetailActivity detail = (ActionMessageDetailActivity) act;
                    if (name.contains("-orig")) {
                        dismissProgress();
                        detail.showInWebView(path);
                    } else if (detail.imageAttached != null) {
                        detail.imageAttached.setImageBitmap(resizeBitmap(bitmap, getScreenWidth(act) / bitmap.getWidth()));
                    }
                } else if (act instanceof ClassEditActivity) {
                    ((ClassEditActivity) act).photoButton.setImageBitmap(bitmap);
                } else if (act instanceof MemberInfoActivity) {
                    ((MemberInfoActivity) act).photoBtn.setImageBitmap(bitmap);
                } else {
                    refreshLists(act.getWindow().getDecorView());
                }
            }
        });
    }

    /**
     * Downloads the image into the cache and hands it to the screen's setAttachedImg with the
     * given index.
     */
    public static void downloadImgFromS3(String name, final int index, final Activity act) {
        download(name, act, new Downloaded() {
            @Override
            public void done(Bitmap bitmap, String path) {
                if (bitmap != null && act instanceof MessageWithAttachment) {
                    ((MessageWithAttachment) act).setAttachedImg(bitmap, index);
                }
            }
        });
    }

    private interface Downloaded {
        void done(Bitmap bitmap, String path);
    }

    private static void download(final String name, final Activity act, final Downloaded downloaded) {
        // each screen that asks is answered, also when another screen's download of the name runs;
        // a failed download is answered with a null bitmap
        Downloaded forScreen = new Downloaded() {
            @Override
            public void done(Bitmap bitmap, String path) {
                if (!act.isFinishing()) {
                    downloaded.done(bitmap, path);
                }
            }
        };
        synchronized (downloading) {
            if (downloading.containsKey(name)) {
                downloading.get(name).add(forScreen);
                return;
            }
            downloading.put(name, new ArrayList<Downloaded>());
            downloading.get(name).add(forScreen);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = SAVED_IMAGES + name;
                final Bitmap bitmap = UploadPhoto.getPhotoUriFromS3(name, act);
                final boolean saved = bitmap != null && saveBitmap(bitmap, path);
                final List<Downloaded> waiting;
                synchronized (downloading) {
                    waiting = downloading.remove(name);
                }
                if (!saved) {
                    Log.d(TAG, "download failed: " + name);
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (Downloaded screen : waiting) {
                            screen.done(saved ? bitmap : null, path);
                        }
                    }
                });
            }
        }).start();
    }

    // ---- Helpers

    private static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            // written aside and then moved in place, so a screen reading the cache meanwhile never
            // decodes half an image
            File part = new File(path + "." + Thread.currentThread().getId() + ".part");
            FileOutputStream out = new FileOutputStream(part);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return part.renameTo(file);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void refreshLists(View view) {
        if (view instanceof AdapterView) {
            Object adapter = ((AdapterView<?>) view).getAdapter();
            if (adapter instanceof WrapperListAdapter) {
                adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof BaseAdapter) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                refreshLists(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void showProgress(Activity act, String message) {
        ApplicationController.progress = new ProgressDialog(act);
        ApplicationController.progress.setMessage(message);
        ApplicationController.progress.setCancelable(false);
        ApplicationController.progress.show();
    }

    private static void dismissProgress() {
        if (ApplicationController.progress != null && ApplicationController.progress.isShowing()) {
            ApplicationController.progress.dismiss();
        }
    }
}
