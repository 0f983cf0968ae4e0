/*
 * Drives the reading-program screens reached from a class's menu, as both the teacher and the
 * parent of the JobSteps fixture. Most tests seed server data with Backend.call, open the class
 * through s.openClass and reach the program menu via the class menu's fifth row. They then tap
 * rows by position and follow each new activity with Host.follow, polling with Backend.waitFor
 * wherever a screen loads its data later. Results are checked on screen and by reading the server
 * back, such as a created event's fields or the message a parent received. The last two tests
 * start the web and video screens and inspect their WebView through Robolectric shadows.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.ui.ActionDonateActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MoreWebActivity;
import com.bralara.classmessenger.ui.ScholasticMenuActivity;
import com.bralara.classmessenger.ui.ScholasticREDEventActivity;
import com.bralara.classmessenger.ui.ScholasticREDEventsListActivity;
import com.bralara.classmessenger.ui.ScholasticREDMessageActivity;
import com.bralara.classmessenger.ui.ScholasticVideoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The Scholastic menu, Read Every Day events, resources, the account page and video. */
@RunWith(RobolectricTestRunner.class)
public class ScholasticJobsTest {

    /**
     * A fresh class with one teacher and one parent, built before each test.
     */
    private JobSteps s;

    @Before
    public void setUp() throws Exception {
        s = JobSteps.classWithParent();
    }

    /** From the class's message log: the class menu's Scholastic row. */
    private static Activity scholasticMenu(Activity log) throws Exception {
        // The class menu loads its rows from the server, so waitForRequests lets those requests
        // finish before position 4, the fifth row, is tapped.
        log.findViewById(R.id.menuButton).performClick();
        Activity classMenu = Host.follow();
        Backend.waitForRequests();
        JobSteps.tap(classMenu, R.id.listView, 4);
        Activity menu = Host.follow();
        assertTrue(menu instanceof ScholasticMenuActivity);
        return menu;
    }

    /** The teacher's events list, loaded. */
    private Activity events() throws Exception {
        // Row 0 of the program menu is the events list; waitLoaded keeps later taps from landing
        // on an empty list.
        JobSteps.tap(scholasticMenu(s.openClass(s.teacher)), R.id.listView, 0);
        Activity events = Host.follow();
        assertTrue(events instanceof ScholasticREDEventsListActivity);
        JobSteps.waitLoaded();
        return events;
    }

    /** A Read Every Day event of the teacher to the parent: type 1 sends once now, 2..6 weekly. */
    private String redEvent(String body, String type, String count) throws Exception {
        // Recurrence type 2 lists as "Every Monday" and 3 as "Every Tuesday", and the count lists
        // as "N time(s)"; poster "1" and secsfromgmt "1800" are fixed for every seeded event.
        return Backend.call("createREDEvent", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgbody", body,
                "recurrencetype", type, "recurrencecount", count, "poster", "1", "secsfromgmt", "1800").getString("eventid");
    }

    private JSONArray redEvents() throws Exception {
        // Always the teacher's events; the checks read index 0 as the newest event, which the
        // random-poster check depends on.
        return Backend.call("getAllREDEventsForClassMember", "classmemberid", s.teacherCm).getJSONArray("list");
    }

    /** The Scholastic menu, and its log button opening the whole log: a thread's back button returns to it. */
    @Test
    public void scholasticMenuShowsItsRowsAndItsLogIsTheWholeLog() throws Exception {
        // A type-5 message with one item seeds the log with a single thread, which opens in
        // ActionDonateActivity.
        Backend.call("sendDonateMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "5",
                "msgbody", "Bring tissues", "items", "[\"Tissues\"]", "adatetime", "2030-01-01 10:00:00");
        Activity menu = scholasticMenu(s.openClass(s.teacher));
        String texts = Host.texts(menu);
        // Host.texts joins the menu's texts with newlines, so the three row labels must appear
        // together in this order.
        assertTrue(texts, texts.contains("Read Every Day\nMy Account\nResources"));

        menu.findViewById(R.id.logButton).performClick();
        Activity log = Host.follow();
        JobSteps.waitLoaded();
        JobSteps.tap(log, R.id.messagelistView, 0);
        Activity thread = Host.follow();
        assertTrue(thread instanceof ActionDonateActivity);
        thread.findViewById(R.id.backButton).performClick();
        Activity back = Host.follow();
        assertTrue(back instanceof MessageActivity);
        // The log reached from the program menu's log button carries msg_type 0, unlike the type 9
        // log a parent reaches from the Read Every Day row.
        assertEquals(0, back.getIntent().getIntExtra("msg_type", -1));
    }

