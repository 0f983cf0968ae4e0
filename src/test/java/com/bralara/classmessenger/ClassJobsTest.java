/*
 * Exercises the class list and class management screens end to end with Robolectric, against the
 * local server that Backend starts. It covers OnTrack rows, opening a class by its join status,
 * reminders, building and joining classes, leaving or deleting from the list, and class settings.
 * Each test starts a fresh app process, makes its users and classes with direct server calls, then
 * signs in through LoginActivity and drives the screens with clicks, swipes and dialog buttons.
 * The waits (next, Backend.waitFor, afterEachTask) run the main looper until a screen or server
 * answer arrives. The h1200dp qualifier gives a tall screen, which matters because row() reads
 * laid-out child views.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMClass;
import com.bralara.classmessenger.ui.AddClassActivity;
import com.bralara.classmessenger.ui.BuildClassActivity;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.ClassEditActivity;
import com.bralara.classmessenger.ui.ClassMenuActivity;
import com.bralara.classmessenger.ui.IntroPageActivity;
import com.bralara.classmessenger.ui.JoinClassActivity;
import com.bralara.classmessenger.ui.JoinClassApproveEndActivity;
import com.bralara.classmessenger.ui.JoinClassClosedActivity;
import com.bralara.classmessenger.ui.JoinClassDeclinedActivity;
import com.bralara.classmessenger.ui.JoinClassOpenActivity;
import com.bralara.classmessenger.ui.JoinClassReminderActivity;
import com.bralara.classmessenger.ui.JoinClassResultActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.NoStudentActivity;
import com.bralara.classmessenger.ui.PreAddClassActivity;
import com.bralara.classmessenger.ui.PreBuildJoinClassActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The class jobs from the class list on, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ClassJobsTest {

    /**
     * Shared by all tests in the JVM. Together with nanoTime it keeps usernames and tags distinct
     * on a server that other test classes also use.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    @Before
    public void freshProcess() throws Exception {
        // Started before the new process, so the server property the app reads already names this
        // server when the app comes up.
        Backend.start();
        Host.newProcess();
    }

    // ------------------------------------------------------------------ helpers

    /** Registers a user through the stand-in (set-up); adult unless the birth date says otherwise. */
    static JSONObject register(String who, String birthdate, String... more) throws Exception {
        // For example, who "teach" with counter 1 and nanoTime ending in 42817 gives
        // "teach1u42817". The password is always "pw", which signIn types.
        String name = who + SEQ.incrementAndGet() + "u" + (System.nanoTime() % 100000);
        String[] params = {"username", name, "password", "pw", "email", name + "@mail.example", "birthdate", birthdate};
        // The extra name=value pairs go after the fixed ones. A repeated key in more is sent twice
        // rather than replacing the first.
        String[] all = new String[params.length + more.length];
        System.arraycopy(params, 0, all, 0, params.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return Backend.call("registerUser", all);
    }

    static JSONObject adult(String who) throws Exception {
        return register(who, "1980-05-01");
    }

    /** Signs the user in through the app's LoginActivity and waits for the loaded class list. */
    static CMClassActivity login(JSONObject user) throws Exception {
        signIn(user);
        return classList();
    }

    /** Starts the app, skips the intro and signs the user in on its LoginActivity. */
    static void signIn(JSONObject user) throws Exception {
        Activity top = Host.launch();
        // The intro is shown only on some launches, so it is skipped only when it is on top.
        if (top instanceof IntroPageActivity) {
            top.findViewById(R.id.skipButton).performClick();
            top = Host.follow();
        }
        signIn((LoginActivity) top, user);
    }

    static void signIn(LoginActivity login, JSONObject user) throws Exception {
        ((TextView) login.findViewById(R.id.txtUserName)).setText(user.getString("username"));
        ((TextView) login.findViewById(R.id.txtPassword)).setText("pw");
        login.findViewById(R.id.signinButton).performClick();
    }

    /** Waits for the class list to load; returns it. */
    static CMClassActivity classList() throws Exception {
        // The screen alone is not enough: customAdapter is set only once the class list has loaded
        // from the server.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity && ((CMClassActivity) Host.follow()).customAdapter != null);
        return (CMClassActivity) Host.follow();
    }

    /** A class made through the stand-in for set-up: registrationmode 0 closed, 1 approval, 2 open. */
    static JSONObject newClass(JSONObject teacher, String name, String teachername, String mode) throws Exception {
        // classtype and classproperties are fixed here; only the registration mode varies between
        // tests.
        return Backend.call("createClass", "teacherid", teacher.getString("userid"), "classname", name,
                "teachername", teachername, "classtype", "1", "registrationmode", mode, "classproperties", "0");
    }

    static JSONObject joinAsParent(JSONObject user, JSONObject cls) throws Exception {
        // The answer includes the new membership's classmemberid, which the decline tests pass to
        // declineJoinClass.
        return Backend.call("joinClass", "classid", cls.getString("classid"), "userid", user.getString("userid"),
                "membertype", "3", "membersubtype", "", "permissions", "0", "membername", "Pat Parent",
                "studentname", "Kim", "notification", "10", "email", "");
    }

    static JSONArray classesOf(JSONObject user) throws Exception {
        // includepending "1" keeps memberships still awaiting approval in the answer. Backend.call
        // wraps an array answer as {"list": ...}, hence getJSONArray("list").
        return Backend.call("getAllClassesForUser", "userid", user.getString("userid"), "classtype", "255",
                "includepending", "1", "startindex", "0", "classcount", "70").getJSONArray("list");
    }

    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            // optString gives "" for a missing key, so rows without the key never match a
            // non-empty value. The first match wins; null means no row matched.
            if (value.equals(list.getJSONObject(i).optString(key))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    static void idle() {
        // Advancing the clock by 50 ms also runs tasks posted with a short delay, not only those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper one task at a time until the condition holds after one (10 s at most). */
    static void afterEachTask(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!condition.call()) {
            // Only an idle looper counts against the 10 s limit; it sleeps so replies from other
            // threads can post new tasks.
            if (looper.isIdle()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Thread.sleep(10);
            } else {
                looper.runOneTask();
            }
        }
    }

    static View row(ListView list, int position) {
        idle();
        // Children are indexed from the first visible row, so a row that is not laid out gives
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tapRow(ListView list, int position) {
        // The row's own view and adapter id are passed, as a real tap would pass them.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** Swipes the row sideways, as a finger would, and lets the slide-out animation finish. */
    static void swipe(ListView list, int position) {
        View row = row(list, position);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // The finger goes down at the row's vertical middle, 5 px in from its left edge.
        float y = at[1] + row.getHeight() / 2f;
        float x = at[0] + 5;
        long t = SystemClock.uptimeMillis();
        // The finger moves in growing steps, 100 ms apart. For a 400 px wide list it goes x, x+40,
        // x+160, x+320 before lifting.
        float[] xs = {x, x + 40, x + list.getWidth() * 0.4f, x + list.getWidth() * 0.8f};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 100, actions[i], xs[i], y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // One second of looper time lets the slide-out animation finish so the remove button is
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The titles of the list's rows, as scrolling through it shows them. */
    static String rows(ListView list) {
        idle();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Building each row with no convertView includes rows that are off-screen. Rows whose
            // layout has no title view are left out of the result.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (title != null) {
                out.append(title.getText()).append('|');
            }
        }
        return out.toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The texts of the open dialog, "" when none is open. */
    static String alertText() {
        AlertDialog d = dialog();
        // The latest dialog may already be dismissed; then "" is returned instead of the texts of
        // the screen underneath.
        return d != null && d.isShowing() ? Host.texts(Host.follow()).trim() : "";
    }

    static void press(int which) {
        dialog().getButton(which).performClick();
        // Idling runs the tasks the button's handler posted before the caller looks at the result.
        idle();
    }

    static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Class<T> type) throws Exception {
        try {
            // On timeout, the bare assertion is replaced by one naming the screen actually on top
            // and its texts.
            Backend.waitFor(() -> type.isInstance(Host.follow()));
        } catch (AssertionError e) {
            throw new AssertionError("not " + type.getSimpleName() + " but " + Host.follow().getClass().getSimpleName() + ": " + Host.texts(Host.follow()));
        }
        return (T) Host.follow();
    }

    /** From the age choice of "add a class" (adult) to the build or join tiles. */
    static PreBuildJoinClassActivity addScreens(PreAddClassActivity preAdd, boolean build) throws Exception {
        // The adult button leads to the add screen. For a minor the add button goes straight to
        // joining (see addClassAdultChoosesAgeMinorGoesToJoin).
        preAdd.findViewById(R.id.buttonAdultClass).performClick();
        AddClassActivity add = next(AddClassActivity.class);
        add.findViewById(build ? R.id.imageViewTeacherBuildClass : R.id.imageViewTeacherJoinClass).performClick();
        return next(PreBuildJoinClassActivity.class);
    }

    /** From the class list: open the class row, its menu, then the class photo to the settings. */
    static ClassEditActivity classSettings(CMClassActivity list, int position) throws Exception {
        tapRow(list.myListView, position);
        MessageActivity log = next(MessageActivity.class);
        // The menu needs the current class member, which the message screen loads after opening.
        Backend.waitFor(() -> ApplicationController.getCurClassMember() != null);
        log.findViewById(R.id.menuButton).performClick();
        ClassMenuActivity menu = next(ClassMenuActivity.class);
        // The menu reloads on opening; tapping the photo before that finishes would act on stale
        // data.
        Backend.waitForRequests();
        menu.findViewById(R.id.imageClassPhoto).performClick();
        return next(ClassEditActivity.class);
    }

    // ------------------------------------------------------------------ class list and OnTrack rows

    @Test
    public void classListShowsOnTrackRowsThenClasses() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject parent = adult("parent");
        JSONObject cls = newClass(teacher, "Room 5", "Ms Tree", "2");
        joinAsParent(parent, cls);
        // The OnTrack item is added straight into the server, since no API endpoint makes one.
        Backend.server().addOnTrack(parent.getString("userid"), "1", "Sam Reads");

        CMClassActivity list = login(parent);

        // The parent's OnTrack item is listed before the class.
        assertEquals("Sam Reads|Room 5|", rows(list.myListView));
    }

    @Test
    public void hideTryOnTrackRow() throws Exception {
        JSONObject teacher = adult("teach");
        newClass(teacher, "Room 6", "Mr Oak", "2");
        CMClassActivity list = login(teacher);
        // A user with no OnTrack item gets a "Try OnTrack" row first.
        assertEquals("Try OnTrack|Room 6|", rows(list.myListView));
        tapRow(list.myListView, 0);
        // With no OnTrack app installed, tapping the row opens the web page.
        assertEquals("http://www.ontrack.live/ontrackliveapp", shadowOf(list).getNextStartedActivity().getDataString());

        // Swiping reveals the row's remove button.
        swipe(list.myListView, 0);
        row(list.myListView, 0).findViewById(R.id.removeButton).performClick();

        assertEquals("Room 6|", rows(list.myListView));
        // A fresh process and launch show the removal was persisted, not just hidden on screen.
        freshProcess();
        Host.launch();
        assertEquals("Room 6|", rows(classList().myListView));
    }

    @Test
    public void openOnTrackItemOrTryRow() throws Exception {
        JSONObject parent = adult("parent");
        Backend.server().addOnTrack(parent.getString("userid"), "1", "Sam Reads");
        CMClassActivity list = login(parent);

        tapRow(list.myListView, 0);
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.ontrack.live/ontrackliveapp", page.getDataString());

        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.bralara.ontrack", "com.bralara.ontrack.Main")
                .addCategory(Intent.CATEGORY_LAUNCHER);
        // The entry is keyed on a MAIN/LAUNCHER intent limited to the OnTrack package. Once it
        // resolves, the same tap launches that package instead of the web page.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.bralara.ontrack"),
                resolveInfo(launch));
        tapRow(list.myListView, 0);
        assertEquals("com.bralara.ontrack", shadowOf(list).getNextStartedActivity().getComponent().getPackageName());
    }

    private static android.content.pm.ResolveInfo resolveInfo(Intent launch) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        // The package name is set on both the activity and its application info, copied from the
        // launch intent's component.
        info.activityInfo.packageName = launch.getComponent().getPackageName();
        info.activityInfo.name = launch.getComponent().getClassName();
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
        return info;
    }

    // ------------------------------------------------------------------ a class by its status

    @Test
    public void openClassByStatus() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject parent = adult("parent");
        // Mode 2 lets the parent in straight away, and mode 1 leaves the request pending.
        // Declining the third gives one class in each status.
        joinAsParent(parent, newClass(teacher, "Open Room", "Ms A", "2"));
        joinAsParent(parent, newClass(teacher, "Wait Room", "Ms B", "1"));
        JSONObject declined = joinAsParent(parent, newClass(teacher, "No Room", "Ms C", "1"));
        Backend.call("declineJoinClass", "classmemberid", declined.getString("classmemberid"));
        CMClassActivity list = login(parent);
        // Position 0 is "Try OnTrack", so classes start at position 1.
        assertEquals("Try OnTrack|Open Room|Wait Room|No Room|", rows(list.myListView));

        tapRow(list.myListView, 1);
        assertEquals("Open Room", ((TextView) next(MessageActivity.class).findViewById(R.id.textClassName)).getText().toString());
        tapRow(list.myListView, 2);
        // A pending class opens the reminder screen and a declined one opens the declined screen,
        // not the message log.
        next(JoinClassReminderActivity.class);
        tapRow(list.myListView, 3);
        next(JoinClassDeclinedActivity.class);
    }

    @Test
    public void remindTeacherAboutPendingRequest() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject parent = adult("parent");
        JSONObject cls = newClass(teacher, "Wait Room", "Ms B", "1");
        joinAsParent(parent, cls);
        CMClassActivity list = login(parent);

        tapRow(list.myListView, 1);
        JoinClassReminderActivity reminder = next(JoinClassReminderActivity.class);
        type(reminder, R.id.noteText, "Kim is in your class");
        reminder.findViewById(R.id.submitButton).performClick();

        Backend.waitFor(() -> alertText().contains("Message was successfully sent to the teacher."));
        // includepending is needed because the parent is still awaiting approval; the typed note
        // is stored on that member record.
        JSONObject me = find(Backend.call("getAllMembersForClass", "classid", cls.getString("classid"),
                "includepending", "1").getJSONArray("list"), "userid", parent.getString("userid"));
        assertEquals("Kim is in your class", me.getString("note"));
    }

    @Test
    public void removeDeclinedClass() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject parent = adult("parent");
        JSONObject declined = joinAsParent(parent, newClass(teacher, "No Room", "Ms C", "1"));
        Backend.call("declineJoinClass", "classmemberid", declined.getString("classmemberid"));
        CMClassActivity list = login(parent);

        tapRow(list.myListView, 1);
        JoinClassDeclinedActivity screen = next(JoinClassDeclinedActivity.class);
        screen.findViewById(R.id.buttonDelete).performClick();

        Backend.waitFor(screen::isFinishing);
        // Deleting the declined class removes it from the parent's memberships altogether.
        assertEquals(0, classesOf(parent).length());
    }

    // ------------------------------------------------------------------ adding and building a class

    @Test
    public void addClassAdultChoosesAgeMinorGoesToJoin() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject cls = newClass(teacher, "Room 7", "Ms D", "2");
        CMClassActivity list = login(teacher);
        list.findViewById(R.id.addButton).performClick();
        next(PreAddClassActivity.class);

        // Born in 2017, so this user is registered with the class's shortcode and joined to it
        // directly.
        JSONObject minor = register("kid", "2017-03-01", "shortcode", cls.getString("shortcode"));
        Backend.call("joinClass", "classid", cls.getString("classid"), "userid", minor.getString("userid"),
                "membertype", "4", "membername", "Kim", "shortcode", cls.getString("shortcode"), "notification", "10");
        // Logging out returns to LoginActivity in the same process; the minor's add button then
        // leads straight to JoinClassActivity.
        list.findViewById(R.id.logoutButton).performClick();
        signIn(next(LoginActivity.class), minor);
        list = classList();
        list.findViewById(R.id.addButton).performClick();
        next(JoinClassActivity.class);
    }

    @Test
    public void createClass() throws Exception {
        JSONObject teacher = adult("teach");
        signIn(teacher);
        PreBuildJoinClassActivity tiles = addScreens(next(PreAddClassActivity.class), true);
        tiles.findViewById(R.id.imageViewClass).performClick();
        BuildClassActivity build = next(BuildClassActivity.class);

        type(build, R.id.teacherText, "Ms Elm");
        build.findViewById(R.id.saveButton).performClick();
        // Saving without a class name is refused with a dialog; the teacher name alone is not
        // enough.
        assertTrue(alertText().startsWith("Please enter the name of this class\nOK"));
        press(AlertDialog.BUTTON_POSITIVE);

        type(build, R.id.classNameText, "Birch Room");
        ((Switch) build.findViewById(R.id.openRegControl)).setChecked(true);
        ((Switch) build.findViewById(R.id.switchParentMessaging)).setChecked(true);
        build.findViewById(R.id.checkBox).performClick();
        build.findViewById(R.id.saveButton).performClick();

        CMClassActivity list = next(CMClassActivity.class);
        // The list reloads after building, so the wait is for the new class's row and not just for
        // the screen.
        Backend.waitFor(() -> list.customAdapter != null && rows(list.myListView).contains("Birch Room"));
        JSONObject made = find(classesOf(teacher), "classname", "Birch Room");
        assertEquals("Ms Elm", made.getString("teachername"));
        // The server record reflects the switches: registrationmode 1 and classproperties 1. The
        // classic class tile gives classtype "1".
        assertEquals(1, made.getInt("registrationmode"));
        assertEquals(1, made.getInt("classproperties"));
        assertEquals("1", made.getString("classtype"));
    }

    @Test
    public void createStaffroom() throws Exception {
        JSONObject teacher = adult("teach");
        signIn(teacher);
        PreBuildJoinClassActivity tiles = addScreens(next(PreAddClassActivity.class), true);
        tiles.findViewById(R.id.imageViewStaffroom).performClick();
        BuildClassActivity build = next(BuildClassActivity.class);

        type(build, R.id.classNameText, "Staff Lounge");
        type(build, R.id.teacherText, "Principal Ash");
        build.findViewById(R.id.checkBox).performClick();
        build.findViewById(R.id.saveButton).performClick();

        next(CMClassActivity.class);
        JSONObject made = find(classesOf(teacher), "classname", "Staff Lounge");
        // The staffroom tile gives classtype "2". With no switch touched, registrationmode is 0.
        assertEquals("2", made.getString("classtype"));
        assertEquals(0, made.getInt("registrationmode"));
    }

    // ------------------------------------------------------------------ finding and joining a class

    /** On the join form: parent role with the student's name, then Join. */
    static JoinClassApproveEndActivity joinAsParentOnForm(JoinClassOpenActivity form) throws Exception {
        ((Spinner) form.findViewById(R.id.spinner_role)).setSelection(1);
        ((Switch) form.findViewById(R.id.pushNotificationControl)).setChecked(true);
        // Runs the tasks posted by the spinner and switch changes before the name fields are
        // filled.
        idle();
        type(form, R.id.txtYourName, "Pat Parent");
        type(form, R.id.txtStudentName, "Kim");
        form.findViewById(R.id.submitButton).performClick();
        return next(JoinClassApproveEndActivity.class);
    }

    @Test
    public void findClassByCodeNameTeacherAndJoin() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject open = newClass(teacher, "Maple Room", "Ms Quill", "2");
        // names unique in the stand-in, which the other test classes share
        String tag = "q" + SEQ.incrementAndGet() + "z" + (System.nanoTime() % 100000);
        newClass(teacher, "Cedar Room " + tag, "Mr Inkwell" + tag, "1");
        JSONObject parent = adult("parent");
        signIn(parent);
        PreBuildJoinClassActivity tiles = addScreens(next(PreAddClassActivity.class), false);
        tiles.findViewById(R.id.imageViewClass).performClick();
        JoinClassActivity search = next(JoinClassActivity.class);

        // The name tab with an unmatched name shows an error on the same screen instead of opening
        // results.
        search.findViewById(R.id.btn2).performClick();
        type(search, R.id.class_name, "Nowhere " + tag);
        search.findViewById(R.id.search2Button).performClick();
        Backend.waitFor(() -> ((TextView) search.findViewById(R.id.errormsg)).getText().toString()
                .contains("Sorry. We can't find any Classes that match your search."));

        search.findViewById(R.id.btn1).performClick();
        // Searching by code finds exactly the open class, which is then the first result row.
        type(search, R.id.clsscodeField, open.getString("shortcode"));
        search.findViewById(R.id.search1Button).performClick();
        JoinClassResultActivity found = next(JoinClassResultActivity.class);
        tapRow((ListView) found.findViewById(R.id.listView), 0);
        JoinClassApproveEndActivity end = joinAsParentOnForm(next(JoinClassOpenActivity.class));
        assertTrue(Host.texts(end).contains("Your request to join this Class has been sent to the Teacher for approval."));
        // The open class's membership is recorded with status "0".
        assertEquals("0", find(classesOf(parent), "classname", "Maple Room").getString("status"));

        // The name is typed before switching tabs and still counts. Lower case "cedar room"
        // finding "Cedar Room" shows the search ignores case.
        type(search, R.id.class_name, "cedar room " + tag);
        search.findViewById(R.id.btn2).performClick();
        search.findViewById(R.id.search2Button).performClick();
        found = next(JoinClassResultActivity.class);
        tapRow((ListView) found.findViewById(R.id.listView), 0);
        joinAsParentOnForm(next(JoinClassOpenActivity.class));
        // The approval class gives status "3", unlike the open class above.
        assertEquals("3", find(classesOf(parent), "classname", "Cedar Room " + tag).getString("status"));

        search.findViewById(R.id.btn3).performClick();
        // Part of the teacher's name, in lower case, is enough. The tag makes the Cedar class the
        // only match.
        type(search, R.id.teacher_name, "inkwell" + tag);
        search.findViewById(R.id.search3Button).performClick();
        found = next(JoinClassResultActivity.class);
        assertEquals("Cedar Room " + tag + "|", rows((ListView) found.findViewById(R.id.listView)));
    }

    @Test
    public void askToJoinClosedClass() throws Exception {
        JSONObject teacher = adult("teach");
        // Mode "0" is a closed class, so tapping the result opens the ask screen instead of the
        // join form.
        JSONObject closed = newClass(teacher, "Closed Room", "Ms Gate", "0");
        JSONObject parent = adult("parent");
        signIn(parent);
        PreBuildJoinClassActivity tiles = addScreens(next(PreAddClassActivity.class), false);
        tiles.findViewById(R.id.imageViewClass).performClick();
        JoinClassActivity search = next(JoinClassActivity.class);
        type(search, R.id.clsscodeField, closed.getString("shortcode"));
        search.findViewById(R.id.search1Button).performClick();
        JoinClassResultActivity found = next(JoinClassResultActivity.class);
        tapRow((ListView) found.findViewById(R.id.listView), 0);
        JoinClassClosedActivity ask = next(JoinClassClosedActivity.class);

        ask.findViewById(R.id.submitButton).performClick();
        // An empty note is refused before anything is sent.
        assertTrue(alertText().contains("Please enter a note for the teacher."));
        press(AlertDialog.BUTTON_POSITIVE);

        type(ask, R.id.noteText, "May Kim join?");
        ask.findViewById(R.id.submitButton).performClick();
        next(CMClassActivity.class);
        JSONObject mine = find(classesOf(parent), "classname", "Closed Room");
        // The request is stored as a membership with status "3" and the typed note.
        assertEquals("3", mine.getString("status"));
        assertEquals("May Kim join?", mine.getString("note"));
    }

    // ------------------------------------------------------------------ leaving or deleting from the list

    @Test
    public void leaveOrDeleteClassFromList() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject user = adult("user");
        // The user owns Alpha and Gamma and is only a member of Beta. This decides which dialog
        // each removal shows.
        JSONObject own = newClass(user, "Alpha Room", "Me", "2");
        joinAsParent(user, newClass(teacher, "Beta Room", "Ms B", "2"));
        newClass(user, "Gamma Room", "Me", "2");
        Backend.server().addOnTrack(user.getString("userid"), "1", "Sam Reads");
        CMClassActivity list = login(user);
        assertEquals("Sam Reads|Alpha Room|Beta Room|Gamma Room|", rows(list.myListView));

        // Row 2 is Beta, after the OnTrack row and Alpha. For a class the user merely joined, the
        // dialog says "Leave Class".
        swipe(list.myListView, 2);
        row(list.myListView, 2).findViewById(R.id.removeButton).performClick();
        assertEquals("Leave Class", shadowOf(dialog()).getTitle().toString());
        // Holds the list object shown now, so the check below sees the row removed from it rather
        // than from a reloaded list.
        List<CMClass> shown = list.myList;
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the row leaves the shown list as soon as the server confirms, before the list reloads
        afterEachTask(() -> shown.size() == 2);
        assertEquals("Alpha Room", shown.get(0).classname);
        assertEquals("Gamma Room", shown.get(1).classname);
        // Leaving removes the membership on the server as well.
        assertEquals(null, find(classesOf(user), "classname", "Beta Room"));

        Backend.waitFor(() -> rows(list.myListView).equals("Sam Reads|Alpha Room|Gamma Room|"));
        // Row 1 is now Alpha, which the user owns, so the dialog says "Delete Class".
        swipe(list.myListView, 1);
        row(list.myListView, 1).findViewById(R.id.removeButton).performClick();
        assertEquals("Delete Class", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        Backend.waitFor(() -> rows(list.myListView).equals("Sam Reads|Gamma Room|"));
        // Once deleted, the server answers getClass with an error.
        assertTrue(Backend.call("getClass", "classid", own.getString("classid")).has("error"));
    }

    // ------------------------------------------------------------------ class settings

    @Test
    public void editClassSettings() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject cls = newClass(teacher, "Room 9", "Ms Fig", "2");
        // Position 1 is the class, after the "Try OnTrack" row.
        ClassEditActivity edit = classSettings(login(teacher), 1);
        // The form is filled from the server; txtDate1 holds the class name once loaded.
        Backend.waitFor(() -> "Room 9".contentEquals(((TextView) edit.findViewById(R.id.txtDate1)).getText()));

        // An empty class name is refused with a dialog before any upload.
        type(edit, R.id.txtDate1, "");
        edit.findViewById(R.id.saveButton).performClick();
        assertTrue(alertText().contains("Please enter a class name"));
        press(AlertDialog.BUTTON_POSITIVE);

        type(edit, R.id.txtDate1, "Room 9B");
        type(edit, R.id.txtDate2, "Ms Fig-Tree");
        type(edit, R.id.description, "Second grade");
        ((Switch) edit.findViewById(R.id.switch2)).setChecked(true);
        ((Switch) edit.findViewById(R.id.switchParentMessaging)).setChecked(true);
        pickPhoto(edit);

        // a key the photo store does not hold: the failed upload is shown and nothing is saved
        String key = ApplicationController.getAWS_ACCESS_KEY_ID();
        Constants.setAWS_ACCESS_KEY_ID("AKIDNOTISSUED");
        edit.findViewById(R.id.saveButton).performClick();
        Backend.waitFor(() -> alertText().contains("The photo could not be uploaded. Please try again."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Room 9", Backend.call("getClass", "classid", cls.getString("classid")).getString("classname"));
        // The key is restored before the second save; otherwise that save would fail the same way.
        Constants.setAWS_ACCESS_KEY_ID(key);
        edit.findViewById(R.id.saveButton).performClick();

        Backend.waitFor(edit::isFinishing);
        JSONObject saved = Backend.call("getClass", "classid", cls.getString("classid"));
        assertEquals("Room 9B", saved.getString("classname"));
        assertEquals("Ms Fig-Tree", saved.getString("teachername"));
        assertEquals("Second grade", saved.getString("classdesc"));
        assertEquals(1, saved.getInt("registrationmode"));
        // registrationmode and classproperties are both 1, as set by switch2 and the parent
        // messaging switch above.
        assertEquals(1, saved.getInt("classproperties"));
        HttpURLConnection photo = (HttpURLConnection) new URL(Backend.start() + "media/production/"
                + saved.getString("classphoto")).openConnection();
        try (InputStream in = photo.getInputStream()) {
            // At least one byte shows the uploaded photo is stored under the name the class now
            // holds.
            assertTrue(in.read() >= 0);
        }
    }

    /** Taps the photo button, chooses Image Library, and hands back a 400 px photo as the host's gallery would. */
    static void pickPhoto(Activity screen) throws Exception {
        // A 400 x 300 PNG; the provider below answers with its path.
        File file = File.createTempFile("photo", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        // Replaces whatever provider is registered under MediaStore.AUTHORITY, including
        // AttachmentJobsTest's Gallery, for the rest of the process.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                row.addRow(new Object[] {file.getAbsolutePath()});
                return row;
            }
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        screen.findViewById(R.id.photoButton).performClick();
        // Position 1 of the photo options is Image Library, which starts the ACTION_PICK checked
        // below.
        dialog().getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        // Lets the screen handle the picked photo before the caller saves.
        idle();
    }

    @Test
    public void deleteClass() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject cls = newClass(teacher, "Room 10", "Ms Bay", "2");
        // A second class keeps the list non-empty after the delete, so the wait shows the list
        // reloaded without Room 10.
        newClass(teacher, "Room 12", "Ms Bay", "2");
        ClassEditActivity edit = classSettings(login(teacher), 1);

        edit.findViewById(R.id.delete_button).performClick();
        assertEquals("Delete Class", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);

        // Deleting returns to the class list, and the server no longer knows the class.
        next(CMClassActivity.class);
        assertEquals("Try OnTrack|Room 12|", rows(classList().myListView));
        assertTrue(Backend.call("getClass", "classid", cls.getString("classid")).has("error"));
    }

    @Test
    public void toggleSignupAndApprovalFromMembers() throws Exception {
        JSONObject teacher = adult("teach");
        JSONObject cls = newClass(teacher, "Room 11", "Ms Yew", "1");
        CMClassActivity list = login(teacher);
        tapRow(list.myListView, 1);
        MessageActivity log = next(MessageActivity.class);
        // The members button needs both the class's members and the current member loaded.
        Backend.waitFor(() -> ApplicationController.getCurClassMembers() != null && ApplicationController.getCurClassMember() != null);
        log.findViewById(R.id.membersButton).performClick();
        NoStudentActivity members = next(NoStudentActivity.class);

        ((Switch) members.findViewById(R.id.switch2)).setChecked(false);
        Backend.waitFor(() -> Backend.call("getClass", "classid", cls.getString("classid")).getInt("registrationmode") == 2);
        ((Switch) members.findViewById(R.id.switch1)).setChecked(false);
        Backend.waitFor(() -> Backend.call("getClass", "classid", cls.getString("classid")).getInt("registrationmode") == 0);
        // With switch1 off the "tell people" text is hidden; turning switch1 back on shows the
        // class info layout.
        assertFalse(members.findViewById(R.id.textTellpeople).isShown());
        ((Switch) members.findViewById(R.id.switch1)).setChecked(true);
        Backend.waitFor(() -> Backend.call("getClass", "classid", cls.getString("classid")).getInt("registrationmode") == 1);
        assertTrue(members.findViewById(R.id.classinfoLayout).isShown());
    }
}
