/*
 * Tests the member screens: the member list, pending approvals, adding and editing members,
 * leaving and removing, invitations and blocking. Each test creates its users, class and members
 * through Backend.call under a per-test tag prefix. It then signs in on LoginActivity through
 * openClass and drives the screens by resource-name ids. Outcomes are checked by re-reading the
 * class's member rows through find. dialogText and answer read and click the latest AlertDialog,
 * and save waits until the screen either finishes or shows a settled dialog. Every backend-driven
 * step is followed by a Backend.waitFor, because the screens load and save asynchronously.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.ClassMember;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.ClassMenuActivity;
import com.bralara.classmessenger.ui.MemberInfoActivity;
import com.bralara.classmessenger.ui.MembersPendingApprovalActivity;
import com.bralara.classmessenger.ui.ReInviteMessage;
import com.bralara.classmessenger.ui.MembersActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Member jobs through the app's own screens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

    /**
     * Static, so it keeps counting across the test methods run in the same class loader. Appending
     * it keeps tags distinct even when two nanoTime values share their last six digits.
     */
    private static int seq;
    /**
     * Prefix for every username and email this test makes, so accounts from different tests never
     * collide.
     */
    private String tag;

    @Before
    public void setUp() throws Exception {
        // The backend and a fresh app process are set up before each test. For example, nanoTime
        // ending in 123456 with seq 2 gives the tag "m1234562", since the parts are joined as
        // strings.
        Backend.start();
        Host.newProcess();
        tag = "m" + System.nanoTime() % 1000000 + (seq++);
    }

    // ------------------------------------------------------------ set-up through Backend.call

    private String user(String name) throws Exception {
        // The password "pw" is the one openClass types at sign-in, and the returned userid is what
        // createClass and join take.
        return Backend.call("registerUser", "username", tag + name, "password", "pw",
                "email", tag + name + "@example.com", "birthdate", "1980-01-01").getString("userid");
    }

    private JSONObject createClass(String teacherid, String mode) throws Exception {
        // The class is created with the given registration mode; the teachername given here is the
        // name the teacher's row later shows in the member list.
        JSONObject c = Backend.call("createClass", "teacherid", teacherid, "classname", "Class " + tag,
                "teachername", "Ms Teach", "registrationmode", mode);
        return c;
    }

    private JSONObject join(String classid, String userid, String name, String type, String student) throws Exception {
        return Backend.call("joinClass", "classid", classid, "userid", userid, "membername", name,
                "membertype", type, "studentname", student, "notification", "1", "email", tag + name.replace(" ", "") + "@example.com");
    }

    /** The member of the class (active or pending) whose field has the value, as the stand-in holds it; null if none. */
    private static JSONObject find(String classid, String field, String value) throws Exception {
        // includepending and includeteachers are both "1", so pending joins and the teacher's own
        // row are searched too. The scan returns the first match, and the tests read a null result
        // as proof that a member was deleted.
        JSONArray all = Backend.call("getAllMembersForClass", "classid", classid, "includepending", "1",
                "includeteachers", "1").getJSONArray("list");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString(field).equals(value)) return all.getJSONObject(i);
        }
        return null;
    }

    private static JSONObject member(String classid, String cmid) throws Exception {
        return find(classid, "classmemberid", cmid);
    }

    private static JSONObject byName(String classid, String fullname) throws Exception {
        return find(classid, "fullname", fullname);
    }

    // ------------------------------------------------------------ the app's screens

    /** Launches the app, signs in on LoginActivity and opens the only class's message log. */
    private Activity openClass(String name) throws Exception {
        // The launch screen may come before LoginActivity; its skip button is used to get past it.
        Activity top = Host.launch();
        if (!(top instanceof LoginActivity)) {
            click(top, "skipButton");
            top = Host.follow();
        }
        type(top, "txtUserName", tag + name);
        type(top, "txtPassword", "pw");
        click(top, "signinButton");
        // The wait holds until the class list has rows, so the tap below has a target.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity
                && ((ListView) view(Host.follow(), "listView")).getCount() > 0);
        top = Host.follow();
        ListView list = (ListView) view(top, "listView");
        // Taps the last row before any footers. Count 2 with one footer gives position 0.
        list.performItemClick(null, list.getCount() - list.getFooterViewsCount() - 1, 0);
        // The wait also needs the current class member to be set, since blockAndUnblockAMember
        // reads it right after.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity
                && ApplicationController.getCurClassMember() != null);
        return Host.follow();
    }

    /** The texts of each row of a list, as its adapter draws them. */
    private static String rows(ListView list) {
        // Each row is built through getView with no view to reuse, so rows off screen are read as
        // well as the visible ones.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), out);
        }
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Skips whole subtrees that aren't VISIBLE, both GONE and INVISIBLE. Buttons are left out
        // even though they are TextViews, so the result holds only labels and values, one per
        // line.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && !(v instanceof android.widget.Button)) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    private static View view(Activity a, String id) {
        // Ids are resolved by resource name at run time; a missing view fails with the id and the
        // screen's class name.
        View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
        if (v == null) throw new AssertionError("no view " + id + " on " + a.getClass().getSimpleName());
        return v;
    }

    private static void click(Activity a, String id) {
        // performClick works on hidden views too, so the isShown check makes a click on a hidden
        // control fail the test.
        assertTrue(id + " is shown", view(a, id).isShown());
        view(a, id).performClick();
    }

    private static void type(Activity a, String id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /** The open dialog's message, or the text of the view it shows (HelpUtils.showToast). */
    private static String dialogText() {
        // Returns "" when no dialog is showing, which lets waits poll it. The latest dialog is
        // cast to AlertDialog, so another dialog type would throw.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return "";
        CharSequence message = shadowOf(d).getMessage();
        // When the dialog has no message, the text comes from its decor view instead, which covers
        // dialogs that show a custom view.
        if (message != null && message.length() > 0) return message.toString();
        StringBuilder out = new StringBuilder();
        collect(d.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    /** Clicks the open dialog's button with the label. */
    private static void answer(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the positive and negative buttons are searched. The main looper is idled after the
        // click so that the button's handler has run before the test goes on.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (d.getButton(which) != null && label.contentEquals(d.getButton(which).getText())) {
                d.getButton(which).performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + label + " in: " + dialogText());
    }

    /** Signs in, opens the class and taps the members button of its message log. */
    private Activity members(String name) throws Exception {
        return members(openClass(name));
    }

    /** Taps the members button of the screen and waits for the member list. */
    private static Activity members(Activity from) throws Exception {
        click(from, "membersButton");
        Activity members = Host.follow();
        assertTrue(members.getClass().getSimpleName(), members instanceof MembersActivity);
        // A null adapter means the member list hasn't loaded yet.
        Backend.waitFor(() -> ((ListView) view(members, "listView")).getAdapter() != null);
        return members;
    }

    /** Taps the row of the member with that name on the members screen and returns the screen opened. */
    private static Activity tap(Activity members, String fullname) {
        ListView list = (ListView) view(members, "listView");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches rows on the ClassMember fullname, not on the drawn text; the first matching
            // row is tapped.
            if (((ClassMember) list.getAdapter().getItem(i)).fullname.equals(fullname)) {
                list.performItemClick(null, i, 0);
                return Host.follow();
            }
        }
        throw new AssertionError("no row " + fullname);
    }

    /** Swipes the member's row sideways on the members screen, then taps the remove button it shows. */
    private static void swipe(Activity members, String fullname) {
        ListView list = (ListView) view(members, "listView");
        int position = 0;
        while (!((ClassMember) list.getAdapter().getItem(position)).fullname.equals(fullname)) position++;
        // The row is scrolled into view and the looper idled, so the child index below is position
        // minus the first visible position.
        list.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The swipe starts 10 px inside the row's left edge at its mid-height and runs right by
        // 80% of the list width. A 400 px list ends 320 px further right.
        float x = at[0] + 10, y = at[1] + row.getHeight() / 2f, to = x + list.getWidth() * 0.8f;
        long now = android.os.SystemClock.uptimeMillis();
        // Sends down, move and up events 50 ms apart. The one-second idle lets the swipe finish
        // before the row's child is looked up again for its remove button.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View remove = list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.removeButton);
        assertTrue("remove button shown", remove.isShown());
        remove.performClick();
    }

    private static void select(Activity a, String spinner, int position) {
        ((Spinner) view(a, spinner)).setSelection(position);
        // Idled so that the spinner's selection listener has run before the next step reads the
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void save(Activity a) throws Exception {
        click(a, "btnSave");
        // A dialog whose text ends in "..." is treated as still in progress and waited past; any
        // other text, or the screen finishing, ends the wait.
        Backend.waitFor(() -> a.isFinishing() || dialogText().length() > 0 && !dialogText().endsWith("..."));
    }

    // ------------------------------------------------------------ the member list

    @Test
    public void teacherSeesAllMembers() throws Exception {
        String t = user("t");
        String p = user("p");
        // The class list must show the teacher, the joined parent with a "Student:" line for the
        // parent's student, and the student member added without an account.
        String classid = createClass(t, "2").getString("classid");
        join(classid, p, "Pat Parent", "3", "Sam");
        Backend.call("addMember", "classid", classid, "membername", "Sam Student", "membertype", "4", "notification", "8");

        Activity members = members("t");
        String texts = rows((ListView) view(members, "listView"));
        assertTrue(texts, texts.contains("Ms Teach") && texts.contains("Pat Parent") && texts.contains("Student: Sam")
                && texts.contains("Sam Student"));
    }

    // ------------------------------------------------------------ pending approvals

    @Test
    public void approveAndDeclinePendingMembers() throws Exception {
        String t = user("t");
        // With registration mode "1", both joins wait for approval, and the list shows a pending
        // count of 2.
        String classid = createClass(t, "1").getString("classid");
        String q = join(classid, user("q"), "Quinn", "3", "Kim").getString("classmemberid");
        String r = join(classid, user("r"), "Robin", "3", "Lee").getString("classmemberid");

        Activity members = members("t");
        assertTrue(Host.texts(members), Host.texts(members).contains("Pending Approval: 2"));
        click(members, "linearLayout_approval");
        Activity pending = Host.follow();
        assertTrue(pending instanceof MembersPendingApprovalActivity);
        // onCreate drew the list from the extra; onResume's reload replaces it
        Backend.waitForRequests();
        ListView list = (ListView) view(pending, "listView");

        // Approving the first row sets its status to "0" and leaves one row in the reloaded list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.selectMark).performClick();
        Backend.waitFor(() -> member(classid, q).getString("status").equals("0") && list.getAdapter().getCount() == 1);

        list.getAdapter().getView(0, null, list).findViewById(R.id.unselectMark).performClick();
        assertEquals("Decline this member?", dialogText());
        // Cancelling the decline leaves the second member's status at "3". Confirming it deletes
        // the member, and the screen then finishes.
        answer("Cancel");
        assertEquals("3", member(classid, r).getString("status"));
        list.getAdapter().getView(0, null, list).findViewById(R.id.unselectMark).performClick();
        answer("Ok");
        Backend.waitFor(pending::isFinishing);
        assertEquals(null, member(classid, r));
    }

    // ------------------------------------------------------------ adding a member

    @Test
    public void addParentAndVolunteer() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        join(classid, user("p"), "Pat Parent", "3", "Sam");

        Activity members = members("t");
        // The add button first shows an info dialog; Ok then opens an empty MemberInfoActivity.
        click(members, "addButton");
        assertTrue(dialogText().startsWith("There's no need to provide member information."));
        answer("Ok");
        Activity info = Host.follow();
        assertTrue(info instanceof MemberInfoActivity);
        // Role position 1 is stored as membertype "3", and the name, student and email typed here
        // all read back from the saved row.
        select(info, "spinner_role", 1);
        type(info, "txtContactName", "Paula Post");
        type(info, "txtStudentName", "Tim");
        ((Switch) view(info, "switch_email")).setChecked(true);
        type(info, "txt_email", "paula@example.com");
        save(info);
        JSONObject paula = byName(classid, "Paula Post");
        assertEquals("3", paula.getString("membertype"));
        assertEquals("Tim", paula.getString("studentname"));
        assertEquals("paula@example.com", paula.getString("email"));

        click(members, "addButton");
        answer("Ok");
        Activity info2 = Host.follow();
        // Role position 4 with privilege position 1 saves as type 1, subtype 5 and permissions 0.
        // With no email switched on, the app warns that notifications are off before it saves.
        select(info2, "spinner_role", 4);
        select(info2, "spinner_privilege", 1);
        type(info2, "txtContactName", "Val Volunteer");
        click(info2, "btnSave");
        assertEquals("FYI: All notifications are turned off.", dialogText());
        answer("Ok");
        Backend.waitFor(info2::isFinishing);
        JSONObject val = byName(classid, "Val Volunteer");
        assertEquals("1/5/0", val.getString("membertype") + "/" + val.getString("membersubtype") + "/" + val.getString("permissions"));
    }

    @Test
    public void addChecksNameStudentAndEmail() throws Exception {
        String t = user("t");
        String classid = createClass(t, "0").getString("classid");
        Backend.call("addMember", "classid", classid, "membername", "Sam Student", "membertype", "4", "notification", "8");

        Activity members = members("t");
        click(members, "addButton");
        Activity info = Host.follow();
        // The three checks fire in this order: name, then student name (asked for at role position
        // 1), then email format. The last assertion shows that nothing was saved.
        click(info, "btnSave");
        assertEquals("Please enter a name.", dialogText());
        answer("OK");
        type(info, "txtContactName", "Paula Post");
        select(info, "spinner_role", 1);
        click(info, "btnSave");
        assertEquals("Please enter student name.", dialogText());
        answer("OK");
        type(info, "txtStudentName", "Tim");
        ((Switch) view(info, "switch_email")).setChecked(true);
        type(info, "txt_email", "paula-at-example");
        click(info, "btnSave");
        assertEquals("Please enter a valid email address.", dialogText());
        assertEquals(null, byName(classid, "Paula Post"));
    }

    // ------------------------------------------------------------ a member's entry

    @Test
    public void teacherEditsAParent() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        String pat = join(classid, user("p"), "Pat Parent", "3", "Sam").getString("classmemberid");

        // Editing an existing member writes the new name and student name to that member's row and
        // closes the screen.
        Activity info = tap(members("t"), "Pat Parent");
        type(info, "txtContactName", "Patricia Parent");
        type(info, "txtStudentName", "Samuel");
        save(info);
        assertTrue(info.isFinishing());
        assertEquals("Patricia Parent/Samuel", member(classid, pat).getString("fullname") + "/" + member(classid, pat).getString("studentname"));
    }

    /** For a parent, the members button opens the parent's own entry, not the member list. */
    @Test
    public void parentEditsOwnEntryAndDndForAllClasses() throws Exception {
        String p = user("p");
        // The parent is in two classes, so the DND question can be answered for both, and Yes
        // writes dndManual true to the member rows in both.
        String other = createClass(user("t2"), "2").getString("classid");
        String first = join(other, p, "Pat Parent", "3", "Ann").getString("classmemberid");
        String classid = createClass(user("t"), "2").getString("classid");
        String pat = join(classid, p, "Pat Parent", "3", "Sam").getString("classmemberid");

        click(openClass("p"), "membersButton");
        Activity info = Host.follow();
        assertTrue(info instanceof MemberInfoActivity);
        assertEquals("Pat Parent", ((TextView) view(info, "txtContactName")).getText().toString());
        ((Switch) view(info, "switchDndManual")).setChecked(true);
        save(info);
        assertEquals("Would you like to apply these Do Not Disturb changes to all your existing Classes?", dialogText());
        answer("Yes");
        Backend.waitFor(info::isFinishing);
        assertTrue(member(classid, pat).getString("dnd_settings").contains("\"dndManual\":true"));
        assertTrue(member(other, first).getString("dnd_settings").contains("\"dndManual\":true"));
    }

    @Test
    public void ownProfileChecksDndTimesAndFullAuthority() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        join(classid, user("p"), "Pat Parent", "3", "Sam");

        Activity info = tap(members("t"), "Ms Teach");
        // Lowering the teacher's own privilege is refused and the spinner goes back to position 0.
        // A scheduled DND with no start or end time blocks the save and keeps the screen open.
        select(info, "spinner_privilege", 1);
        assertEquals("There must be one person with Full Authority in every class", dialogText());
        answer("OK");
        assertEquals(0, ((Spinner) view(info, "spinner_privilege")).getSelectedItemPosition());
        ((Switch) view(info, "switchDndScheduled")).setChecked(true);
        click(info, "btnSave");
        assertEquals("Enter Do Not Disturb start and end time.", dialogText());
        assertTrue(!info.isFinishing());
    }

    // ------------------------------------------------------------ removing a member

    @Test
    public void teacherRemovesAMember() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        join(classid, user("p"), "Pat Parent", "3", "Sam");
        String sam = Backend.call("addMember", "classid", classid, "membername", "Sam Student", "membertype", "4",
                "notification", "8").getString("classmemberid");

        // Here the member list is reached from the class menu, after the menu's requests are done.
        click(openClass("t"), "menuButton");
        Activity menu = Host.follow();
        assertTrue(menu instanceof ClassMenuActivity);
        Backend.waitForRequests();
        Activity members = members(menu);
        // Swiping the teacher's own row warns that the whole class would be deleted, and NO keeps
        // it. Removing the student drops the list from 3 rows to 2, and the teacher's row stays.
        swipe(members, "Ms Teach");
        assertEquals("Warning: All members of the class will be removed and the class deleted", dialogText());
        answer("NO");
        swipe(members, "Sam Student");
        assertEquals("Are you sure you want to remove this member from the class?", dialogText());
        answer("YES");
        ListView list = (ListView) view(members, "listView");
        Backend.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(null, member(classid, sam));
        assertTrue(byName(classid, "Ms Teach") != null);
    }

    @Test
    public void parentLeavesTheClass() throws Exception {
        String p = user("p");
        // The parent also joins a second class. After confirming, the app returns to the class
        // list, and the member row in this class is gone.
        join(createClass(user("t2"), "2").getString("classid"), p, "Pat Parent", "3", "Ann");
        String classid = createClass(user("t"), "2").getString("classid");
        String pat = join(classid, p, "Pat Parent", "3", "Sam").getString("classmemberid");

        click(openClass("p"), "membersButton");
        Activity info = Host.follow();
        click(info, "btnDelete");
        assertEquals("Are you sure you want to remove yourself from the class?", dialogText());
        answer("Ok");
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity);
        assertEquals(null, member(classid, pat));
    }

    // ------------------------------------------------------------ invitations

    @Test
    public void resendInvitation() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        String pat = join(classid, user("p"), "Pat Parent", "3", "Sam").getString("classmemberid");

        Activity info = tap(members("t"), "Pat Parent");
        click(info, "btnResendInvite");
        Activity invite = Host.follow();
        assertTrue(invite instanceof ReInviteMessage);
        type(invite, "messageContent", "Please join us, Pat.");
        click(invite, "sendButton");
        Backend.waitFor(invite::isFinishing);
        // invitationSentTo returns the invitation text that the server recorded for that member.
        assertEquals("Please join us, Pat.", Backend.server().invitationSentTo(pat));
    }

    @Test
    public void invitationNeedsAnAddressAndAText() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        join(classid, user("p"), "Pat Parent", "3", "Sam");
        Backend.call("addMember", "classid", classid, "membername", "Sam Student", "membertype", "4", "notification", "8");

        Activity members = members("t");
        Activity sam = tap(members, "Sam Student");
        // A member with no email can't be invited; btnCancel closes that entry before the parent's
        // entry is opened.
        click(sam, "btnResendInvite");
        assertEquals("An invitation cannot be sent unless an email address is provided", dialogText());
        answer("OK");
        click(sam, "btnCancel");

        click(tap(members, "Pat Parent"), "btnResendInvite");
        Activity invite = Host.follow();
        // A single space counts as an empty message, so the send is refused and the screen stays
        // open.
        type(invite, "messageContent", " ");
        click(invite, "sendButton");
        assertEquals("Please enter a message", dialogText());
        assertTrue(!invite.isFinishing());
    }

    // ------------------------------------------------------------ blocking

    @Test
    public void blockAndUnblockAMember() throws Exception {
        String t = user("t");
        String classid = createClass(t, "2").getString("classid");
        String pat = join(classid, user("p"), "Pat Parent", "3", "Sam").getString("classmemberid");

        Activity members = members("t");
        // The signed-in teacher's own member id; the block list is stored on that row.
        String me = ApplicationController.getCurClassMember().classmemberid;
        Activity info = tap(members, "Pat Parent");
        ((Switch) view(info, "switchBlockMember")).setChecked(true);
        save(info);
        Backend.waitFor(info::isFinishing);
        // Blocking one member stores exactly that member's id in blockedmembers, and unblocking
        // leaves it empty.
        assertEquals(pat, member(classid, me).getString("blockedmembers"));

        Activity again = tap(members, "Pat Parent");
        assertTrue(((Switch) view(again, "switchBlockMember")).isChecked());
        ((Switch) view(again, "switchBlockMember")).setChecked(false);
        save(again);
        Backend.waitFor(again::isFinishing);
        assertEquals("", member(classid, me).getString("blockedmembers"));
    }
}
