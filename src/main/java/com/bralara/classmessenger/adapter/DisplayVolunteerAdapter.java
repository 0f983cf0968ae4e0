/*
 * Lists volunteer items read-only. Each row shows the item text, a weekday-and-date line and a
 * clock time, both formatted from the one itemDate, and the duration text. In response mode the
 * checkbox shows the item's selection but is disabled; otherwise it is hidden. Rows reuse a view
 * holder kept in the view's tag, so child lookups happen only when a row is inflated.
 */
package com.bralara.classmessenger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.VolunteerItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DisplayVolunteerAdapter extends BaseAdapter {

	private ArrayList<VolunteerItem> volunteerItems;
	private boolean isResponse;
	private LayoutInflater inflater;

	private class ViewHolder {
		public TextView textViewItemText;
		public CheckBox selectItem;
		public TextView summary;
		public TextView date;
		public TextView dateDisplay;
		public TextView time;
		public TextView timeDisplay;
		public TextView duration;
		public TextView durationDisplay;
	}

	public DisplayVolunteerAdapter(ArrayList<VolunteerItem> items,
			boolean isResponse, LayoutInflater inflater) {
		this.volunteerItems = items;
		this.isResponse = isResponse;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return volunteerItems.size();
	}

	@Override
	public String getItem(int position) {
		return volunteerItems.get(position).itemText;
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
			convertView = inflater.inflate(R.layout.listrow_volunteer_item_display, parent, false);
			vHolder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
			vHolder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
			vHolder.summary = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
			vHolder.date = (TextView) convertView.findViewById(R.id.textViewDate);
			vHolder.dateDisplay = (TextView) convertView.findViewById(R.id.textViewDateDisplay);
			vHolder.time = (TextView) convertView.findViewById(R.id.textViewTime);
			vHolder.timeDisplay = (TextView) convertView.findViewById(R.id.textViewTimeDisplay);
			vHolder.duration = (TextView) convertView.findViewById(R.id.textViewDuration);
			vHolder.durationDisplay = (TextView) convertView.findViewById(R.id.textViewDurationDisplay);

			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		VolunteerItem vItem = volunteerItems.get(position);
		// The summary count is never shown in this display layout.
		vHolder.summary.setVisibility(View.GONE);
		vHolder.textViewItemText.setText(vItem.itemText);
		// The checked state is set before the mode branch, so it matches the item even when the
		// checkbox is hidden.
		vHolder.selectItem.setChecked(vItem.itemSelected);
		vHolder.durationDisplay.setText(vItem.itemDuration);

		// Full weekday name, full month name, then the day without padding, e.g. day 5 shows as
		// "5" rather than "05"; the default locale and time zone apply.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE MMMM d");
		vHolder.dateDisplay.setText(sdf.format(vItem.itemDate));

		// 12-hour time with an AM/PM marker, e.g. 14:05 formats as "2:05 PM".
		sdf = new SimpleDateFormat("h:mm a");
		vHolder.timeDisplay.setText(sdf.format(vItem.itemDate));

		if (isResponse) {
			// Disabled so the recorded response cannot be changed from this list.
			vHolder.selectItem.setEnabled(false);
		} else {
			vHolder.selectItem.setVisibility(View.GONE);
		}


		return convertView;
	}

}
