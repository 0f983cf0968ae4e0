/*
 * Renders a single-choice list of class members, where each row shows the member's full name. A
 * check mark appears only on the row whose position equals the public selectedIndex. Because
 * selectedIndex starts at -1, no row is checked until a caller sets it, and the mark moves only
 * when rows are bound again.
 */
package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.ClassMember;

import java.util.List;

public class ChooseStudentListAdapter extends ArrayAdapter<ClassMember> {
    /**
     * getView reads rows from this list, and only the three-argument constructor sets it.
     */
    private List<ClassMember> items;

    public int selectedIndex = -1;

    public ChooseStudentListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public ChooseStudentListAdapter(Context context, int resource, List<ClassMember> items) {
        super(context, resource, items);
        this.items = items;

    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // Reuses the recycled row when there is one; otherwise inflates a new one without
        // attaching it to the parent.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listrow_choosestudent, parent, false);
        }

        ImageView checkMark = (ImageView)v.findViewById(R.id.StudentCheckMarkImg);

        ClassMember p = items.get(position);

        if (p != null) {
            TextView fullname = (TextView) v.findViewById(R.id.studentFullname);

            if (fullname != null) {
                fullname.setText(p.fullname);
            }

            // Visibility is set in both branches so a recycled row does not keep the mark from the
            // row it showed before.
            if (selectedIndex == position)
                checkMark.setVisibility(View.VISIBLE);
            else
                checkMark.setVisibility(View.GONE);
        }

        return v;
    }
}
