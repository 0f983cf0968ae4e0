package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO (Plain Old Java Object) for storing items for an order form announcement
 * Implements Parcelable for sending via bundles
 */
public class OrderFormItem implements Parcelable {

    /**
     * Keys are single letters on the wire: i text, p price, q quantity, d details.
     */
    public String itemText;             // item description
    public String itemPrice;            // item price
    public String itemQuantity;         // item quantity
    public String itemDetails;          // additional details for an announcement keyed by the member who entered it
    public String itemSummary;          // item quantity plus details for an announcement

    public boolean displayPrice;        // display the price with the item
    public boolean itemSelected;        // member selected item to order

    public boolean memberCreatedItem;   // whether a member created the item

    public String senderID;             // member that created the item

    /**
     * Default constructor
     */
    public OrderFormItem() {
        itemText = "";
        itemPrice = "";
        itemQuantity = "";
        itemDetails = "";
        itemSummary = "";
        displayPrice = false;
        itemSelected = false;
        memberCreatedItem = false;
    }

    /**
     * Constructor from JSON
     * @param orderFormItemJSON JSON representation of an item
     * @param isMemberCreated whether item was created by member
     */
    public OrderFormItem(JSONObject orderFormItemJSON, boolean isMemberCreated) {
        // Strings start empty rather than null so the length() checks in the toJSON methods work.
        // senderID is the exception and stays null unless a member-created item carries
        // "senderid".
        itemText = "";
        itemPrice = "";
        itemQuantity = "";
        itemDetails = "";
        itemSummary = "";

        try {
            // get title
            if (orderFormItemJSON.has("i")) {
                itemText = orderFormItemJSON.getString("i");
            }

            // get price
            if (orderFormItemJSON.has("p")) {
                // The price is shown only when the server sent one, and toJSON echoes "p" back
                // only under the same flag.
                displayPrice = true;
                itemPrice = orderFormItemJSON.getString("p");
            }
            else {
                displayPrice = false;
            }

            // process if member created form
            if (isMemberCreated) {

                memberCreatedItem = true;

                // get quantity and processed quantity for display
                if (orderFormItemJSON.has("q")) {
                    itemQuantity = orderFormItemJSON.getString("q");
                    // The summary starts as the raw quantity. It is only filled for member-created
                    // items.
                    itemSummary = orderFormItemJSON.getString("q");
                }

                // get details
                if (orderFormItemJSON.has("d")) {
                    itemDetails = orderFormItemJSON.getString("d");
                }

                // get who entered order form item
                if (orderFormItemJSON.has("senderid")){
                    senderID = orderFormItemJSON.getString("senderid");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns JSON representation of the item as required by API
     * @return JSON representation of the item as required by API
     */
    public JSONObject toJSON() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("i", itemText);
            if (displayPrice) {
                jsonObject.put("p", itemPrice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns JSON representation of the number of items ordered as required by API
     * @return JSON representation of the number of items ordered as required by API
     */
    public JSONObject toJSONOrdered() {

        JSONObject jsonObject = new JSONObject();
        try {
            // An unselected item yields an empty object rather than one with a zero quantity.
            if (itemSelected) {
                jsonObject.put("q", itemQuantity);
                if (itemDetails.length() > 0) {
                    jsonObject.put("d", itemDetails);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns JSON representation of an item entered by the member as required by API
     * @return JSON representation of an item entered by the member as required by API
     */
    public JSONObject toJSONMemberEntered() {

        JSONObject jsonObject = new JSONObject();
        try {

            // add title
            jsonObject.put("i", itemText);

            // add quantity
            jsonObject.put("q", itemQuantity);

            // add price
            if (itemPrice.length() > 0) {
                jsonObject.put("p", itemPrice);
            }

            // add details
            if (itemDetails.length() > 0) {
                jsonObject.put("d", itemDetails);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Prefixes a numeric-looking price with a single dollar sign
     * @return processed price
     */
    public String formatPrice() {

        String formattedPrice = itemPrice;

        // Only prices made of digit, comma, period and dollar characters are rewritten. Every "$"
        // is dropped and one is added in front: "12.50" becomes "$12.50", "$$5" becomes "$5", and
        // "Free" is left unchanged.
        if (formattedPrice.matches("[[0-9]|,|\\.|\\$]+$")) {
            formattedPrice = formattedPrice.replace("$", "");
            formattedPrice = "$" + formattedPrice;
        }

        return formattedPrice;
    }

    /**
     * Constructor used by CREATOR
     * @param in Parcel object
     */
    private OrderFormItem(Parcel in) {
        // Six strings, then three flags as ints, in the order writeToParcel uses. The array sizes
        // must match what was written.
        String[] stringData = new String[6];
        in.readStringArray(stringData);
        itemText = stringData[0];
        itemPrice = stringData[1];
        itemQuantity = stringData[2];
        itemDetails = stringData[3];
        itemSummary = stringData[4];
        senderID = stringData[5];

        int[] booleanData = new int[3];
        in.readIntArray(booleanData);
        displayPrice = booleanData[0] == 1;
        itemSelected = booleanData[1] == 1;
        memberCreatedItem = booleanData[2] == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Places OrderFormItem properties into Parcel object
     * @param out Parcel object
     * @param flags flags
     */
    public void writeToParcel(Parcel out, int flags) {
        // Booleans travel as 1/0 in one int array; the reader treats only 1 as true.
        String[] stringData = {itemText, itemPrice, itemQuantity, itemDetails, itemSummary, senderID};
        out.writeStringArray(stringData);
        int[] booleanData = {displayPrice ? 1 : 0, itemSelected ? 1 : 0, memberCreatedItem ? 1 : 0};
        out.writeIntArray(booleanData);
    }

    /**
     * Generator method required by Parcelable interface
     */
    public static final Parcelable.Creator<OrderFormItem> CREATOR = new Parcelable.Creator<OrderFormItem>() {
        public OrderFormItem createFromParcel(Parcel in) {
            return new OrderFormItem(in);
        }

        public OrderFormItem[] newArray(int size) {
            return new OrderFormItem[size];
        }
    };

}
