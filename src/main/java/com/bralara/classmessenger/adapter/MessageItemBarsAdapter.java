/*
 * Draws answer rows in one of two layouts, chosen by whether the context is an
 * ActionSurveyMessageDetail. In the survey layout a checkbox marks the single checkedPosition.
 * With checkmark mode off, tapping a checkbox moves checkedPosition to that row and redraws, so
 * only one row is chosen at a time. In the other layout an image marks each item found in
 * selectedItems. The first constructor supplies checkedPosition and clickability and leaves
 * selectedItems null; the second supplies selectedItems.
 */
package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.ui.ActionSurveyMessageDetail;

import java.util.List;

public class MessageItemBarsAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final List<String> selectedItems;
	private final List<String> allItems;
	boolean showcheckmark = false;
	boolean isclickable = false;
	public CheckBox checkBtn;
	public ImageView checkmark;

	public MessageItemBarsAdapter(Context context, int rowid, int checkedPosition, List<String> allItems, boolean showcheckmark, boolean isClickable) {
		super(context, rowid, allItems);
		this.selectedItems = null;
		this.context = context;
		this.checkedPosition = checkedPosition;
		this.allItems = allItems;
		this.showcheckmark = showcheckmark;
		this.isclickable = isClickable;
	}

	/**
	 * -1 means no row is checked, since positions start at 0; field initializers run before the
	 * constructor body, so the first constructor's value replaces it.
	 */
	public int checkedPosition = -1;
	public MessageItemBarsAdapter(Context context, int rowid, List<String> selectedItems, List<String> allItems, boolean showcheckmark) {
		super(context, rowid, allItems);
		this.context = context;
		this.selectedItems = selectedItems;
		this.allItems = allItems;
		this.showcheckmark = showcheckmark;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = null;
		String item = "";
		if(context instanceof ActionSurveyMessageDetail){
			rowView = inflater.inflate(R.layout.list_survey_detail, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.title);
			checkBtn = (CheckBox) rowView.findViewById(R.id.checkbox_survey);
			// Only the checked row shows its box, unless the clickable branch below makes every
			// box visible.
			if(position == checkedPosition){
				checkBtn.setVisibility(View.VISIBLE);
				checkBtn.setChecked(true);
			}else{
				checkBtn.setChecked(false);
				checkBtn.setVisibility(View.INVISIBLE);
			}
			
			if(!isclickable){
				checkBtn.setClickable(false);
			}else{
				checkBtn.setVisibility(View.VISIBLE);
				checkBtn.setClickable(true);
			}
			
			// Checkmark mode shows plain text and blocks clicks; otherwise rows are numbered from
			// 1, e.g. position 0 gets "1. " before its text.
			if(showcheckmark) {
				item = allItems.get(position);
				textView.setText(item);
				checkBtn.setClickable(false);
			} else {
				item = String.valueOf(position+1) + ". " + allItems.get(position);
				textView.setText(item);
				checkBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						 checkedPosition = position;
						 // Redrawing every row unchecks the previously checked one, because each
						 // row rereads checkedPosition.
						 notifyDataSetChanged();
					}
				});
			}
		}else{
			rowView = inflater.inflate(R.layout.list_donate_detail, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.title);
			checkmark = (ImageView) rowView.findViewById(R.id.checkedImg);
			if(showcheckmark) {
				item = allItems.get(position);
				textView.setText(item);

				// Needs selectedItems, which only the second constructor sets; matching uses
				// String equality.
				if(selectedItems.contains(item)){
					checkmark.setVisibility(View.VISIBLE);
				}else{
					checkmark.setVisibility(View.INVISIBLE);
				}

			} else {
				item = allItems.get(position);
				textView.setText(item);
				checkmark.setVisibility(View.INVISIBLE);
			}
		}

		return rowView;
	}
}
