/*
 * Builds a member record from a server JSON object and carries it between Android components,
 * either by Java serialization or as a Parcel. The JSON constructor copies each known key only
 * when present, so absent keys leave the string fields null and userID 0. writeToParcel and the
 * Parcel constructor must handle the fields in the same order, ten strings then the int, and
 * CREATOR is the entry point Android uses to rebuild instances from a Parcel.
 */
package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * POJO (Plain Old Java Object) to store members of an OnTrack
 * Implements Serializable and Parcelable for sending via bundles
 */
public class OnTrackMember implements Serializable, Parcelable {

    public String code;
    public String newAchievements;
    public String newActivity;
    public String nickname;
    public String onTrackID;
    public String onTrackMemberID;
    public String role;
    public String status;
    public String weekdayReminderPromptEnabled;
    public String lastLogin;
    /**
     * The only numeric field; it stays 0 when "userid" is absent or fails to parse.
     */
    public int userID;

    /**
     * Constructor from JSON
     * @param onTrackMemberJSON JSON representation of a member
     */
    public OnTrackMember(JSONObject onTrackMemberJSON) {

        // One try block covers every key, so the first failure skips the rest: if "userid" is
        // "abc", parseInt throws and "last_login", read after it, stays null even when present,
        // while fields set earlier keep their values.
        try {

            if (onTrackMemberJSON.has("code")) {
                code = onTrackMemberJSON.getString("code");
            }

            if (onTrackMemberJSON.has("newachievements")) {
                newAchievements = onTrackMemberJSON.getString("newachievements");
            }

            if (onTrackMemberJSON.has("newactivity")) {
                newActivity = onTrackMemberJSON.getString("newactivity");
            }

            if (onTrackMemberJSON.has("nickname")) {
                nickname = onTrackMemberJSON.getString("nickname");
            }

            if (onTrackMemberJSON.has("ontrackid")) {
                onTrackID = onTrackMemberJSON.getString("ontrackid");
            }

            if (onTrackMemberJSON.has("ontrackmemberid")) {
                onTrackMemberID = onTrackMemberJSON.getString("ontrackmemberid");
            }

            if (onTrackMemberJSON.has("role")) {
                role = onTrackMemberJSON.getString("role");
            }

            if (onTrackMemberJSON.has("status")) {
                status = onTrackMemberJSON.getString("status");
            }

            if (onTrackMemberJSON.has("weekday_reminder_prompt_enabled")) {
                weekdayReminderPromptEnabled = onTrackMemberJSON.getString("weekday_reminder_prompt_enabled");
            }

            if (onTrackMemberJSON.has("userid")) {
                // Read as a string and then parsed, so both "42" and the number 42 give userID 42,
                // because getString coerces numbers to text.
                String userIDString = onTrackMemberJSON.getString("userid");
                userID = Integer.parseInt(userIDString);
            }

            if (onTrackMemberJSON.has("last_login")) {
                lastLogin = onTrackMemberJSON.getString("last_login");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor used by CREATOR
     * @param in Parcel object
     */
    private OnTrackMember(Parcel in) {
        // Must read in exactly the order writeToParcel writes; a mismatch would shift values into
        // the wrong fields rather than fail.
        code = in.readString();
        newAchievements = in.readString();
        newActivity = in.readString();
        nickname = in.readString();
        onTrackID = in.readString();
        onTrackMemberID = in.readString();
        role = in.readString();
        status = in.readString();
        weekdayReminderPromptEnabled = in.readString();
        lastLogin = in.readString();
        // Read last because writeInt is the last write, after the ten strings.
        userID = in.readInt();
    }

    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Places OnTrackMember properties into Parcel object
     * @param out Parcel object
     * @param flags flags
     */
    public void writeToParcel(Parcel out, int flags) {
        // Null fields are written as they are, and readString in the Parcel constructor returns
        // them as null again.
        out.writeString(code);
        out.writeString(newAchievements);
        out.writeString(newActivity);
        out.writeString(nickname);
        out.writeString(onTrackID);
        out.writeString(onTrackMemberID);
        out.writeString(role);
        out.writeString(status);
        out.writeString(weekdayReminderPromptEnabled);
        out.writeString(lastLogin);
        out.writeInt(userID);
    }

    /**
     * Generator method required by Parcelable interface
     */
    public static final Parcelable.Creator<OnTrackMember> CREATOR = new Parcelable.Creator<OnTrackMember>() {
        public OnTrackMember createFromParcel(Parcel in) {
            return new OnTrackMember(in);
        }

        public OnTrackMember[] newArray(int size) {
            // Gives an array of nulls for Android to fill when it reads a typed array of members
            // from a Parcel.
            return new OnTrackMember[size];
        }
    };

}
