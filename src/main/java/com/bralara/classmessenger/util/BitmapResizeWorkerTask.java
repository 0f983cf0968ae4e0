/*
 * Loads a drawable resource on a background thread, hands its bitmap and the requested bounds to
 * ImageUtils.resizeBitmapMaxDimensions, and sets the result on an ImageView on the UI thread. The
 * view is held through a WeakReference so the task does not keep it alive. If the view has been
 * collected or the result is null, nothing is set and the optional delegate is not called.
 */
package com.bralara.classmessenger.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapResizeWorkerTask extends AsyncTask<Integer, Void, Bitmap>{

    private Context context;
    public BitmapResizeWorkTaskDelegate delegate = null;

    public interface BitmapResizeWorkTaskDelegate{
        void bitmapFetched(Bitmap bitmap);
    }

    private final WeakReference<ImageView> imageViewReference;
    public BitmapResizeWorkerTask(ImageView imageView, Context context){
        this.context = context;
        imageViewReference = new WeakReference<>(imageView);
    }

    public BitmapResizeWorkerTask(ImageView imageView, Context context, BitmapResizeWorkTaskDelegate delegate){
        this.context = context;
        imageViewReference = new WeakReference<>(imageView);
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(Integer... params){
        // Callers must pass three integers in this order: drawable resource id, width bound,
        // height bound. Passing fewer throws ArrayIndexOutOfBoundsException.
        int drawableID = params[0];
        int requiredWidth = params[1];
        int requiredHeight = params[2];
        Drawable image = context.getResources().getDrawable(drawableID);
        // The resource must be a bitmap drawable; any other Drawable type makes this cast throw
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable)image).getBitmap();
        return ImageUtils.resizeBitmapMaxDimensions(bitmap, requiredWidth, requiredHeight);
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap){
        if(imageViewReference != null && bitmap != null){
            final ImageView imageView = imageViewReference.get();
            if(imageView != null){
                imageView.setImageBitmap(bitmap);
                if(delegate != null){
                    delegate.bitmapFetched(bitmap);
                }
            }
        }
    }
}
