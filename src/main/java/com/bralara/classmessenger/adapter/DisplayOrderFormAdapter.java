/*
 * Shows order form items as a read-only list. Each row has the item text and, when the item asks
 * for it, a formatted price. In response mode a row also shows its selected state in a disabled
 * checkbox, its quantity and any details. The adapter keeps the caller's list reference, so count
 * and lookups follow later changes once the list redraws. Rows reuse a view holder stored as the
 * view's tag.
 */
package com.bralara.classmessenger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.OrderFormItem;

import java.util.ArrayList;

public class DisplayOrderFormAdapter extends BaseAdapter {

	private ArrayList<OrderFormItem> orderFormItems;
	private boolean isResponse;
	private LayoutInflater inflater;

	private class ViewHolder {
		public RelativeLayout sectionPrice;
		public TextView textViewItemText;
		public TextView textViewPrice;
		public CheckBox selectItem;
		public TextView textViewQuantity;
		public TextView quantityDisplay;
		public TextView detailsDisplay;
	}

	public DisplayOrderFormAdapter(ArrayList<OrderFormItem> orderFormItems, 
			boolean isResponse, LayoutInflater inflater) {
		this.orderFormItems = orderFormItems;
		this.isResponse = isResponse;
		this.inflater = inflater;
	}

	@Override
	public int getCount() {
		return orderFormItems.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the item's text, not the OrderFormItem itself.
		return orderFormItems.get(position).itemText;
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
			// The row layout also holds editing widgets; they are hidden only when the row is
			// inflated, which is enough because no later branch makes them visible again.
			convertView = inflater.inflate(R.layout.listrow_orderform_item_display, parent, false);
			vHolder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
			vHolder.sectionPrice = (RelativeLayout) convertView.findViewById(R.id.sectionPrice);
			vHolder.textViewPrice = (TextView) convertView.findViewById(R.id.textViewPrice);
			vHolder.quantityDisplay = (TextView) convertView.findViewById(R.id.textViewQuantityDisplay);
			vHolder.detailsDisplay = (TextView) convertView.findViewById(R.id.textViewDetailsDisplay);

			vHolder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
			vHolder.textViewQuantity = (TextView) convertView.findViewById(R.id.textViewQuantity);
			// hide these items for display layout
			convertView.findViewById(R.id.textViewSummaryNumber).setVisibility(View.GONE);
			convertView.findViewById(R.id.editTextQuantity).setVisibility(View.GONE);
			convertView.findViewById(R.id.editTextDetails).setVisibility(View.GONE);

			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}

		OrderFormItem item = orderFormItems.get(position);
		vHolder.textViewItemText.setText(item.itemText);
		// Price visibility is set on every bind because a recycled row may still carry the
		// previous item's setting.
		if (item.displayPrice) {
			vHolder.sectionPrice.setVisibility(View.VISIBLE);
			vHolder.textViewPrice.setText(item.formatPrice());
		} else {
			vHolder.sectionPrice.setVisibility(View.GONE);
		}

		if (isResponse) {
			vHolder.selectItem.setEnabled(false);
			// An unselected item hides its checkbox entirely rather than showing it unchecked.
			if (item.itemSelected) {
				vHolder.selectItem.setVisibility(View.VISIBLE);
				vHolder.selectItem.setChecked(true);
			} else {
				vHolder.selectItem.setVisibility(View.GONE);
			}
			vHolder.textViewQuantity.setVisibility(View.VISIBLE);
			vHolder.quantityDisplay.setVisibility(View.VISIBLE);
			vHolder.quantityDisplay.setText(item.itemQuantity);
			// An empty details string hides the details line; itemDetails must not be null or this
			// call throws.
			if (item.itemDetails.length() > 0) {
				vHolder.detailsDisplay.setVisibility(View.VISIBLE);
				vHolder.detailsDisplay.setText("Details: " + item.itemDetails);
			} else {
				vHolder.detailsDisplay.setVisibility(View.GONE);
			}
		} else {
			// Outside response mode the checkbox and the quantity label are hidden.
			vHolder.selectItem.setVisibility(View.GONE);
			vHolder.textViewQuantity.setVisibility(View.GONE);
		}

		return convertView;
	}

}
