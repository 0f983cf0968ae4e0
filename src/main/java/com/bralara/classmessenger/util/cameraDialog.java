/*
 * Lets the user take or pick an image for the screen that called it, then decodes it, shrinks it
 * if large, fixes its orientation and hands it back to that screen. A start method stores the
 * calling activity in static state and shows an option dialog; the camera and library choices
 * launch an activity for result. The caller must later pass its onActivityResult arguments to
 * handleActivityResult, which reads that same static state. The image then goes either to the
 * shared attachment list or to the single current image in ImageUtils, and on to a handler chosen
 * by the caller's type. A second start before the result arrives overwrites the stored activity
 * and flag.
 */
package com.bralara.classmessenger.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.ImageAttachment;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.BuildClassActivity;
import com.bralara.classmessenger.ui.ClassEditActivity;
import com.bralara.classmessenger.ui.MemberInfoActivity;
import com.bralara.classmessenger.ui.MessageNewActivity;
import com.bralara.classmessenger.ui.MessageReplyActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class cameraDialog {
    private static final String TAG = "cameraDialog";
    /**
     * Activity that opened the dialog; it is set by both start methods and used by every later
     * step for dialogs, content queries and routing the result, so handleActivityResult needs a
     * start call first.
     */
    static Activity callingAct;
    /**
     * Media store row created for the camera shot; the camera writes into it, the success path
     * reads its file path and the cancel path deletes it.
     */
    static Uri imageUri;
	/**
	 * When true, the next decoded image is appended to the attachment list instead of replacing
	 * the single current image.
	 */
	private static boolean handlingMultipleImages = false;

	/**
	 * Request codes given to startActivityForResult; the caller must pass the same code back so
	 * handleActivityResult can tell gallery results from camera results.
	 */
	static int GALLERY_PICTURE = 101;
	static int CAMERA_REQUEST = 102;

	/**
	 * File name for the latest result, regenerated at the start of every handleActivityResult
	 * call.
	 */
	static String classPicNameOnS3="";
	
	/**
	 * Starts a pick whose image is appended to the attachment list; true is passed as the
	 * class-photo flag so that the dialog omits Remove Image.
	 */
	public static void startDialogForMultipleImages(Activity act)
	{
        handlingMultipleImages = true;
		callingAct = act;
		boolean isClassPhoto = true;
		showMultiOptionDialog(isClassPhoto);
	}

    /**
     * Starts a single-image pick; isClassPhoto true hides the Remove Image option.
     */
    public static void startDialog(final Activity act, boolean isClassPhoto) {
        Crashlytics.log(Log.DEBUG,TAG,"on start of cameraDialog");
        callingAct = act;
        handlingMultipleImages = false;

        showMultiOptionDialog(isClassPhoto);
    }
	
    /**
     * The option list is built at run time, so indexes are not fixed: with isClassPhoto it is Take
     * Photo, Image Library, Cancel, and index 2 is Cancel; otherwise index 2 is Remove Image and
     * index 3 is Cancel.
     */
    private static void showMultiOptionDialog(final boolean isClassPhoto)
    {
		ArrayList<String> optionItemsArr = new ArrayList<String>();
		optionItemsArr.add(" Take Photo");
		optionItemsArr.add(" Image Library");

        if (!isClassPhoto) {
            optionItemsArr.add(" Remove Image ");
        }
		optionItemsArr.add(" Cancel ");

		final String [] optionItems = optionItemsArr.toArray(new String[optionItemsArr.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(callingAct);
		builder.setTitle("Select your image");

		builder.setSingleChoiceItems(optionItems, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item)
		    {
		        // Cancel is always the last entry, so it is found by length; this check must come
		        // first because in the three-entry list index 2 is Cancel, not Remove Image.
		        if(item == optionItems.length - 1)
		        {
		            dialog.dismiss();
		        }
		        else
		        {
		            dialog.dismiss();

		            if(item ==0)
		            {
						try {
				            ContentValues values = new ContentValues();
				            values.put(MediaStore.Images.Media.TITLE, "New Picture");
				            values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");
				            // Inserting an empty media row gives the camera a content URI to write
				            // the full-size photo into through EXTRA_OUTPUT.
				            imageUri = callingAct.getContentResolver().insert(
				                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				            callingAct.startActivityForResult(intent, CAMERA_REQUEST);
						} catch (Exception e) {
							// Any failure while preparing or launching the camera ends in this
							// toast instead of a crash.
							e.printStackTrace();
							HelpUtils.showToast("Please make sure your device has camera, if not, you cannot attach image by taking photo.",callingAct);
						}
		            }
		            if(item ==1)
		            {
		                Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		                callingAct.startActivityForResult(galleryIntent, GALLERY_PICTURE);
		            }
		            if(item ==2)
		            {
		                // Remove Image clears the stored name and restores the placeholder button
		                // on whichever of these screens called; for class edit the current class's
		                // photo is cleared as well.
		                if (callingAct instanceof MemberInfoActivity) {
		                	((MemberInfoActivity)callingAct).memberPhotoName = "";
		                	((MemberInfoActivity)callingAct).photoBtn.setImageResource(R.drawable.buildaclass_addphoto_withtxt);
		                }
		                if (callingAct instanceof BuildClassActivity) {
		                	((BuildClassActivity)callingAct).photoName = "";
		                	((BuildClassActivity)callingAct).photoButton.setImageResource(R.drawable.buildaclass_addphoto_withtxt);
		                }
		                if (callingAct instanceof ClassEditActivity) {
		                	((ClassEditActivity)callingAct).photoName = "";
		                	((ClassEditActivity)callingAct).photoButton.setImageResource(R.drawable.buildaclass_addphoto_withtxt);
		                    ApplicationController.getCurClass().classphoto = "";
		                }

		                // The shared single-image state is cleared for every caller, including
		                // ones not matched above.
		                ImageUtils.curAttachedImgName = "";
		                ImageUtils.curAttachedImg = null;
		            }                        
		        }
		    }
		});
		AlertDialog optionDialog = builder.create();
		optionDialog.show();
    }
	
	//*********** correct image orientation issue *************
    private static Bitmap orientationCorrection(Bitmap sourceBitmap, String imagePath) {

    	// Reads the EXIF orientation and rotates by the matching angle; returns null if reading
    	// the file or building the bitmap throws.
    	Bitmap adjustedBitmap = null;

    	try {
	        ExifInterface ei = new ExifInterface(imagePath);
	        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);

	        int rotationInDegrees = exifToDegrees(orientation);
	        Matrix matrix = new Matrix();
	        if (orientation != 0f) {matrix.preRotate(rotationInDegrees);}

			adjustedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);	        
    	} catch (Exception e) {
    	}

    	return adjustedBitmap;
    }
    
    /**
     * Applies the rotation or mirror stored in the file's EXIF orientation. When a new bitmap is
     * made, the input is recycled and must not be used again; the input itself is returned when
     * the path is null, the tag is normal or unknown, reading fails, or memory runs out.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, String photoPath)
    {
    	if (photoPath!=null){
            
	    	try {
				ExifInterface exif = new ExifInterface(photoPath);
	            int tag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            Log.d(TAG, "tag value:"+tag);
	            if (tag!=ExifInterface.ORIENTATION_NORMAL){
		            Matrix matrix = new Matrix();
		            // Each case builds the transform that undoes the stored orientation; for
		            // example ROTATE_90 rotates 90 degrees, while TRANSPOSE rotates 90 and then
		            // mirrors horizontally.
		            switch (tag) {
		            	case ExifInterface.ORIENTATION_NORMAL:
		                	return bitmap;
		            	case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
		            		matrix.setScale(-1, 1);
		                	break;
		            	case ExifInterface.ORIENTATION_ROTATE_90:
		            		matrix.setRotate(90);
		                	break;
		            	case ExifInterface.ORIENTATION_ROTATE_180:
		                	matrix.setRotate(180);
		                	break;
		            	case ExifInterface.ORIENTATION_FLIP_VERTICAL:
		            		matrix.setRotate(180);
		            		matrix.postScale(-1, 1);
		                	break;
		            	case ExifInterface.ORIENTATION_TRANSPOSE:
		            		matrix.setRotate(90);
		            		matrix.postScale(-1, 1);
		                	break;
		            	case ExifInterface.ORIENTATION_ROTATE_270:
		            		matrix.setRotate(-90);
		                	break;
		            	case ExifInterface.ORIENTATION_TRANSVERSE:
		            		matrix.setRotate(-90);
		            		matrix.postScale(-1, 1);
		                	break;
		            	default:
		                	return bitmap;  	
		            }
		            try{
		               Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		               // Recycling only after the copy succeeds keeps the original valid for the
		               // return below when OutOfMemoryError is thrown.
		               bitmap.recycle();
		               return bmRotated;
		            }
		            catch(OutOfMemoryError e){
		               // keep the unrotated bitmap
		               e.printStackTrace();
		            }                     
			   }	
			} catch (IOException e) {
		          e.printStackTrace();
		       } 			
    	}    	
		return bitmap;        
    }
 
    /**
     * Maps only the three pure rotation tags to degrees; flips and any other value give 0.
     */
    private static int exifToDegrees(int exifOrientation)
    {        
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; } 
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; } 
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }            
        return 0;
    }    
    
	/**
	 * Shows a one-button alert on the calling activity.
	 */
	private static void showAlert(String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(callingAct);

        // Setting Dialog Title
        alertDialog.setTitle("Alert");

        // Setting Dialog Message
        alertDialog.setMessage(msg);

        // Setting OK Button
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
	}

	/**
	 * Turns a returned result into a bitmap, stores it in ImageUtils and pushes it to the calling
	 * screen. A cancel, a missing intent or a failed decode leaves bitmap null, so nothing after
	 * the decoding changes.
	 */
	public static void handleActivityResult(int requestCode, int resultCode,  Intent data)
	{
	    Bitmap bitmap = null;
	    // A fresh UUID name is made on every call, even a cancelled one.
	    classPicNameOnS3 =ImageUtils.getUUID()+".jpg";  //use this to be file-name

	    if (requestCode == GALLERY_PICTURE)
	    {
	        if (resultCode == Activity.RESULT_OK)
	        {
	            if (data != null)
	            {
	                Uri selectedImage = data.getData();
	                String[] filePathColumn = { MediaStore.Images.Media.DATA };
	                // The picked URI is resolved to a file path because the size check, the
	                // small-image decode and the EXIF reading all work on files.
	                Cursor cursor = callingAct.getContentResolver().query(selectedImage,filePathColumn, null, null, null);
	                String picturePath = null;
	                try {
	                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	                    // picturePath stays null if the row or the column is missing.
	                    if (cursor.moveToFirst() && columnIndex >= 0) {
	                        picturePath = cursor.getString(columnIndex);
	                    }
	                } finally {
	                    cursor.close();
	                }

	                // First decode with inJustDecodeBounds=true to check dimensions
	                final BitmapFactory.Options options = new BitmapFactory.Options();
	                // A bounds-only decode fills in width and height without allocating pixels.
	                options.inJustDecodeBounds = true;
	                BitmapFactory.decodeFile(picturePath, options);

	                // Images under 2048 on both sides are decoded at full size from the path;
	                // larger ones are read through the content URI and downsampled toward a 3300
	                // by 3300 pixel budget.
	                if (options.outHeight<2048 && options.outWidth<2048) {
		                bitmap = BitmapFactory.decodeFile(picturePath);
	                } else {
	                	try{
			            	BitmapFactory.Options dimens = getBitmapDimensions(selectedImage);
			            	// These dimensions are only logged; getDownsampledBitmap reads them
			            	// again itself.
			            	Log.d(TAG, " large image orig bitmap size:"+dimens.outWidth+":"+dimens.outHeight);
			    	        bitmap = getDownsampledBitmap(callingAct, selectedImage, 3300, 3300);
			            }
			            catch (Exception e) {
			            	e.printStackTrace();
                        }
	                }

	                if (bitmap != null) {
	                    bitmap = rotateBitmap(bitmap, picturePath);
	                }
	            }
	            else
	            {
	                // Reached when the picker reports OK but returns no intent.
	                Toast.makeText(callingAct.getApplicationContext(), "Cancelled", Toast.LENGTH_SHORT).show();
	            }
	        }
	        else if(resultCode == Activity.RESULT_CANCELED)
	        {
	        }
	    }
	    else if (requestCode == CAMERA_REQUEST)
	    {
	        if (resultCode == Activity.RESULT_OK)
	        {
	        	Log.d(TAG, "took a pic now back");
	        	try{
		            // The camera wrote into imageUri, so the file path comes from that row rather
		            // than from data.
		            String imageurl = getRealPathFromURI( imageUri);
		            bitmap = BitmapFactory.decodeFile(imageurl);
		        	bitmap = rotateBitmap(bitmap, imageurl);
	        	} catch(Exception e) {
	        		e.printStackTrace();
	        	}
	        }
	        else if(resultCode == Activity.RESULT_CANCELED)
	        {
	            // Removes the empty row inserted before the camera launched, so a cancelled shot
	            // leaves no blank media entry.
	            if (imageUri != null) {
	                callingAct.getContentResolver().delete(imageUri, null, null);
	            }
	        }
	    }



	    // A null bitmap from a cancel or failed decode changes nothing. handlingMultipleImages is
	    // cleared after a successful multi-image pick, and when the single-image dialog starts.
	    if (bitmap != null){

	    	if (handlingMultipleImages) {
		    	// The list entry keeps the full bitmap, before any screen-specific resizing below.
		    	ImageAttachment imageAttachment = new ImageAttachment(bitmap, classPicNameOnS3);
		    	ImageUtils.curAttachedImages.add(imageAttachment);
		    	handlingMultipleImages = false;
	    	} else {
	    		ImageUtils.curAttachedImg = bitmap;
		    	ImageUtils.curAttachedImgName = classPicNameOnS3;
	    	}

            // Message screens receive the bitmap at its decoded size.
            if (callingAct instanceof MessageNewActivity) {
            	((MessageNewActivity)callingAct).imageAttachmentSelected(bitmap);

            }
            if (callingAct instanceof MessageReplyActivity) {
            	((MessageReplyActivity)callingAct).imageAttachmentSelected(bitmap);

            }
            if (callingAct instanceof ActionMessageReplyAsGeneralActivity) {
            	((ActionMessageReplyAsGeneralActivity)callingAct).imageAttachmentSelected(bitmap);

            }
            // Profile and class screens get a copy scaled to at most 128 pixels wide, which also
            // replaces ImageUtils.curAttachedImg, and the generated name becomes the screen's
            // photo name.
            if (callingAct instanceof MemberInfoActivity) {
            	bitmap = ImageUtils.resizeBitmapMaxWidth(bitmap, 128);
	    		ImageUtils.curAttachedImg = bitmap;
            	((MemberInfoActivity)callingAct).photoBtn.setImageBitmap(bitmap);
            }
            if (callingAct instanceof MemberInfoActivity) {
            	bitmap = ImageUtils.resizeBitmapMaxWidth(bitmap, 128);
	    		ImageUtils.curAttachedImg = bitmap;
                ((MemberInfoActivity)callingAct).photoBtn.setImageBitmap(bitmap);
                ((MemberInfoActivity)callingAct).memberPhotoName = classPicNameOnS3;
            }
            if (callingAct instanceof BuildClassActivity) {
            	bitmap = ImageUtils.resizeBitmapMaxWidth(bitmap, 128);
	    		ImageUtils.curAttachedImg = bitmap;
                ((BuildClassActivity)callingAct).photoName = classPicNameOnS3;
                ((BuildClassActivity)callingAct).photoButton.setImageBitmap(bitmap);
            }
            if (callingAct instanceof ClassEditActivity) {
            	bitmap = ImageUtils.resizeBitmapMaxWidth(bitmap, 128);
	    		ImageUtils.curAttachedImg = bitmap;
                ((ClassEditActivity)callingAct).photoName = classPicNameOnS3;
                ((ClassEditActivity)callingAct).photoButton.setImageBitmap(bitmap);
            }

            // Logs the size after any screen-specific resize.
            Log.d(TAG, "reduced quality image width:"+bitmap.getWidth());
            Log.d(TAG, "reduced quality image height:"+bitmap.getHeight());

	    	
		}
	}

	/**
	 * Returns the file path stored in the DATA column for a media URI, through the activity's
	 * managed query. The camera branch wraps this call in a try, so a missing row or column there
	 * ends with no image.
	 */
	public static String getRealPathFromURI(Uri contentUri) {

		String [] proj={MediaStore.Images.Media.DATA};
		Cursor cursor = callingAct.managedQuery( contentUri,
                        proj, // Which columns to return
                        null, // WHERE clause; which rows to return (all rows)
                        null, // WHERE clause selection arguments (none)
                        null); // Order-by clause (ascending by name)
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}



	// The following 4 methods used to load image in efficient way. otherwise, it may load the with original quality and crash as OOM issue.
	private static Bitmap getDownsampledBitmap(Context ctx, Uri uri, int targetWidth, int targetHeight)
	{
	    Bitmap bitmap = null;

	    try {
	        // Reads the bounds, picks a sample size, then decodes a second time with it; any
	        // exception makes the result null.
	        BitmapFactory.Options dimens = getBitmapDimensions(uri);
	        int sampleSize = calculateSampleSize(dimens.outWidth, dimens.outHeight, targetWidth, targetHeight);
	        bitmap = downsampleBitmap(uri, sampleSize);
	    }
	    catch (Exception e) {
	        return null;
	    }
	    return bitmap;
	}

	// Get dimensions without decoding bitmap into memory
	private static BitmapFactory.Options getBitmapDimensions(Uri uri) throws FileNotFoundException, IOException
	{
	    // Opens the URI stream only to read width and height; no pixels are decoded.
	    BitmapFactory.Options dimens = new BitmapFactory.Options();
	    dimens.inJustDecodeBounds = true;
	    final InputStream is = callingAct.getContentResolver().openInputStream(uri);
	    BitmapFactory.decodeStream(is, null, dimens);
	    is.close();
	    return dimens;
	}

	// Get scale dimensions (a power of 2) of returned bitmap to determine if we require resampling
	private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight)
	{
	    // Compares total pixel counts, not sides, and keeps the last power of two that still
	    // leaves more pixels than the target. Example: 8000x6000 is 48,000,000 against 10,890,000;
	    // i=1, 2 and 4 give 48M, 24M and 12M, all above, while i=8 gives 6M and stops, so 4 is
	    // returned. BitmapFactory applies it to each side, giving 2000x1500.
	    int inSampleSize = 1;
	    int targetResolution = reqWidth*reqHeight;
	    float Res = width;
	    int resOrigin =(int) (Res*height);


	    // A zero target would make every image exceed it, so the loop is skipped and 1 is
	    // returned.
	    if (targetResolution != 0) {
	        for (int i = 1; (resOrigin/i)>targetResolution; i *= 2) {
	            inSampleSize = i;
	        }
        	Log.d(TAG, "sample sizse:"+inSampleSize);
	    }
	    return inSampleSize;
	}

	// Do actual decoding of the bitmap from stream
	private static Bitmap downsampleBitmap(Uri uri, int sampleSize) throws FileNotFoundException, IOException
	{
	    Bitmap resizedBitmap;
	    BitmapFactory.Options outb = new BitmapFactory.Options();
	    outb.inJustDecodeBounds = false;
	    // The sample size divides each side of the decoded image; 1 decodes at full size.
	    outb.inSampleSize = sampleSize;

	    final InputStream is = callingAct.getContentResolver().openInputStream(uri);
	    resizedBitmap = BitmapFactory.decodeStream(is, null, outb);
	    is.close();

	    return resizedBitmap;
	}
	
}
