package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO (Plain Old Java Object) for storing items for a volunteer announcement
 * Implements Parcelable for sending via bundles
 */
public class VolunteerItem implements Parcelable {

    public String itemText;                     // title for the item
    public String itemDuration;                 // session duration for the item
    public String itemQuantity;                 // how many members wanted for the session
    public String itemSummary;                  // summary of members entered for the session

    public Date itemDate;                       // session date for the item

    /**
     * Session dates use this pattern in UTC both when read from "dtUTC" and when written back.
     */
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public boolean stopAfterGoal;               // whether to stop tracking when the quantity goal is reached
    public boolean itemSelected;                // whether a member is volunteering for the opportunity

    /**
     * Default constructor
     */
    public VolunteerItem() {
        itemText = "";
        itemDuration = "";
        itemQuantity = "";
        itemSummary = "";
        itemDate = new Date();
        stopAfterGoal = true;
        itemSelected = false;
    }

    /**
     * Copy constructor
     */
    public VolunteerItem(VolunteerItem volunteerItem)
    {
        itemText = volunteerItem.itemText;
        itemDuration = volunteerItem.itemDuration;
        itemQuantity = volunteerItem.itemQuantity;
        itemSummary = volunteerItem.itemSummary;
        // The date gets its own copy because Date is mutable, so editing the copy's session time
        // leaves the source untouched. The strings can be shared because they are immutable.
        itemDate = new Date(volunteerItem.itemDate.getTime());
        stopAfterGoal = volunteerItem.stopAfterGoal;
        itemSelected = volunteerItem.itemSelected;
    }

    /**
     * Constructor from JSON
     * @param volunteerItemJSON JSON representation of an item
     */
    public VolunteerItem(JSONObject volunteerItemJSON) {

        // initialize properties
        itemText = "";
        itemDuration = "";
        itemQuantity = "";
        itemSummary = "";
        itemDate = new Date();
        // On a parse failure the defaults remain: date "now", duration "".
        stopAfterGoal = true;
        itemSelected = false;

        try {
            // get item text
            if (volunteerItemJSON.has("i")) {
                itemText = volunteerItemJSON.getString("i");
            }

            // get item quantity
            if (volunteerItemJSON.has("q")) {
                itemQuantity = volunteerItemJSON.getString("q");
            }

            // get whether to stop after reaching the quantity goal (key "stop" present)
            if (volunteerItemJSON.has("stop")) {
                // The flag is read purely from the presence of "stop", so a missing key gives
                // false even though the default is true. toJSON writes the key only when true,
                // keeping this round trip consistent.
                stopAfterGoal = true;
            }
            else stopAfterGoal = false;

            // get date of session
            if (volunteerItemJSON.has("dtUTC")) {
                SimpleDateFormat format = new SimpleDateFormat(VolunteerItem.DB_DATE_FORMAT);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A bad date string throws ParseException and also skips the duration below, since
                // both share one try.
                itemDate = format.parse(volunteerItemJSON.getString("dtUTC"));
            }

            // convert duration
            if (volunteerItemJSON.has("hl")) {

                // get integer representation of the duration
                String hourLength = volunteerItemJSON.getString("hl");
                int hourLengthIndex = Integer.parseInt(hourLength);

                // Codes 1 to 7 map to display labels, and any other code leaves the duration "".
                // toJSON reverses this table by exact string match, so any label change must be
                // made in both places.
                switch (hourLengthIndex) {
                    case 1:
                        itemDuration = "30 minutes";
                        break;
                    case 2:
                        itemDuration = "1 hour";
                        break;
                    case 3:
                        itemDuration = "2 hours";
                        break;
                    case 4:
                        itemDuration = "3 hours";
                        break;
                    case 5:
                        itemDuration = "Morning";
                        break;
                    case 6:
                        itemDuration = "Afternoon";
                        break;
                    case 7:
                        itemDuration = "All day";
                        break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        catch (NumberFormatException e) {
            // a non-numeric duration code leaves the duration ""
        }
    }

    /**
     * Returns JSON representation of the item as required by API
     * @return JSON representation of the item as required by API
     */
    public JSONObject toJSON() {

        JSONObject jsonObject = new JSONObject();

        try {
            // add item text
            jsonObject.put("i", itemText);

            // add item session date - local date
            SimpleDateFormat modifiedDateFormatLocal = new SimpleDateFormat("EEEE MMMM d hh:mm a");
            String sessionDateLocal = modifiedDateFormatLocal.format(itemDate);
            jsonObject.put("dtLocal", sessionDateLocal);

            // add item session date - UTC date
            SimpleDateFormat dateFormat = new SimpleDateFormat(VolunteerItem.DB_DATE_FORMAT);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String sessionDateUTC = dateFormat.format(itemDate);
            jsonObject.put("dtUTC", sessionDateUTC);

            // add duration as an integer
            String duration = "";

            if (itemDuration.equals("30 minutes"))
                duration = "1";
            else if (itemDuration.equals("1 hour"))
                duration = "2";
            else if (itemDuration.equals("2 hours"))
                duration = "3";
            else if (itemDuration.equals("3 hours"))
                duration = "4";
            else if (itemDuration.equals("Morning"))
                duration = "5";
            else if (itemDuration.equals("Afternoon"))
                duration = "6";
            else if (itemDuration.equals("All day"))
                duration = "7";

            // An unrecognized label sends "hl" as an empty string.
            jsonObject.put("hl", duration);

            // add whether to stop tracking after goal has been reached
            if (stopAfterGoal) {
                jsonObject.put("stop", 1);
            }

            // add quantity if it's not empty
            if (itemQuantity.length() > 0) {
                jsonObject.put("q", itemQuantity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Returns JSON representation of what the member chose as required by API
     * @return JSON representation of what the member chose as required by API
     */
    public JSONObject toJSONVolunteered() {

        JSONObject jsonObject = new JSONObject();

        try {
            // member selected
            if (itemSelected) {
                // Volunteering is always one slot per member; an unselected item yields an empty
                // object.
                jsonObject.put("q", "1");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Constructor used by CREATOR
     * @param in Parcel object
     */
    private VolunteerItem(Parcel in) {
        // The order is text, quantity, duration, summary, with quantity ahead of duration. This
        // must match writeToParcel exactly, then two flag ints, then the date millis.
        String[] stringData = new String[4];
        in.readStringArray(stringData);
        itemText = stringData[0];
        itemQuantity = stringData[1];
        itemDuration = stringData[2];
        itemSummary = stringData[3];

        int[] booleanData = new int[2];
        in.readIntArray(booleanData);
        stopAfterGoal = booleanData[0] == 1;
        itemSelected = booleanData[1] == 1;

        itemDate = new Date(in.readLong());
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Places VolunteerItem properties into Parcel object
     * @param out Parcel object
     * @param flags flags
     */
    public void writeToParcel(Parcel out, int flags) {
        String[] stringData = {itemText, itemQuantity, itemDuration, itemSummary};
        out.writeStringArray(stringData);
        int[] booleanData = {stopAfterGoal ? 1 : 0, itemSelected ? 1 : 0};
        out.writeIntArray(booleanData);
        out.writeLong(itemDate.getTime());
    }

    /**
     * Generator method required by Parcelable interface
     */
    public static final Parcelable.Creator<VolunteerItem> CREATOR = new Parcelable.Creator<VolunteerItem>() {
        public VolunteerItem createFromParcel(Parcel in) {
            return new VolunteerItem(in);
        }

        public VolunteerItem[] newArray(int size) {
            return new VolunteerItem[size];
        }
    };

}
