package com.bralara.classmessenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.ui.auth.LoginActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Steps of the action-message job tests: a class of its own per test with a teacher and two parents
 * (set up on the stand-in), signing in on the app's login screen, and walking the app's screens.
 */
public abstract class ActionSteps {

    private static int seq;
    protected String teacher;
    protected String parent1;
    protected String parent2;
    protected String classid;
    protected String className;
    protected String tcm;
    protected String p1cm;
    protected String p2cm;
    protected final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Host.newProcess();
        int n = ++seq;
        String stamp = Long.toString(System.nanoTime(), 36);
        teacher = "teach" + stamp + n;
        parent1 = "pa" + stamp + n;
        parent2 = "pb" + stamp + n;
        String tid = Backend.call("registerUser", "username", teacher, "password", "pw", "email", teacher + "@x.example").getString("userid");
        JSONObject cls = Backend.call("createClass", "teacherid", tid, "classname", className = "Room " + n, "teachername", "Ms T", "classtype", "1");
        classid = cls.getString("classid");
        tcm = cls.getString("classmemberid");
        p1cm = join(parent1, "Parent One");
        p2cm = join(parent2, "Parent Two");
    }

    protected String join(String user, String name) throws Exception {
        String uid = Backend.call("registerUser", "username", user, "password", "pw", "email", user + "@x.example").getString("userid");
        return Backend.call("joinClass", "classid", classid, "userid", uid, "membername", name, "membertype", "3", "notification", "10")
                .getString("classmemberid");
    }

    // ------------------------------------------------------------------ navigation through the app

    /** Signs in on the app's login screen and opens the class from the class list: the message log. */
    protected Activity signIn(String user) throws Exception {
        // a user signed in before (by this test or an earlier one in the JVM) is signed out first
        CMUser.currentUser().logOut(Robolectric.buildActivity(Activity.class).get());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((TextView) login.findViewById(R.id.txtUserName)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText("pw");
        login.findViewById(R.id.signinButton).performClick();
        Activity classes = next();
        ListView list = classes.findViewById(R.id.listView);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0 && texts(classes).contains(className));
        clickRow(list, rowWith(list, className));
        Activity log = next();
        Backend.waitFor(() -> ApplicationController.getCurClassMember() != null);
        return log;
    }

    protected Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
            controllers.put(c.get(), c);
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the app to start a screen and starts it. */
    protected Activity next() throws Exception {
        while (true) {
            Backend.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent.getComponent() != null) {
                Activity a = launch(intent);
                // a screen that loads shows the app's progress dialog until its data is in
                Backend.waitFor(() -> ApplicationController.progress == null
                        || !ApplicationController.progress.isShowing());
                return a;
            }
            // an outside intent (a web page): nothing of this app to start
        }
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    protected void back(Activity child, Activity parent) {
        assertTrue(child.getClass().getSimpleName() + " finished; shows " + alert() + texts(child), child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    protected static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    protected static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    /** The row view of a list at an adapter position (headers included). */
    protected static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The position of the first row with a line of the text. */
    protected static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i);
            if (v != null && ("\n" + textOf(v)).contains("\n" + text + "\n")) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + textOf(list));
    }

    /** Presses the open dialog's button with the label. */
    protected static void dialogButton(String label) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && label.contentEquals(b.getText())) {
                b.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /** The open alert's text (its message, or the text view the app puts in it), or "". */
    protected static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()) {
            CharSequence m = shadowOf((AlertDialog) d).getMessage();
            return m != null && m.length() > 0 ? m.toString() : firstText(d.getWindow().getDecorView());
        }
        return "";
    }

    protected static String texts(Activity a) {
        return Host.texts(a);
    }

    /** Opens the "new message" type switcher of the log and picks a type. */
    protected Activity compose(Activity log, String typeName) throws Exception {
        click(log, R.id.newmsgButton);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView types = findList(d.getWindow().getDecorView());
        clickRow(types, rowWith(types, typeName));
        return next();
    }

    protected static String firstText(View v) {
        if (v instanceof TextView && !(v instanceof Button) && v.isShown() && ((TextView) v).getText().length() > 0) {
            return ((TextView) v).getText().toString();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                String t = firstText(((ViewGroup) v).getChildAt(i));
                if (!t.isEmpty()) {
                    return t;
                }
            }
        }
        return "";
    }

    /** Taps the shown view with the text. */
    protected static void clickText(View v, String text) {
        View found = withText(v, text);
        if (found == null) {
            throw new AssertionError("no " + text + " in " + textOf(v));
        }
        found.performClick();
        idle();
    }

    protected static View withText(View v, String text) {
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    protected static String textOf(View v) {
        StringBuilder b = new StringBuilder();
        collect(v, b);
        return b.toString();
    }

    protected static void collect(View v, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), b);
            }
        }
    }

    // ------------------------------------------------------------------ action steps

    /** Picks the whole class in the recipients picker and sends; returns the message log the app opens. */
    protected Activity sendToAll(Activity picker) throws Exception {
        Backend.waitFor(() -> texts(picker).contains("Parent Two"));
        click(picker, R.id.selectAllRL);
        click(picker, R.id.sendButton);
        return next();
    }

    /** The screen comes back to the front, as when the one above it closes. */
    protected void resume(Activity a) {
        controllers.get(a).pause().resume();
        idle();
    }

    /** The message bodies the member's log holds on the stand-in. */
    protected String logOf(String cm) throws Exception {
        return Backend.call("getAllMessagesForClassMemberByType", "classmemberid", cm, "msgtype", "0").getJSONArray("list").toString();
    }

    /** The id of the root of the thread whose message body is the text, from the stand-in's log of the teacher. */
    protected String rootOf(String body) throws Exception {
        org.json.JSONArray list = Backend.call("getAllMessagesForClassMemberByType", "classmemberid", tcm, "msgtype", "0").getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            if (body.equals(list.getJSONObject(i).optString("msgbody"))) {
                return list.getJSONObject(i).getString("rootmsgid");
            }
        }
        throw new AssertionError("no message " + body + " in " + list);
    }

    /** The message as the member's copy on the stand-in, with its action data. */
    protected JSONObject message(String msgid, String cm) throws Exception {
        return Backend.call("getMessageWithId", "msgid", msgid, "classmemberid", cm);
    }

    /** The action's summary as the stand-in computes it now. */
    protected String summaryOf(String msgid) throws Exception {
        return message(msgid, tcm).getJSONObject("action").getString("summary");
    }

    /** Opens the action thread of the log and taps its request (the text): the reply screen (or the owner's summary). */
    protected Activity openAction(Activity log, String body) throws Exception {
        // each test has a class of its own, so its log holds this one thread
        ListView threads = log.findViewById(R.id.messagelistView);
        Backend.waitFor(() -> threads.getAdapter().getCount() > 0);
        clickRow(threads, 0);
        Activity thread = next();
        if (!(thread instanceof com.bralara.classmessenger.ui.ActionMessageActivity)) {
            return thread;
        }
        ListView msgs = thread.findViewById(R.id.messagelistView);
        clickRow(msgs, rowWith(msgs, body));
        return next();
    }

    /** The text fields with the id in a list's rows, top to bottom. */
    protected static java.util.List<TextView> fields(ListView list, int id) {
        java.util.List<TextView> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = row(list, i);
            if (v != null && v.findViewById(id) != null) {
                out.add((TextView) v.findViewById(id));
            }
        }
        return out;
    }
}
