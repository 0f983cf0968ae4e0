/*
 * Binds poster entries to list_row_poster rows with title, description, a highlight for the row at
 * mSelectedItem and a preview image. The preview path comes from the poster's document name, its
 * .pdf or .PDF extension swapped for .jpg under assets/scholastic/, and is looked up in the app's
 * saved_images directory. A file found there is decoded into the row; otherwise a download through
 * ImageUtils is requested when the context is an Activity.
 */
package com.bralara.classmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.poster;
import com.bralara.classmessenger.util.BitmapCache;
import com.bralara.classmessenger.util.ImageUtils;

import java.io.File;
import java.util.List;

public class REDPosterViewAdapter extends ArrayAdapter<poster> {

	private final String TAG = "REDEventListAdapter";
    private List<poster> items;
    private Context context;
    public ImageView posterImg;
    public ImageButton removeButton;
    public int selectedIndex = -1;
    /**
     * Highlighted position, kept apart from selectedIndex; -1 highlights no row.
     */
    public int mSelectedItem = -1;

    RequestQueue mRequestQueue;
    ImageLoader mImageLoader;

    /**
     * items and context stay null with this constructor, while getView reads both.
     */
    public REDPosterViewAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public REDPosterViewAdapter(Context context, int resource, List<poster> items) {
        super(context, resource, items);
        this.items = items;
        this.context = context;
        mRequestQueue = ApplicationController.getInstance().getRequestQueue();
        // The loader shares the application-wide Volley request queue with a BitmapCache tied to
        // this context.
        mImageLoader = new ImageLoader(mRequestQueue, BitmapCache.getInstance(context));

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());

            v = vi.inflate(R.layout.list_row_poster, parent,false);
        }

        // Every row gets a colour on each bind, so a highlight left on a recycled row is cleared.
        if (position == mSelectedItem) {
            v.setBackgroundColor(context.getResources().getColor(R.color.cm_blue));
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        
        TextView txt_title = (TextView) v.findViewById(R.id.title);
        TextView txt_subtitle = (TextView) v.findViewById(R.id.subtitle);
        posterImg = (ImageView) v.findViewById(R.id.posterImg);

        poster item = items.get(position);        
        txt_title.setText(item.title);
        txt_subtitle.setText(item.description);
        
        // Cleared first so a recycled row never shows a previous poster's image when this poster
        // has none or it isn't saved yet.
        posterImg.setImageDrawable(null);
        if(!item.document.equals("")){

            // Example: "flyer.pdf" becomes "assets/scholastic/flyer.jpg"; a name without a .pdf
            // extension keeps its own.
            String cachedImg = "assets/scholastic/" + item.document.replace(".pdf",".jpg").replace(".PDF",".jpg");
            //check exist image
            File imgPathLocation = new File("data/data/com.bralara.classmessenger/saved_images/"+cachedImg);
            Log.d(TAG,"imgpath location:"+ imgPathLocation);
            if(imgPathLocation.exists()){
                String imgPath = "data/data/com.bralara.classmessenger/saved_images/"+cachedImg;
                Log.d(TAG,"imgpath:"+imgPath);
                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);

                // A file that cannot be decoded leaves posterImg empty.
                if(bitmap != null){
                    posterImg.setImageBitmap(bitmap);
                }
            }else{
                Log.d(TAG, "imgpath not exist, download from s3:");
                // ImageUtils needs an Activity, so any other context leaves the image empty.
                if(context instanceof Activity) {
                    ImageUtils.downloadImgFromS3(cachedImg, (Activity) context);
                }
            }
        }

        return v;

    }

}
