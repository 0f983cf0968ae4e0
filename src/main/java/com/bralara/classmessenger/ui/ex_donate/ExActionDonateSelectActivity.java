package com.bralara.classmessenger.ui.ex_donate;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.io.model.DonateItem;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.ui.ex_action.ExActionSummaryDetailActivity;
import com.bralara.classmessenger.util.CMNetworking;
import com.bralara.classmessenger.util.HelpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Initial page for either giving someone a donate list of
 * things to bring, or for a student to select from a list
 * of things to bring.
 */
public class ExActionDonateSelectActivity extends BaseActivity {
	private final String TAG = "ExActionDonateFormSelect";

	private Message message;
	private ArrayList<DonateItem> donateItems;
	private ArrayList<DonateItem> donateSummary;
	private ArrayList<DonateItem> memberEnteredItems;
	private boolean showClassSummary;
	private boolean returnIntent;
	private boolean membersCanCreate;
	private boolean isClassSummary;
	private boolean readOnlyMode;
	private boolean predeterminedItems;
	private boolean noneSelected;

	private HashMap<String, ClassMember[]> respondantsForItem;
	private String threadID;

	private CompleteDonateRequestAdapter completeDonateRequestAdapter;

	private ListView donateList;

	/**
	 * Initialize all the UI components on the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.log(Log.DEBUG, TAG, "onCreate of ExActionDonateFormSelect"); 
		setContentView(R.layout.activity_ex_action_orderform_select);

		respondantsForItem = new HashMap<String, ClassMember[]>();

		message = (Message) getIntent().getSerializableExtra("message");
		donateItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.action_message_items");
		donateSummary = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.class_summary");
		memberEnteredItems = getIntent().getParcelableArrayListExtra("com.bralara.classmessenger.member_created_items");

		showClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.show_class_summary", false);
		returnIntent = getIntent().getBooleanExtra("com.bralara.classmessenger.return_intent", false);
		isClassSummary = getIntent().getBooleanExtra("com.bralara.classmessenger.is_class_summary", false);
		readOnlyMode = getIntent().getBooleanExtra("com.bralara.classmessenger.read_only_mode", false);
		membersCanCreate = getIntent().getBooleanExtra("com.bralara.classmessenger.members_can_create", false);
		predeterminedItems = getIntent().getBooleanExtra("com.bralara.classmessenger.predetermined_items", false);
		noneSelected = getIntent().getBooleanExtra("com.bralara.classmessenger.none_selected", false);

		threadID = getIntent().getStringExtra("com.bralara.classmessenger.thread_id");

		// Missing item lists become empty so the adapter can size them, but class_summary is left
		// as given.
		if (donateItems == null)
			donateItems = new ArrayList<DonateItem>();

		if (memberEnteredItems == null)
			memberEnteredItems = new ArrayList<DonateItem>();

		TextView title = (TextView) findViewById(R.id.title);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		donateList = (ListView) findViewById(R.id.listViewOrderForm);
		TextView noItemsMessage = (TextView) findViewById(R.id.textViewNoItemsMessage);

		// add the header to the list view
		View header = getLayoutInflater().inflate(R.layout.header_select_order_form, null);
		donateList.addHeaderView(header);
		TextView descriptionText = (TextView) findViewById(R.id.textViewOrderFormDescription);

		title.setText(getResources().getString(R.string.title_activity_ex_action_donate_select));
		icon.setImageResource(R.drawable.actionsmenu_donate);

		// Class summary mode needs class_summary in the intent; the loop below reads it directly.
		if (isClassSummary) {
			customActionBar(R.layout.abs_more);
			((TextView) findViewById(R.id.title)).setText(
					getResources().getString(R.string.title_activity_ex_action_survey_select_choice_summary));

			// set the order form items to be the donate items,
			// while maintaining the summary numbers
			for (int i = 0; i < donateSummary.size(); i ++) {
				DonateItem donateSummaryItem = donateSummary.get(i);
				// Each entry that is not member-created is replaced by the item at the same index,
				// which keeps that item's details and takes its class total from the summary.
				// Member-created entries and entries past the end of donateItems stay as given.
				if (!donateSummaryItem.memberCreatedItem && i < donateItems.size()) {
					DonateItem donateItem = donateItems.get(i);
					donateItem.itemSummary = donateSummaryItem.itemSummary;
					donateSummary.set(i, donateItem);
				}
			}

			completeDonateRequestAdapter = new CompleteDonateRequestAdapter(donateSummary, memberEnteredItems,
					(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		} else {
			if (readOnlyMode) {
				customActionBar(R.layout.abs_more);
				// remove the click/selector behavior of the list view
				donateList.setSelector(android.R.color.transparent);
				// Read-only mode has no member or add rows; instead the selected items and the
				// member-entered items are merged into donateItems, and predeterminedItems is
				// forced true so every row renders as a display row.
				membersCanCreate = false;

				// only show the items that are selected
				ArrayList<DonateItem> itemsToRemove = new ArrayList<DonateItem>();
				for (DonateItem donateItem:donateItems) {
					if (!donateItem.itemSelected)
						itemsToRemove.add(donateItem);
				}
				donateItems.removeAll(itemsToRemove);
				donateItems.addAll(memberEnteredItems);
				predeterminedItems = true;

				if (donateItems.size() == 0) {
					noItemsMessage.setText("No items have been donated.");
					noItemsMessage.setVisibility(View.VISIBLE);
					donateList.setVisibility(View.GONE);
				}
			} else {
				customActionBar(R.layout.abs_message_settings);

				// Set the description text based on the preferences that
				// have been set
				String donateDescription = "";
				if (predeterminedItems) {
					donateDescription = "Please select the items you wish to donate.";
				}
				if (membersCanCreate) {
					if (donateDescription.length() > 0)
						donateDescription += "\n\nYou may also create your own items to donate by typing them in below. " +
								"Use 'Add Another Item' to add more items.";
					else
						donateDescription += "Create your own items to donate by typing them in below. Use 'Add another item' to add more items.";

					// With no predetermined items and nothing entered yet, one blank member row is
					// seeded so there is a field to type into.
					if (memberEnteredItems.size() == 0 && !predeterminedItems && !readOnlyMode) {
						DonateItem donateItem = new DonateItem();
						memberEnteredItems.add(donateItem);
					}
				}

				descriptionText.setText(donateDescription);
			}

			completeDonateRequestAdapter = new CompleteDonateRequestAdapter(donateItems, memberEnteredItems,
					(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		}

		donateList.setAdapter(completeDonateRequestAdapter);
		donateList.setOnItemClickListener(completeDonateRequestAdapter);
	}

	/**
	 * If the user is choosing their donated items, then add
	 * Save and Cancel buttons to the action bar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The Cancel and Save buttons belong to the abs_message_settings action bar, which is
		// installed only in this edit mode.
		if (!isClassSummary && !readOnlyMode) {
			findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
					popView();
				}
			});

			findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// get the current set of items and validate them
					donateItems = completeDonateRequestAdapter.getDonateItems();
					boolean itemDonated = false;
					for (int i = 0; i < donateItems.size(); i ++) {
						DonateItem donateItem = donateItems.get(i);
						if (donateItem.itemSelected) {
							if (donateItem.itemQuantityDonating.trim().length() == 0) {
								HelpUtils.showToast("Enter a quantity for all selected items.", ExActionDonateSelectActivity.this);
								return;
							} else {
								int itemQuantity = -1;
								boolean isInteger = false;
								try {
									itemQuantity = Integer.parseInt(donateItem.itemQuantityDonating);
									isInteger = true;
								} catch (Exception e) {
									// handled, isInteger will just be false
								}

								// A quantity must parse as an integer above zero. With
								// stopAfterGoal on it also may not exceed what is still needed,
								// itemQuantity minus the class total at the same index. Example:
								// itemQuantity "10" with 7 already donated allows at most 3.
								if (!isInteger || (isInteger && itemQuantity <= 0)) {
									HelpUtils.showToast(donateItem.itemText + ": the quantity entered must be a number greater than zero.", ExActionDonateSelectActivity.this);
									return;
								} else {
									// disallow entering too many items if the stop after goal feature is on
									if (donateItem.stopAfterGoal &&
											itemQuantity > (Integer.parseInt(donateItem.itemQuantity) - getSummaryForPosition(i))) {
										HelpUtils.showToast(donateItem.itemText + ": the quantity donated exceeds the quantity required.", ExActionDonateSelectActivity.this);
										return;
									} else
										itemDonated = true;
								}
							}
						} else {
							// Unselected items drop any quantity typed earlier, so every quantity
							// sent on belongs to a selected item.
							donateItem.itemQuantityDonating = "";
						}
					}

					memberEnteredItems = completeDonateRequestAdapter.getMemberEnteredItems();
					ArrayList<DonateItem> validMemberEnteredItems = new ArrayList<DonateItem>();
					// get the entered items and validate
					for (DonateItem donateItem:memberEnteredItems) {
						// Member rows with blank text are skipped without error; only rows with
						// text need a quantity above zero, and only those are sent on.
						if (donateItem.itemText.trim().length() > 0) {
							if (donateItem.itemQuantityDonating.trim().length() == 0) {
								HelpUtils.showToast("Enter a quantity for all entered items",
										ExActionDonateSelectActivity.this);
								return;
							} else { 
								int itemQuantity = -1;
								boolean isInteger = false;
								try {
									itemQuantity = Integer.parseInt(donateItem.itemQuantityDonating);
									isInteger = true;
								} catch (Exception e) {
									// handled, isInteger will just be false
								}

								if (!isInteger || (isInteger && itemQuantity <= 0)) {
									HelpUtils.showToast("The quantity entered must be a number greater than zero", 
											ExActionDonateSelectActivity.this);
									return;
								} else
									validMemberEnteredItems.add(donateItem);
							}
						}	
					}

					// Saving needs at least one donated item, one valid member item, or the
					// "cannot donate" choice.
					if (validMemberEnteredItems.size() == 0 && !noneSelected && !itemDonated) {
						HelpUtils.showToast("You must select at least one Donation option (even if you are choosing not to Donate anything)",
								ExActionDonateSelectActivity.this);
					} else {
						// if a result was requested, we just return the set of items
						if (returnIntent) {
							Intent returnIntent = new Intent();
							returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.action_message_items", donateItems);
							returnIntent.putParcelableArrayListExtra("com.bralara.classmessenger.member_created_items", validMemberEnteredItems);
							returnIntent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
							setResult(Activity.RESULT_OK, returnIntent);
							finish();
							popView();
						} else {
							// go to the comment page
							Intent intent = new Intent(ExActionDonateSelectActivity.this, ExActionDonateEnterCommentActivity.class);
							intent.putExtra("message", message);
							intent.putExtra("com.bralara.classmessenger.action_message_items", donateItems);
							intent.putExtra("com.bralara.classmessenger.class_summary", donateSummary);
							intent.putExtra("com.bralara.classmessenger.member_created_items", validMemberEnteredItems);
							intent.putExtra("com.bralara.classmessenger.show_class_summary", showClassSummary);
							intent.putExtra("com.bralara.classmessenger.members_can_create", membersCanCreate);
							intent.putExtra("com.bralara.classmessenger.none_selected", noneSelected);
							startActivity(intent);
							pushView();
						}
					}
				}
			});
		}

		return true;
	}

	/**
	 * Opens the respondent list for an item; respondantsForItem must already hold an entry for
	 * index, which onItemClick ensures.
	 */
	private void showRespondantsForItem(String index, String itemText) {
		ClassMember[] respondantsRaw = respondantsForItem.get(index);
		ArrayList<ClassMember> respondants = new ArrayList<ClassMember>(Arrays.asList(respondantsRaw));
		Intent intent = new Intent(this, ExActionSummaryDetailActivity.class);
		intent.putExtra("com.bralara.classmessenger.message_type", 11);
		intent.putParcelableArrayListExtra("com.bralara.classmessenger.class_members", respondants);
		intent.putExtra("com.bralara.classmessenger.selected_item", itemText);
		startActivity(intent);
		pushView();
	}

