package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * POJO (Plain Old Java Object) for storing RSVP settings
 * Implements Parcelable for sending via bundles
 */
public class RSVPSettings implements Parcelable {

    public Date RSVPDate;           // RSVP date selected by member
    public Date remindTime;         // date and time when reminder should be sent

    /**
     * Holds the friendly name, not the API code. The get/set methods translate between them.
     */
    public String remindDay;        // whether reminder should be sent daily, every 2nd or 3rd day

    private static final String RSVP_DATE_FORMAT = "yyyy-MM-dd";                    // RSVP date API format
    private static final String REMIND_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";         // Reminder date and time API format

    private static final String TAG = "RSVPSettings";

    public boolean RSVPEnabled;     // member elects to receive RSVP
    public boolean remindEnabled;   // member elects to receive reminders

    public static final String REMIND_DAY_DAILY = "Daily";              // friendly name
    private static final String REMIND_DAY_DAILY_API = "9";             // API name

    public static final String REMIND_DAY_EVERY_2ND = "Every 2nd day";  // friendly name
    private static final String REMIND_DAY_EVERY_2ND_API = "10";        // API name

    public static final String REMIND_DAY_EVERY_3RD = "Every 3rd day";  // friendly name
    private static final String REMIND_DAY_EVERY_3RD_API = "11";        // API name

    /**
     * Constructor
     */
    public RSVPSettings() {

        // default remind day is every 2nd day
        remindDay = REMIND_DAY_EVERY_2ND;

        // get a calendar instance set the current date & time
        Calendar calendar = Calendar.getInstance();
        // The default RSVP date keeps the current time of day, moved 7 days ahead.
        calendar.setTime(new Date());

        // advance to the to current date + 7 days
        calendar.add(Calendar.DAY_OF_YEAR, 7);

        // set RSVP date to the advanced date
        RSVPDate = calendar.getTime();

        // set remind time to 6 PM on the advanced date
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        remindTime = calendar.getTime();
    }

    /**
     * Set the RSVP date
     * @param rsvpDate RSVP date in yyyy-MM-dd format
     */
    public void setRSVPDate(String rsvpDate) {
        try {
            // The date is parsed in the device's default time zone, so it becomes local midnight.
            // On a parse failure the previous RSVPDate is kept.
            DateFormat dateFormat = new SimpleDateFormat(RSVP_DATE_FORMAT);
            RSVPDate = dateFormat.parse(rsvpDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the remind day selection
     * @param remindFrequency remind frequency
     */
    public void setRemindDay(String remindFrequency) {
        // An unrecognized code leaves remindDay unchanged; it does not reset to the default.
        if (remindFrequency.equals(REMIND_DAY_DAILY_API)) {
            remindDay = REMIND_DAY_DAILY;
        }
        else if (remindFrequency.equals(REMIND_DAY_EVERY_2ND_API)) {
            remindDay = REMIND_DAY_EVERY_2ND;
        }
        else if (remindFrequency.equals(REMIND_DAY_EVERY_3RD_API)) {
            remindDay = REMIND_DAY_EVERY_3RD;
        }
    }

    /**
     * Set the remind time
     * @param remindTimeString remind time
     */
    public void setRemindTime(String remindTimeString) {
        try {
            DateFormat timeFormat = new SimpleDateFormat(REMIND_TIME_FORMAT);
            // The server sends reminder times in UTC. Parsing them as UTC makes the local hour
            // read back by getRemindTimeForAPI match what the user sees.
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            remindTime = timeFormat.parse(remindTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get RSVP date in yyyy-MM-dd format
     * @return RSVP date in yyyy-MM-dd format
     */
    public String getRSVPDateForAPI() {

        String RSVPDateAPI = "";

        if (RSVPDate != null) {

            // create a calendar instance and set the date to RSVP date
            Calendar calendar = Calendar.getInstance();

            calendar.setTime(RSVPDate);

            // convert to yyyy-MM-dd format
            SimpleDateFormat dateFormat = new SimpleDateFormat(RSVP_DATE_FORMAT);

            RSVPDateAPI = dateFormat.format(calendar.getTime());
        }

        return RSVPDateAPI;
    }

    /**
     * Convert remind day frequency to API format
     * @return remind day frequency
     */
    public String getRemindFrequencyForAPI() {

        // "0" is sent when remindDay holds none of the three friendly names.
        String remindFrequency = "0";

        if (remindDay.equals(REMIND_DAY_DAILY)) {
            remindFrequency = REMIND_DAY_DAILY_API;
        }
        else if (remindDay.equals(REMIND_DAY_EVERY_2ND)) {
            remindFrequency = REMIND_DAY_EVERY_2ND_API;
        }
        else if (remindDay.equals(REMIND_DAY_EVERY_3RD)) {
            remindFrequency = REMIND_DAY_EVERY_3RD_API;
        }

        return remindFrequency;
    }

    /**
     * Convert remind time to API format
     * @return remind time
     */
    public String getRemindTimeForAPI() {

        String remindTimeAPI = "";

        // Only the calendar date of RSVPDate and the hour and minute of remindTime are used. Both
        // are read in local time, merged, then written out in UTC. At UTC-5, a local 18:00
        // reminder is sent as 23:00:00.
        if (RSVPDate != null && remindTime != null) {

            // set calendar to  RSVP date
            Calendar cal = Calendar.getInstance();
            cal.setTime(RSVPDate);
            Calendar RSVP = (Calendar)cal.clone();

            // set calendar to remind time
            cal = Calendar.getInstance();
            cal.setTime(remindTime);
            Calendar remind = (Calendar)cal.clone();

            // create new calendar and set year month and day to RSVP day and hour and minute to remind
            cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, RSVP.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, RSVP.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, RSVP.get(Calendar.DAY_OF_MONTH));
            cal.set(Calendar.HOUR_OF_DAY, remind.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, remind.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, 0);

            Date remindTimeForAPI = cal.getTime();

            DateFormat timeFormat = new SimpleDateFormat(REMIND_TIME_FORMAT);
            timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            remindTimeAPI = timeFormat.format(remindTimeForAPI);
        }
        return remindTimeAPI;
    }


    /**
     * Constructor used by CREATOR
     * @param in Parcel object
     */
    private RSVPSettings(Parcel in) {
        // Dates travel as epoch milliseconds, so they rebuild to the same instant whatever the
        // time zone. Order must match writeToParcel.
        RSVPDate = new Date(in.readLong());
        remindTime = new Date(in.readLong());
        remindDay = in.readString();
        RSVPEnabled = in.readInt() == 1;
        remindEnabled = in.readInt() == 1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Places RSVPSettings properties into Parcel object
     * @param out Parcel object
     * @param flags flags
     */
    public void writeToParcel(Parcel out, int flags) {
        // Both dates are written unconditionally, which needs non-null RSVPDate and remindTime.
        out.writeLong(RSVPDate.getTime());
        out.writeLong(remindTime.getTime());
        out.writeString(remindDay);
        out.writeInt(RSVPEnabled ? 1 : 0);
        out.writeInt(remindEnabled ? 1 : 0);
    }

    /**
     * Generator method required by Parcelable interface
     */
    public static final Parcelable.Creator<RSVPSettings> CREATOR = new Parcelable.Creator<RSVPSettings>() {
        public RSVPSettings createFromParcel(Parcel in) {
            return new RSVPSettings(in);
        }

        public RSVPSettings[] newArray(int size) {
            return new RSVPSettings[size];
        }
    };

}
