/*
 * Lets the user edit a list of message item strings, one EditText per row, writing typed text
 * straight back into the shared items list. Each row's button either removes that item or, on the
 * last row, appends an empty item. Either action then refreshes the list. Rows are inflated fresh
 * on every getView call and are not recycled. Message type 8 changes which row takes focus.
 */
package com.bralara.classmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bralara.classmessenger.R;

import java.util.ArrayList;
import java.util.List;

public class MessageItemAdapter extends ArrayAdapter<String> {
	private final String TAG = "MessageItemAdapter";
	private final Activity act;
	public List<String> items;
	int msgType;
	/**
	 * Overwritten on every getView call and in the append loop, so it refers to whichever row was
	 * handled most recently.
	 */
	public EditText itemText ;

	public MessageItemAdapter(Activity act, List<String> items, int msgtype) {
		super(act, R.layout.listrow_message_item, items);
		this.act = act;
		this.items = items;
		msgType = msgtype;
	}

	public List<String> getItems() {
		return items;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) act
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.listrow_message_item, parent, false);
		TextView numberText = (TextView) rowView.findViewById(R.id.numberText);
		itemText = (EditText) rowView.findViewById(R.id.itemText);
		itemText.setText(items.get(position));
		// The watcher keeps this row's position; the size check skips the write once a removal has
		// shrunk the list below that position.
		itemText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (position < items.size()) {
					items.set(position, s.toString());
				}
			}
		});

		// survey messages (type 8) focus differently
		if(msgType == 8){
			
			Log.d(TAG, "survey act..."+items.size());
			// For type 8, two items focus the first row, and more than two focus the last, e.g.
			// with 3 items position 2; a single item focuses nothing.
			if(position == 0 && items.size()==2){
				itemText.requestFocus();
			}else if(position == items.size()-1 && items.size()>2){
				itemText.requestFocus();
			}
		}else{
			if(position == items.size()-1){
				itemText.requestFocus();
			}
		}
		
		
		numberText.setText(String.valueOf(position + 1));
		// Fixed when the row is bound; the button's role changes only after notifyDataSetChanged
		// rebinds the rows.
		final Boolean isLast = (position == items.size() - 1);

		ImageButton button = (ImageButton) rowView.findViewById(R.id.actionButton);
		button.setTag(position);

		// The last row keeps the layout's default image, and the others get the close image.
		if (!isLast) {
			button.setImageResource(R.drawable.header_closebttn);
		}

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Integer index = (Integer) v.getTag();
				if (!isLast) {
					// intValue() makes this call remove(int) by index; passing the Integer would
					// call remove(Object) and search for an equal element instead.
					items.remove(index.intValue());
				} else { 
					// Caps the list at ten items: with 9 an append gives 10, and with 10 nothing
					// is added.
					if (items.size() > 9) return;
					// Copies the text typed in each visible row back into items before appending,
					// using the position stored in the row's button tag.
					for (int i = 0; i < parent.getChildCount(); i++) {
						View rowView = parent.getChildAt(i); 
						// The tag holds the list position, which differs from the child index once
						// the list has scrolled.
						int rowIndex = (Integer) rowView.findViewById(R.id.actionButton).getTag();
						itemText = (EditText) rowView.findViewById(R.id.itemText);
						Log.d(TAG, "updating item:"+itemText.getText().toString());
						items.set(rowIndex, itemText.getText().toString());
					}
					items.add("");
				}
				notifyDataSetChanged();
			}
		});
		
		// The cast requires items to be an ArrayList, or it throws ClassCastException.
		Log.d(TAG, "updated list:"+((ArrayList) items).toString());

		return rowView;
	}
}
