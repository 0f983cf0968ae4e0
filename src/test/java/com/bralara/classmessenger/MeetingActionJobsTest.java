/*
 * Runs whole meeting-request flows across a teacher and two parents, switching between them with
 * signIn. Each step goes through the screens with the ActionSteps helpers, and the state is
 * checked through backend rows: message(root, tcm) gives the root request's fields, and
 * summaryOf(root) gives either the answer tallies or, for timeslot meetings, the slot list. The
 * group test covers creating, answering, changing an answer, publishing and editing. The timeslot
 * test covers booking, a booking race, and adding, deleting, assigning, moving and cancelling
 * slots.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Group and timeslot meeting requests: created, answered, published, edited, and timeslots added, removed and assigned. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class MeetingActionJobsTest extends ActionSteps {

    @Test
    public void groupMeeting() throws Exception {
        // The first save has no time or length and must be refused. Row 1 of messageOptions then
        // opens the time screen.
        Activity create = compose(signIn(teacher), "Group Meeting");
        type(create, R.id.textMessageContent, "Parents evening");
        click(create, R.id.saveButton);
        assertEquals("Please enter a meeting start time and length.", alert());
        dialogButton("OK");
        clickRow(create.findViewById(R.id.messageOptions), 1);
        Activity when = next();
        click(when, R.id.textViewDate);
        java.util.Calendar day = java.util.Calendar.getInstance();
        // The date is set ten days ahead through the picker in the latest dialog, and is later
        // checked in actionsettings in yyyy-MM-dd form.
        day.add(java.util.Calendar.DAY_OF_YEAR, 10);
        android.widget.DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.datePicker);
        picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        dialogButton("Save");
        click(when, R.id.saveButton);
        back(when, create);
        click(create, R.id.saveButton);
        sendToAll(next());
        String root = rootOf("Parents evening");
        assertTrue(message(root, tcm).getString("actionsettings").contains(new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime())));

        // parent one can come
        Activity reply = openAction(signIn(parent1), "Parents evening");
        click(reply, R.id.textViewCompleteActionDetail);
        Activity select = next();
        // Row 1 of the order form is the Yes answer, as the tally below shows. idle lets the
        // checkbox handler run before saving.
        row(select.findViewById(R.id.listViewOrderForm), 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(select, R.id.saveButton);
        Activity comment = next();
        type(comment, R.id.editTextMessageContent, "See you");
        click(comment, R.id.sendButton);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // The summary lists each answer with its count c; one reply so far gives Yes 1.
        assertEquals("{\"items\":[{\"a\":\"Yes\",\"c\":1},{\"a\":\"No\",\"c\":0},{\"a\":\"Maybe\",\"c\":0}]}", summaryOf(root));

        // and changes the answer to maybe
        Activity own = openAction(signIn(parent1), "See you");
        // On the parent's own reply, sendButton comes before the detail link. Picking row 3
        // (Maybe) and saving with buttonSave moves the count from Yes to Maybe instead of adding a
        // second answer.
        click(own, R.id.sendButton);
        click(own, R.id.textViewCompleteActionDetail);
        select = next();
        row(select.findViewById(R.id.listViewOrderForm), 3).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(select, R.id.saveButton);
        back(select, own);
        click(own, R.id.buttonSave);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        assertEquals("{\"items\":[{\"a\":\"Yes\",\"c\":0},{\"a\":\"No\",\"c\":0},{\"a\":\"Maybe\",\"c\":1}]}", summaryOf(root));

        Activity summary = openAction(signIn(teacher), "Parents evening");
        assertTrue(summary instanceof com.bralara.classmessenger.ui.ex_meetgroup.ExActionMeetGroupSummaryActivity);
        // The summary screen's texts list each answer's count, then 1 Responded and 1 Not
        // Responded.
        assertTrue(texts(summary), texts(summary).contains("Yes\n0\nNo\n0\nMaybe\n1\n1\nResponded\n1\nNot Responded"));

        // the results are published to all parents
        ListView rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "Publish Results"));
        Activity publish = next();
        ((android.widget.Switch) publish.findViewById(R.id.switchPublishTo)).setChecked(true);
        // The parent list loads asynchronously after the switch is turned on, so the test waits
        // for the second parent's row before selecting.
        Backend.waitFor(() -> texts(publish).contains("Parent Two"));
        click(publish, R.id.selectParentsRL);
        click(publish, R.id.saveButton);
        back(publish, summary);
        // publishto is written asynchronously, so the test waits for it to be non-empty before
        // comparing it with both parents' ids joined by a comma.
        Backend.waitFor(() -> !message(root, tcm).getString("publishto").isEmpty());
        assertEquals(p1cm + "," + p2cm, message(root, tcm).getString("publishto"));

        // parent two now sees the class's answers
        Activity asked = openAction(signIn(parent2), "Parents evening");
        // Once results are published, the other parent's class summary shows the same tallies.
        click(asked, R.id.textViewClassSummary);
        Activity classSummary = next();
        assertTrue(texts(classSummary), texts(classSummary).contains("Class Summary\nYes\n0\nNo\n0\nMaybe\n1\n"));

        // the teacher makes the meeting half an hour, which asks everyone anew
        summary = openAction(signIn(teacher), "Parents evening");
        rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "Meeting Time & Length"));
        Activity display = next();
        // Sending from the time display first warns that editing cancels the responses. After Ok,
        // the editor opens next.
        click(display, R.id.sendButton);
        assertTrue(alert().startsWith("WARNING: editing this Group Meeting Request cancels any responses"));
        dialogButton("Ok");
        back(display, summary);
        Activity editor = next();
        ((android.widget.Spinner) editor.findViewById(R.id.spinnerDuration)).setSelection(4);
        click(editor, R.id.saveButton);
        Backend.waitFor(editor::isFinishing);
        back(editor, summary);
        assertEquals("Your Group Meeting Request has been updated and resent to all original recipients.", alert());
        assertEquals("30", new JSONObject(message(root, tcm).getString("actionsettings")).getString("length"));
        assertEquals("{\"items\":[{\"a\":\"Yes\",\"c\":0},{\"a\":\"No\",\"c\":0},{\"a\":\"Maybe\",\"c\":0}]}", summaryOf(root));
    }

    @Test
    public void timeslotMeeting() throws Exception {
        Activity create = compose(signIn(teacher), "Timeslot Meeting");
        type(create, R.id.textMessageContent, "Book a chat");
        clickRow(create.findViewById(R.id.messageOptions), 1);
        Activity slots = next();
        ListView list = slots.findViewById(R.id.listView);
        // Row 2's action button opens the autofill screen for generating timeslots.
        row(list, 2).findViewById(R.id.actionButton).performClick();
        Activity autofill = next();
        // A length of 3 is refused by the 5 to 180 check. With 15 and spinner position 2, three
        // slots are made, as checked after sending.
        type(autofill, R.id.editTextDuration, "3");
        click(autofill, R.id.saveButton);
        assertEquals("The Meeting Length must be a number between 5 and 180", alert());
        dialogButton("OK");
        type(autofill, R.id.editTextDuration, "15");
        ((android.widget.Spinner) autofill.findViewById(R.id.spinnerSlots)).setSelection(2);
        click(autofill, R.id.saveButton);
        back(autofill, slots);
        click(slots, R.id.saveButton);
        back(slots, create);
        click(create, R.id.saveButton);
        sendToAll(next());
        String root = rootOf("Book a chat");
        assertEquals(3, new JSONObject(message(root, tcm).getString("items")).getJSONArray("meetings").length());

        // parent one books the first slot
        Activity reply = openAction(signIn(parent1), "Book a chat");
        click(reply, R.id.textViewCompleteActionDetail);
        Activity select = next();
        // Row 1 is the first slot, so the first slot holder becomes parent one.
        row(select.findViewById(R.id.listViewOrderForm), 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(select, R.id.saveButton);
        Activity comment = next();
        click(comment, R.id.sendButton);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        assertEquals(p1cm, slotHolders(root).get(0));

        // parent two picks the second, but parent one moves there before the reply is sent
        reply = openAction(signIn(parent2), "Book a chat");
        click(reply, R.id.textViewCompleteActionDetail);
        select = next();
        row(select.findViewById(R.id.listViewOrderForm), 2).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(select, R.id.saveButton);
        comment = next();
        // Sets up a race. Parent two has picked row 2, the second slot, but before that reply is
        // sent, parent one takes the second slot through respondToMWMIndivAction, using the slot
        // object tagged with type and member id. Parent two's send is then refused, and parent
        // one's move frees the first slot.
        JSONObject second = new JSONObject(message(root, tcm).getString("items")).getJSONArray("meetings").getJSONObject(1);
        Backend.call("respondToMWMIndivAction", "msgid", root, "senderid", p1cm, "msgbody", "Moving to the second", "items",
                second.put("type", "timeslot").put("classmemberid", p1cm).toString());
        click(comment, R.id.sendButton);
        // The refusal arrives asynchronously, so the test waits for any alert text before
        // comparing it.
        Backend.waitFor(() -> !alert().isEmpty());
        assertEquals("The timeslot you selected has been taken.", alert());
        assertEquals(java.util.Arrays.asList("", p1cm, ""), slotHolders(root));

        // the teacher's summary, then the timeslot editor: add one the next day, remove the last of today
        Activity summary = openAction(signIn(teacher), "Book a chat");
        assertTrue(summary instanceof com.bralara.classmessenger.ui.ex_meetindiv.ExActionMeetIndivSummaryActivity);
        assertTrue(texts(summary), texts(summary).contains("Available\n") && texts(summary).contains("1\nResponded\n1\nNot Responded"));
        ListView rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "Edit & Assign"));
        Activity editor = next();
        ListView times = editor.findViewById(R.id.listView);
        // Adds a 20-minute slot for tomorrow and waits for four slots. Slots are in time order, so
        // row 3 is today's last slot, and deleting it leaves three.
        row(times, rowWith(times, "Add a new timeslot")).findViewById(R.id.actionButton).performClick();
        Activity add = next();
        type(add, R.id.editTextDuration, "20");
        click(add, R.id.textViewDate);
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_YEAR, 1);
        ((android.widget.DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker)).updateDate(
                tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH), tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        dialogButton("Save");
        click(add, R.id.saveButton);
        back(add, editor);
        Backend.waitFor(() -> slotHolders(root).size() == 4);
        row(times, 3).findViewById(R.id.buttonDelete).performClick();
        idle();
        dialogButton("Ok");
        Backend.waitFor(() -> slotHolders(root).size() == 3);

        // assign parent two the first slot, which is free again
        row(times, 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        Activity assign = next();
        ListView members = assign.findViewById(R.id.listViewMembers);
        Backend.waitFor(() -> members.getAdapter() != null && textOf(members).contains("Parent Two"));
        click(assign, R.id.saveButton);
        assertEquals("Please select a Member to assign the timeslot to.", alert());
        dialogButton("OK");
        row(members, rowWith(members, "Parent Two")).findViewById(R.id.checkbox_member).performClick();
        idle();
        click(assign, R.id.saveButton);
        Activity send = next();
        click(send, R.id.saveButton);
        Backend.waitFor(send::isFinishing);
        // After the send screen finishes, parent two holds the first slot and parent one still
        // holds the second.
        assertEquals(java.util.Arrays.asList(p2cm, p1cm, ""), slotHolders(root));

        // then move parent two to tomorrow's slot
        resume(summary);
        clickRow(rows, rowWith(rows, "Edit & Assign"));
        editor = next();
        row(editor.findViewById(R.id.listView), 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        Activity reassign = next();
        ListView free = reassign.findViewById(R.id.listView);
        row(free, rowWith(free, "Available")).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(reassign, R.id.saveButton);
        send = next();
        click(send, R.id.saveButton);
        Backend.waitFor(send::isFinishing);
        assertEquals(java.util.Arrays.asList("", p1cm, p2cm), slotHolders(root));

        // and cancel parent two's meeting
        resume(summary);
        clickRow(rows, rowWith(rows, "Edit & Assign"));
        editor = next();
        // Row 3 is tomorrow's slot, held by parent two; cancelling it frees that slot.
        row(editor.findViewById(R.id.listView), 3).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        reassign = next();
        clickText(reassign.getWindow().getDecorView(), "Cancel this Meeting");
        dialogButton("Ok");
        Backend.waitFor(reassign::isFinishing);
        assertEquals(java.util.Arrays.asList("", p1cm, ""), slotHolders(root));

        // parent one cancels the meeting after all
        Activity own = openAction(signIn(parent1), "Moving to the second");
        click(own, R.id.sendButton);
        click(own, R.id.buttonDeleteResponse);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        assertEquals(java.util.Arrays.asList("", "", ""), slotHolders(root));
    }

    /** Who holds each timeslot of the meeting now ("" when free), in time order. */
    private java.util.List<String> slotHolders(String root) throws Exception {
        // Reads the summary as JSON and collects each meeting's classmemberid in array order.
        org.json.JSONArray meetings = new JSONObject(summaryOf(root)).getJSONArray("meetings");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < meetings.length(); i++) {
            out.add(meetings.getJSONObject(i).getString("classmemberid"));
        }
        return out;
    }
}