	/**
	 * Positions past the end of the summary count as nothing donated yet; an entry that is present
	 * must hold an integer in itemSummary.
	 */
	private int getSummaryForPosition(int position) {
		int summary = 0;
		if (donateSummary != null && position < donateSummary.size()) {
			summary = Integer.parseInt(donateSummary.get(position).itemSummary);
		}

		return summary;
	}

	/**
	 * Backs the list with one flat row order: the items at 0 to donateItems.size()-1, then a
	 * "cannot donate" row unless in class summary or read-only mode, then the member-entered items
	 * when members can create, then an "add another" row while fewer than MAX_MEMBER_ENTERED_ITEMS
	 * exist. getCount, getItemViewType, getItem and getView must all agree on this order. Example:
	 * 3 items, editing, 2 member items gives items at 0-2, cannot donate at 3, member items at
	 * 4-5, the add row at 6 and a count of 7.
	 */
	private class CompleteDonateRequestAdapter extends BaseAdapter
	implements AdapterView.OnItemClickListener {
		private static final int TYPE_PREDETERMINED_ITEM = 0;
		private static final int TYPE_MEMBER_ENTERED_ITEM = 1;
		private static final int TYPE_ADD_ITEM = 2;
		private static final int TYPE_CANT_DONATE = 3; 

		private static final int MAX_MEMBER_ENTERED_ITEMS = 6;
		private static final int TEXT_WATCHER_TYPE_QUANTITY = 1;


		private ArrayList<DonateItem> donateItems;
		private ArrayList<DonateItem> memberEnteredItems;
		private int newPositionAdded = -1;
		private LayoutInflater inflater;
		private static final int TEXT_WATCHER_TYPE_ITEM_TEXT = 2;

		public CompleteDonateRequestAdapter(ArrayList<DonateItem> donateItems, 
				ArrayList<DonateItem> memberEnteredItems,
				LayoutInflater inflater) {
			this.donateItems = donateItems;
			this.memberEnteredItems = memberEnteredItems;
			this.inflater = inflater;
		}

		@Override
		public int getItemViewType(int position) {
			int viewType;
			if (predeterminedItems && position < donateItems.size())
				viewType = TYPE_PREDETERMINED_ITEM;
			else if (!isClassSummary && !readOnlyMode && position == donateItems.size())
				viewType = TYPE_CANT_DONATE;
			else if (membersCanCreate) {
				if (isClassSummary || readOnlyMode)
					position -= donateItems.size();
				else
					position -= (donateItems.size() + 1); // +1 for the "I cannot donate" item

				if (position < memberEnteredItems.size())
					viewType = TYPE_MEMBER_ENTERED_ITEM;
				else
					viewType = TYPE_ADD_ITEM;
			} else
				viewType = -1;

			return viewType;
		}

		@Override
		public int getViewTypeCount() {
			// One per TYPE_ constant; the types returned for recycled rows must stay below this
			// count.
			return 4;
		}

		@Override
		public int getCount() {
			int count = donateItems.size();
			if (!isClassSummary && !readOnlyMode)
				count++;

			if (membersCanCreate) {
				count += memberEnteredItems.size();
				// Once MAX_MEMBER_ENTERED_ITEMS member rows exist the add row disappears, capping
				// entries at six.
				if (memberEnteredItems.size() < MAX_MEMBER_ENTERED_ITEMS) {
					// add one for the "add another" type row
					count ++;
				}
			}

			return count;
		}

		@Override
		public String getItem(int position) {
			String itemText;
			if (predeterminedItems && position < donateItems.size())
				itemText = donateItems.get(position).itemText;
			else if (!isClassSummary && !readOnlyMode && position == donateItems.size())	
				itemText = "I cannot/prefer not to Donate";
			else {
				// Mirrors the row order: rows after the items map into memberEnteredItems, less
				// one for the "cannot donate" row when it is shown.
				int memberIndex = position - donateItems.size();
				if (!isClassSummary && !readOnlyMode)
					memberIndex -= 1;
				itemText = memberEnteredItems.get(memberIndex).itemText;
			}

			return itemText;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			ViewHolder holder;

			// create the appropriate view for this item
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_PREDETERMINED_ITEM:
					convertView = inflater.inflate(R.layout.listrow_donate_item_display, parent, false);
					holder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
					holder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);
					holder.summary = (TextView) convertView.findViewById(R.id.textViewSummaryNumber);
					holder.textViewQuantity = (TextView) convertView.findViewById(R.id.textViewQuantity);
					holder.textViewQuantityDisplay = (TextView) convertView.findViewById(R.id.textViewQuantityDisplay);
					holder.quantity = (EditText) convertView.findViewById(R.id.editTextQuantity);
					holder.stillNeeded = (TextView) convertView.findViewById(R.id.textViewStillNeeded);
					holder.stillNeededDisplay = (TextView) convertView.findViewById(R.id.textViewStillNeededDisplay);
					// Watchers are added once per inflated row and only retargeted through
					// position on later binds, because each addTextChangedListener call adds
					// another watcher.
					holder.quantityTextChangedListener = new TextChangedListener();
					holder.quantityTextChangedListener.editTextType = TEXT_WATCHER_TYPE_QUANTITY;
					holder.quantityTextChangedListener.type = TYPE_PREDETERMINED_ITEM;
					holder.quantity.addTextChangedListener(holder.quantityTextChangedListener);
					// set the listeners when showing the data
					break;
				case TYPE_CANT_DONATE:
					convertView = inflater.inflate(R.layout.listrow_donate_item_display, parent, false);
					holder.textViewItemText = (TextView) convertView.findViewById(R.id.textViewItemText);
					holder.selectItem = (CheckBox) convertView.findViewById(R.id.checkboxSelectItem);

					// we don't need any of the other view widgets for this item
					convertView.findViewById(R.id.textViewSummaryNumber).setVisibility(View.GONE);
					convertView.findViewById(R.id.textViewQuantity).setVisibility(View.GONE);
					convertView.findViewById(R.id.textViewQuantityDisplay).setVisibility(View.GONE);
					convertView.findViewById(R.id.editTextQuantity).setVisibility(View.GONE);
					convertView.findViewById(R.id.textViewStillNeeded).setVisibility(View.GONE);
					convertView.findViewById(R.id.textViewStillNeededDisplay).setVisibility(View.GONE);
					break;
				case TYPE_MEMBER_ENTERED_ITEM:
					convertView = inflater.inflate(R.layout.listrow_donate_member_item, parent, false);
					holder.itemText = (EditText) convertView.findViewById(R.id.editTextItemText);
					holder.quantity = (EditText) convertView.findViewById(R.id.editTextQuantity);
					holder.actionButton = (ImageButton) convertView.findViewById(R.id.buttonDelete);
					// set the listeners when showing the data
					holder.quantityTextChangedListener = new TextChangedListener();
					holder.quantityTextChangedListener.editTextType = TEXT_WATCHER_TYPE_QUANTITY;
					holder.quantityTextChangedListener.type = TYPE_MEMBER_ENTERED_ITEM;
					holder.quantity.addTextChangedListener(holder.quantityTextChangedListener);
					holder.itemTextChangedListener = new TextChangedListener();
					holder.itemTextChangedListener.editTextType = TEXT_WATCHER_TYPE_ITEM_TEXT;
					holder.itemTextChangedListener.type = TYPE_MEMBER_ENTERED_ITEM;
					holder.itemText.addTextChangedListener(holder.itemTextChangedListener);
					break;
				default:
					convertView = inflater.inflate(R.layout.listrow_add_question, parent, false);
					((TextView) convertView.findViewById(R.id.textViewAddItem)).setText("Add another item");
					holder.actionButton = (ImageButton) convertView.findViewById(R.id.actionButton);
					// the click listener is added when displaying the data
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// add data to the views
			if (type == TYPE_PREDETERMINED_ITEM) {
				DonateItem donateItem = donateItems.get(position);
				holder.textViewItemText.setText(donateItem.itemText);
				// block the text changed listener while we set the text
				holder.quantityTextChangedListener.active = false;
				holder.quantity.setText(donateItem.itemQuantityDonating);
				holder.quantityTextChangedListener.position = position;
				holder.quantityTextChangedListener.active = true;
				// Shown on every bind because a recycled row may have hidden them.
				holder.stillNeeded.setVisibility(View.VISIBLE);
				holder.stillNeededDisplay.setVisibility(View.VISIBLE);

				if (isClassSummary) {
					holder.summary.setVisibility(View.GONE);
					holder.selectItem.setVisibility(View.GONE);
					holder.quantity.setVisibility(View.GONE);
					holder.textViewQuantityDisplay.setVisibility(View.VISIBLE);
					holder.textViewQuantity.setText("Donated:");
					if (donateItem.memberCreatedItem) {
						holder.textViewQuantityDisplay.setText(donateItem.itemQuantityDonating);
						holder.stillNeeded.setVisibility(View.GONE);
						holder.stillNeededDisplay.setVisibility(View.GONE);
					} else {
						holder.textViewQuantityDisplay.setText(donateItem.itemSummary);
						// Same still-needed rule as the edit view, but the total comes from this
						// item's own itemSummary.
						if (donateItem.stopAfterGoal || donateItem.itemQuantity.length() > 0) {
							int stillNeeded = Integer.parseInt(donateItem.itemQuantity) - Integer.parseInt(donateItem.itemSummary);
							if (stillNeeded > 0) {
								holder.stillNeededDisplay.setText(String.valueOf(stillNeeded));
							} else {
								holder.stillNeededDisplay.setText("None");
							} 
						} else {
							holder.stillNeeded.setVisibility(View.GONE);
							holder.stillNeededDisplay.setVisibility(View.GONE);
						}
					}

				} else {
					holder.summary.setVisibility(View.GONE);
					holder.selectItem.setVisibility(View.VISIBLE);
					holder.textViewQuantityDisplay.setVisibility(View.GONE);
					// Resets state that a recycled row may carry from an item whose checkbox was
					// hidden or disabled.
					holder.selectItem.setEnabled(true);
					if (donateItem.itemSelected) {
						holder.selectItem.setChecked(true);
						holder.textViewQuantity.setVisibility(View.VISIBLE);
						holder.quantity.setVisibility(View.VISIBLE);
					}else {
						holder.selectItem.setChecked(false);
						holder.textViewQuantity.setVisibility(View.GONE);
						holder.quantity.setVisibility(View.GONE);
					}

					// in readonly mode, we show a summary much like the class
					// summary mode
					if (readOnlyMode) {
						holder.selectItem.setEnabled(false);
						holder.stillNeeded.setVisibility(View.GONE);
						holder.stillNeededDisplay.setVisibility(View.GONE);
						holder.quantity.setVisibility(View.GONE);
						holder.textViewQuantityDisplay.setVisibility(View.VISIBLE);
						holder.textViewQuantity.setText("Donated:");
						holder.textViewQuantityDisplay.setText(donateItem.itemQuantityDonating);
					} else {
						// itemQuantity must hold an integer here whenever stopAfterGoal is set.
						// Still needed is the goal minus the class total; zero or less shows
						// "None" and, with stopAfterGoal, hides the checkbox so the item can no
						// longer be chosen. Example: a goal of 10 with 12 donated shows "None".
						if (donateItem.stopAfterGoal || donateItem.itemQuantity.length() > 0) {
							int stillNeeded = Integer.parseInt(donateItem.itemQuantity) - getSummaryForPosition(position);
							if (stillNeeded > 0) {
								holder.stillNeededDisplay.setText(String.valueOf(stillNeeded));
							} else {
								holder.stillNeededDisplay.setText("None");
								if (donateItem.stopAfterGoal) {
									// do not allow the user to choose the item
									// once the goal has been reached
									holder.selectItem.setVisibility(View.GONE);
									holder.selectItem.setEnabled(false);
								}
							} 
						} else {
							holder.stillNeeded.setVisibility(View.GONE);
							holder.stillNeededDisplay.setVisibility(View.GONE);
						}

						holder.selectItem.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Redraws so the quantity field shows or hides with the checkbox;
								// choosing any item clears the "cannot donate" choice.
								donateItems.get(position).itemSelected = !donateItems.get(position).itemSelected;
								if (donateItems.get(position).itemSelected)
									noneSelected = false;
								notifyDataSetChanged();
							}
						});
					}
				}
			} else if (type == TYPE_CANT_DONATE) {
				holder.textViewItemText.setText("I cannot/prefer not to Donate");
				holder.selectItem.setChecked(noneSelected);
				holder.selectItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both choosing and unchoosing "cannot donate" clear every selection and
						// all member-entered rows.
						noneSelected = !noneSelected;
						for (DonateItem donateItem:donateItems)
							donateItem.itemSelected = false;
						memberEnteredItems.clear();
						notifyDataSetChanged();
					}
				});
			} else if (type == TYPE_MEMBER_ENTERED_ITEM) {
				// Same index shift as getItemViewType, turning a list row into a member-entered
				// index.
				int memberPosition = position - donateItems.size();
				if (!isClassSummary && !readOnlyMode)
					memberPosition -= 1; // for the "I cannot donate" item
				final int adjustedPosition = memberPosition;
				DonateItem donateItem = memberEnteredItems.get(adjustedPosition);

				// block the textwatcher while we set the text
				holder.quantityTextChangedListener.active = false;
				holder.itemTextChangedListener.active = false;
				holder.quantity.setText(donateItem.itemQuantityDonating);
				holder.itemText.setText(donateItem.itemText);
				holder.quantityTextChangedListener.position = adjustedPosition;
				holder.itemTextChangedListener.position = adjustedPosition;
				holder.quantityTextChangedListener.active = true;
				holder.itemTextChangedListener.active = true;

				holder.quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView textView, int action, KeyEvent event) {
						// 6 is EditorInfo.IME_ACTION_DONE. Done on the last member row's quantity
						// adds a new row while under the cap; any other action is left to the
						// system.
						if (action == 6) {
							if (adjustedPosition == (memberEnteredItems.size() - 1) && memberEnteredItems.size() < MAX_MEMBER_ENTERED_ITEMS) {
								addItem();
								return true;
							}
						}
						// other button pressed, let the system handle it
						return false;
					}
				});

				// The tag holds this row's member index from the latest bind, and the click
				// deletes that index.
				holder.actionButton.setTag(adjustedPosition);
				holder.actionButton.setVisibility(View.VISIBLE);
				holder.actionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Integer index = (Integer) v.getTag();
						deleteItem(index);
					}
				});

				// Focus moves to the text field of the row addItem just created, once; clearing
				// the marker keeps later rebinds from taking focus.
				if (newPositionAdded == adjustedPosition) {
					holder.itemText.requestFocus();
					newPositionAdded = -1;
				}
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

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Row 0 of the list view is the header, so it is ignored and later positions shift
			// down by one into the summary list. Respondents are cached per item index as a string
			// key; an empty response is neither cached nor shown, so the next tap fetches again.
			if (isClassSummary && position > 0) {
				position -= 1; // account for the list view header
				final String itemPositionString = String.valueOf(position);
				final DonateItem donateItem = donateItems.get(position);
				if (Integer.parseInt(donateItem.itemSummary) > 0) {
					if (respondantsForItem.containsKey(itemPositionString))
						showRespondantsForItem(itemPositionString, donateItem.itemText);
					else {
						// The dialog is kept in ApplicationController.progress and dismissed on
						// both the success and the error path.
						ApplicationController.progress = new ProgressDialog(ExActionDonateSelectActivity.this);
						ApplicationController.progress.setMessage("Loading...");
						ApplicationController.progress.show();

						HashMap<String, String> params = new HashMap<String, String>();
						params.put("msgid", threadID);
						// Member-created items are looked up by their sender, the others by their
						// index in the list.
						if (donateItem.memberCreatedItem)
							params.put("senderid", donateItem.senderID);
						else
							params.put("item", String.valueOf(position));

						CMNetworking cmn = new CMNetworking(ExActionDonateSelectActivity.this);
						cmn.getOrderRespondantsForItem(params, new Response.Listener<Object[]>() {
							@Override
							public void onResponse(Object[] rawResponse) {
								// dismiss the progress dialog
								if (ApplicationController.progress != null) {
									ApplicationController.progress.dismiss();
								}

								ClassMember[] response = (ClassMember[]) rawResponse;

								if (response.length > 0) {
									respondantsForItem.put(itemPositionString, response);
									showRespondantsForItem(itemPositionString, donateItem.itemText);
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// dismiss the progress dialog
								if (ApplicationController.progress != null) {
									ApplicationController.progress.dismiss();
								}

								CMServiceErrorHelper.showNetworkErrorMsg(ExActionDonateSelectActivity.this);
							}
						});
					}
				}
			}
		}

		private void deleteItem(int position) {
			// Rows after the removed one move up by one, and the redraw rebinds their tags and
			// watchers to the new indexes.
			memberEnteredItems.remove(position);
			notifyDataSetChanged();
		}

		private void addItem() {
			DonateItem donateItem = new DonateItem();
			memberEnteredItems.add(donateItem);
			newPositionAdded = (memberEnteredItems.size() - 1);
			// Adding an item withdraws the "cannot donate" choice.
			if (noneSelected)
				noneSelected = false;
			notifyDataSetChanged();
			// List positions include the header, so getCount() is the position of the last row,
			// which scrolls it into view.
			donateList.setSelection(getCount());  
		}

		public ArrayList<DonateItem> getDonateItems() {
			return donateItems; 
		}

		public ArrayList<DonateItem> getMemberEnteredItems() {
			return memberEnteredItems; 
		}

		private class TextChangedListener implements TextWatcher {
			public int type;
			public int editTextType;
			public int position;
			public boolean active;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Writes the edit into the list chosen by type, at position; does nothing while a
				// row is being rebound.
				if (active) {
					if (type == TYPE_PREDETERMINED_ITEM) {
						if (editTextType == TEXT_WATCHER_TYPE_QUANTITY)
							donateItems.get(position).itemQuantityDonating = s.toString();
					} else if (type == TYPE_MEMBER_ENTERED_ITEM) {
						if (editTextType == TEXT_WATCHER_TYPE_ITEM_TEXT)
							memberEnteredItems.get(position).itemText = s.toString();
						else if (editTextType == TEXT_WATCHER_TYPE_QUANTITY)
							memberEnteredItems.get(position).itemQuantityDonating = s.toString();
					}
				}
			}
		}

		/**
		 * Caches a row's widgets; fields a row type does not use stay null, so a "cannot donate"
		 * holder has only textViewItemText and selectItem.
		 */
		private class ViewHolder {
			public TextView textViewItemText;
			public EditText itemText;
			public TextView textViewQuantity;
			public TextView textViewQuantityDisplay;
			public EditText quantity;
			public CheckBox selectItem;
			public ImageButton actionButton;
			public TextView stillNeeded;
			public TextView stillNeededDisplay;

			public TextView summary;

			public TextChangedListener quantityTextChangedListener;
			public TextChangedListener itemTextChangedListener;
		}
	}
}
