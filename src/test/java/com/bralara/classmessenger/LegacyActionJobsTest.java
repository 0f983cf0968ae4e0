/*
 * Drives the four legacy action message kinds through the app's screens under Robolectric. A
 * teacher composes donate and volunteer requests, and a parent answers donate, meet and survey
 * requests that were seeded with Backend.call. Each test starts from the class and parent that
 * JobSteps.classWithParent builds. It then walks the screens by clicking and taking the next
 * activity with Host.follow, and waits until a message log other than the starting one is on top.
 * Finally it reads the stored result through log, which queries one member's messages of one type.
 * actionLog is the shared route into one action type's log.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.bralara.classmessenger.io.model.Message;
import com.bralara.classmessenger.ui.ActionDonateNewActivity;
import com.bralara.classmessenger.ui.ActionMessageDetailActivity;
import com.bralara.classmessenger.ui.ActionVolunteerNewActivity;
import com.bralara.classmessenger.ui.ClassMenuActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** The legacy action messages (donate, volunteer, survey, meet with me). */
@RunWith(RobolectricTestRunner.class)
public class LegacyActionJobsTest {

    /**
     * Built fresh before each test; its teacher and parent accounts and their class member ids
     * drive both the screen flow and the backend queries.
     */
    private JobSteps s;

    @Before
    public void setUp() throws Exception {
        s = JobSteps.classWithParent();
    }

    /** From the class's message log: class menu, Actions, the type's row; its log of that type. */
    private static Activity actionLog(Activity log, int row) throws Exception {
        // The menu's Actions entry is row 3 of its list. waitForRequests lets the menu's pending
        // backend calls finish before that row is tapped. The row argument picks the type in the
        // dialog, and the tests use 0 for donate, 1 for volunteer, 2 for survey and 3 for meet.
        log.findViewById(R.id.menuButton).performClick();
        Activity menu = Host.follow();
        assertTrue(menu instanceof ClassMenuActivity);
        Backend.waitForRequests();
        JobSteps.tap(menu, R.id.listView, 3);
        JobSteps.tapInDialog(row);
        return Host.follow();
    }

    private static JSONArray log(String cm, String type) throws Exception {
        // Returns the "list" array of one member's messages of one type code; the tests read its
        // first entry.
        return Backend.call("getAllMessagesForClassMemberByType", "classmemberid", cm, "msgtype", type).getJSONArray("list");
    }

    @Test
    public void createDonateRequest() throws Exception {
        Activity donateLog = actionLog(s.openClass(s.teacher), 0);
        donateLog.findViewById(R.id.newmsgButton).performClick();
        Activity compose = Host.follow();
        assertTrue(compose instanceof ActionDonateNewActivity);

        // Saving before any text is typed must raise the message alert; the composer stays open
        // and is filled in by the steps that follow.
        compose.findViewById(R.id.saveButton).performClick();
        String alert = JobSteps.alert();
        assertTrue(alert, alert.startsWith("Please enter a message."));

        ((EditText) compose.findViewById(R.id.messageContent)).setText("Bring tissues");
        pickTomorrow(compose);
        // The item editor's first row becomes the single item; saving it returns to the composer,
        // and the Host.follow after it only takes that transition.
        compose.findViewById(R.id.itemButton).performClick();
        Activity items = Host.follow();
        ListView rows = (ListView) items.findViewById(R.id.listView);
        ((EditText) rows.getChildAt(0).findViewById(R.id.itemText)).setText("Tissues");
        items.findViewById(R.id.saveButton).performClick();
        Host.follow();
        compose.findViewById(R.id.saveButton).performClick();
        Activity pick = Host.follow();
        JobSteps.sendToAll(pick);
        // The send flow is done once a MessageActivity is on top that isn't the donate log it
        // started from.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != donateLog);

        JSONObject got = log(s.parentCm, "5").getJSONObject(0);
        assertEquals("Bring tissues", got.getString("msgbody"));
        // Items are stored as a JSON array string, so one typed item reads back as ["Tissues"].
        assertEquals("[\"Tissues\"]", got.getString("items"));
    }

    /** A volunteer request: the top headcount, "13+ people", goes out as the number 13. */
    @Test
    public void createVolunteerRequest() throws Exception {
        Activity volunteerLog = actionLog(s.openClass(s.teacher), 1);
        volunteerLog.findViewById(R.id.newmsgButton).performClick();
        Activity compose = Host.follow();
        assertTrue(compose instanceof ActionVolunteerNewActivity);
        ((EditText) compose.findViewById(R.id.messageContent)).setText("Help at the fair");
        compose.findViewById(R.id.personButton).performClick();
        choose(12); // "13+ people"
        compose.findViewById(R.id.timeButton).performClick();
        choose(1); // "1 hour"
        pickTomorrow(compose);
        compose.findViewById(R.id.saveButton).performClick();
        JobSteps.sendToAll(Host.follow());
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != volunteerLog);