    @Test
    public void teacherSeesReadEveryDayEvents() throws Exception {
        redEvent("Read a comic", "2", "4");
        Activity events = events();
        // Type 2 with count 4 must list as "Every Monday" and "4 time(s)", and the wait lasts
        // until all three texts are shown.
        Backend.waitFor(() -> JobSteps.shows(events, "Read a comic") && JobSteps.shows(events, "Every Monday")
                && JobSteps.shows(events, "4 time(s)"));
    }

    /** Message, frequency and repeat from the lists, a poster from the stand-in's list. */
    @Test
    public void createReadEveryDayEvent() throws Exception {
        Activity events = events();
        events.findViewById(R.id.msgButton).performClick();
        Activity compose = Host.follow();
        // Saving with no message must first raise the validation alert, before any choices are
        // made.
        compose.findViewById(R.id.saveButton).performClick();
        String alert = JobSteps.alert();
        assertTrue(alert, alert.startsWith("Please enter a Read Every Day message"));

        Activity posters = withMessageFrequencyAndRepeat(compose, "Read 20 minutes tonight");
        ListView list = (ListView) posters.findViewById(R.id.posterlistView);
        // The poster list loads three entries; tapping index 1 is stored as poster "2".
        Backend.waitFor(() -> list.getAdapter().getCount() == 3);
        JobSteps.tap(posters, R.id.posterlistView, 1);
        posters.findViewById(R.id.saveButton).performClick();
        Host.follow();
        // The chosen poster's name shows on the composer once the poster screen is saved.
        assertTrue(JobSteps.shows(compose, "Book Explorer"));
        Activity sent = saveAndSend(compose, events);

        JSONObject event = redEvents().getJSONObject(0);
        assertEquals("Read 20 minutes tonight", event.getString("msgbody"));
        // Type "2" and count "3" come from tapping index 1 in both the frequency and the repeat
        // lists.
        assertEquals("2", event.getString("recurrencetype"));
        assertEquals("3", event.getString("recurrencecount"));
        assertEquals("2", event.getString("poster"));
        // With only one parent in the class, sending to all stores exactly that member id as the
        // recipients.
        assertEquals(s.parentCm, event.getString("recipients"));

        // a random poster is sent as -2
        sent.findViewById(R.id.msgButton).performClick();
        Activity again = Host.follow();
        posters = withMessageFrequencyAndRepeat(again, "Read a poem");
        // The random choice replaces a list row, and the server stores it as poster "-2".
        posters.findViewById(R.id.textRandom).performClick();
        posters.findViewById(R.id.saveButton).performClick();
        Host.follow();
        saveAndSend(again, sent);
        assertEquals("-2", redEvents().getJSONObject(0).getString("poster"));
    }

    /** On the event composer: the message, the second frequency and repeat; the poster list opened. */
    private static Activity withMessageFrequencyAndRepeat(Activity compose, String body) throws Exception {
        ((EditText) compose.findViewById(R.id.messageContent)).setText(body);
        // Each choice screen gets row 1 tapped and saved, and Host.follow brings the composer back
        // before the next button.
        for (int button : new int[] {R.id.btnFreq, R.id.btnRepeat}) {
            compose.findViewById(button).performClick();
            Activity choice = Host.follow();
            JobSteps.tap(choice, R.id.lvCheckBox, 1);
            choice.findViewById(R.id.saveButton).performClick();
            Host.follow();
        }
        // Opens the poster list and returns it; the caller must pick a poster and save.
        compose.findViewById(R.id.btnItems).performClick();
        return Host.follow();
    }

    /** Saves the event and sends it to all: the new events list. */
    private static Activity saveAndSend(Activity compose, Activity events) throws Exception {
        compose.findViewById(R.id.saveButton).performClick();
        JobSteps.sendToAll(Host.follow());
        // Sending starts a new events list, so this waits for a list activity that is not the one
        // passed in.
        Backend.waitFor(() -> Host.follow() instanceof ScholasticREDEventsListActivity && Host.follow() != events);
        return Host.follow();
    }

