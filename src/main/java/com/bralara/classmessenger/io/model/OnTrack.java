/*
 * Holds one OnTrack record read from a JSON object, including reminder settings and a list of
 * OnTrackMember entries built from the nested "members" array. The JSON constructor first sets
 * most text fields to empty text, then fills only the keys that are present, converting
 * age_category and userid to ints. An instance can travel by Java serialization or by Parcel. For
 * Parcel, writeToParcel and the private Parcel constructor must keep the same order.
 */
package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnTrack implements Serializable, Parcelable {
    public String code;
    public String onTrackID;
    public String purchaseDate;
    public String status;
    public String studentName;
    public String weekdayReminderEnabled;
    public String weekdayReminderFollowupEnabled;
    public String weekdayReminderFollowupMinutes;
    public String weekdayReminderFollowupText;
    public String weekdayReminderPromptEnabled;
    public String weekdayReminderText;
    public String weekdayReminderTime;
	/**
	 * Unlike the other strings, achievements gets no empty default, so it stays null when the JSON
	 * has no achievements key.
	 */
	public String achievements;
    /**
     * Both ints stay 0 when their keys are absent.
     */
    public int ageCategory;
    public int userID;
    public ArrayList<OnTrackMember> members;

    public OnTrack(JSONObject onTrackJSON) {
        code = "";
        onTrackID = "";
        purchaseDate = "";
        status = "";
        studentName = "";
        weekdayReminderEnabled = "";
        weekdayReminderFollowupEnabled = "";
        weekdayReminderFollowupMinutes = "";
        weekdayReminderFollowupText = "";
        weekdayReminderPromptEnabled = "";
        weekdayReminderText = "";
        weekdayReminderTime = "";

        try {
			// The value is read as a string and converted, so "3" becomes 3. userid is handled the
			// same way.
			if (onTrackJSON.has("age_category")) {
				ageCategory = Integer.parseInt(onTrackJSON.getString("age_category"));
			}
			if (onTrackJSON.has("code")) {
				code = onTrackJSON.getString("code");
			}
			if (onTrackJSON.has("ontrackid")) {
				onTrackID = onTrackJSON.getString("ontrackid");
			}
			if (onTrackJSON.has("purchase_date")) {
				purchaseDate = onTrackJSON.getString("purchase_date");
			}
			if (onTrackJSON.has("status")) {
				status = onTrackJSON.getString("status");
			}
			if (onTrackJSON.has("student_name")) {
				studentName = onTrackJSON.getString("student_name");
			}
			if (onTrackJSON.has("userid")) {
				userID = Integer.parseInt(onTrackJSON.getString("userid"));
			}
			// The reminder settings, including the follow-up minutes, are kept as the raw strings
			// the JSON gives, with no conversion.
			if (onTrackJSON.has("weekday_reminder_enabled")) {
				weekdayReminderEnabled = onTrackJSON.getString("weekday_reminder_enabled");
			}
			if (onTrackJSON.has("weekday_reminder_followup_enabled")) {
				weekdayReminderFollowupEnabled = onTrackJSON.getString("weekday_reminder_followup_enabled");
			}
			if (onTrackJSON.has("weekday_reminder_followup_minutes")) {
				weekdayReminderFollowupMinutes = onTrackJSON.getString("weekday_reminder_followup_minutes");
			}
			if (onTrackJSON.has("weekday_reminder_followup_text")) {
				weekdayReminderFollowupText = onTrackJSON.getString("weekday_reminder_followup_text");
			}
			if (onTrackJSON.has("weekday_reminder_prompt_enabled")) {
				weekdayReminderPromptEnabled = onTrackJSON.getString("weekday_reminder_prompt_enabled");
			}
			if (onTrackJSON.has("weekday_reminder_text")) {
				weekdayReminderText = onTrackJSON.getString("weekday_reminder_text");
			}
			if (onTrackJSON.has("weekday_reminder_time")) {
				weekdayReminderTime = onTrackJSON.getString("weekday_reminder_time");
			}
			if (onTrackJSON.has("achievements")) {
				achievements = onTrackJSON.getString("achievements");
			}

            // Load all members
            members = new ArrayList<OnTrackMember>();
            if (onTrackJSON.has("members")) {
                JSONArray membersJSON = onTrackJSON.getJSONArray("members");

                // Members keep the array's order. Each element must be a JSON object, and it is
                // handed to OnTrackMember's JSON constructor.
                for (int index=0; index < membersJSON.length(); index+=1) {
                    OnTrackMember onTrackMember = new OnTrackMember(membersJSON.getJSONObject(index));
                    members.add(onTrackMember);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Thirteen strings are written in declaration order, then ageCategory and userID, then
        // members as a typed list.
        out.writeString(code);
        out.writeString(onTrackID);
        out.writeString(purchaseDate);
        out.writeString(status);
        out.writeString(studentName);
        out.writeString(weekdayReminderEnabled);
        out.writeString(weekdayReminderFollowupEnabled);
        out.writeString(weekdayReminderFollowupMinutes);
        out.writeString(weekdayReminderFollowupText);
        out.writeString(weekdayReminderPromptEnabled);
        out.writeString(weekdayReminderText);
        out.writeString(weekdayReminderTime);
		out.writeString(achievements);
        out.writeInt(ageCategory);
        out.writeInt(userID);
        out.writeTypedList(members);
    }

    public static final Creator<OnTrack> CREATOR = new Creator<OnTrack>() {
        public OnTrack createFromParcel(Parcel in) {
            return new OnTrack(in);
        }

        public OnTrack[] newArray(int size) {
            return new OnTrack[size];
        }
    };

    private OnTrack(Parcel in) {
        code = in.readString();
        onTrackID = in.readString();
        purchaseDate = in.readString();
        status = in.readString();
        studentName = in.readString();
        weekdayReminderEnabled = in.readString();
        weekdayReminderFollowupEnabled = in.readString();
        weekdayReminderFollowupMinutes = in.readString();
        weekdayReminderFollowupText = in.readString();
        weekdayReminderPromptEnabled = in.readString();
        weekdayReminderText = in.readString();
        weekdayReminderTime = in.readString();
		achievements = in.readString();
        ageCategory = in.readInt();
        userID = in.readInt();
        // readTypedList fills an existing list, so the list is created here before the call, and
        // OnTrackMember.CREATOR rebuilds each entry.
        members = new ArrayList<OnTrackMember>();
        in.readTypedList(members, OnTrackMember.CREATOR);
    }
}
