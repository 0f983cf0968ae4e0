/*
 * Shows CMEvent entries in the message row layout with a fixed app icon, the event body, a
 * recurrence label looked up in Constants.getValueByRecurType and a count such as "3 time(s)". The
 * unread badge is hidden on every row. A remove button appears only at selectedIndex, and its
 * click asks a hosting ScholasticREDEventsListActivity for a warning dialog with this adapter, the
 * list and the row position.
 */
package com.bralara.classmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralara.classmessenger.Constants;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.model.CMEvent;
import com.bralara.classmessenger.ui.ScholasticREDEventsListActivity;

import java.util.List;

public class REDEventListAdapter extends ArrayAdapter<CMEvent> {

	private final String TAG = "REDEventListAdapter";
    private List<CMEvent> items;
    private Context context;
    public ImageButton removeButton;
    public int selectedIndex = -1;

    /**
     * items and context stay null with this constructor, while getView reads both.
     */
    public REDEventListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public REDEventListAdapter(Context context, int resource, List<CMEvent> items) {
        super(context, resource, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());

            v = vi.inflate(R.layout.listrow_message, parent,false);
        }

        TextView txt_type = (TextView) v.findViewById(R.id.title);
        TextView txt_msg = (TextView) v.findViewById(R.id.subtitle);
        TextView txt_count = (TextView) v.findViewById(R.id.timestamp);
        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        icon.setImageResource(R.drawable.scholastic_icon_app);

        CMEvent item = items.get(position);        
        txt_type.setText(item.msgbody);
        // recurrencetype must parse as an integer, which is then the lookup key.
        txt_msg.setText(Constants.getValueByRecurType.get(Integer.valueOf(item.recurrencetype)));
        txt_count.setText(item.recurrencecount+" time(s)");
        
        final int index = position;

        removeButton = (ImageButton) v.findViewById(R.id.removeButton);
        // Reset on every bind because a recycled row may have had its button showing.
        removeButton.setVisibility(View.INVISIBLE);

        if (position == selectedIndex) {
            removeButton.setVisibility(View.VISIBLE);
        }
        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a visible button reacts, and any context other than
                // ScholasticREDEventsListActivity ignores the click.
                if (v.getVisibility() == View.VISIBLE) {
                    if (context instanceof ScholasticREDEventsListActivity) {
                    	ScholasticREDEventsListActivity act = (ScholasticREDEventsListActivity) context;
                        act.showWarningDialog(REDEventListAdapter.this, items, index);
                    }
                }
            }

        });

        //remove badge
        TextView badgeView = (TextView) v.findViewById(R.id.badgeView);
        if (badgeView != null) {
            badgeView.setVisibility(View.GONE);
        }


        return v;

    }
}
