/*
 * Drives the survey screens through the shared ActionSteps helpers, switching between the teacher
 * and the parents, and checks both what the screens show and what the backend stored. survey()
 * creates a survey with an RSVP date and reminders and sends it. A parent then answers, the
 * teacher reads the summary and follows up with those who have not answered or never got it, and
 * finally the parent changes the answer. scheduledSurvey() adds published results and a repeat
 * schedule and checks the stored pending event. Each step waits for the next screen or for
 * asynchronously loaded text before acting, because lists fill in only after backend replies.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Surveys: created with RSVP and reminders or scheduled with published results, answered, followed up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class SurveyActionJobsTest extends ActionSteps {

    /**
     * The steps run in order, and later checks depend on earlier ones. The summary counts need
     * parent one's answer, and the "Never Sent" row needs the survey to have been sent before
     * parent three joins.
     */
    @Test
    public void survey() throws Exception {
        Activity create = compose(signIn(teacher), "Survey");
        type(create, R.id.textMessageContent, "Trip survey");
        ListView options = create.findViewById(R.id.messageOptions);
        clickRow(options, 1);
        Activity questions = next();
        // The first field holds the question and the following ones hold its choices, as the texts
        // typed below show.
        java.util.List<TextView> fields = fields(questions.findViewById(R.id.listView), R.id.itemText);
        fields.get(0).setText("Where to?");
        fields.get(1).setText("Zoo");
        click(questions, R.id.saveButton);
        // Save is refused while only one choice is filled. The third field is then filled and
        // saving succeeds.
        assertEquals("Please enter at least 2 choices for survey question: 1", alert());
        dialogButton("OK");
        fields(questions.findViewById(R.id.listView), R.id.itemText).get(2).setText("Museum");
        click(questions, R.id.saveButton);
        back(questions, create);

        // RSVP in two weeks, reminded daily
        clickRow(options, 2);
        Activity rsvp = next();
        // The RSVP date comes from the current clock, and the same Calendar formats the expected
        // rsvpdate below. The check therefore holds on any day the test runs.
        java.util.Calendar in2weeks = java.util.Calendar.getInstance();
        in2weeks.add(java.util.Calendar.DAY_OF_YEAR, 14);
        ((android.widget.DatePicker) rsvp.findViewById(R.id.datePickerRSVP)).updateDate(in2weeks.get(java.util.Calendar.YEAR),
                in2weeks.get(java.util.Calendar.MONTH), in2weeks.get(java.util.Calendar.DAY_OF_MONTH));
        click(rsvp, R.id.textViewHowOften);
        Activity howOften = next();
        ((android.widget.Spinner) howOften.findViewById(R.id.spinner)).setSelection(0);
        // Lets the spinner's selection be handled before leaving the screen, so the chosen
        // frequency is what gets saved.
        idle();
        back(howOften, rsvp);
        click(rsvp, R.id.saveButton);
        back(rsvp, create);
        click(create, R.id.saveButton);
        sendToAll(next());
        String root = rootOf("Trip survey");
        JSONObject sent = message(root, tcm);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(in2weeks.getTime()), sent.getString("rsvpdate"));
        // The first entry of the frequency spinner is stored as remindfreq "9".
        assertEquals("9", sent.getString("remindfreq"));

        // parent one votes for the museum
        Activity reply = openAction(signIn(parent1), "Trip survey");
        click(reply, R.id.textViewCompleteActionDetail);
        Activity choose = next();
        ListView list = choose.findViewById(R.id.listViewSurveyQuestions);
        // Saving before any choice is ticked gives this alert. Row 2 of the list is Museum; the
        // later change picks Zoo with row 1.
        click(choose, R.id.saveButton);
        assertEquals("Please answer survey question 1", alert());
        dialogButton("OK");
        row(list, 2).findViewById(R.id.checkboxSelectChoice).performClick();
        idle();
        click(choose, R.id.saveButton);
        Activity comment = next();
        type(comment, R.id.editTextMessageContent, "Museum please");
        click(comment, R.id.sendButton);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // Each choice carries a count in "s". After one vote for Museum the counts are Zoo "0" and
        // Museum "1".
        assertEquals("[{\"q\":\"Where to?\",\"a\":[{\"a\":\"Zoo\",\"s\":\"0\"},{\"a\":\"Museum\",\"s\":\"1\"}]}]", summaryOf(root));

        Activity summary = openAction(signIn(teacher), "Trip survey");
        assertTrue(summary instanceof com.bralara.classmessenger.ui.ex_survey.ExActionSurveySummaryActivity);
        // The texts are joined by newlines. This expects the per-choice counts followed by one
        // responded and one not responded member.
        assertTrue(texts(summary), texts(summary).contains("Where to?\n1.\nZoo\n0\nMuseum\n1\n1\nResponded\n1\nNot Responded"));

        // who chose the museum
        ListView rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "Museum"));
        Activity chose = next();
        // The list of members who chose Museum loads after a backend reply, so the test polls
        // instead of checking once.
        Backend.waitFor(() -> texts(chose).contains("Parent One"));

        // a note to parent two, who has not answered
        clickRow(rows, rowWith(rows, "Not Responded"));
        Activity notAnswered = next();
        Backend.waitFor(() -> texts(notAnswered).contains("Parent Two"));
        type(notAnswered, R.id.editTextMessageContent, "Please answer the survey");
        click(notAnswered, R.id.sendButton);
        // Sending before any recipient is ticked is refused. checkbox_all then ticks everyone
        // listed, and the send finishes the screen.
        assertEquals("Please select at least 1 recipient.", alert());
        dialogButton("OK");
        click(notAnswered, R.id.checkbox_all);
        click(notAnswered, R.id.sendButton);
        Backend.waitFor(notAnswered::isFinishing);
        assertTrue(logOf(p2cm).contains("Please answer the survey"));

        // a parent who joined later gets the survey too
        String p3cm = join("pc" + p2cm + Long.toString(System.nanoTime(), 36), "Parent Three");
        // The summary is resumed so it reloads and shows the newcomer under "Never Sent", which
        // the wait below polls for.
        resume(summary);
        Backend.waitFor(() -> texts(summary).contains("1\nNever Sent"));
        clickRow(rows, rowWith(rows, "Never Sent"));
        Activity newcomers = next();
        Backend.waitFor(() -> texts(newcomers).contains("Parent Three"));
        click(newcomers, R.id.checkbox_all);
        type(newcomers, R.id.editTextMessageContent, "For you too");
        click(newcomers, R.id.sendButton);
        Backend.waitFor(newcomers::isFinishing);
        assertTrue(logOf(p3cm).contains("Trip survey"));

        // parent one changes the answer to the zoo
        Activity own = openAction(signIn(parent1), "Museum please");
        click(own, R.id.sendButton);
        click(own, R.id.textViewCompleteActionDetail);
        choose = next();
        row(choose.findViewById(R.id.listViewSurveyQuestions), 1).findViewById(R.id.checkboxSelectChoice).performClick();
        idle();
        click(choose, R.id.saveButton);
        back(choose, own);
        click(own, R.id.buttonSave);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // The counts swap to Zoo "1" and Museum "0", so the change replaces the earlier answer
        // instead of adding a second one.
        assertEquals("[{\"q\":\"Where to?\",\"a\":[{\"a\":\"Zoo\",\"s\":\"1\"},{\"a\":\"Museum\",\"s\":\"0\"}]}]", summaryOf(root));
    }

    /**
     * With the repeat switch on, sending ends on the pending-message screen, and the backend holds
     * the survey as an event rather than a sent message.
     */
    @Test
    public void scheduledSurvey() throws Exception {
        Activity create = compose(signIn(teacher), "Survey");
        type(create, R.id.textMessageContent, "Later survey");
        ListView options = create.findViewById(R.id.messageOptions);
        clickRow(options, 1);
        Activity questions = next();
        java.util.List<TextView> fields = fields(questions.findViewById(R.id.listView), R.id.itemText);
        fields.get(0).setText("Lunch?");
        fields.get(1).setText("Yes");
        fields.get(2).setText("No");
        click(questions, R.id.saveButton);
        back(questions, create);
        // results published to the parents, sent later
        clickRow(options, 3);
        Activity publish = next();
        ((android.widget.Switch) publish.findViewById(R.id.switchPublishTo)).setChecked(true);
        click(publish, R.id.saveButton);
        // Turning on publishing without choosing anyone is refused on save. The parent list is
        // then awaited before selectParentsRL is tapped.
        assertEquals("Please choose at least one recipient to publish to :)", alert());
        dialogButton("OK");
        Backend.waitFor(() -> texts(publish).contains("Parent Two"));
        click(publish, R.id.selectParentsRL);
        click(publish, R.id.saveButton);
        back(publish, create);
        clickRow(options, 4);
        Activity settings = next();
        ((android.widget.Switch) settings.findViewById(R.id.scheduleRepeatSwitch)).setChecked(true);
        click(settings, R.id.saveButton);
        back(settings, create);
        click(create, R.id.saveButton);
        Activity pending = sendToAll(next());
        assertTrue(pending instanceof com.bralara.classmessenger.ui.PendingMessageActivity);
        assertTrue(texts(pending), texts(pending).contains("Later survey"));
        // Takes the first event stored for the teacher's class member. This test creates only one
        // event.
        JSONObject event = Backend.call("getAllMsgEventsForClassMember", "classmemberid", tcm).getJSONArray("list").getJSONObject(0);
        assertEquals("15", event.getString("msgtype"));
        // In the stored definition, choices are plain strings. The answered summary in survey()
        // instead holds objects with "a" and "s".
        assertEquals("[{\"q\":\"Lunch?\",\"a\":[\"Yes\",\"No\"]}]", event.getString("items"));
        // Tapping selectParentsRL published to both parents, listed in this order and joined by a
        // comma.
        assertEquals(p1cm + "," + p2cm, event.getString("publishto"));
    }
}
