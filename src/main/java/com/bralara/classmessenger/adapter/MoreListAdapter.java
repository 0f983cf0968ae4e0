package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the "more" menu (R.array.more_menu), one label per row in array order.
 */
public class MoreListAdapter extends ArrayAdapter<String> {

	public MoreListAdapter(Context context, String[] items) {
		super(context, android.R.layout.simple_list_item_1, items);
	}
}