    /** A weekly event is turned off; a sent one lists its message, which opens. */
    @Test
    public void viewTurnOffAndReadAnEvent() throws Exception {
        // Two events are seeded; the newer weekly one is at list position 0 and the once event at
        // 1.
        redEvent("Read once", "1", "1");
        redEvent("Read weekly", "3", "5");
        Activity events = events();
        JobSteps.tap(events, R.id.listView, 0);
        Activity weekly = Host.follow();
        assertTrue(weekly instanceof ScholasticREDEventActivity);
        // Type 3 lists as "Every Tuesday"; the button on the event screen then turns it off.
        Backend.waitFor(() -> JobSteps.shows(weekly, "Every Tuesday"));
        weekly.findViewById(R.id.button).performClick();
        Backend.waitFor(() -> JobSteps.shows(weekly, "Turned off"));
        // Turned off, the event's status is "1" on the server.
        assertEquals("1", redEvents().getJSONObject(0).getString("status"));

        // Finishing the event screen brings the events list back on top so its row 1 can be
        // tapped.
        weekly.finish();
        Host.follow();
        JobSteps.tap(events, R.id.listView, 1);
        Activity once = Host.follow();
        // The once event's screen lists its sent messages; it is shown as completed since its
        // single send is done.
        Backend.waitFor(() -> ((ListView) once.findViewById(R.id.listView)).getAdapter() != null);
        assertTrue(JobSteps.shows(once, "Completed"));
        JobSteps.tap(once, R.id.listView, 0);
        Activity message = Host.follow();
        assertTrue(message instanceof ScholasticREDMessageActivity);
        assertTrue(JobSteps.shows(message, "Read once"));
    }

    /** Swipe the event, its remove button, YES. */
    @Test
    public void deleteAnEvent() throws Exception {
        redEvent("Read weekly", "4", "2");
        Activity events = events();
        ListView list = (ListView) events.findViewById(R.id.listView);
        // The swipe reveals the remove button of the first visible row, which getChildAt(0)
        // returns.
        JobSteps.swipe(list, 0);
        list.getChildAt(0).findViewById(R.id.removeButton).performClick();
        assertTrue(Host.texts(events).contains("Are you sure you want to remove this event message ?"));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls until the server's list is empty.
        Backend.waitFor(() -> redEvents().length() == 0);
    }

