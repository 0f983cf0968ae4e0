/*
 * Lists MessageType entries as listrow_messagetype rows showing the label plus either a "new"
 * image or a "coming soon" text.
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
import com.bralara.classmessenger.io.model.MessageType;

import java.util.List;

public class MessageTypeListAdapter extends ArrayAdapter<MessageType> {

	private final Context context;
    private List<MessageType> items;

	public MessageTypeListAdapter(Context context, List<MessageType> items) {
	    super(context, R.layout.listrow_messagetype, items);
	    this.context = context;
		this.items = items;
	  }
	  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a fresh row on every call rather than reusing convertView.
		View rowView = inflater.inflate(R.layout.listrow_messagetype, parent, false);

		TextView textView = (TextView) rowView.findViewById(R.id.title);
		ImageView imageNew = (ImageView) rowView.findViewById(R.id.imageViewNew);
		TextView comingsoon = (TextView)rowView.findViewById(R.id.textViewComingSoon);
        MessageType item = items.get(position);
		textView.setText(item.label);
		
		// Both markers start hidden; newItem is checked first, so an item flagged both new and
		// coming soon shows only the new image.
		imageNew.setVisibility(View.GONE);
		comingsoon.setVisibility(View.GONE);
		
		if(item.newItem){
			imageNew.setVisibility(View.VISIBLE);
		}else if(item.comingSoon){
			comingsoon.setVisibility(View.VISIBLE);
		}
		
		return rowView;
	}

	@Override
    public MessageType getItem(int index) {
        return items.get(index);
    }
}
