/*
 * Feeds a list view with rows for a meet-group question. In response mode it shows one read-only,
 * checked row holding the given answer. Otherwise it shows three fixed rows (Yes, No and Maybe)
 * with the checkbox hidden. Each row keeps a view holder in its tag, so child views are looked up
 * only when a new row is inflated.
 */
package com.bralara.classmessenger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bralara.classmessenger.R;

public class DisplayMeetGroupAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private boolean isResponse;
	private String meetGroupAnswer;

	private class ViewHolder {
		public TextView textViewItemText;
		public CheckBox selectItem;
		public TextView summary;
	}

	public DisplayMeetGroupAdapter(LayoutInflater inflater, 
			boolean isResponse, String meetGroupAnswer) {
		this.inflater = inflater;
		this.isResponse = isResponse;
		this.meetGroupAnswer = meetGroupAnswer;
	}

	@Override
	public int getCount() {
		// One row for the recorded answer in response mode, three for the fixed choices otherwise.
		return isResponse ? 1 : 3;
	}

	@Override
	public String getItem(int position) {
		// Positions outside 0 to 2 fall through to the empty string instead of throwing.
		String result = "";
		if (position == 0) {
			result = "Yes";
		} else if (position == 1) {
			result = "No";
		} else if (position == 2) {
			result = "Maybe";
		}
		return result;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vHolder;

		if (convertView == null) {
			vHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listrow_meetgroup_item_display, parent, false);
			vHolder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
			vHolder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
			vHolder.summary = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		// The summary is set to GONE in both branches, so a recycled row never shows it.
		if (isResponse) {
			// Response mode ignores position, since getCount reports only one row.
			vHolder.textViewItemText.setText(meetGroupAnswer);
			vHolder.selectItem.setChecked(true);
			vHolder.selectItem.setEnabled(false);
			vHolder.summary.setVisibility(View.GONE);
		} else {
			vHolder.textViewItemText.setText(getItem(position));
			vHolder.summary.setVisibility(View.GONE);
			vHolder.selectItem.setVisibility(View.GONE);
		}

		return convertView;
	}

}
