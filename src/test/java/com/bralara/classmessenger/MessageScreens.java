/*
 * Gives the Robolectric message tests a shared fixture and a set of screen steps. setUp starts
 * Backend, begins a new Host process, registers a teacher and a parent under a per-run tag,
 * creates a class and joins the parent. It keeps the returned member ids in fields that later
 * steps read. Backend.call helpers seed messages or read back logs, events and unread counts. The
 * screen helpers find views by resource name, click, type, tap with real touch events and read the
 * latest dialog through ShadowDialog. openDetail and composeAndPick both start with openClass and
 * carry on from the message log it opens.
 */
package com.bralara.classmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MessageDetailActivity;
import com.bralara.classmessenger.ui.MessageGeneralActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;


/**
 * The class the message jobs are tried in: a teacher's class with one parent, both of whom may write
 * (set up on the stand-in), and the steps a person takes on the app's screens.
 */
abstract class MessageScreens {

    /**
     * Static, so it keeps counting across every test instance in the JVM; it is appended to the
     * tag so two set-ups with the same nanosecond remainder still get distinct names.
     */
    static int seq;
    /**
     * Prefix for every username, email and class name this test creates, so runs against the same
     * Backend do not collide.
     */
    String tag;
    String classid;
    /**
     * Class member id from createClass, not the user id; message calls take member ids, while
     * teacherUser keeps the user id for user-level calls such as unread.
     */
    String teacher;
    String teacherUser;
    String parent;
    String parentUser;

    /** A teacher's class with one parent; both may write (parent messaging on). */
    @Before
    public void setUp() throws Exception {
        // Backend is started before any Backend.call below, and Host.newProcess is called before
        // any screen is launched.
        Backend.start();
        Host.newProcess();
        // String concatenation, not addition: a remainder of 123456 with seq 0 gives "d1234560",
        // and seq then moves on to 1.
        tag = "d" + System.nanoTime() % 1000000 + (seq++);
        // Registers the username tag + "t" with password "pw"; openClass later signs in with the
        // same tag + name and password.
        String t = user("t");
        teacherUser = t;
        String p = user("p");
        parentUser = p;
        // The reply carries both the new classid and the teacher's own classmemberid, which is
        // distinct from the userid t.
        JSONObject c = Backend.call("createClass", "teacherid", t, "classname", "Class " + tag,
                "teachername", "Ms Teach", "classproperties", "1");
        classid = c.getString("classid");
        teacher = c.getString("classmemberid");
        // Membertype "3" is the value used for every parent this class creates, here and in
        // secondParent.
        parent = Backend.call("joinClass", "classid", classid, "userid", p, "membername", "Pat Parent",
                "membertype", "3", "studentname", "Sam", "notification", "1").getString("classmemberid");
    }

    /** Set-up: a second parent joins the class. */
    String secondParent() throws Exception {
        // Registers a fresh user under the name "k" and joins it with the same settings as the
        // first parent; only the new member id is returned.
        return Backend.call("joinClass", "classid", classid, "userid", user("k"), "membername", "Kim Parent",
                "membertype", "3", "studentname", "Lee", "notification", "1").getString("classmemberid");
    }

    String user(String name) throws Exception {
        // The email is built from the same tagged name, so it is unique whenever the username is.
        return Backend.call("registerUser", "username", tag + name, "password", "pw",
                "email", tag + name + "@example.com", "birthdate", "1980-01-01").getString("userid");
    }

    static JSONArray log(String cmid) throws Exception {
        // Reads the member's messages with msgtype "0" and returns the reply's "list" array; a
        // reply without it throws JSONException.
        return Backend.call("getAllMessagesForClassMemberByType", "classmemberid", cmid, "msgtype", "0").getJSONArray("list");
    }

    // ------------------------------------------------------------ the app's screens

