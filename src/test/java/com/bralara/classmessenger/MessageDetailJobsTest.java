/*
 * Drives one message's detail screen end to end under Robolectric, as the teacher or as a parent.
 * Each test seeds messages through teacherSends or Backend.call, opens the screen with openDetail
 * and presses one of its buttons. It then follows the next screen, dialog or started intent.
 * Receipt tests check counts and names, resend and delete check the message logs, share checks the
 * chooser intent, and the block tests check that the backend then refuses new messages with "no
 * valid recipients".
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.ReadReceiptDetailActivity;
import com.bralara.classmessenger.ui.ReadReceiptSummaryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs on one message's detail screen: receipts, recipients, resend, share, delete, block. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailJobsTest extends MessageScreens {

    // ------------------------------------------------------------ receipts and recipients

    @Test
    public void teacherSeesReadReceipts() throws Exception {
        String other = secondParent();
        String msgid = teacherSends("Picture day", parent + "," + other);
        // Only the first parent is marked read, so the summary should show two sent, one read and
        // one unread.
        Backend.call("updateMessageReadStatus", "msgid", msgid, "classmemberid", parent, "readmsg", "1");
        Activity detail = openDetail("t");
        // On the teacher's view the toButton opens read receipts; on a parent's view, as in
        // parentSeesTheRecipients, the same button fills in the recipient names.
        assertEquals("Show Read Receipts", ((TextView) view(detail, "toButton")).getText().toString());
        click(detail, "toButton");
        Activity summary = Host.follow();
        assertTrue(summary.getClass().getSimpleName(), summary instanceof ReadReceiptSummaryActivity);
        // The counts trace to the setup: 2 sent (parent and the second parent), 1 read (parent,
        // marked above) and 1 unread (the other).
        Backend.waitFor(() -> Host.texts(summary).contains("2\nSent\n1\nRead\n1\nUnread"));
        ListView rows = (ListView) view(summary, "messageOptions");
        // Position 1 is taken as the Read row, so the next screen must list Pat Parent, who was
        // marked read, and must not list Kim Parent.
        rows.performItemClick(null, 1, 1);
        Activity read = Host.follow();
        assertTrue(read.getClass().getSimpleName(), read instanceof ReadReceiptDetailActivity);
        Backend.waitFor(() -> Host.texts(read).contains("Pat Parent"));
        assertTrue(!Host.texts(read).contains("Kim Parent"));
    }

    @Test
    public void parentSeesTheRecipients() throws Exception {
        String other = secondParent();
        teacherSends("Class photo", parent + "," + other);
        Activity detail = openDetail("p");
        click(detail, "toButton");
        TextView names = (TextView) view(detail, "textRecipients");
        // The names load asynchronously, so the wait covers one name and the other is then checked
        // directly.
        Backend.waitFor(() -> names.getText().toString().contains("Kim Parent"));
        assertTrue(names.getText().toString().contains("Pat Parent"));
    }

    // ------------------------------------------------------------ resend, share, delete

    @Test
    public void teacherResendsMessage() throws Exception {
        teacherSends("Library books due", parent);
        Activity detail = openDetail("t");
        // On the teacher's view the send button reads RESEND and leads to the member picker.
        assertEquals("RESEND", ((TextView) view(detail, "sendButton")).getText().toString());
        click(detail, "sendButton");
        Activity picker = Host.follow();
        assertTrue(picker.getClass().getSimpleName(), picker instanceof MembersPickerActivity);
        Backend.waitFor(() -> ((ListView) view(picker, "listView")).getAdapter() != null);
        // Sending with nobody picked must raise the recipients dialog before anything goes out.
        click(picker, "sendButton");
        assertTrue(dialogText().contains("Please choose your recipients :)"));
        click(picker, "selectParentsRL");
        click(picker, "sendButton");
        // The original and the resent copy both carry the same body, so checking index 0 holds
        // whatever order the log uses.
        Backend.waitFor(() -> log(parent).length() == 2);
        assertEquals("Library books due", log(parent).getJSONObject(0).getString("msgbody"));
    }

    @Test
    public void shareOpensTheChooser() throws Exception {
        teacherSends("Concert at 6pm", parent);
        Activity detail = openDetail("p");
        click(detail, "shareButton");
        // Sharing opens no screen of the app; the started intent comes from the application shadow
        // and must be a chooser wrapping ACTION_SEND with the body as text.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Concert at 6pm", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void parentDeletesMessage() throws Exception {
        String msgid = teacherSends("Old news", parent);
        Activity detail = openDetail("p");
        click(detail, "buttonDelete");
        Backend.waitFor(detail::isFinishing);
        // The detail screen returns RESULT_OK with the deleted message's id, so the screen that
        // opened it can drop that row.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals(msgid, shadowOf(detail).getResultIntent().getStringExtra("com.bralara.classmessenger.message_id"));
        // The parent's log empties while the teacher still has the sent copy, so the delete
        // touched only the parent's side.
        assertEquals(0, log(parent).length());
        assertEquals(1, log(teacher).length());
    }

    // ------------------------------------------------------------ blocking

    @Test
    public void parentBlocksTheThread() throws Exception {
        String msgid = teacherSends("Fundraiser update", parent);
        Activity detail = openDetail("p");
        // dropTop takes the top choice of the block button, the thread block;
        // parentBlocksTheSender takes the bottom one, and the dialog text tells them apart.
        dropTop(detail, "buttonBlock");
        assertTrue(dialogText().contains("This will prevent additional messages in this thread"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Backend.waitFor(detail::isFinishing);
        // A reply in the blocked thread is refused, yet a new thread to the same parent still
        // arrives, so this block covers only the one thread.
        JSONObject again = Backend.call("replyToGeneralMessage", "msgid", msgid, "senderid", teacher,
                "recipientids", parent, "msgbody", "More news", "attachments", "");
        assertEquals("no valid recipients", again.getString("error"));
        teacherSends("A new thread", parent);
        assertTrue(has(log(parent), "msgbody", "A new thread"));
    }

    @Test
    public void parentBlocksTheSender() throws Exception {
        teacherSends("Fundraiser update", parent);
        Activity detail = openDetail("p");
        dropBottom(detail, "buttonBlock");
        assertTrue(dialogText().contains("This will prevent this user from sending additional messages"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        Backend.waitFor(detail::isFinishing);
        // After the sender block even a brand new thread from the teacher is refused, unlike the
        // thread block above.
        JSONObject again = Backend.call("sendGeneralMessage", "msgtype", "1", "senderid", teacher,
                "recipientids", parent, "msgbody", "A new thread", "attachments", "");
        assertEquals("no valid recipients", again.getString("error"));
    }
}
