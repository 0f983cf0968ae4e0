/*
 * Represents one item in a donation message. The item is either defined by the message owner with
 * a goal quantity, or entered by a member pledging an amount. The JSON constructor reads the owner
 * form or the member form depending on its flag. toJSON writes the owner form back,
 * toJSONMemberEntered writes the member form, and toJSONDonated writes only the pledged quantity
 * of a selected item. writeToParcel and the private Parcel constructor must keep the same field
 * order.
 */
package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class DonateItem implements Parcelable {
	public String itemText;
	public String itemQuantity;
	public String itemQuantityDonating;
	public String senderID;
	public String itemSummary;
	/**
	 * Defaults to true. The owner-form JSON sets it from whether a "stop" key exists, ignoring
	 * that key's value.
	 */
	public boolean stopAfterGoal;

	// Whether or not a member entered this item, as opposed to
	// an item defined when the message was created.
	public boolean memberCreatedItem;
	public boolean itemSelected;

	public DonateItem() {
		itemText = "";
		itemQuantity = "";
		itemQuantityDonating = "";
		senderID = "";
		itemSummary = "";
		stopAfterGoal = true;
		memberCreatedItem = false;
		itemSelected = false;
	}

	public DonateItem(DonateItem donateItem) {
		itemText = donateItem.itemText;
		itemQuantity = donateItem.itemQuantity;
		itemQuantityDonating = donateItem.itemQuantityDonating;
		senderID = donateItem.senderID;
		itemSummary = donateItem.itemSummary;
		stopAfterGoal = donateItem.stopAfterGoal;
		memberCreatedItem = donateItem.memberCreatedItem;
		itemSelected = donateItem.itemSelected;
	}

	/**
	 * Every field gets its default first, so absent keys keep their defaults, and a JSONException
	 * keeps whatever was read before it. In the member form, "q" fills both the pledged quantity
	 * and the summary, and stopAfterGoal stays true.
	 */
	public DonateItem(JSONObject donateItemJSON, boolean memberCreated) {
		itemText = "";
		itemQuantity = "";
		itemQuantityDonating = "";
		senderID = "";
		itemSummary = "";
		stopAfterGoal = true;
		memberCreatedItem = false;
		itemSelected = false;

		try {
			if (donateItemJSON.has("i")) {
				itemText = donateItemJSON.getString("i");
			}

			// Member created item, otherwise basic item was created by
			// owner
			if (memberCreated) {
				memberCreatedItem = true;
				if (donateItemJSON.has("q")) {
					itemQuantityDonating = donateItemJSON.getString("q").trim();
					itemSummary = donateItemJSON.getString("q").trim();
				}
				if (donateItemJSON.has("senderid")) {
					senderID = donateItemJSON.getString("senderid");
				}
			} else {
				if (donateItemJSON.has("stop")) {
					stopAfterGoal = true;
				} else {
					stopAfterGoal = false;
				}
				if (donateItemJSON.has("q")) {
					itemQuantity = donateItemJSON.getString("q").trim();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("i", itemText);

			// Quantity is only included when one was given
			if (itemQuantity.length() > 0) {
				jsonObject.put("q", itemQuantity);
			}

			// Written as "stop":1 so the JSON constructor, which only checks for the key, reads it
			// back as true. False is shown by leaving the key out.
			if (stopAfterGoal) {
				jsonObject.put("stop", 1);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	/**
	 * An unselected item yields an empty object rather than a "q" holding empty text.
	 */
	public JSONObject toJSONDonated() {
		JSONObject jsonObject = new JSONObject();

		if (itemSelected) {
			try {
				jsonObject.put("q", itemQuantityDonating);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonObject;
	}

	/**
	 * Sends the pledged quantity under "q", the key the member-form JSON constructor reads into
	 * itemQuantityDonating.
	 */
	public JSONObject toJSONMemberEntered() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("i", itemText);
			jsonObject.put("q", itemQuantityDonating);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The strings go first as a five-element array, then the three booleans as 0/1 ints in the
		// order stopAfterGoal, itemSelected, memberCreatedItem.
		out.writeStringArray(new String[] {itemText, itemQuantity,
				itemQuantityDonating, senderID, itemSummary });
		out.writeIntArray(new int[] { stopAfterGoal ? 1 : 0,
				itemSelected ? 1 : 0, memberCreatedItem ? 1 : 0 });
	}

	public static final Parcelable.Creator<DonateItem> CREATOR = new Parcelable.Creator<DonateItem>() {
		public DonateItem createFromParcel(Parcel in) {
			return new DonateItem(in);
		}

		public DonateItem[] newArray(int size) {
			return new DonateItem[size];
		}
	};

	private DonateItem(Parcel in) {
		String[] stringData = new String[5];
		in.readStringArray(stringData);
		itemText = stringData[0];
		itemQuantity = stringData[1];
		itemQuantityDonating = stringData[2];
		senderID = stringData[3];
		itemSummary = stringData[4];

		// The index order here must match writeToParcel, where itemSelected is second and
		// memberCreatedItem third, unlike the order the fields are declared in.
		int[] booleanData = new int[3];
		in.readIntArray(booleanData);
		stopAfterGoal = booleanData[0] == 1;
		itemSelected = booleanData[1] == 1;
		memberCreatedItem = booleanData[2] == 1;
	}
}
