/*
 * Lets the user review and edit a list of volunteer positions handed in by the caller, then either
 * returns the edited list or sends it to the server. onCreate reads the list and mode flags from
 * intent extras and binds the list to EditItemsAdapter, which shows one row per position plus an
 * add row. Edit and add rows open ExActionVolunteerEditItemActivity, and onActivityResult writes
 * the returned item back into the adapter's list. The save button, wired in onCreateOptionsMenu,
 * returns the items to the caller in send mode, or posts them with the message body through
 * updateVolunteerAction when a sent request is being edited.
 */
package com.bralara.classmessenger.ui.ex_volunteer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.bralara.classmessenger.R;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.CMServiceErrorHelper;
import com.bralara.classmessenger.io.model.VolunteerItem;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExActionVolunteerEditItemsActivity extends BaseActivity {

  private final String TAG = "ExActionVolunteerEditItems";
  /**
   * Shared by both the add and edit paths; onActivityResult tells them apart by the position
   * extra, not by request code.
   */
  private static final int REQUEST_EDIT_VOLUNTEER_ITEM = 0;

  private ListView itemList;
  /**
   * Same list object the adapter holds after onCreate, so deletions in the adapter and updates
   * from onActivityResult show up here too.
   */
  private ArrayList<VolunteerItem> volunteerItems;
  private EditItemsAdapter editItemsAdapter;
  private EditText messageContentText;
  /**
   * True when an already sent request is being edited: shows the message body field and the cancel
   * footer, and makes save post to the server instead of returning the list.
   */
  private boolean editingSentMessage;
  /**
   * Sent as msgid when updating a sent request; only read in editing mode.
   */
  private String threadID;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Crashlytics.log(Log.DEBUG, TAG, "onCreate of " + TAG);

    setContentView(R.layout.activity_action_item_selection);
    customActionBar(R.layout.abs_message_settings);

    // The list must be present; the adapter and the save handler call size() on it without a null
    // check.
    volunteerItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
    editingSentMessage = getIntent().getBooleanExtra("com.bralara.classmessenger.editing_sent_message", false);
    threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");
    String messageContent = getIntent().getStringExtra("com.bralara.classmessenger.message_content");


    TextView title = (TextView) findViewById(R.id.title);
    ImageView icon = (ImageView) findViewById(R.id.icon);
    itemList = (ListView) findViewById(R.id.listView);
    View editHeader = getLayoutInflater().inflate(R.layout.header_edit_volunteer_items, null);
    // The header is added before setAdapter; ListView offsets header rows itself, so adapter
    // positions start at the first volunteer item.
    itemList.addHeaderView(editHeader);
    messageContentText = (EditText) findViewById(R.id.textMessageContent);

    //Set title of the activity
    title.setText(getResources().getString(R.string.title_activity_ex_action_volunteer_select));
    icon.setImageResource(R.drawable.actionsmenu_volunteer);

    itemList.setDivider(new ColorDrawable(getResources().getColor(R.color.black)));
    itemList.setDividerHeight(1);

    if (editingSentMessage) {
      View deleteFooter = getLayoutInflater().inflate(R.layout.footer_survey_edit_questions, null);
      // The footer with the cancel button exists only in editing mode, since there is nothing on
      // the server to cancel before sending.
      itemList.addFooterView(deleteFooter);

      Button deleteButton = (Button) findViewById(R.id.buttonDelete);
      deleteButton.setText("Cancel this Donation Request");
      deleteButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Cancels directly; the caller receives a cancel flag instead of action items
          Intent returnIntent = new Intent();
          returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", true);
          setResult(RESULT_OK, returnIntent);
          finish();
        }
      });

      // The body is editable only here because only the update call sends it, as msgbody.
      messageContentText.setVisibility(View.VISIBLE);
      messageContentText.setText(messageContent);
    } else {
      // In send mode, don't allow user to input/edit the overall message description
      messageContentText.setVisibility(View.GONE);
    }

    //Set data in list
    editItemsAdapter = new EditItemsAdapter(this.volunteerItems,
        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    itemList.setAdapter(editItemsAdapter);
  }


  //Redraw of the header with save option
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    //Set the onscreen menu buttons
    super.onCreateOptionsMenu(menu);

    // These buttons live in the custom action bar set in onCreate and are wired here as the menu
    // is built; returning true keeps the menu shown.
    findViewById(R.id.cancelButton).setOnClickListener( new View.OnClickListener() {
        public void onClick(View v) {
            finish();
            popView();
        }
    });

    findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both fields point to the same list, so this reassignment only re-reads the reference.
        volunteerItems = editItemsAdapter.volunteerItems;  // Update through adapter

        //Validation if empty list
        if (volunteerItems.size() == 0) {
          HelpUtils.showToast("Please enter at least 1 Volunteer Position.", ExActionVolunteerEditItemsActivity.this);
        } else {
          if (!editingSentMessage) {

            // Send mode: the edited list goes back under the same extra key it arrived with, and
            // nothing is sent from here.
            Intent returnIntent = new Intent();
            returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", volunteerItems);
            setResult(RESULT_OK, returnIntent);
            finish();
            popView();
          } else {
              // 1. Prepare data
              ApplicationController.progress = new ProgressDialog(ExActionVolunteerEditItemsActivity.this);
              ApplicationController.progress.setMessage("Updating Volunteer Request...");
              ApplicationController.progress.show();


              HashMap<String, String> postParams = new HashMap<String, String>();
              postParams.put("msgid", threadID);
              postParams.put("msgbody", messageContentText.getText().toString());

              // Each item is serialised with toJSON and the whole array travels as one string
              // parameter named items, next to msgid and msgbody.
              JSONArray items = new JSONArray();
              for (VolunteerItem item : volunteerItems) {
                JSONObject itemJson = item.toJSON();
                items.put(itemJson);
              }
              postParams.put("items", items.toString());

              // 2. Call server method
              CMNetworking cmn = new CMNetworking(ExActionVolunteerEditItemsActivity.this);
              cmn.updateVolunteerAction(postParams, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String rawResponse) {
                      // response
                      if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                      }

                      //Check if there is an error on json
                      try{
                        // A body with an error key shows the API message and returns without
                        // finishing, so the user stays on this screen with the edits and can
                        // retry.
                        JSONObject imageResponse = new JSONObject(rawResponse);
                        if (imageResponse.has("error")) {
                          CMServiceErrorHelper.showAPIErrorMsg(imageResponse.getString("error"), ExActionVolunteerEditItemsActivity.this);
                          return;
                        }
                      } catch (JSONException e) {

                      }

                      Intent returnIntent = new Intent();
                      // False tells the caller the request was updated rather than cancelled,
                      // unlike the footer's cancel button, which sends true.
                      returnIntent.putExtra("com.bralara.classmessenger.cancel_action_message", false);
                      setResult(RESULT_OK, returnIntent);
                      finish();
                      popView();
                    }
                  },
                  new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                      // error
                      if (ApplicationController.progress != null) {
                        ApplicationController.progress.dismiss();
                      }
                      Log.d(TAG, "updateVolunteerAction got error:" + error.getMessage());
                      //Message presentation for this error
                      CMServiceErrorHelper.showNetworkErrorMsg(ExActionVolunteerEditItemsActivity.this);
                    }
                  }
              );
            }
        }
      }
    });
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Add rows send no position extra, so position falls back to -1 and the item is appended; edit
    // rows send their index, which replaces that entry in place.
    if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_VOLUNTEER_ITEM) {
      VolunteerItem item = data.getParcelableExtra("com.bralara.classmessenger.action_message_item");
      int position = data.getIntExtra("com.bralara.classmessenger.position", -1);
      if (position >= 0) editItemsAdapter.volunteerItems.set(position, item);
      else               editItemsAdapter.volunteerItems.add(item);

      // Redraws the rows; getCount drops the add row once the list reaches MAX_VOLUNTEER_ITEMS.
      editItemsAdapter.notifyDataSetChanged();
    }
  }



  ////
  // Custom list view adapter for list of volunteer items
  ////
  private class EditItemsAdapter extends BaseAdapter {
    /**
     * Reaching this count hides the add row, which is the only control in this screen that starts
     * adding a position.
     */
    private static final int MAX_VOLUNTEER_ITEMS = 10;

    public ArrayList<VolunteerItem> volunteerItems;
    private LayoutInflater inflater;

    public EditItemsAdapter(ArrayList<VolunteerItem> items, LayoutInflater inflater) {
      this.volunteerItems = items;
      this.inflater = inflater;
    }

    @Override
    public int getItemViewType(int position) {
      // Last item is for add action
      return position < volunteerItems.size() ? TYPE_VOLUNTEER_ITEM : TYPE_ADD_ITEM;
    }

    @Override
    public int getViewTypeCount() {
      // Two row layouts; declaring both lets ListView recycle views per type, so a reused
      // convertView always matches the ViewHolder fields its type needs.
      return 2;
    }

    @Override
    public int getCount() {
      // Additional item is for add action
      int count = volunteerItems.size();
      // Example: 3 items give a count of 4 with the add row at position 3; 10 items give 10 and no
      // add row.
      if (count < MAX_VOLUNTEER_ITEMS) count++;

      return count;
    }

    @Override
    public String getItem(int position) {
      return volunteerItems.get(position).itemText;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    private static final int TYPE_VOLUNTEER_ITEM = 0;
    private static final int TYPE_ADD_ITEM = 1;

    /**
     * Caches a row's child views in its tag so rebinding skips findViewById; add rows fill only
     * actionButton.
     */
    private class ViewHolder {
      public TextView itemText;
      public TextView editText;
      public TextView dateText;
      public TextView quantityText;
      public TextView durationText;
      public TextView stopText;

      public ImageButton actionButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      int type = getItemViewType(position);
      ViewHolder holder;

      if (convertView == null) {
        holder = new ViewHolder();
        // inflate the layout
        switch (type) {
          // list row for displaying action items
          case TYPE_VOLUNTEER_ITEM:
            convertView = inflater.inflate(R.layout.listrow_volunteer_item, parent, false);
            holder.itemText = (TextView)convertView.findViewById(R.id.textViewItemText);
            holder.editText = (TextView)convertView.findViewById(R.id.textViewEdit);
            holder.dateText = (TextView)convertView.findViewById(R.id.textViewDateDisplay);
            holder.durationText = (TextView)convertView.findViewById(R.id.textViewDurationDisplay);
            holder.quantityText = (TextView)convertView.findViewById(R.id.textViewQuantityDisplay);
            holder.stopText = (TextView)convertView.findViewById(R.id.textViewStopDisplay);

            // reuse the delete action button
            holder.actionButton = (ImageButton)convertView.findViewById(R.id.buttonDelete);
            break;

          // list row for adding an action item
          default:
            convertView = inflater.inflate(R.layout.listrow_add_question, parent, false);
            // Update text for adding a volunteer position
            TextView allTileTextView = (TextView)convertView.findViewById(R.id.textViewAddItem);
            allTileTextView.setText("Add Volunteer Position");
            holder.actionButton = (ImageButton)convertView.findViewById(R.id.actionButton);
            break;
        }

        // Storing the holder lets the else branch recover it when ListView hands this view back
        // for reuse.
        convertView.setTag(holder);

      } else {
        holder = (ViewHolder)convertView.getTag();
      }

      // assign the strings for each item (bind data)
      if (type == TYPE_VOLUNTEER_ITEM) {

        VolunteerItem item = volunteerItems.get(position);
        holder.itemText.setText(item.itemText);
        holder.durationText.setText(item.itemDuration);
        // An empty quantity shows n/a; itemQuantity must not be null here, since length() is
        // called on it.
        holder.quantityText.setText( ( item.itemQuantity.length() > 0 ) ? item.itemQuantity : "n/a" );
        holder.stopText.setText(  ( item.stopAfterGoal ) ? "Yes" : "No" );

        //Compose the display date & time in local tz
        SimpleDateFormat displayDateFormat = new SimpleDateFormat("EEE MMMM d");
        String dateStr = displayDateFormat.format(item.itemDate);
        SimpleDateFormat displayDateFormat1 = new SimpleDateFormat("h:mm a");
        String timeStr = displayDateFormat1.format(item.itemDate);

        //Display for the particular row
        holder.dateText.setText(dateStr + " @ " + timeStr);

        // Captured for the edit listener, which sends the item and its index so the returned
        // result can replace this exact entry.
        final VolunteerItem volunteerItem = volunteerItems.get(position);

        holder.editText.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Intent intent = new Intent(ExActionVolunteerEditItemsActivity.this, ExActionVolunteerEditItemActivity.class);
            intent.putExtra("com.bralara.classmessenger.action_message_item", volunteerItem);
            intent.putExtra("com.bralara.classmessenger.position", position);
            startActivityForResult(intent, REQUEST_EDIT_VOLUNTEER_ITEM);
            pushView();
          }
        });

        // The index is read back from the tag at click time; after deleteItem,
        // notifyDataSetChanged rebinds every visible row with a fresh tag, so later clicks remove
        // the right entry.
        holder.actionButton.setTag(position);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            Integer position = (Integer)v.getTag();
            deleteItem(position);
          }
        });
      } else if (type == TYPE_ADD_ITEM) {
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            addItem();
          }
        });
      }

      return convertView;
    }

    private void deleteItem(int position) {
      // Removes from the shared list, so the activity's volunteerItems and the save handler see
      // the deletion at once.
      volunteerItems.remove(position);
      // force the list to be update
      notifyDataSetChanged();
    }

    private void addItem() {
      // No position extra is sent, which makes onActivityResult append the returned item.
      Intent intent = new Intent(ExActionVolunteerEditItemsActivity.this, ExActionVolunteerEditItemActivity.class);
      startActivityForResult(intent, REQUEST_EDIT_VOLUNTEER_ITEM);
      pushView();
    }
  }
}
