/*
 * Shows each ClassMember as a listrow_classmember row titled with first and last name joined by a
 * space, reusing recycled rows.
 */
package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.ClassMember;

import java.util.List;

public class StudentListAdapter extends ArrayAdapter<ClassMember> {
	
    private List<ClassMember> items;

    /**
     * items stays null with this constructor, while getView reads it.
     */
    public StudentListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public StudentListAdapter(Context context, int resource, List<ClassMember> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {

            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.listrow_classmember, parent, false);

        }

        ClassMember p = items.get(position);

        // A null entry skips binding, so the row keeps whatever text it last showed.
        if (p != null) {

            TextView fullname = (TextView) v.findViewById(R.id.title);

            if (fullname != null) {
                fullname.setText(p.getFirstname()+" "+p.getLastname());
            }
            

        }

        return v;

    }

}
