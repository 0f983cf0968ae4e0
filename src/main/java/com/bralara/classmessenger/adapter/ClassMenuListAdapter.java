/*
 * Renders menu rows from pairs of a title and an unread count. Each row shows the title, an icon
 * chosen by the title's leading words, and a badge when the count is positive. getView inflates a
 * fresh row on every call and ignores convertView. Because of that, settings such as the
 * Scholastic background never carry over to another row.
 */
package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.classmessenger.R;

import java.util.ArrayList;

public class ClassMenuListAdapter extends ArrayAdapter<Pair<String, Integer>> {

    private final String TAG = "ClassMenuListAdapter";
    private final Context context;
    private final ArrayList<Pair<String, Integer>> values;


    public ClassMenuListAdapter(Context context, ArrayList<Pair<String, Integer>> values) {
        super(context, R.layout.listrow_classmenu, values);
        this.context = context;
        this.values = values;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE, so this returns the
        // standard inflater for this context.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View rowView = inflater.inflate(R.layout.listrow_classmenu, parent, false);

        TextView textView = (TextView) rowView.findViewById(R.id.title);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

        // values is the same list passed to the superclass, so position indexes the rows the list
        // shows.
        Pair<String, Integer> rowItem = values.get(position);

        textView.setText(rowItem.first);

        String title = rowItem.first;

        // set the icon image
        if (title.startsWith("WDWDT")) {
            imageView.setImageResource(R.drawable.classmenu_wdwdt);
        }
        // These are separate ifs rather than an else-if chain. A title matching several prefixes
        // ends with the last matching icon, and a title matching none keeps the layout's default
        // icon.
        if (title.startsWith("Homework")) {
            imageView.setImageResource(R.drawable.classmenu_homework);
        }

        if (title.startsWith("Reminder")) {
            imageView.setImageResource(R.drawable.classmenu_reminder);
        }

        if (title.startsWith("General")) {
            imageView.setImageResource(R.drawable.message_icon);
        }

        if (title.startsWith("Actions")) {
            imageView.setImageResource(R.drawable.classmenu_action);
        }

        // Only titles starting with "Scholastic" also change the row background; "Read Every Day"
        // shares the icon but keeps the layout's background.
        if (title.startsWith("Scholastic")) {
            imageView.setImageResource(R.drawable.scholastic_icon_app);
            rowView.setBackgroundResource(R.drawable.classmenu_redarrowbar);
        }

        if (title.startsWith("Donate")) {
            imageView.setImageResource(R.drawable.actionsmenu_donate);
        }

        if (title.startsWith("Volunteer")) {
            imageView.setImageResource(R.drawable.actionsmenu_volunteer);
        }

        if (title.startsWith("Survey")) {
            imageView.setImageResource(R.drawable.actionsmenu_survey);
        }

        if (title.startsWith("Meet with Me")) {
            imageView.setImageResource(R.drawable.actionsmenu_meetme);
        }

        if (title.startsWith("Read Every Day")) {
            imageView.setImageResource(R.drawable.scholastic_icon_app);
        }

        if (title.startsWith("My Account")) {
            imageView.setImageResource(R.drawable.myaccount_icon_app);
        }

        if (title.startsWith("Resources")) {
            imageView.setImageResource(R.drawable.library_icon_app);
        }

        TextView badgeView = (TextView) rowView.findViewById(R.id.badgeView);
        // Hidden first, so a count of 0 or less leaves no badge; a count of 3 shows "3".
        badgeView.setVisibility(View.INVISIBLE);

        // Auto-unboxing the Integer count throws NullPointerException if a pair holds a null
        // count.
        int iUnread = rowItem.second;
        if (iUnread > 0) {
            badgeView.setText(String.valueOf(iUnread));
            badgeView.setVisibility(View.VISIBLE);
        }

        return rowView;
    }


}
