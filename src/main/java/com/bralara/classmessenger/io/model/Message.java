/*
 * Carries one message record as public string fields that default to empty text, plus a few typed
 * flags and a private date used for ordering. compareTo sorts messages by that date and treats a
 * pair as equal when either date is null. toString gives a one-line dump for logging. Because the
 * class is Serializable, every non-transient field, including the private date, is written when an
 * instance is serialized.
 */
package com.bralara.classmessenger.io.model;

import java.io.Serializable;
import java.util.Date;

/**
 * This class holds a single message.
 * 
 */
public class Message implements Serializable, Comparable<Message> {
    public String msgid = "";
    public String msgtype = "";
    public String rootmsgid = "";
    public String senderid = "";
    public String sendername = "";
    public String retaincnt = "";
    public String threadtitle = "";
    public String msgbody = "";
    public String attachments = "";
    public String vpersons = "";
    public String vduration = "";

    public String response = "";
    public String items = "";
    public String adatetime = "";
    public String createdat = "";

    public String recipientid = "";
    public String readmsg = "";
    /**
     * A boolean, unlike the surrounding text fields such as readmsg, so toString prints it as true
     * or false.
     */
    public boolean threadHasUnread = false;
    public String updatedat = "";
    public String recurrencetype = "";
    public String recurrencecount = "";

    public String poster = "";
    public String secsfromgmt = "";

    public String attachment_size = "";
    public String attachment_extra = "";
    /**
     * A plain int count starting at 0, and the only int field in the record.
     */
    public int numofmsgInGroup = 0;
    public String eventid = "";
    public String recurrencedatetime = "";
    public String nextsenddate = "";
    public String recipientids = "";
    public String blockedmembers = "";
    public String publishto = "";
    public String rsvpdate = "";

    public String remindtime = "";
    public String remindfreq = "";

    public String msgsubtype = "";
    public String status = "";
    public String summary = "";
    public String actionsettings = "";
    public String settings = "";
    /**
     * A boxed Boolean so it can stay null until a caller sets it. It is left out of toString.
     */
    public Boolean validActionMessage = null;

    // Custom push notification message banner
    public String pushbanner = "";

    /**
     * The sort key for compareTo. It is reachable only through getDateTime and setDateTime, and it
     * is left out of toString.
     */
    private Date dateTime;

    @Override
    public String toString() {
        // Entries follow a fixed order that differs in places from the declaration order. Each is
        // written as label=value, separated by a comma and a space. A null string field appears as
        // the text null.
        StringBuilder builder = new StringBuilder();
        builder.append("{Message: ");

        builder.append("msgid=");
        builder.append(msgid);
        builder.append(", ");

        // The label is msgType, not the field name msgtype, which matters when searching logs.
        builder.append("msgType=");
        builder.append(msgtype);
        builder.append(", ");

        builder.append("rootmsgid=");
        builder.append(rootmsgid);
        builder.append(", ");

        builder.append("senderid=");
        builder.append(senderid);
        builder.append(", ");

        builder.append("sendername=");
        builder.append(sendername);
        builder.append(", ");

        builder.append("retaincnt=");
        builder.append(retaincnt);
        builder.append(", ");

        builder.append("threadtitle=");
        builder.append(threadtitle);
        builder.append(", ");

        builder.append("msgbody=");
        builder.append(msgbody);
        builder.append(", ");

        builder.append("attachments=");
        builder.append(attachments);
        builder.append(", ");

        builder.append("vpersons=");
        builder.append(vpersons);
        builder.append(", ");

        builder.append("vduration=");
        builder.append(vduration);
        builder.append(", ");

        builder.append("response=");
        builder.append(response);
        builder.append(", ");

        builder.append("items=");
        builder.append(items);
        builder.append(", ");

        builder.append("adatetime=");
        builder.append(adatetime);
        builder.append(", ");

        builder.append("createdat=");
        builder.append(createdat);
        builder.append(", ");

        builder.append("recipientid=");
        builder.append(recipientid);
        builder.append(", ");

        builder.append("readmsg=");
        builder.append(readmsg);
        builder.append(", ");

        builder.append("threadHasUnread=");
        builder.append(threadHasUnread);
        builder.append(", ");

        builder.append("updatedat=");
        builder.append(updatedat);
        builder.append(", ");

        // pushbanner is printed here, after updatedat, although it is the last string field
        // declared.
        builder.append("pushbanner=");
        builder.append(pushbanner);
        builder.append(", ");

        builder.append("recurrencetype=");
        builder.append(recurrencetype);
        builder.append(", ");

        builder.append("recurrencecount=");
        builder.append(recurrencecount);
        builder.append(", ");

        builder.append("poster=");
        builder.append(poster);
        builder.append(", ");

        builder.append("secsfromgmt=");
        builder.append(secsfromgmt);
        builder.append(", ");

        builder.append("attachment_size=");
        builder.append(attachment_size);
        builder.append(", ");

        builder.append("attachment_extra=");
        builder.append(attachment_extra);
        builder.append(", ");

        // The label is numberofmsgInGroup, while the field is numofmsgInGroup.
        builder.append("numberofmsgInGroup=");
        builder.append(numofmsgInGroup);
        builder.append(", ");

        builder.append("eventid=");
        builder.append(eventid);
        builder.append(", ");

        builder.append("recurrencedatetime=");
        builder.append(recurrencedatetime);
        builder.append(", ");

        builder.append("nextsenddate=");
        builder.append(nextsenddate);
        builder.append(", ");

        builder.append("recipientids=");
        builder.append(recipientids);
        builder.append(", ");

        builder.append("blockedmembers=");
        builder.append(blockedmembers);
        builder.append(", ");

        builder.append("rsvpdate=");
        builder.append(rsvpdate);
        builder.append(", ");

        // remindfreq comes before remindtime here, the reverse of their declaration order, and
        // publishto follows them.
        builder.append("remindfreq=");
        builder.append(remindfreq);
        builder.append(", ");

        builder.append("remindtime=");
        builder.append(remindtime);
        builder.append(", ");

        builder.append("publishto=");
        builder.append(publishto);
        builder.append(", ");

        builder.append("msgsubtype=");
        builder.append(msgsubtype);
        builder.append(", ");

        builder.append("status=");
        builder.append(status);
        builder.append(", ");

        builder.append("summary=");
        builder.append(summary);
        builder.append(", ");

        builder.append("actionsettings=");
        builder.append(actionsettings);
        builder.append(", ");

        // The last entry closes with a brace instead of a separator, so the output has no trailing
        // comma.
        builder.append("settings=");
        builder.append(settings);
        builder.append("}");

        return builder.toString();
    }

    public Date getDateTime() {
        return dateTime;
    }

    /**
     * Stores the given reference as is, so the message's sort position changes as soon as this is
     * called.
     */
    public void setDateTime(Date datetime) {
        this.dateTime = datetime;
    }

    @Override
    public int compareTo(Message another) {
        // If either date is null, the pair counts as equal. Otherwise earlier dates sort first, so
        // an ascending sort lists the oldest message first.
        if (getDateTime() == null || another.getDateTime() == null) {
            return 0;
        }
        return getDateTime().compareTo(another.getDateTime());
    }
}