    /** Launches the app, skips the intro, signs in on LoginActivity and opens the class's message log. */
    Activity openClass(String name) throws Exception {
        // Host.launch may land on the intro page, whose skip button leads to LoginActivity; when
        // login is already on top the skip is not done.
        Activity top = Host.launch();
        if (!(top instanceof LoginActivity)) {
            click(top, "skipButton");
            top = Host.follow();
        }
        type(top, "txtUserName", tag + name);
        type(top, "txtPassword", "pw");
        click(top, "signinButton");
        // Host.follow is called in each check so the condition sees whichever activity is on top
        // now, and the wait ends only once the class list has at least one row.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity
                && ((ListView) view(Host.follow(), "listView")).getCount() > 0);
        top = Host.follow();
        ListView list = (ListView) view(top, "listView");
        // Picks the last row that is not a footer: a count of 3 with 1 footer gives position 1.
        list.performItemClick(null, list.getCount() - list.getFooterViewsCount() - 1, 0);
        // Waits for ApplicationController to hold both the current member and its messages, which
        // later steps and screens read.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity
                && ApplicationController.getCurClassMember() != null
                && ApplicationController.getCurClassMessages() != null);
        return Host.follow();
    }

    static View view(Activity a, String id) {
        // Resolves the id by name so helpers can take strings; an unknown name resolves to 0,
        // findViewById then yields null, and the AssertionError names the id and the screen.
        View v = a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
        if (v == null) throw new AssertionError("no view " + id + " on " + a.getClass().getSimpleName());
        return v;
    }

    static void click(Activity a, String id) {
        view(a, id).performClick();
    }

    static void type(Activity a, String id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    /** The open dialog's message, or its text views' texts. */
    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so a dialog that is not showing counts as
        // none and gives "".
        if (d == null || !d.isShowing()) return "";
        StringBuilder out = new StringBuilder();
        // An AlertDialog's message comes first, then every TextView text in its window, each
        // preceded by '|'.
        if (d instanceof AlertDialog && shadowOf((AlertDialog) d).getMessage() != null) {
            out.append(shadowOf((AlertDialog) d).getMessage());
        }
        texts(d.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void texts(View v, StringBuilder out) {
        // Depth-first, parent before children; buttons and edit fields are TextViews too, so their
        // labels and contents are included.
        if (v instanceof TextView) out.append('|').append(((TextView) v).getText());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** Taps the row of the open switcher dialog with this label. */
    static void pickType(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Expects a ListView as the first child of the dialog's custom frame; any other layout
        // fails with a cast or null error.
        ListView list = (ListView) ((ViewGroup) d.findViewById(android.R.id.custom)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row through the adapter instead of reading attached children, so rows
            // not laid out on screen are matched too.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder t = new StringBuilder();
            texts(row, t);
            // Substring match on the joined texts; the first row containing the label wins and is
            // clicked with its position as both position and id.
            if (t.toString().contains(label)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Set-up: the teacher's message to the given members (the stand-in's send endpoint). */
    String teacherSends(String body, String recipients) throws Exception {
        // Sent as msgtype "1" with no attachments, straight through Backend rather than the
        // screens; returns the new msgid.
        return Backend.call("sendGeneralMessage", "msgtype", "1", "senderid", teacher, "recipientids", recipients,
                "msgbody", body, "attachments", "").getString("msgid");
    }

    /** Signs in, opens the class, its first thread and that thread's first message. */
    Activity openDetail(String name) throws Exception {
        Activity log = openClass(name);
        ListView threads = (ListView) view(log, "messagelistView");
        // Position 0 opens the first thread of the log, then the first message of that thread.
        threads.performItemClick(null, 0, 0);
        Backend.waitFor(() -> Host.follow() instanceof MessageGeneralActivity);
        ListView thread = (ListView) view(Host.follow(), "generalMsglistView");
        thread.performItemClick(null, 0, 0);
        Backend.waitFor(() -> Host.follow() instanceof MessageDetailActivity);
        Activity detail = Host.follow();
        // Waits until ApplicationController.progress is null or no longer showing before returning
        // the detail screen.
        Backend.waitFor(() -> ApplicationController.progress == null || !ApplicationController.progress.isShowing());
        return detail;
    }

    /** A finger's tap on a view. */
    static void tap(View v) {
        // Both events share the down time t, and the up comes 40 ms after the down.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 2, 2, 0);
        // The point (2,2) is in the view's own coordinates, so it lands inside any view at least 3
        // pixels wide and tall.
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        // Idling the main looper runs any click handlers the touch posted before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The upper choice of a drop button (Reply / Block thread). */
    static void dropTop(Activity a, String id) {
        // The drop button's first child is its button row, and that row's first child is the upper
        // choice.
        tap(((ViewGroup) ((ViewGroup) view(a, id)).getChildAt(0)).getChildAt(0));
    }

    /** Opens a drop button with its arrow and taps the lower choice (Reply all / Block member). */
    static void dropBottom(Activity a, String id) {
        ViewGroup drop = (ViewGroup) view(a, id);
        // Child 1 of the button row is the arrow; the 400 ms idle lets delayed work posted by the
        // arrow run before the lower choice in the drop's second child is tapped.
        tap(((ViewGroup) drop.getChildAt(0)).getChildAt(1));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        tap(((ViewGroup) drop.getChildAt(1)).getChildAt(0));
    }

    /** Whether an alert with this message was shown. */
    static boolean shown(String message) {
        // Searches every dialog shown during the test, including dismissed ones; String.valueOf
        // turns a null message into "null", so dialogs without a message are skipped without
        // error.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(message)) return true;
        }
        return false;
    }

    /**
     * Which is an AlertDialog button constant such as BUTTON_POSITIVE; the looper is idled so the
     * button's handler runs.
     */
    static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in, opens the class and a composer of the type with the body, and saves it: the picker. */
    Activity composeAndPick(String name, String kind, String body) throws Exception {
        Activity log = openClass(name);
        // The new-message button opens the type switcher dialog that pickType reads.
        click(log, "newmsgButton");
        pickType(kind);
        Activity compose = Host.follow();
        type(compose, "messageContent", body);
        click(compose, "saveButton");
        Activity picker = Host.follow();
        // The picker's list gets its adapter only after its data arrives, so this waits for that
        // before returning.
        Backend.waitFor(() -> ((ListView) view(picker, "listView")).getAdapter() != null);
        return picker;
    }

    static JSONArray events(String cmid) throws Exception {
        // Returns the member's message events from the reply's "list" array.
        return Backend.call("getAllMsgEventsForClassMember", "classmemberid", cmid).getJSONArray("list");
    }

    static boolean has(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // optString gives "" for a missing key, so an entry without the key matches only an
            // empty value.
            if (list.getJSONObject(i).optString(key).equals(value)) return true;
        }
        return false;
    }

    int unread(String userid) throws Exception {
        // Reads only the first class in the user's list, which is the one class setUp creates.
        JSONArray cls = Backend.call("getAllClassesForUser", "userid", userid).getJSONArray("list");
        return cls.getJSONObject(0).getInt("unreadmsgs");
    }
}
