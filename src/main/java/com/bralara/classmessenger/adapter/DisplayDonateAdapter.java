/*
 * Shows a list of donation items in one of three modes: as a response with read-only ticks for
 * chosen items and donated amounts, as a static summary of quantities needed, or as a plain list
 * that hides the quantity when no goal is set. Rows reuse views through a ViewHolder stored as the
 * row's tag. isResponse is fixed at construction and takes priority, while staticSummaryDisplay is
 * a public flag read on each getView call.
 */
package com.bralara.classmessenger.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.DonateItem;

import java.util.ArrayList;

/**
 * Adapter for displaying data in ListView
 */
public class DisplayDonateAdapter extends BaseAdapter {
    /**
     * Public and read at bind time, so changing it affects rows bound after the change; it is
     * ignored when isResponse is true.
     */
    public boolean staticSummaryDisplay;
    private ArrayList<DonateItem> donateItems;
    private boolean isResponse;
    private LayoutInflater inflater;

    public DisplayDonateAdapter(ArrayList<DonateItem> donateItems, boolean isResponse, LayoutInflater inflater) {
        this.donateItems = donateItems;
        this.isResponse = isResponse;
        this.inflater = inflater;
    }

    /**
     * @see android.widget.ListAdapter#getCount()
     */
    @Override
    public int getCount() {
        return donateItems.size();
    }

    /**
     * @see android.widget.ListAdapter#getItem(int)
     */
    @Override
    public String getItem(int position) {
        // Returns the item's text, not the DonateItem itself.
        return donateItems.get(position).itemText;
    }

    /**
     * @see android.widget.ListAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids are not stable when the list changes.
        return position;
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Hidden views are set up once at inflation; each mode below resets the visibility it
        // uses, because a recycled row may come from another row's state.
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.listrow_donate_item_display, parent, false);

            holder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
            holder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
            holder.stillNeeded = (TextView) convertView.findViewById(R.id.textViewStillNeeded);
            holder.stillNeededDisplay = (TextView) convertView.findViewById(R.id.textViewStillNeededDisplay);

            //Remove unneeded views
            convertView.findViewById(R.id.textViewSummaryNumber).setVisibility(View.GONE);
            convertView.findViewById(R.id.editTextQuantity).setVisibility(View.GONE);
            convertView.findViewById(R.id.textViewQuantity).setVisibility(View.GONE);

            // The tag lets recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DonateItem donateItem = donateItems.get(position);

        holder.textViewItemText.setText(donateItem.itemText);

        if (isResponse) {

            // Responses show choices read-only; unselected items hide the checkbox so a recycled
            // checked box doesn't show up on them.
            holder.selectItem.setEnabled(false);

            if (donateItem.itemSelected) {
                holder.selectItem.setVisibility(View.VISIBLE);
                holder.selectItem.setChecked(true);
            } else {
                holder.selectItem.setVisibility(View.GONE);
            }
            holder.stillNeeded.setText("Donated:");
            holder.stillNeededDisplay.setText(donateItem.itemQuantityDonating);

        } else if (staticSummaryDisplay) {
            holder.selectItem.setVisibility(View.GONE);
            holder.stillNeeded.setText("Quantity Needed:");
            // A quantity is shown when the item stops at a goal or has a quantity; an empty
            // quantity with no goal shows "n/a".
            if (donateItem.stopAfterGoal || donateItem.itemQuantity.length() > 0) {
                holder.stillNeededDisplay.setText(donateItem.itemQuantity);
            } else
                holder.stillNeededDisplay.setText("n/a");
        } else {
            holder.selectItem.setVisibility(View.GONE);
            // Same test as the summary mode, but the whole quantity row is hidden instead of
            // showing "n/a".
            if (donateItem.stopAfterGoal || donateItem.itemQuantity.length() > 0) {
                holder.stillNeeded.setVisibility(View.VISIBLE);
                holder.stillNeededDisplay.setVisibility(View.VISIBLE);
                holder.stillNeededDisplay.setText(donateItem.itemQuantity);
            } else {
                holder.stillNeeded.setVisibility(View.GONE);
                holder.stillNeededDisplay.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Contains views
     */
    private class ViewHolder {
        public TextView textViewItemText;
        public CheckBox selectItem;
        public TextView stillNeeded;
        public TextView stillNeededDisplay;
    }
}