    /** The parent's Scholastic menu counts the unread message; the message opens and is read. */
    @Test
    public void parentReadsReadEveryDayMessages() throws Exception {
        redEvent("Read with your child", "1", "1");
        Activity menu = scholasticMenu(s.openClass(s.parent));
        // The unread count "1" is shown before the Read Every Day label.
        assertTrue(Host.texts(menu), Host.texts(menu).contains("1\nRead Every Day\n"));
        JobSteps.tap(menu, R.id.listView, 0);
        Activity log = Host.follow();
        // The Read Every Day log carries msg_type 9, the same type the server is later asked for.
        assertEquals(9, log.getIntent().getIntExtra("msg_type", -1));
        JobSteps.waitLoaded();
        JobSteps.tap(log, R.id.messagelistView, 0);
        Activity thread = Host.follow();
        JobSteps.tap(thread, R.id.generalMsglistView, 0);
        Activity message = Host.follow();
        assertTrue(message instanceof ScholasticREDMessageActivity);
        assertTrue(JobSteps.shows(message, "Read with your child"));
        // Polls until the server marks the message read, with readmsg "1".
        Backend.waitFor(() -> Backend.call("getAllMessagesForClassMemberByType", "classmemberid", s.parentCm, "msgtype", "9")
                .getJSONArray("list").getJSONObject(0).getString("readmsg").equals("1"));

        // opened again with no current member known, as after a restart before one was saved
        message.finish();
        Host.follow();
        // Clears both the in-memory current member and the saved key "curMember-" + classid, so
        // the message screen must find the member itself.
        ApplicationController.setCurClassMember(null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("curMember-" + s.classid).commit();
        JobSteps.tap(thread, R.id.generalMsglistView, 0);
        assertTrue(JobSteps.shows(Host.follow(), "Read with your child"));
    }

    /** Resources, new message, a document from the stand-in's list, recipients. */
    @Test
    public void sendAResource() throws Exception {
        Activity menu = scholasticMenu(s.openClass(s.teacher));
        // Row 2 of the program menu is Resources, row 1 the account page.
        JobSteps.tap(menu, R.id.listView, 2);
        Activity log = Host.follow();
        JobSteps.waitLoaded();
        log.findViewById(R.id.newmsgButton).performClick();
        Activity resources = Host.follow();
        JobSteps.waitLoaded();
        resources.findViewById(R.id.msgButton).performClick();
        Activity compose = Host.follow();
        ((EditText) compose.findViewById(R.id.messageContent)).setText("Please print this");
        compose.findViewById(R.id.saveButton).performClick();
        // Saving a message with no resource chosen must raise this alert first.
        String alert = JobSteps.alert();
        assertTrue(alert, alert.startsWith("Please select a resource"));

        compose.findViewById(R.id.btnItems).performClick();
        Activity documents = Host.follow();
        ListView list = (ListView) documents.findViewById(R.id.posterlistView);
        // The document list loads two entries; index 0 is taken.
        Backend.waitFor(() -> list.getAdapter().getCount() == 2);
        JobSteps.tap(documents, R.id.posterlistView, 0);
        documents.findViewById(R.id.saveButton).performClick();
        Host.follow();
        compose.findViewById(R.id.saveButton).performClick();
        Activity pick = Host.follow();
        JobSteps.sendToAll(pick);
        // Sending opens a new message log, so the wait needs one that is not the earlier log.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != log);

        // Type 10 is the resources type; attachments must hold the path of the document tapped at
        // index 0.
        JSONObject got = Backend.call("getAllMessagesForClassMemberByType", "classmemberid", s.parentCm, "msgtype", "10")
                .getJSONArray("list").getJSONObject(0);
        assertEquals("Please print this", got.getString("msgbody"));
        assertEquals("assets/scholastic/resource-reading-log.pdf", got.getString("attachments"));
    }

    /** The parent's Resources list, and a resource opened. */
    @Test
    public void browseResources() throws Exception {
        // Seeds a type-10 message with the same document path the send test produces.
        Backend.call("sendGeneralMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "10",
                "msgbody", "A reading log", "attachments", "assets/scholastic/resource-reading-log.pdf");
        Activity menu = scholasticMenu(s.openClass(s.parent));
        JobSteps.tap(menu, R.id.listView, 2);
        Activity log = Host.follow();
        Backend.waitFor(() -> JobSteps.shows(log, "A reading log"));
        JobSteps.tap(log, R.id.messagelistView, 0);
        Activity thread = Host.follow();
        JobSteps.tap(thread, R.id.generalMsglistView, 0);
        assertTrue(JobSteps.shows(Host.follow(), "A reading log"));
    }

    /** The account page opens with its address (pages can't load here). */
    @Test
    public void scholasticAccountPage() throws Exception {
        JobSteps.tap(scholasticMenu(s.openClass(s.teacher)), R.id.listView, 1);
        Activity page = Host.follow();
        assertTrue(page instanceof MoreWebActivity);
        // Only the requested address is checked, since the WebView loads nothing under
        // Robolectric.
        assertEquals("http://www.campusnotes.example/scholasticaccount",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** The video screen opens its address, and shows a page's video full screen and back. */
    @Test
    public void fullScreenVideo() throws Exception {
        // The video screen is started on its own with the address in its "url" extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ScholasticVideoActivity.class)
                .putExtra("url", "http://www.campusnotes.example/video");
        Activity video = Host.start(open);
        WebView web = (WebView) video.findViewById(R.id.webView);
        assertEquals("http://www.campusnotes.example/video", shadowOf(web).getLastLoadedUrl());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View player = new View(video);
        // A one-element array lets the lambda record the callback, since it can only capture
        // effectively final variables.
        boolean[] hidden = {false};
        chrome.onShowCustomView(player, () -> hidden[0] = true);
        // While full screen, the player sits in a FrameLayout and mainLayout is out of the view
        // hierarchy.
        assertTrue(player.getParent() instanceof FrameLayout);
        assertEquals(null, video.findViewById(R.id.mainLayout));
        chrome.onHideCustomView();
        // Hiding calls the callback, puts the same WebView instance back and shows mainLayout
        // again.
        assertTrue(hidden[0]);
        assertSame(web, video.findViewById(R.id.webView));
        assertEquals(View.VISIBLE, video.findViewById(R.id.mainLayout).getVisibility());
    }
}
