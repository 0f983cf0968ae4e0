/*
 * Exercises the message flows between one class's teacher and parent through the app's screens
 * under Robolectric. The flows cover reading threads, composing and sending, sending to several
 * classes, replying, replying to a survey note, and scheduling, editing and removing pending
 * messages. Tests seed state with Backend.call or teacherSends, open a screen through the
 * MessageScreens helpers, click views by id name and follow each newly shown screen with
 * Host.follow. Checks that depend on backend work sit inside Backend.waitFor, and results are read
 * back from the logs and event lists returned by log and events.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.TextView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ActionMessageActivity;
import com.bralara.classmessenger.ui.ActionMessageReplyAsGeneralActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MessageDetailActivity;
import com.bralara.classmessenger.ui.MessageGeneralActivity;
import com.bralara.classmessenger.ui.MessageNewActivity;
import com.bralara.classmessenger.ui.MessageReplyActivity;
import com.bralara.classmessenger.ui.MessageSettingsActivity;
import com.bralara.classmessenger.ui.MessageSettingsDetailActivity;
import com.bralara.classmessenger.ui.MultiClassListActivity;
import com.bralara.classmessenger.ui.PendingMessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** Message jobs between a teacher and a parent of one class: read, send, multi-class, reply, schedule, pending. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends MessageScreens {

    // ------------------------------------------------------------ reading

    @Test
    public void parentReadsAThreadAndUnreadCountDrops() throws Exception {
        String root = teacherSends("Field trip on Friday", parent);
        Backend.call("replyToGeneralMessage", "msgid", root, "msgtype", "1", "senderid", teacher,
                "msgbody", "Bring a packed lunch", "attachments", "");
        // The root and one reply in the same thread give the parent two unread messages.
        assertEquals(2, unread(parentUser));
        Activity log = openClass("p");
        ListView threads = (ListView) view(log, "messagelistView");
        // Both messages fold into a single thread row whose unread count reads "(2)".
        assertEquals(1, threads.getAdapter().getCount());
        assertTrue(Host.texts(log).contains("(2)"));
        threads.performItemClick(null, 0, 0);
        Backend.waitFor(() -> Host.follow() instanceof MessageGeneralActivity);
        ListView thread = (ListView) view(Host.follow(), "generalMsglistView");
        assertEquals(2, thread.getAdapter().getCount());
        // The first item is kept so the detail screen's body can be compared with the message
        // actually opened.
        Message first = (Message) thread.getAdapter().getItem(0);
        thread.performItemClick(null, 0, 0);
        Backend.waitFor(() -> Host.follow() instanceof MessageDetailActivity);
        Activity detail = Host.follow();
        assertEquals(first.msgbody, ((TextView) view(detail, "messageContent")).getText().toString());
        // The title shows the sender's name with two spaces after the colon.
        assertEquals("From:  Ms Teach", ((TextView) view(detail, "messageTitle")).getText().toString());
        // Opening one message marks only that one read, so the count falls from 2 to 1 once the
        // status reaches the backend.
        Backend.waitFor(() -> unread(parentUser) == 1);
    }

    /** The reader removes the thread's only message; the emptied thread closes when it comes back. */
    @Test
    public void parentRemovesTheOnlyMessageOfAThread() throws Exception {
        teacherSends("Picture day", parent);
        Activity log = openClass("p");
        ((ListView) view(log, "messagelistView")).performItemClick(null, 0, 0);
        Backend.waitFor(() -> Host.follow() instanceof MessageGeneralActivity);
        Activity thread = Host.follow();
        ListView rows = (ListView) view(thread, "generalMsglistView");
        // JobSteps.swipe exposes the row's remove button, which is then pressed and confirmed in
        // the dialog.
        JobSteps.swipe(rows, 0);
        rows.getChildAt(0).findViewById(R.id.removeButton).performClick();
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The wait makes sure the removal has reached the list before the screen is put to sleep
        // and woken.
        Backend.waitFor(() -> rows.getAdapter().getCount() == 0);
        assertTrue(Host.sleepAndWake() instanceof MessageActivity);
    }

    @Test
    public void replyIsRefusedWhenTheSenderBlocksTheReader() throws Exception {
        teacherSends("No replies please", parent);
        // The teacher blocks the parent directly through the backend, so the reply attempt on the
        // detail screen must be turned away with a dialog.
        Backend.call("blockClassMember", "classmemberid", teacher, "blockcmid", parent);
        Activity detail = openDetail("p");
        dropTop(detail, "buttonReply");
        assertTrue(dialogText().contains("This person is not accepting incoming messages right now."));
    }

    // ------------------------------------------------------------ sending

    @Test
    public void teacherSendsHomeworkToParent() throws Exception {
        Activity log = openClass("t");
        click(log, "newmsgButton");
        // The Homework type is what makes the delivered message carry msgtype "3" below.
        pickType("Homework");
        Activity compose = Host.follow();
        assertTrue(compose.getClass().getSimpleName(), compose instanceof MessageNewActivity);
        // Saving an empty body must be rejected before the picker opens.
        click(compose, "saveButton");
        assertTrue(dialogText().contains("Please enter a message."));
        type(compose, "messageContent", "Read chapter 3");
        click(compose, "saveButton");
        Activity picker = Host.follow();
        assertTrue(picker.getClass().getSimpleName(), picker instanceof MembersPickerActivity);
        Backend.waitFor(() -> ((ListView) view(picker, "listView")).getAdapter() != null);
        click(picker, "sendButton");
        assertTrue(dialogText().contains("Please choose your recipients :)"));
        click(picker, "selectParentsRL");
        click(picker, "sendButton");
        // The wait needs a MessageActivity other than the original log, a fresh class log shown
        // after sending.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != log);
        JSONObject got = log(parent).getJSONObject(0);
        assertEquals("Read chapter 3", got.getString("msgbody"));
        assertEquals("3", got.getString("msgtype"));
        // readmsg "0" shows the delivered message is still unread for the parent.
        assertEquals("0", got.getString("readmsg"));
    }

    // ------------------------------------------------------------ several classes

    @Test
    public void teacherSendsToTwoClasses() throws Exception {
        // A second class for the same teacher, joined below by another parent as member type 3,
        // gives the multi-class list two real classes.
        JSONObject second = Backend.call("createClass", "teacherid", teacherUser, "classname", "Second " + tag,
                "teachername", "Ms Teach", "classproperties", "1");
        String other = Backend.call("joinClass", "classid", second.getString("classid"), "userid", user("k"),
                "membername", "Kim Parent", "membertype", "3", "notification", "1").getString("classmemberid");
        Activity picker = composeAndPick("t", "Homework", "Spelling test Monday");
        click(picker, "sectionMultiClass");
        Activity classes = Host.follow();
        assertTrue(classes.getClass().getSimpleName(), classes instanceof MultiClassListActivity);
        ListView rows = (ListView) view(classes, "listViewClasses");
        // Three rows are expected: an All Classes entry plus the two classes.
        Backend.waitFor(() -> rows.getAdapter().getCount() == 3);
        rows.performItemClick(null, 0, 0); // All Classes
        click(classes, "saveButton");
        assertTrue(Host.follow() == picker);
        click(picker, "sendButton");
        // In multi-class mode a member category must be chosen before sending.
        assertTrue(dialogText().contains("Select a Member category for your Multi Class message."));
        click(picker, "selectParentsRL");
        click(picker, "sendButton");
        // The class log must open with the showMultiClassPopup extra set, which is what brings up
        // the confirmation checked below.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow().getIntent().getBooleanExtra("showMultiClassPopup", false));
        assertTrue(has(log(parent), "msgbody", "Spelling test Monday"));
        // Each parent, one in each class, receives the same body.
        assertTrue(has(log(other), "msgbody", "Spelling test Monday"));
        assertTrue(shown("Your message has been sent to the selected classes."));
    }

    // ------------------------------------------------------------ replying

    @Test
    public void parentRepliesToTeacher() throws Exception {
        String msgid = teacherSends("Please sign the form", parent);
        Activity detail = openDetail("p");
        // dropTop replies to the teacher alone; parentRepliesToAll uses dropBottom to reply to
        // every recipient.
        dropTop(detail, "buttonReply");
        Activity reply = Host.follow();
        assertTrue(reply.getClass().getSimpleName(), reply instanceof MessageReplyActivity);
        click(reply, "sendButton");
        assertTrue(dialogText().contains("Please enter a message."));
        type(reply, "messageContent", "Signed, thanks");
        click(reply, "sendButton");
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity);
        JSONArray got = log(teacher);
        assertEquals("Signed, thanks", got.getJSONObject(0).getString("msgbody"));
        // rootmsgid ties the reply to the teacher's original message.
        assertEquals(msgid, got.getJSONObject(0).getString("rootmsgid"));
    }

    @Test
    public void parentRepliesToAll() throws Exception {
        String other = secondParent();
        teacherSends("Bake sale helpers?", parent + "," + other);
        Activity detail = openDetail("p");
        dropBottom(detail, "buttonReply");
        Activity reply = Host.follow();
        assertTrue(reply.getClass().getSimpleName(), reply instanceof MessageReplyActivity);
        type(reply, "messageContent", "I can bring cookies");
        click(reply, "sendButton");
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity);
        assertTrue(has(log(teacher), "msgbody", "I can bring cookies"));
        // Reply-to-all reaches the other parent as well as the teacher.
        assertTrue(has(log(other), "msgbody", "I can bring cookies"));
    }

    // ------------------------------------------------------------ a survey note as a general reply

    @Test
    public void parentRepliesToASurveyNoteAsAGeneralMessage() throws Exception {
        // A survey action with one yes/no question becomes the thread root; its remaining options
        // are sent empty or zero.
        String root = Backend.call("createSurveyAction", "senderid", teacher, "recipientids", parent,
                "msgbody", "Lunch survey", "items", "[{\"q\":\"Pizza?\",\"a\":[\"Yes\",\"No\"]}]",
                "publishto", "", "rsvpdate", "", "remindfreq", "0", "remindtime", "").getString("msgid");
        // The note is a msgtype 15 reply inside the survey thread, so the thread lists two items:
        // the survey and the note.
        String note = Backend.call("replyToGeneralMessage", "msgid", root, "msgtype", "15", "senderid", teacher,
                "recipientids", parent, "msgbody", "Please answer by Friday", "attachments", "").getString("msgid");
        Activity log = openClass("p");
        ((ListView) view(log, "messagelistView")).performItemClick(null, 0, 0);
        Backend.waitFor(() -> Host.follow() instanceof ActionMessageActivity);
        Activity thread = Host.follow();
        ListView rows = (ListView) view(thread, "messagelistView");
        Backend.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        // The list order is not relied on; only the row whose msgid matches the note is clicked.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((Message) rows.getAdapter().getItem(i)).msgid.equals(note)) rows.performItemClick(null, i, i);
        }
        Backend.waitFor(() -> Host.follow() instanceof MessageDetailActivity);
        Activity detail = Host.follow();
        // Any global progress dialog must be gone before the detail text is read.
        Backend.waitFor(() -> ApplicationController.progress == null || !ApplicationController.progress.isShowing());
        assertTrue(Host.texts(detail).contains("Survey Response"));
        dropTop(detail, "buttonReply");
        Activity reply = Host.follow();
        // Replying from a survey note opens the reply-as-general screen rather than
        // MessageReplyActivity.
        assertTrue(reply.getClass().getSimpleName(), reply instanceof ActionMessageReplyAsGeneralActivity);
        click(reply, "sendButton");
        assertTrue(dialogText().contains("Please enter a message."));
        type(reply, "messageContent", "We will answer tonight");
        click(reply, "sendButton");
        Backend.waitFor(reply::isFinishing);
        JSONObject got = log(teacher).getJSONObject(0);
        assertEquals("We will answer tonight", got.getString("msgbody"));
        assertEquals(root, got.getString("rootmsgid"));
        // The reply keeps the survey as its root and carries msgsubtype "4".
        assertEquals("4", got.getString("msgsubtype"));
    }

    // ------------------------------------------------------------ scheduled and pending messages

    @Test
    public void teacherSchedulesAWeeklyMessage() throws Exception {
        Activity log = openClass("t");
        click(log, "newmsgButton");
        pickType("General");
        Activity compose = Host.follow();
        type(compose, "messageContent", "Weekly spelling words");
        click(compose, "settingsButton");
        Activity settings = Host.follow();
        assertTrue(settings.getClass().getSimpleName(), settings instanceof MessageSettingsActivity);
        click(settings, "scheduleRepeatSwitch");
        click(settings, "scheduledSetting");
        Activity date = Host.follow();
        assertTrue(date.getClass().getSimpleName(), date instanceof MessageSettingsDetailActivity);
        Calendar now = Calendar.getInstance();
        TimePicker time = (TimePicker) view(date, "timePicker");
        // The current hour and minute today are less than 15 minutes ahead, so the done button
        // must refuse them.
        time.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(now.get(Calendar.MINUTE));
        click(date, "doneButton");
        assertTrue(dialogText().contains("The scheduled time must be at least 15 minutes after the current time"));
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow at 9:30 is always more than 15 minutes ahead, so the second try is accepted and
        // the settings screen returns.
        tomorrow.add(Calendar.DATE, 1);
        ((DatePicker) view(date, "datePicker")).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DATE));
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        click(date, "doneButton");
        assertTrue(Host.follow() == settings);
        click(settings, "repeatSetting");
        Activity repeat = Host.follow();
        ((Spinner) view(repeat, "spinner")).setSelection(2); // Week
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Host.follow() == settings);
        assertEquals("Week", ((TextView) view(settings, "repeatSetting")).getText().toString());
        click(settings, "saveButton");
        assertTrue(Host.follow() == compose);
        click(compose, "saveButton");
        Activity picker = Host.follow();
        // With a schedule set, the picker's button reads SAVE and the result is a stored event
        // rather than a delivered message.
        assertEquals("SAVE", ((TextView) view(picker, "sendButton")).getText().toString());
        Backend.waitFor(() -> ((ListView) view(picker, "listView")).getAdapter() != null);
        click(picker, "selectParentsRL");
        click(picker, "sendButton");
        Backend.waitFor(() -> Host.follow() instanceof PendingMessageActivity
                && ((ListView) view(Host.follow(), "messagelistView")).getAdapter().getCount() == 1);
        JSONObject event = events(teacher).getJSONObject(0);
        assertEquals("Weekly spelling words", event.getString("msgbody"));
        // A weekly repeat is stored with recurrencecount "2".
        assertEquals("2", event.getString("recurrencecount"));
        // Switching the calendar to UTC recomputes its fields, so the day of week is taken in UTC.
        tomorrow.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The expected recurrencetype is that UTC day of week, with Sunday (Calendar value 1)
        // stored as 8, so a Monday gives "2" and a Sunday "8".
        assertEquals(String.valueOf(tomorrow.get(Calendar.DAY_OF_WEEK) == 1 ? 8 : tomorrow.get(Calendar.DAY_OF_WEEK)),
                event.getString("recurrencetype"));
        // Nothing reaches the parent until the schedule fires.
        assertEquals(0, log(parent).length());
    }

    @Test
    public void teacherEditsAndRemovesAPendingMessage() throws Exception {
        // The event time is written as UTC text 86400000 ms, one day, ahead, so it is still
        // pending while the test runs.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Backend.call("createMsgEvent", "msgtype", "1", "senderid", teacher, "recipientids", parent,
                "msgbody", "Bring a coat", "threadtitle", "Bring a coat", "attachments", "",
                "recurrencetype", "1", "recurrencecount", "1",
                "recurrencedatetime", utc.format(new Date(System.currentTimeMillis() + 86400000L)));
        Activity log = openClass("t");
        click(log, "pendingButton");
        Activity pending = Host.follow();
        assertTrue(pending.getClass().getSimpleName(), pending instanceof PendingMessageActivity);
        ListView rows = (ListView) view(pending, "messagelistView");
        Backend.waitFor(() -> rows.getAdapter().getCount() == 1);
        rows.performItemClick(null, 0, 0);
        Activity edit = Host.follow();
        assertTrue(edit.getClass().getSimpleName(), edit instanceof MessageNewActivity);
        assertEquals("Bring a coat", ((TextView) view(edit, "messageContent")).getText().toString());
        type(edit, "messageContent", "Bring a coat and boots");
        click(edit, "saveButton");
        Activity picker = Host.follow();
        Backend.waitFor(() -> ((ListView) view(picker, "listView")).getAdapter() != null);
        click(picker, "sendButton");
        // Saving the edit opens a new pending list, and the backend's event then holds the edited
        // body.
        Backend.waitFor(() -> Host.follow() instanceof PendingMessageActivity && Host.follow() != pending);
        assertEquals("Bring a coat and boots", events(teacher).getJSONObject(0).getString("msgbody"));

        // The second half works from this new pending list to remove the same event.
        Activity again = Host.follow();
        ListView rows2 = (ListView) view(again, "messagelistView");
        Backend.waitFor(() -> rows2.getAdapter().getCount() == 1);
        rows2.performItemClick(null, 0, 0);
        Activity remove = Host.follow();
        click(remove, "removeButton");
        assertTrue(dialogText().contains("Are you sure you want to remove this pending message?"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // Removal is confirmed on the backend when the event list empties, after which yet another
        // pending list replaces the one used here.
        Backend.waitFor(() -> events(teacher).length() == 0);
        Backend.waitFor(() -> Host.follow() instanceof PendingMessageActivity && Host.follow() != again);
    }
}
