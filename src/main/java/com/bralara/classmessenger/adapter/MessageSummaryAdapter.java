/*
 * Shows each MessageSummary as a listrow_summary row with its title and number text.
 */
package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.MessageSummary;

import java.util.List;

public class MessageSummaryAdapter extends ArrayAdapter<MessageSummary> {
  private final Context context;
  /**
   * The same list passed to super, read by position in getView.
   */
  private final List<MessageSummary> item;

  public MessageSummaryAdapter(Context context, List<MessageSummary> item) {
    super(context, R.layout.listrow_summary, item);
    this.context = context;
    this.item = item;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A fresh row is inflated for every position and convertView is not reused, so no view state
    // carries over between rows.
    View rowView = inflater.inflate(R.layout.listrow_summary, parent, false);
      MessageSummary item = this.item.get(position);

    TextView titleView = (TextView) rowView.findViewById(R.id.title);
      TextView numberView = (TextView) rowView.findViewById(R.id.num);

      titleView.setText(item.getTitle());
      numberView.setText(item.getNumber());

    return rowView;
  }
}
