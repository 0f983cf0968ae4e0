/*
 * Holds a message's scheduling choices as display strings and converts them to and from recurrence
 * values: a UTC date-time, a count and a numeric recurrence type. The get methods derive those
 * values from scheduledDate, repeat and repeatStop. The set methods go the other way, and
 * restoring repeat needs the count and the type together. writeToParcel and the private Parcel
 * constructor share one field order.
 */
package com.bralara.classmessenger.io.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bralara.classmessenger.util.HelpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MessageSettings implements Parcelable {
    private static final String TAG = MessageSettings.class.getSimpleName();
    private static final String SCHEDULED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public String scheduledDate;
    public String repeat;
    public String repeatStop;
	public boolean settingsEnabled;

    /**
     * Leaves every string null. repeat must therefore be assigned before getRecurrenceCount or
     * getRecurrenceType is called, because both call equals on it.
     */
    public MessageSettings() {}

    public MessageSettings(String scheduledDate, String repeat, String repeatStop, boolean settingsEnabled) {
        this.scheduledDate = scheduledDate;
        this.repeat = repeat;
        this.repeatStop = repeatStop;
		this.settingsEnabled = settingsEnabled;
    }

    public MessageSettings(MessageSettings toCopy) {
        scheduledDate = toCopy.scheduledDate;
        repeat = toCopy.repeat;
        repeatStop = toCopy.repeatStop;
		settingsEnabled = toCopy.settingsEnabled;
    }

    /**
     * Parses the stored display date with HelpUtils.stringToDate and reformats that instant in UTC
     * as yyyy-MM-dd HH:mm:ss.
     */
    public String getRecurrenceDateTime() {
        // Recurrence date time is given in the UTC timezone
        Date scheduledDate = HelpUtils.stringToDate(this.scheduledDate);
        SimpleDateFormat formatter = new SimpleDateFormat(SCHEDULED_DATE_FORMAT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String recurrenceDateTime = formatter.format(scheduledDate);
        return recurrenceDateTime;
    }

    /**
     * Returns how many times the message will be sent.
     */
    public String getRecurrenceCount() {
        String recurrenceCount = "1";

        if (!repeat.equals("Never")) {
            // A repeatStop of "5 times" yields "5". setRecurrenceCount builds that text back from
            // the count.
            recurrenceCount = repeatStop.replace("times", "").trim();
        }

        return recurrenceCount;
    }


    /**
     * Returns the interval the message repeats on.
     */
    public String getRecurrenceType() {
        String recurrenceType = "1";

        if (!repeat.equals("Never")) {
            if (repeat.equals("Day")) {
                recurrenceType = "9";
            } else {
                Date scheduledDate = HelpUtils.stringToDate(this.scheduledDate);
                // The weekday is taken in UTC, so a local time near midnight can fall on the
                // neighbouring day. Monday to Saturday keep Calendar's values 2 to 7; for example,
                // a Wednesday gives "4".
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(scheduledDate);
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

                // Java's day of week uses 1 for Sunday; Sunday is sent as 8
                // since 1 means no repeat
                if (dayOfWeek == 1) {
                    recurrenceType = "8";
                } else {
                    recurrenceType = String.valueOf(dayOfWeek);
                }
            }
        }

        return recurrenceType;
    }

    public void setRecurrenceDateTime(String recurrenceDateTime) {
        // On a ParseException, scheduledDate keeps its previous value. On success it is rewritten
        // in the device time zone as weekday, month, day and year, followed by a 12-hour time with
        // AM/PM.
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SCHEDULED_DATE_FORMAT);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date rawScheduledDate = simpleDateFormat.parse(recurrenceDateTime);

            SimpleDateFormat simpleDateFormatOutput = new SimpleDateFormat("E MMM dd yyyy hh:mm a");
            simpleDateFormatOutput.setTimeZone(TimeZone.getDefault());
            this.scheduledDate = simpleDateFormatOutput.format(rawScheduledDate);
        } catch (ParseException e) {
            // Give up
        }
    }

    public void setRecurrenceCount(String recurrenceCount) {
        repeatStop = recurrenceCount + " times";
    }

    public void setRecurrenceType(String recurrenceCount, String recurrenceType) {
        // A count of "1" means a single send, so repeat becomes Never whatever the type. Otherwise
        // type "1" is Never, "9" is Day, and every other code, such as the weekday codes 2 to 8,
        // maps to Week.
        if (recurrenceCount.equals("1")) {
            repeat = "Never";
        } else {
            if (recurrenceType.equals("1")) {
                repeat = "Never";
            } else if (recurrenceType.equals("9")) {
                repeat = "Day";
            } else {
                repeat = "Week";
            }
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// settingsEnabled follows the three strings as a 0/1 int, and the private constructor
		// reads them back in this order.
		out.writeStringArray(new String[] {scheduledDate, repeat, repeatStop});
		out.writeInt(settingsEnabled ? 1 : 0);
	}

	public static final Creator<MessageSettings> CREATOR = new Creator<MessageSettings>() {
		public MessageSettings createFromParcel(Parcel in) {
			return new MessageSettings(in);
		}

		public MessageSettings[] newArray(int size) {
			return new MessageSettings[size];
		}
	};

	private MessageSettings(Parcel in) {
		String[] data = new String[3];
		in.readStringArray(data);
		scheduledDate = data[0];
		repeat = data[1];
		repeatStop = data[2];
		settingsEnabled = in.readInt() == 1;
	}
}