        assertEquals("13", log(s.parentCm, "7").getJSONObject(0).getString("vpersons"));
    }

    /** The composer's date button, tomorrow on the picker, and save. */
    private static void pickTomorrow(Activity compose) {
        compose.findViewById(R.id.dateButton).performClick();
        Activity picker = Host.follow();
        // Calendar months are zero-based, as DatePicker.updateDate expects, so the fields pass
        // straight through with no adjustment.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.saveButton).performClick();
        Host.follow();
    }

    /** On the open choice list: taps the row and saves. */
    private static void choose(int row) {
        Activity choices = Host.follow();
        ((ListView) choices.findViewById(R.id.lvCheckBox)).performItemClick(null, row, row);
        choices.findViewById(R.id.saveButton).performClick();
        Host.follow();
    }

    @Test
    public void respondToDonateRequest() throws Exception {
        // Seeds a two-item donate request straight through the backend, so only the parent's reply
        // runs on screen.
        Backend.call("sendDonateMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "5",
                "msgbody", "Bring tissues", "items", "[\"Tissues\",\"Glue\"]", "adatetime", "2030-01-01 10:00:00");
        Activity donateLog = actionLog(s.openClass(s.parent), 0);
        // Row 0 of the type log opens the thread, and row 0 of the thread opens the action detail.
        JobSteps.tap(donateLog, R.id.messagelistView, 0);
        Activity thread = Host.follow();
        JobSteps.tap(thread, R.id.messagelistView, 0);
        Activity detail = Host.follow();
        // Tapping row 1 yields a reply holding only the first seeded item, as the assertion below
        // shows; the reply body checked below is written by the app, not typed here.
        JobSteps.tap(detail, R.id.donatelistView, 1);
        detail.findViewById(R.id.sendButton).performClick();
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != donateLog);

        JSONObject reply = log(s.teacherCm, "5").getJSONObject(0);
        assertEquals("Donating one item", reply.getString("msgbody"));
        assertEquals("[\"Tissues\"]", reply.getString("items"));
    }

    /** The action detail's own reply forms: a donate item and a survey choice are tapped and sent. */
    @Test
    public void replyOnTheDetailForms() throws Exception {
        Backend.call("sendDonateMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "5",
                "msgbody", "Bring tissues", "items", "[\"Tissues\",\"Glue\"]", "adatetime", "2030-01-01 10:00:00");
        Backend.call("sendSurveyMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "8",
                "msgbody", "Pizza or pasta?", "items", "[\"Pizza\",\"Pasta\"]");
        s.openClass(s.parent);
        for (String type : new String[] {"5", "8"}) {
            // Gson rebuilds the Message model from the parent's stored row, so the detail screen
            // can be started with it directly, without going through the log and thread.
            Message msg = new Gson().fromJson(log(s.parentCm, type).getJSONObject(0).toString(), Message.class);
            msg.numofmsgInGroup = 1;
            Activity detail = Host.start(new Intent(RuntimeEnvironment.getApplication(), ActionMessageDetailActivity.class)
                    .putExtra("message", msg).putExtra("isfirstmsg", true));
            // On both forms, row 1 answers with the second entry: Glue for the donate request, and
            // response "2" for the survey.
            JobSteps.tap(detail, R.id.myListView, 1);
            detail.findViewById(R.id.sendButton).performClick();
            // The detail was started directly rather than from a log, so there is no starting log
            // to tell apart and any MessageActivity on top ends the wait.
            Backend.waitFor(() -> Host.follow() instanceof MessageActivity);
        }

        assertEquals("[\"Glue\"]", log(s.teacherCm, "5").getJSONObject(0).getString("items"));
        assertEquals("2", log(s.teacherCm, "8").getJSONObject(0).getString("response"));
    }

    @Test
    public void respondToMeetRequest() throws Exception {
        Backend.call("sendMeetMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "6",
                "msgbody", "Let us talk", "adatetime", "2030-01-01 10:00:00");
        Activity meetLog = actionLog(s.openClass(s.parent), 3);
        JobSteps.tap(meetLog, R.id.messagelistView, 0);
        Activity thread = Host.follow();
        JobSteps.tap(thread, R.id.messagelistView, 0);
        Activity detail = Host.follow();
        // Tapping the accepted layout makes the reply carry response "1"; the typed text becomes
        // the reply body.
        detail.findViewById(R.id.linearLayoutAccepted).performClick();
        ((EditText) detail.findViewById(R.id.txtBody)).setText("See you then");
        detail.findViewById(R.id.sendButton).performClick();
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != meetLog);

        JSONObject reply = log(s.teacherCm, "6").getJSONObject(0);
        assertEquals("1", reply.getString("response"));
        assertEquals("See you then", reply.getString("msgbody"));
    }

    /** Answering a survey, with its check: sending without a choice. */
    @Test
    public void answerSurvey() throws Exception {
        Backend.call("sendSurveyMessage", "senderid", s.teacherCm, "recipientids", s.parentCm, "msgtype", "8",
                "msgbody", "Pizza or pasta?", "items", "[\"Pizza\",\"Pasta\"]");
        Activity surveyLog = actionLog(s.openClass(s.parent), 2);
        JobSteps.tap(surveyLog, R.id.messagelistView, 0);
        Activity thread = Host.follow();
        JobSteps.tap(thread, R.id.messagelistView, 0);
        Activity detail = Host.follow();
        // Sending with no choice ticked must raise the alert and leave the detail open.
        detail.findViewById(R.id.sendButton).performClick();
        String alert = JobSteps.alert();
        assertTrue(alert, alert.startsWith("Please select a choice"));

        ((ListView) detail.findViewById(R.id.surveylistView)).getChildAt(1).findViewById(R.id.checkbox_survey).performClick();
        detail.findViewById(R.id.sendButton).performClick();
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && Host.follow() != surveyLog);

        assertEquals("2", log(s.teacherCm, "8").getJSONObject(0).getString("response"));
    }
}
