package com.bralara.classmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import com.bralara.classmessenger.ui.IntroPageActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Test helper of the legacy-action, Scholastic and push job tests: a class with a teacher and a
 * parent made on the stand-in, signing in through the login screen, and a finger's taps and swipes
 * on lists and dialogs.
 */
final class JobSteps {

    private static int seq;

    /** Names and ids of one test's class: teacher, parent, classid, teacherCm, parentCm. */
    String teacher, parent, classid, teacherCm, parentCm;

    private JobSteps() {
    }

    /** Starts the stand-in and makes a class of a new teacher that a new parent has joined. */
    static JobSteps classWithParent() throws Exception {
        Backend.start();
        Host.newProcess();
        JobSteps s = new JobSteps();
        String tag = "j" + (System.nanoTime() % 100000000) + "x" + (seq++);
        s.teacher = "t" + tag;
        s.parent = "p" + tag;
        JSONObject t = Backend.call("registerUser", "username", s.teacher, "password", "pw", "email", s.teacher + "@mail.test",
                "birthdate", "1980-01-01");
        JSONObject c = Backend.call("createClass", "teacherid", t.getString("userid"), "classname", "Room " + tag,
                "teachername", "Ms T", "registrationmode", "2");
        s.classid = c.getString("classid");
        s.teacherCm = c.getString("classmemberid");
        JSONObject p = Backend.call("registerUser", "username", s.parent, "password", "pw", "email", s.parent + "@mail.test",
                "birthdate", "1980-01-01");
        s.parentCm = Backend.call("joinClass", "classid", s.classid, "userid", p.getString("userid"), "membertype", "3",
                "membername", "Pat Parent", "studentname", "Kid", "notification", "10").getString("classmemberid");
        return s;
    }

    /** Signs in on LoginActivity and taps the class: its message log, once loaded. */
    Activity openClass(String user) throws Exception {
        Activity login = Host.launch();
        if (login instanceof IntroPageActivity) {
            login.findViewById(R.id.skipButton).performClick();
            login = Host.follow();
        }
        ((EditText) login.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("pw");
        login.findViewById(R.id.signinButton).performClick();
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity
                && ((ListView) Host.follow().findViewById(R.id.listView)).getAdapter() != null
                && ((ListView) Host.follow().findViewById(R.id.listView)).getAdapter().getCount() > 0);
        ListView classes = (ListView) Host.follow().findViewById(R.id.listView);
        shadowOf(classes).performItemClick(classes.getCount() - classes.getFooterViewsCount() - 1);
        Activity log = Host.follow();
        Backend.waitFor(() -> ApplicationController.getCurClassMember() != null
                && classid.equals(ApplicationController.getCurClassMember().classid));
        waitLoaded();
        return log;
    }

    /** Waits until the screen's "Fetching Messages..." progress has gone. */
    static void waitLoaded() throws Exception {
        Backend.waitFor(() -> ApplicationController.progress == null || !ApplicationController.progress.isShowing());
    }

    /** Swipes the row sideways, as a finger would, and lets the slide finish. */
    static void swipe(ListView list, int position) throws Exception {
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float y = at[1] + row.getHeight() / 2f;
        float x = at[0] + 5;
        long t = SystemClock.uptimeMillis();
        float[] xs = {x, x + 40, x + list.getWidth() * 0.4f, x + list.getWidth() * 0.8f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 100, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** On the recipient picker, once its members have loaded: all of them, and send. */
    static void sendToAll(Activity picker) throws Exception {
        Backend.waitFor(() -> ((MembersPickerActivity) picker).customAdapter != null
                || ((MembersPickerActivity) picker).customAdapterTAV != null);
        picker.findViewById(R.id.selectAllRL).performClick();
        picker.findViewById(R.id.sendButton).performClick();
    }

    /** Taps a row of a list, once the list has it (lists fill when the server's answer comes). */
    static void tap(Activity on, int listId, int position) throws Exception {
        ListView list = (ListView) on.findViewById(listId);
        Backend.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        shadowOf(list).performItemClick(position);
    }

    /** Taps a row of the list in the open dialog. */
    static void tapInDialog(int position) {
        shadowOf(list(ShadowDialog.getLatestDialog().getWindow().getDecorView())).performItemClick(position);
    }

    /** The texts of the open dialog, or ""; the dialog is then closed, as its OK does. */
    static String alert() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) {
            return "";
        }
        String texts = Host.texts(Host.follow()).trim();
        d.dismiss();
        return texts;
    }

    /** Whether a text view of the screen itself (not of a dialog over it) shows the text. */
    static boolean shows(Activity screen, String text) {
        return shows(screen.getWindow().getDecorView(), text);
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first list in the view tree. */
    static ListView list(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = list(((ViewGroup) v).getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }
}
