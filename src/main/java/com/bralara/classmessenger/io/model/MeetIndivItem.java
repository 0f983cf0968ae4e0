/*
 * Holds one candidate meeting slot: a start date, a duration string and flags for a member's
 * answer. The JSON constructor reads "length" and a UTC "starttimeutc" string. toJSON writes the
 * start back three ways: as whole-minute epoch seconds, as a local display string, and in the same
 * UTC pattern. classMemberID, messageID and classMemberIDs never appear in JSON. They travel only
 * through the copy constructor and Parcel.
 */
package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetIndivItem implements Parcelable {
	private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public String itemDuration;
	public Date itemDate;
	public String classMemberID = "";
	public String messageID = "";
	/**
	 * Initialized here as well as in the constructors, so the private Parcel constructor, which
	 * does not assign it, can fill it with readStringList.
	 */
	public ArrayList<String> classMemberIDs = new ArrayList<String>();

	public boolean noneWork;
	public boolean dontNeedToMeet;
	public boolean itemSelected;

	public MeetIndivItem() {
		itemDuration = "";
		classMemberID = "";
		messageID = "";
		classMemberIDs = new ArrayList<String>();
		itemDate = new Date();
		noneWork = false;
		dontNeedToMeet = false;
		itemSelected = false;
	}

	public MeetIndivItem(MeetIndivItem meetIndivItem) {
		itemDuration = meetIndivItem.itemDuration;
		classMemberID = meetIndivItem.classMemberID;
		messageID = meetIndivItem.messageID;
		// The list and the Date are both copied, so changing the copy's members or time leaves the
		// source untouched.
		classMemberIDs = new ArrayList<String>(meetIndivItem.classMemberIDs);
		itemDate = new Date(meetIndivItem.itemDate.getTime());
		noneWork = meetIndivItem.noneWork;
		dontNeedToMeet = meetIndivItem.dontNeedToMeet;
		itemSelected = meetIndivItem.itemSelected;
	}

	public MeetIndivItem(JSONObject meetIndivItemJson) {
		itemDuration = "";
		classMemberID = "";
		messageID = "";
		classMemberIDs = new ArrayList<String>();
		itemDate = new Date();
		noneWork = false;
		dontNeedToMeet = false;
		itemSelected = false;

		try {
			if (meetIndivItemJson.has("length")) {
				itemDuration = meetIndivItemJson.getString("length");
			}
			// The server time is parsed as UTC. If the key is missing or parsing fails, itemDate
			// keeps the current time set at construction.
			if (meetIndivItemJson.has("starttimeutc")) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						DB_DATE_FORMAT);
				simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				itemDate = simpleDateFormat.parse(meetIndivItemJson
						.getString("starttimeutc"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the JSON for this item with its start time in epoch seconds,
	 * local time and UTC.
	 */
	public JSONObject toJSON() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("starttimeepoch", getEpoch());
			jsonObject.put("length", itemDuration);

			// Uses the device's default time zone and locale, with full weekday and month names, a
			// 12-hour clock and an AM/PM marker.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"EEEE MMMM d hh:mm a");
			jsonObject.put("starttimelocal", simpleDateFormat.format(itemDate));

			SimpleDateFormat simpleDateFormatUTC = new SimpleDateFormat(
					DB_DATE_FORMAT);
			simpleDateFormatUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
			jsonObject
					.put("starttimeutc", simpleDateFormatUTC.format(itemDate));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

	public String getItemDateDisplay() {
		String itemDateString;

		// noneWork wins over dontNeedToMeet when both are set. The date is shown only when neither
		// is set, as short weekday, month and day.
		if (noneWork) {
			itemDateString = "None work";
		} else if (dontNeedToMeet) {
			itemDateString = "N/A";
		} else {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"EEE MMM d");
			itemDateString = simpleDateFormat.format(itemDate);
		}

		return itemDateString;
	}

	// Returns the item date in epoch seconds, with seconds and
	// milliseconds cleared
	public long getEpoch() {
		// A null date gives 0. Otherwise a time of 10:30:45.500 becomes 10:30:00.000 before the
		// milliseconds are divided by 1000, so the value falls on a minute boundary.
		long epoch = 0;

		if (itemDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(itemDate);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			epoch = cal.getTime().getTime() / 1000;
		}

		return epoch;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { itemDuration, classMemberID,
				messageID });
		out.writeStringList(classMemberIDs);
		// The order is string array, member list, flag ints, then the date as epoch milliseconds.
		// The private constructor reads in this exact sequence.
		out.writeIntArray(new int[] { noneWork ? 1 : 0, dontNeedToMeet ? 1 : 0,
				itemSelected ? 1 : 0 });
		out.writeLong(itemDate.getTime());
	}

	public static final Parcelable.Creator<MeetIndivItem> CREATOR = new Parcelable.Creator<MeetIndivItem>() {
		public MeetIndivItem createFromParcel(Parcel in) {
			return new MeetIndivItem(in);
		}

		public MeetIndivItem[] newArray(int size) {
			return new MeetIndivItem[size];
		}
	};

	private MeetIndivItem(Parcel in) {
		String[] stringData = new String[3];
		in.readStringArray(stringData);
		itemDuration = stringData[0];
		classMemberID = stringData[1];
		messageID = stringData[2];
		in.readStringList(classMemberIDs);

		int[] booleanData = new int[3];
		in.readIntArray(booleanData);
		noneWork = booleanData[0] == 1;
		dontNeedToMeet = booleanData[1] == 1;
		itemSelected = booleanData[2] == 1;

		itemDate = new Date(in.readLong());
	}
}
