/*
 * Builds a home list with two kinds of rows: leading OnTrack rows first, then class rows from
 * items. The leading part is either a single "Try OnTrack" prompt, when showOntrackCTA is set, or
 * one row per onTrackItems entry. getCount adds the leading rows to the class count. getView draws
 * a leading row, or shifts position down past the leading rows before indexing items. Every row
 * shows its remove button only at selectedIndex; a click passes the unshifted position to a
 * CMClassActivity context's warning dialog. Class rows take their background, badge, role icon and
 * logo from the class's string fields, and the logo comes from a saved file or starts a download.
 */
package com.bralara.classmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.io.model.OnTrack;
import com.bralara.classmessenger.io.model.OnTrackMember;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ClassListArrayAdapter extends ArrayAdapter<CMClass> {

    private final String TAG = "ClassListArrayAdapter";

    /**
     * Class rows only; leading OnTrack rows are not in this list, yet the remove dialog receives
     * it together with the unshifted row position.
     */
    private List<CMClass> items;
    /**
     * Reassigned on each class-row bind, so it refers to the logo view of the most recently bound
     * class row.
     */
    public ImageView logo;

    /**
     * Compared with the unshifted list position, so 0 can select the prompt or first OnTrack row;
     * -1 selects nothing.
     */
    public int selectedIndex = -1;

    /**
     * Overwritten on every bind; it holds the button of the last bound row, while each row keeps
     * its own listener.
     */
    public ImageButton removeButton;

    public Bitmap bitmap = null;

    /**
     * Starts empty in the three-argument constructor; when non-empty, its entries are drawn before
     * any class.
     */
    public List<OnTrack> onTrackItems;

    /**
     * When true, getView draws position 0 as the OnTrack prompt and shifts every later position
     * down by one.
     */
    public boolean showOntrackCTA;

    int currentIndex;

    /**
     * Set only by the three-argument constructor; used for colour lookups, current-user lookups
     * and casting to the activities that handle dialogs and downloads.
     */
    private Context context;

    /**
     * Leaves items, context and onTrackItems unset, while getCount and getView read them; only the
     * three-argument constructor prepares all three.
     */
    public ClassListArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ClassListArrayAdapter(Context context, int resource, List<CMClass> items) {
        super(context, resource, items);
        this.items = items;
        this.context = context;
        onTrackItems = new ArrayList<OnTrack>();
    }

    /**
     * Example: 5 classes with 2 OnTrack entries gives 7; 5 classes with none and showOntrackCTA
     * set gives 6; otherwise 5.
     */
    public int getCount(){
        int count = items.size();
        if(onTrackItems.size() > 0){
            count += onTrackItems.size();
        }
        else if(showOntrackCTA){
            count ++;
        }
        return count;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Kept because position is shifted to index items; selection checks and the remove dialog
        // need the list position instead.
        final int originalPosition = position;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listrow_items, parent, false);
        }

        // The prompt check comes before the onTrackItems check, so with showOntrackCTA set only
        // one leading row is drawn here, whatever onTrackItems holds.
        if(showOntrackCTA){
            if(position == 0){
                // OnTrack cta
                RelativeLayout classLO = (RelativeLayout)v.findViewById(R.id.classRL);
                classLO.setBackgroundResource(R.drawable.home_greenarrowbar);
                TextView badgeView = (TextView) v.findViewById(R.id.badgeView);
                badgeView.setVisibility(View.INVISIBLE);
                ImageView modeImgView = (ImageView)v.findViewById(R.id.modeImgView);
                modeImgView.setVisibility(View.INVISIBLE);

                ImageView typeImgView = (ImageView) v.findViewById(R.id.icon);
                typeImgView.setImageResource(R.drawable.ot_role_student);

                ImageView logoImgView = (ImageView)v.findViewById(R.id.logo);
                logoImgView.setImageResource(R.drawable.ot_ontrack);
                logoImgView.setBackgroundColor(context.getResources().getColor(R.color.black));

                TextView textTitle = (TextView) v.findViewById(R.id.title);
                TextView textSubTitle = (TextView) v.findViewById(R.id.subtitle);
                textTitle.setText("Try OnTrack");
                textSubTitle.setText("New for Students & Parents");
                position = originalPosition;
                removeButton = (ImageButton)v.findViewById(R.id.removeButton);
                removeButton.setVisibility(View.INVISIBLE);

                // Selection uses the unshifted position, so the prompt row is selected when
                // selectedIndex is 0.
                if (position == selectedIndex) {
                    removeButton.setVisibility(View.VISIBLE);
                }

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener acts only while the button is visible, which happens only
                        // when the row was bound as the selected one.
                        if (view.getVisibility() == View.VISIBLE) {
                            if (context instanceof CMClassActivity) {
                                CMClassActivity act = (CMClassActivity)context;
                                act.showWarningDialog(ClassListArrayAdapter.this, items, originalPosition);
                            }
                        }
                    }
                });

                return v;
            }
            else{
                // Example: with the prompt shown, list position 3 binds items.get(2).
                position--;
            }
        }
        else if(onTrackItems.size() > 0){
            if(position < onTrackItems.size()){

                // Example: with 2 OnTrack entries, positions 0 and 1 draw those entries.
                OnTrack onTrack = onTrackItems.get(position);

                RelativeLayout classLO = (RelativeLayout)v.findViewById(R.id.classRL);
                classLO.setBackgroundResource(R.drawable.home_greenarrowbar);
                TextView badgeView = (TextView) v.findViewById(R.id.badgeView);
                badgeView.setVisibility(View.INVISIBLE);
                ImageView modeImgView = (ImageView)v.findViewById(R.id.modeImgView);
                modeImgView.setVisibility(View.INVISIBLE);
                ImageView typeImgView = (ImageView) v.findViewById(R.id.icon);

                // Finds the current user's entry among the student's members and maps its numeric
                // role to an icon. Role codes other than 1 to 4 set no icon, and a non-numeric
                // role throws NumberFormatException.
                for(OnTrackMember onTrackMember:onTrack.members){
                    if(onTrackMember.userID == CMUser.currentUser().getUserID(context)){
                        switch (Integer.parseInt(onTrackMember.role)){
                            case 3:
                                // student
                                typeImgView.setImageResource(R.drawable.ot_role_student);
                                break;
                            case 1:
                                // parent
                                typeImgView.setImageResource(R.drawable.ot_role_parent);
                                break;
                            case 4:
                                // teacher
                                typeImgView.setImageResource(R.drawable.ot_role_teacher);
                                break;
                            case 2:
                                // other
                                typeImgView.setImageResource(R.drawable.ot_role_other);
                                break;
                        }
                        // Stops at the first member matching the current user, so later matching
                        // entries are ignored.
                        break;
                    }
                }

                ImageView logoImgView = (ImageView)v.findViewById(R.id.logo);
                logoImgView.setImageResource(R.drawable.ot_ontrack);
                logoImgView.setBackgroundColor(context.getResources().getColor(R.color.black));

                TextView textTitle = (TextView) v.findViewById(R.id.title);
                TextView textSubTitle = (TextView) v.findViewById(R.id.subtitle);
                textTitle.setText(onTrack.studentName);
                // Cleared explicitly because a recycled row may still hold a class's teacher name.
                textSubTitle.setText("");
                position = originalPosition;
                removeButton = (ImageButton)v.findViewById(R.id.removeButton);
                removeButton.setVisibility(View.INVISIBLE);

                if (position == selectedIndex) {
                    removeButton.setVisibility(View.VISIBLE);
                }

                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getVisibility() == View.VISIBLE) {
                            if (context instanceof CMClassActivity) {
                                CMClassActivity act = (CMClassActivity)context;
                                act.showWarningDialog(ClassListArrayAdapter.this, items, originalPosition);
                            }
                        }
                    }
                });

                return v;
            }
            else{
                // Example: with 2 OnTrack entries, list position 4 binds items.get(2).
                position -= onTrackItems.size();
            }
        }


        CMClass p = items.get(position);
        // status must be numeric or parseInt throws; a null membertype is treated as 0, which
        // hides the role icon below.
        int status = Integer.parseInt(p.status);
        int membertype = (p.membertype == null) ? 0 : Integer.parseInt(p.membertype);

        if (p != null) {
            TextView tt = (TextView) v.findViewById(R.id.title);
            TextView tt1 = (TextView) v.findViewById(R.id.subtitle);

            logo = (ImageView)v.findViewById(R.id.logo);
            // Clears the image first so a recycled row does not show the previous class's logo
            // while this one is missing or downloading.
            logo.setImageDrawable(null);

            RelativeLayout classLO = (RelativeLayout)v.findViewById(R.id.classRL);
            // classtype 2 selects the black bar here and the icon variants without the _blk suffix
            // below; any other value uses the blue bar and the _blk icons.
            if(Integer.valueOf(p.classtype) == 2)
                classLO.setBackgroundResource(R.drawable.home_blackarrowbar);
            else
                classLO.setBackgroundResource(R.drawable.classmenu_bluearrowbar);


            TextView badgeView = (TextView) v.findViewById(R.id.badgeView);
            // The badge starts hidden; only status 0 with a positive unread count shows it, e.g. 4
            // unread shows "4".
            badgeView.setVisibility(View.INVISIBLE);
            ImageView modeImgView = (ImageView)v.findViewById(R.id.modeImgView);

            if (status == 0) {
                //use this for CLASSLIST VIEW
                int iUnread = p.getUnreadmsgs();
                if (iUnread > 0) {
                    badgeView.setText(String.valueOf(iUnread));
                    badgeView.setVisibility(View.VISIBLE);
                }

                modeImgView.setVisibility(View.INVISIBLE);
            }
            else if (status == 3) { //just a bookmark
                modeImgView.setImageResource(R.drawable.red_star);
                modeImgView.setVisibility(View.VISIBLE);
                badgeView.setVisibility(View.INVISIBLE);
            }
            else if (status == 4) { //joined class, but declined
                modeImgView.setImageResource(R.drawable.declined_icon);
                modeImgView.setVisibility(View.VISIBLE);
                badgeView.setVisibility(View.INVISIBLE);
            }
            else {
                modeImgView.setVisibility(View.INVISIBLE);
            }

            ImageView typeImgView = (ImageView) v.findViewById(R.id.icon);

            // membertype 0 hides the icon. Value 1 picks by membersubtype 1, 4 or 5, and other
            // subtypes set no image. Values 4 and 3 have their own icons, and any other non-zero
            // value uses everyone_large.
            if (membertype == 0) {
                typeImgView.setVisibility(View.GONE);
            }
            else {
                if (membertype == 1) { //teacher
                    if (Integer.valueOf(p.membersubtype) == 1) {
                        if(Integer.valueOf(p.classtype) == 2)
                            typeImgView.setImageResource(R.drawable.teacher);
                        else
                            typeImgView.setImageResource(R.drawable.teacher_blk);
                    }

                    if (Integer.valueOf(p.membersubtype) == 4) {
                        if(Integer.valueOf(p.classtype) == 2)
                            typeImgView.setImageResource(R.drawable.admin);
                        else
                            typeImgView.setImageResource(R.drawable.admin_blk);
                    }

                    if (Integer.valueOf(p.membersubtype) == 5) {
                        if(Integer.valueOf(p.classtype) == 2)
                            typeImgView.setImageResource(R.drawable.volunteer);
                        else
                            typeImgView.setImageResource(R.drawable.volunteer_blk);
                    }

                }
                else if (membertype == 4) {
                    if(Integer.valueOf(p.classtype) == 2)
                        typeImgView.setImageResource(R.drawable.student);
                    else
                        typeImgView.setImageResource(R.drawable.student_blk);

                }
                else if (membertype == 3) {
                    if(Integer.valueOf(p.classtype) == 2)
                        typeImgView.setImageResource(R.drawable.parent1);
                    else
                        typeImgView.setImageResource(R.drawable.parent_blk);

                }
                else
                    typeImgView.setImageResource(R.drawable.everyone_large);

                typeImgView.setVisibility(View.VISIBLE);
            }

            // Restores the list position for the selection check and the remove dialog, after
            // position was shifted to index items.
            position = originalPosition;

            removeButton = (ImageButton)v.findViewById(R.id.removeButton);
            removeButton.setVisibility(View.INVISIBLE);

            if (position == selectedIndex) {
                removeButton.setVisibility(View.VISIBLE);
            }

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getVisibility() == View.VISIBLE) {
                        if (context instanceof CMClassActivity) {
                            CMClassActivity act = (CMClassActivity)context;
                            act.showWarningDialog(ClassListArrayAdapter.this, items, originalPosition);
                        }
                    }
                }
            });


            Log.d(TAG, "img for class:"+p.classphoto);
            // "".trim() is just the empty string, so only an empty classphoto falls back to the
            // bundled default icon.
            if (p.classphoto.equals("".trim())) {
                Drawable d1=v.getResources().getDrawable(R.drawable.ic_cmsgr);
                logo.setImageDrawable(d1);
            }
            else {
                // The class photo is looked up by file name in the app's saved_images directory;
                // when the file is there it is decoded synchronously on this thread.
                boolean bImgExists = new File("data/data/com.bralara.classmessenger/saved_images/"+p.classphoto).exists();
                if (bImgExists) {
                    final String imgPath = "data/data/com.bralara.classmessenger/saved_images/"+p.classphoto;
                    Log.d(TAG, "imgpath:"+imgPath);
                    // bitmap is overwritten on every bind and holds only the last decoded image.
                    // If decoding returns null, the logo stays empty.
                    bitmap=BitmapFactory.decodeFile(imgPath);
                    if (bitmap!= null) {
                        logo.setImageBitmap(bitmap);
                    }
                } else {
                    // When the file is missing, this bind leaves the logo cleared and asks
                    // ImageUtils to download the photo; with a non-Activity context no download is
                    // started.
                    if (context instanceof Activity) {
                        Log.d(TAG, "imgpath not exist, download from s3 with name:"+p.classphoto);
                        ImageUtils.downloadImgFromS3(p.classphoto, (Activity)context);
                    }
                }
            }

            // Title and subtitle are the class name and teacher name; the null checks cover a
            // layout without these views.
            if (tt != null) {
                tt.setText(p.classname);
            }

            if (tt1 != null) {
                tt1.setText(p.teachername);
            }
        }
        return v;
    }

}
