/*
 * Robolectric tests that drive three kinds of action message through the app's screens: donation
 * requests, volunteer sign-ups and order forms. In each test the teacher composes the request and
 * sends it to the whole class, then parents sign in and answer it, and each step's effect is
 * checked against the summary JSON the backend returns for the root message. Screens follow one
 * another by a fixed rhythm: a tap that starts a screen is followed by next(), and a screen that
 * finishes is handed back with back(child, parent) before the parent is used again. Races between
 * parents are staged by calling the backend directly between a parent's choice and the send. Each
 * test ends with a response being withdrawn and the summary counts dropping back.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Donation, volunteer and order-form requests: created by the teacher, answered by the parents, summed up and followed up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class ActionJobsTest extends ActionSteps {

    @Test
    public void donation() throws Exception {
        // Signing in opens the class's message log, and compose returns the editor for the chosen
        // message type.
        Activity create = compose(signIn(teacher), "Donations");
        type(create, R.id.textMessageContent, "Bring supplies");
        ListView options = create.findViewById(R.id.messageOptions);
        // Picking this option row opens the item editor, which next() then starts.
        clickRow(options, 1);
        Activity items = next();
        ListView itemList = items.findViewById(R.id.listView);
        View item = row(itemList, 1);
        ((TextView) item.findViewById(R.id.editTextItem)).setText("Glue");
        ((TextView) item.findViewById(R.id.editTextQuantity)).setText("3");
        ((android.widget.Switch) item.findViewById(R.id.switchStopAtGoal)).setChecked(true);
        // The action button at position 2 adds another item, and after idle() the same position
        // holds its editable fields, which take the name Paper.
        row(itemList, 2).findViewById(R.id.actionButton).performClick();
        idle();
        ((TextView) row(itemList, 2).findViewById(R.id.editTextItem)).setText("Paper");
        click(items, R.id.saveButton);
        // The save is refused while the second item has no quantity, and the dialog must be
        // dismissed before the quantity 5 is entered and saved again.
        assertEquals("Quantity required for item 2 if stop at goal is enabled.", alert());
        dialogButton("OK");
        ((TextView) row(itemList, 2).findViewById(R.id.editTextQuantity)).setText("5");
        click(items, R.id.saveButton);
        // The item editor has finished, and its result must reach the request editor before that
        // editor's save will carry the items.
        back(items, create);
        click(create, R.id.saveButton);
        sendToAll(next());
        // All later summary and message checks look up the request by this root id, taken from the
        // teacher's log.
        String root = rootOf("Bring supplies");

        // parent one gives 2 of the 3 glue sticks
        Activity select = donateSelect(signIn(parent1), "Bring supplies", "2");
        Activity comment = next();
        type(comment, R.id.editTextMessageContent, "Two from us");
        click(comment, R.id.sendButton);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // The items array follows the item order: 2 of the 3 glue given and nothing yet for paper.
        assertEquals("{\"items\":[{\"q\":2},{\"q\":0}],\"custom\":[]}", summaryOf(root));

        // parent two asks for 2 of the 1 left, then takes 1; meanwhile parent one raises theirs to 3
        select = donateSelect(signIn(parent2), "Bring supplies", "2");
        // After parent one's 2, only 1 glue is left, so a request for 2 is rejected before
        // anything is sent.
        assertEquals("Glue: the quantity donated exceeds the quantity required.", alert());
        dialogButton("OK");
        ((TextView) row(select.findViewById(R.id.listViewOrderForm), 1).findViewById(R.id.editTextQuantity)).setText("1");
        click(select, R.id.saveButton);
        comment = next();
        // Parent one raises their answer to 3 through the backend while parent two's comment
        // screen is still open. Glue then has 3 of 3 given, so parent two's 1 would make 4.
        Backend.call("respondToDonateAction", "msgid", root, "senderid", p1cm, "msgbody", "Three", "items", "{\"items\":[{\"q\":\"3\"},{}],\"custom\":[]}");
        click(comment, R.id.sendButton);
        // The send's outcome only arrives later, so the test waits for an alert to appear before
        // reading it.
        Backend.waitFor(() -> !alert().isEmpty());
        assertEquals("The quantity of one of the items you donated exceeded the quantity required for that item.", alert());

        // parent one withdraws their three
        Activity own = openAction(signIn(parent1), "Three");
        click(own, R.id.sendButton);
        // Withdrawing takes two taps on the response screen: the send button, then the
        // delete-response button.
        click(own, R.id.buttonDeleteResponse);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // With parent one's 3 gone and parent two's send rejected, both counts are back to 0.
        assertEquals("{\"items\":[{\"q\":0},{\"q\":0}],\"custom\":[]}", summaryOf(root));

        // the teacher's summary shows the glue given and the paper still needed
        Activity summary = openAction(signIn(teacher), "Bring supplies");
        assertTrue(summary instanceof com.bralara.classmessenger.ui.ex_donate.ExActionDonateSummaryActivity);
        // The screen text is passed as the failure message, so a failed assertion shows what the
        // summary actually held.
        assertTrue(texts(summary), texts(summary).contains("Glue\nDonated:\n0\nStill Needed:\n3\nPaper\nDonated:\n0\nStill Needed:\n5\nNone\nResponded\n2\nNot Responded"));

        // and cancels the request: items, edit (after the warning), cancel
        ListView rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "See Items"));
        Activity display = next();
        click(display, R.id.sendButton);
        assertTrue(alert().startsWith("WARNING: editing this Donation Request cancels any responses"));
        // The label here is "Ok", not "OK". dialogButton compares labels exactly, so a different
        // case would not find the button.
        dialogButton("Ok");
        back(display, summary);
        // The summary opens the editor only once the item display's result has been handed back to
        // it.
        Activity editor = next();
        clickText(editor.getWindow().getDecorView(), "Cancel this Donation Request");
        back(editor, summary);
        // Cancelling closes the summary, and the test waits for that before reading the status of
        // the teacher's copy.
        Backend.waitFor(summary::isFinishing);
        assertEquals("2", message(root, tcm).getString("status"));

        // a parent opening it now is told so
        ListView threads = signIn(parent2).findViewById(R.id.messagelistView);
        Backend.waitFor(() -> threads.getAdapter().getCount() > 0);
        // Each test has a class of its own, so the log holds one thread, at position 0.
        clickRow(threads, 0);
        ListView thread = next().findViewById(R.id.messagelistView);
        clickRow(thread, rowWith(thread, "Bring supplies"));
        assertEquals("This Donation Request has been cancelled.", alert());
    }

    @Test
    public void volunteer() throws Exception {
        Activity create = compose(signIn(teacher), "Volunteer");
        type(create, R.id.textMessageContent, "Helpers wanted");
        clickRow(create.findViewById(R.id.messageOptions), 1);
        Activity positions = next();
        // Each new position is added from the last row of the positions list, however many
        // positions exist already.
        Activity position = newPosition(positions, "Chaperone");
        click(position, R.id.saveButton);
        // The stop-at-goal switch starts on, so a position saved without a quantity is refused.
        assertEquals("If 'Stop once your goal is met' is on, you need to enter a quantity.", alert());
        dialogButton("OK");
        type(position, R.id.editTextQuantity, "1");
        click(position, R.id.saveButton);
        back(position, positions);
        position = newPosition(positions, "Cleanup");
        ((android.widget.Switch) position.findViewById(R.id.switchStopAtGoal)).setChecked(false);
        click(position, R.id.saveButton);
        back(position, positions);
        click(positions, R.id.saveButton);
        back(positions, create);
        click(create, R.id.saveButton);
        sendToAll(next());
        String root = rootOf("Helpers wanted");

        // parent two picks the chaperone place, but parent one takes it before the reply is sent
        Activity reply = openAction(signIn(parent2), "Helpers wanted");
        click(reply, R.id.textViewCompleteActionDetail);
        Activity select = next();
        ListView choices = select.findViewById(R.id.listViewOrderForm);
        row(choices, 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(select, R.id.saveButton);
        Activity comment = next();
        // Parent one takes the single chaperone place through the backend before parent two's
        // reply is sent.
        Backend.call("respondToVolunteerAction", "msgid", root, "senderid", p1cm, "msgbody", "Me", "items", "{\"items\":[{\"q\":\"1\"},{}]}");
        click(comment, R.id.sendButton);
        Backend.waitFor(() -> !alert().isEmpty());
        assertEquals("One of the volunteer positions you selected is already filled.", alert());
        dialogButton("OK");
        // so parent two helps clean up instead
        click(comment, R.id.textViewOrderFormItems);
        select = next();
        choices = select.findViewById(R.id.listViewOrderForm);
        row(choices, 2).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        click(select, R.id.saveButton);
        back(select, comment);
        type(comment, R.id.editTextMessageContent, "Cleaning up");
        click(comment, R.id.sendButton);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // One chaperone from parent one and one cleanup helper from parent two.
        assertEquals("{\"items\":[{\"q\":1},{\"q\":1}]}", summaryOf(root));

        Activity summary = openAction(signIn(teacher), "Helpers wanted");
        assertTrue(summary instanceof com.bralara.classmessenger.ui.ex_volunteer.ExActionVolunteerSummaryActivity);
        assertTrue(texts(summary), texts(summary).contains("Volunteered:\n1\nChaperone\nPosition(s) Filled\nVolunteered:\n1\nCleanup\n2\nResponded"));

        // who cleans up, and their response
        ListView rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "Cleanup"));
        Activity detail = next();
        ListView who = detail.findViewById(R.id.listViewMembers);
        // The member list fills in asynchronously, so the test waits until parent two's name
        // appears.
        Backend.waitFor(() -> textOf(who).contains("Parent Two"));
        clickRow(who, rowWith(who, "Parent Two"));
        Activity response = next();
        assertTrue(texts(response), texts(response).contains("From:  Parent Two\nCleaning up\n") && texts(response).contains("Cleanup"));

        // parent two withdraws
        Activity own = openAction(signIn(parent2), "Cleaning up");
        click(own, R.id.sendButton);
        click(own, R.id.buttonDeleteResponse);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // Only the cleanup count drops, because parent one's chaperone place is untouched.
        assertEquals("{\"items\":[{\"q\":1},{\"q\":0}]}", summaryOf(root));
    }

    @Test
    public void orderForm() throws Exception {
        Activity create = compose(signIn(teacher), "Order Form");
        type(create, R.id.textMessageContent, "Class shirts");
        clickRow(create.findViewById(R.id.messageOptions), 1);
        Activity items = next();
        ((android.widget.Switch) items.findViewById(R.id.switchMembersCreate)).setChecked(true);
        ListView list = items.findViewById(R.id.listView);
        View item = row(list, 1);
        ((TextView) item.findViewById(R.id.editTextItem)).setText("T-shirt");
        ((android.widget.Switch) item.findViewById(R.id.switchDisplayPrice)).setChecked(true);
        click(items, R.id.saveButton);
        // With price display on, saving an item without a price is refused, and the number in the
        // alert is the item's position.
        assertEquals("Please enter a price for order form item 1", alert());
        dialogButton("OK");
        ((TextView) row(list, 1).findViewById(R.id.editTextPrice)).setText("10");
        click(items, R.id.saveButton);
        back(items, create);
        click(create, R.id.saveButton);
        sendToAll(next());
        String root = rootOf("Class shirts");
        assertEquals("{\"allowuseritems\":\"on\"}", message(root, tcm).getString("actionsettings"));

        // parent one orders two shirts
        Activity reply = openAction(signIn(parent1), "Class shirts");
        click(reply, R.id.textViewCompleteActionDetail);
        Activity select = next();
        ListView choices = select.findViewById(R.id.listViewOrderForm);
        row(choices, 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        ((TextView) row(choices, 1).findViewById(R.id.editTextQuantity)).setText("2");
        click(select, R.id.saveButton);
        Activity comment = next();
        type(comment, R.id.editTextMessageContent, "Size M");
        click(comment, R.id.sendButton);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // Order-form summaries count under the key c, here the 2 shirts ordered.
        assertEquals("{\"items\":[{\"c\":2}],\"custom\":[]}", summaryOf(root));

        Activity summary = openAction(signIn(teacher), "Class shirts");
        assertTrue(summary instanceof com.bralara.classmessenger.ui.ex_orderform.ExActionOrderFormSummaryActivity);
        assertTrue(texts(summary), texts(summary).contains("$10\nT-shirt\n2\n1\nResponded\n1\nNot Responded"));

        // who responded, and what parent one ordered
        ListView rows = summary.findViewById(R.id.listViewSurveySummary);
        clickRow(rows, rowWith(rows, "Responded"));
        Activity responded = next();
        ListView who = responded.findViewById(R.id.listViewMembers);
        Backend.waitFor(() -> textOf(who).contains("Parent One"));
        clickRow(who, rowWith(who, "Parent One"));
        Activity order = next();
        assertTrue(texts(order), texts(order).contains("From:  Parent One\nSize M\n$10\nT-shirt\nQuantity:\n2\n"));

        // the teacher turns the reminders off (RSVP stays)
        clickRow(rows, rowWith(rows, "RSVP"));
        Activity rsvp = next();
        ((android.widget.Switch) rsvp.findViewById(R.id.switchReminder)).setChecked(false);
        click(rsvp, R.id.saveButton);
        back(rsvp, summary);
        // The save reaches the backend asynchronously, so the test waits on the reminder frequency
        // before checking the reminder time.
        Backend.waitFor(() -> "0".equals(message(root, tcm).getString("remindfreq")));
        assertEquals("", message(root, tcm).getString("remindtime"));

        // parent one withdraws the order
        Activity own = openAction(signIn(parent1), "Size M");
        click(own, R.id.sendButton);
        click(own, R.id.buttonDeleteResponse);
        assertTrue(next() instanceof com.bralara.classmessenger.ui.MessageActivity);
        // The withdrawn order brings the shirt count back to 0.
        assertEquals("{\"items\":[{\"c\":0}],\"custom\":[]}", summaryOf(root));
    }

    /** In the positions editor: opens a new position and names it. */
    private Activity newPosition(Activity positions, String title) throws Exception {
        ListView list = positions.findViewById(R.id.listView);
        // The last adapter position holds the button that starts a new position, and it opens the
        // position editor.
        row(list, list.getAdapter().getCount() - 1).findViewById(R.id.actionButton).performClick();
        Activity position = next();
        type(position, R.id.editTextTitle, title);
        return position;
    }

    /** As a member: opens the request, picks the first item with the quantity and saves the choice. */
    private Activity donateSelect(Activity log, String body, String quantity) throws Exception {
        Activity reply = openAction(log, body);
        click(reply, R.id.textViewCompleteActionDetail);
        Activity select = next();
        ListView choices = select.findViewById(R.id.listViewOrderForm);
        // Position 1 is the first item row here, the same index used when the teacher created the
        // items.
        row(choices, 1).findViewById(R.id.checkboxSelectItem).performClick();
        idle();
        ((TextView) row(choices, 1).findViewById(R.id.editTextQuantity)).setText(quantity);
        click(select, R.id.saveButton);
        // The selection screen is returned, not the comment screen, so a caller can answer an
        // alert and correct the quantity before calling next() itself.
        return select;
    }
}
