/*
 * Runs the app as a single Robolectric test, driven by the start.do and start.png system
 * properties. Each step acts on the activity that Host.follow() returns at that moment. settle()
 * runs after the launch and after every step, so replies and newly started screens are in place
 * before the next step looks for views. Labels given to click() are matched against a showing
 * dialog before the activity's ids and rows.
 */
package com.bralara.classmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start, not a test: starts the backend stand-in on 127.0.0.1, launches the manifest's launcher
 * under Robolectric, does what -Dstart.do asks (steps split by ';': "id=text" types into a field a
 * person can type into, an EditText or a date picker (yyyy-mm-dd), "click id-or-label" taps a dialog
 * button, a view or a list row showing the label), then prints the texts of the screen it lands on and
 * saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + Backend.start());
        Host.newProcess();
        Activity top = Host.launch();
        settle();
        // With no property the default "" still splits into one empty step. Once trimmed it
        // neither starts with "click " nor contains "=", so it only follows and settles.
        String steps = System.getProperty("start.do", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            // The current activity is read again before every step, because the previous step may
            // have opened or finished a screen.
            top = Host.follow();
            if (step.startsWith("click ")) {
                // substring(6) drops the six characters of "click ", leaving the id or label.
                click(top, step.substring(6).trim());
            } else if (step.contains("=")) {
                // Only the first '=' splits the step, so "note=a=b" types "a=b" into note. Spaces
                // after the '=' are kept.
                int eq = step.indexOf('=');
                View field = find(top, step.substring(0, eq).trim());
                String value = step.substring(eq + 1);
                if (field instanceof DatePicker) {
                    // The date is read as year-month-day and the month is lowered by one, because
                    // DatePicker counts months from zero. So "-03-" becomes month 2.
                    String[] date = value.split("-");
                    ((DatePicker) field).updateDate(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                } else if (field instanceof EditText) {
                    ((EditText) field).setText(value);
                } else {
                    // A found view that is neither a DatePicker nor an EditText, such as a Button,
                    // stops the run instead of being skipped.
                    throw new IllegalArgumentException("can't type into " + field.getClass().getSimpleName() + " " + step.substring(0, eq).trim());
                }
            }
            // Without this, a click's network reply or new activity might not exist yet when the
            // next step searches for its view.
            settle();
        }
        top = Host.follow();
        System.out.println("== " + top.getClass().getSimpleName() + " ==");
        System.out.print(Host.texts(top));
        // the tests run in the build folder, target/
        File png = new File(System.getProperty("start.png", "start.png")).getAbsoluteFile();
        Host.screenshot(top, png);
        System.out.println("screenshot: " + png);
    }

    /** Lets the app's requests come back and its screens start. */
    private static void settle() throws InterruptedException {
        // There are 30 rounds of 50 ms, about 1.5 s in all. Each round runs the main looper's
        // queued work and then sleeps, which gives other threads time to post their results back.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Host.follow();
            Thread.sleep(50);
        }
    }

    private static void click(Activity top, String what) {
        // The latest dialog may already be dismissed, so both branches below also check
        // isShowing().
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            // The buttons are tried in this fixed order and the first whose text equals the label
            // exactly is clicked. A missing button returns null and is skipped.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && what.contentEquals(button.getText())) {
                    button.performClick();
                    return;
                }
            }
        }
        // Rows inside a showing dialog, such as a list dialog, are matched before anything on the
        // activity itself.
        if (dialog != null && dialog.isShowing() && tapRow(dialog.getWindow().getDecorView(), what)) {
            return;
        }
        // Row labels are searched only when the text is not an id of a view on this screen. An
        // existing id therefore beats a row that shows the same text.
        int id = top.getResources().getIdentifier(what, "id", top.getPackageName());
        if ((id == 0 || top.findViewById(id) == null) && tapRow(top.getWindow().getDecorView(), what)) {
            return;
        }
        // Reached when no dialog button or row matched. find() throws if the text is not a view id
        // either.
        find(top, what).performClick();
    }

    /** Taps the first list row under the view that shows the text. */
    private static boolean tapRow(View view, String text) {
        // An AdapterView's children are only the rows currently laid out. A child's adapter
        // position is therefore the first visible position plus its child index: with first
        // visible 4, child 2 is position 6.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (shows(list.getChildAt(i), text)) {
                    int position = list.getFirstVisiblePosition() + i;
                    list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                    return true;
                }
            }
        } else if (view instanceof ViewGroup && view.isShown()) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Searches the view and its descendants depth first for a TextView whose text equals the label
     * exactly. Case and whitespace must match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static View find(Activity top, String name) {
        // getIdentifier returns 0 for a name the app has no id for, and findViewById returns null
        // for an id not on this screen. Both cases end in the exception below, which names the
        // screen.
        int id = top.getResources().getIdentifier(name, "id", top.getPackageName());
        View view = id == 0 ? null : top.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on " + top.getClass().getSimpleName());
        }
        return view;
    }
}
