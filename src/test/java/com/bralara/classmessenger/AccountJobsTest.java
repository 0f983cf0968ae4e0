/*
 * Drives the app's account screens end to end under Robolectric, then checks what they show and
 * what the backend reached through Backend has stored. Before each test, freshProcess starts
 * Backend and opens a new app process through Host. After each test, serverDefaults clears the
 * announcement and app settings so the next test starts without them. A test moves from screen to
 * screen by clicking a view, idling the main looper, and taking the screen now in front from
 * Host.follow. Replies that arrive later are awaited with Backend.waitFor. Dialogs are read
 * through dialog, alertText and dialogTitle, and user names combine the SEQ counter with a
 * nanoTime remainder so each test registers its own accounts.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.ui.AddClassActivity;
import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.DatePickerActivity;
import com.bralara.classmessenger.ui.DemoClassInputActivity;
import com.bralara.classmessenger.ui.IntroPageActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.bralara.classmessenger.ui.MessageNewActivity;
import com.bralara.classmessenger.ui.MoreAccountActivity;
import com.bralara.classmessenger.ui.PreAddClassActivity;
import com.bralara.classmessenger.ui.auth.ForgotActivity;
import com.bralara.classmessenger.ui.auth.LoginActivity;
import com.bralara.classmessenger.ui.auth.RegisterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The account jobs: register, log in, recover, stay signed in, log out, account, More pages, prompts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Shared by all tests so every generated username is distinct within a run; the nanoTime
     * remainder added after it varies the names between runs.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    /**
     * Each test starts from a started backend and a new process, so no signed-in user or screen
     * carries over from an earlier test.
     */
    @Before
    public void freshProcess() throws Exception {
        Backend.start();
        Host.newProcess();
    }

    /**
     * upgradePrompts, ratePrompt and announcementShownOncePerAnnouncement change these server
     * values; resetting them to no announcement, "0", "0" and false keeps their prompts out of
     * later tests.
     */
    @After
    public void serverDefaults() throws Exception {
        Backend.server().announce(null, null);
        Backend.server().appSettings("0", "0", false);
    }

    // ------------------------------------------------------------------ jobs

    /**
     * The start and registering: a new user skips the intro, registers (date of birth from the picker), lands
     * signed in on the class list (which sends a user without classes on to add one); with a class,
     * logging in on the login screen shows it in the class list, which opens its message log.
     */
    @Test
    public void registerThenLogInOpensTheClassLog() throws Exception {
        // Host.launch starts the app as the launcher would, and a fresh process with no saved user
        // opens on the intro page.
        Activity intro = Host.launch();
        assertTrue(intro instanceof IntroPageActivity);
        click(intro, R.id.skipButton);
        LoginActivity login = (LoginActivity) Host.follow();

        click(login, R.id.registerButton);
        RegisterActivity register = (RegisterActivity) Host.follow();
        // The first submit has every field empty, and the expected alert is the username one.
        click(register, R.id.btnSubmit);
        assertEquals("Please enter your username", alertText());
        // With SEQ at 3 and nanoTime ending in 12345, the name is "ann312345".
        String name = "ann" + SEQ.incrementAndGet() + System.nanoTime() % 100000;
        type(register, R.id.txtUserName, name);
        type(register, R.id.txtPassword, "secret1");
        type(register, R.id.txtPasswordConfirm, "secret1");
        type(register, R.id.txtEmail, name + "@mail.example");
        // Month is zero-based as in DatePicker.updateDate, so 4 is May, which the next line reads
        // back as 1980-05-01.
        pickBirthDate(register, 1980, 4, 1);
        assertEquals("1980-05-01", ((TextView) register.findViewById(R.id.dobButton)).getText().toString());
        click(register, R.id.btnSubmit);
        assertEquals("Create a Demo Class?", dialogTitle());
        // Skipping the demo registers without a class, so the class list sends the new user on to
        // PreAddClassActivity.
        press(AlertDialog.BUTTON_POSITIVE); // "Skip"

        Backend.waitFor(() -> Host.follow() instanceof PreAddClassActivity);
        assertEquals("You have successfully registered to Classmessenger.", ShadowToast.getTextOfLatestToast());
        // The backend's login reply exposes the stored record; a 1980 birth date must give the
        // "adult" category.
        JSONObject me = Backend.call("login", "username", name, "password", "secret1");
        assertEquals("adult", me.getString("userAgeCategory"));
        assertEquals(name + "@mail.example", me.getString("email"));

        // The class is created straight on the backend, so the class list reached by going back
        // loads "Room 7" from the server.
        Backend.call("createClass", "teacherid", me.getString("userid"), "classname", "Room 7", "teachername",
                "Ms Ann", "classtype", "1", "registrationmode", "2", "classproperties", "0");
        click(Host.follow(), R.id.backButton);
        CMClassActivity classes = (CMClassActivity) Host.follow();
        // Logging out before the adapter exists could race the class list's own load, so the test
        // waits for it first.
        Backend.waitFor(() -> classes.customAdapter != null);
        click(classes, R.id.logoutButton);
        login = (LoginActivity) Host.follow();
        // Logging out leaves the last username filled in on the login screen, so only the password
        // is typed again.
        assertEquals(name, ((TextView) login.findViewById(R.id.txtUserName)).getText().toString());
        type(login, R.id.txtPassword, "secret1");
        click(login, R.id.signinButton);
        // Both conditions are needed, because tapRow reads rows from the adapter, and the adapter
        // is null until the classes arrive.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity && ((CMClassActivity) Host.follow()).customAdapter != null);
        tapRow(Host.follow().findViewById(R.id.listView), "Room 7");
        Activity log = Host.follow();
        assertTrue(log instanceof MessageActivity);
        assertEquals("Room 7", ((TextView) log.findViewById(R.id.textClassName)).getText().toString());
    }

    /** An address whose domain has a hyphen in it is taken. */
    @Test
    public void registerWithAHyphenInTheEmailDomain() throws Exception {
        // Opening RegisterActivity directly skips the intro and login screens that the first test
        // walks through.
        RegisterActivity register = (RegisterActivity) Host.start(new Intent(app(), RegisterActivity.class));
        String name = "hy" + SEQ.incrementAndGet() + System.nanoTime() % 100000;
        type(register, R.id.txtUserName, name);
        type(register, R.id.txtPassword, "secret1");
        type(register, R.id.txtPasswordConfirm, "secret1");
        // The hyphenated domain is the case under test; reaching the demo prompt on the next lines
        // shows the email check passed.
        type(register, R.id.txtEmail, name + "@my-school.example");
        pickBirthDate(register, 1980, 4, 1);
        click(register, R.id.btnSubmit);
        assertEquals("Create a Demo Class?", dialogTitle());
    }

    /** Under 13 the class code is required; a wrong one is refused, the class's own code registers a minor. */
    @Test
    public void registerUnder13WithAClassCode() throws Exception {
        // The teacher and class exist only to provide a real short code for the minor's
        // registration.
        JSONObject teacher = Backend.call("registerUser", "username", "t" + System.nanoTime(), "password", "pw",
                "email", "t" + System.nanoTime() + "@mail.example", "birthdate", "1975-01-01");
        JSONObject cls = Backend.call("createClass", "teacherid", teacher.getString("userid"), "classname", "Grade 5",
                "teachername", "Mr T", "classtype", "1", "registrationmode", "2", "classproperties", "0");

        RegisterActivity register = (RegisterActivity) Host.start(new Intent(app(), RegisterActivity.class));
        String name = "kid" + SEQ.incrementAndGet() + System.nanoTime() % 100000;
        type(register, R.id.txtUserName, name);
        type(register, R.id.txtPassword, "pw");
        type(register, R.id.txtPasswordConfirm, "pw");
        type(register, R.id.txtEmail, name + "@mail.example");
        // January 1 of nine years ago makes the user exactly nine on any day of the current year,
        // well under 13.
        pickBirthDate(register, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 9, 0, 1);
        click(register, R.id.btnSubmit);
        // The first submit does not register: it reveals the class code field and disables the
        // birth-date button, so the age cannot be changed to get around the code.
        assertEquals("A Class Code is required to complete your registration", alertText());
        assertEquals(View.VISIBLE, register.findViewById(R.id.classcodelayout).getVisibility());
        assertFalse(register.findViewById(R.id.dobButton).isEnabled());
        press(AlertDialog.BUTTON_POSITIVE);

        // An unknown code is refused only after a round trip, so the alert is awaited instead of
        // read at once.
        type(register, R.id.editTextClasscode, "NOPE99");
        click(register, R.id.btnSubmit);
        Backend.waitFor(() -> alertText().equals("Please enter a valid Class Code"));
        press(AlertDialog.BUTTON_POSITIVE);

        // The shortcode comes from the createClass reply of this test's teacher.
        type(register, R.id.editTextClasscode, cls.getString("shortcode"));
        click(register, R.id.btnSubmit);
        Backend.waitFor(() -> Host.follow() instanceof AddClassActivity);
        // The backend must store the registration as a minor, and the local CMUser must agree.
        assertEquals("minor", Backend.call("login", "username", name, "password", "pw").getString("userAgeCategory"));
        assertTrue(CMUser.currentUser().isMinor(register));
    }

    /** An empty field is checked on the screen, wrong credentials get the code's message. */
    @Test
    public void logInWithWrongCredentials() throws Exception {
        String name = "bo" + SEQ.incrementAndGet() + System.nanoTime() % 100000;
        Backend.call("registerUser", "username", name, "password", "right", "email", name + "@mail.example",
                "birthdate", "1980-01-01");
        LoginActivity login = (LoginActivity) Host.start(new Intent(app(), LoginActivity.class));
        // With the username empty, the screen alerts without calling the backend.
        click(login, R.id.signinButton);
        assertEquals("Please enter your username", alertText());
        press(AlertDialog.BUTTON_POSITIVE);

        type(login, R.id.txtUserName, name);
        type(login, R.id.txtPassword, "wrong");
        click(login, R.id.signinButton);
        // The sign-in button is enabled again once the failed request has finished, and only then
        // is the error alert expected.
        Backend.waitFor(() -> login.signinBtn.isEnabled());
        assertEquals("The username or password is incorrect, or is no longer valid for the account", alertText());
        // A failed login keeps the login screen in front.
        assertTrue(Host.follow() == login);
    }

    /** The forgot-password screen refuses an empty and an unknown address, and sends the mail for a known one. */
    @Test
    public void recoverPassword() throws Exception {
        String name = "cy" + SEQ.incrementAndGet() + System.nanoTime() % 100000;
        Backend.call("registerUser", "username", name, "password", "pw", "email", name + "@mail.example",
                "birthdate", "1980-01-01");
        LoginActivity login = (LoginActivity) Host.start(new Intent(app(), LoginActivity.class));
        click(login, R.id.forgotButton);
        ForgotActivity forgot = (ForgotActivity) Host.follow();

        click(forgot, R.id.btnSubmit);
        // The empty-address message is awaited with waitFor, which also holds if the alert is
        // shown only after a request.
        Backend.waitFor(() -> alertText().equals("Please enter an email address"));
        press(AlertDialog.BUTTON_POSITIVE);
        type(forgot, R.id.txtEmail, "nobody@mail.example");
        click(forgot, R.id.btnSubmit);
        Backend.waitFor(() -> alertText().equals("That email address is not registered"));
        press(AlertDialog.BUTTON_POSITIVE);

        type(forgot, R.id.txtEmail, name + "@mail.example");
        click(forgot, R.id.btnSubmit);
        Backend.waitFor(() -> alertText().equals("The email has been sent to your email address"));
        // After the mail is sent, the forgot screen gives way to the login screen.
        assertTrue(Host.follow() instanceof LoginActivity);
    }

    /** "Yes, create demo" asks for the demo class (checking its fields), registers with it and runs the demo send. */
    @Test
    public void registerWithADemoClassAndSendTheDemoMessage() throws Exception {
        RegisterActivity register = (RegisterActivity) Host.start(new Intent(app(), RegisterActivity.class));
        String name = "dee" + SEQ.incrementAndGet() + System.nanoTime() % 100000;
        type(register, R.id.txtUserName, name);
        type(register, R.id.txtPassword, "pw");
        type(register, R.id.txtPasswordConfirm, "pw");
        type(register, R.id.txtEmail, name + "@mail.example");
        pickBirthDate(register, 1979, 2, 3);
        click(register, R.id.btnSubmit);
        press(AlertDialog.BUTTON_NEGATIVE); // "Yes, create demo"
        // Choosing the demo opens the demo class input screen instead of registering at once.
        DemoClassInputActivity input = (DemoClassInputActivity) Host.follow();
        click(input, R.id.buttonCreate);
        // Both name fields are empty here, and the class name is reported first.
        assertEquals("Please enter a Demo Class name.", alertText());
        press(AlertDialog.BUTTON_POSITIVE);
        type(input, R.id.editTextClassName, "Trial Class");
        type(input, R.id.editTextTeacherName, "Mr Dee");
        click(input, R.id.buttonCreate);

        // Registering with a demo class ends on the class list with the demo's first step dialog
        // open.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity && dialog() != null);
        JSONObject me = Backend.call("login", "username", name, "password", "pw");
        // The backend's list of this user's classes must include the demo class; the classtype and
        // count values are passed as the call needs them.
        assertTrue(Backend.call("getAllClassesForUser", "userid", me.getString("userid"), "classtype", "255",
                "startindex", "0", "classcount", "70").toString().contains("Trial Class"));
        ((Button) dialog().findViewById(R.id.buttonOk)).performClick(); // demo step 1: open the class
        // The step's OK button opens the class, and idling lets the compose screen come up.
        idle();
        Backend.waitFor(() -> Host.follow() instanceof MessageNewActivity);
        MessageNewActivity compose = (MessageNewActivity) Host.follow();
        // The demo fills the message body in advance, so only its opening words are checked.
        assertTrue(text(compose, R.id.messageContent).startsWith("Please work with your child on the 7 times tables"));
        ((Button) dialog().findViewById(R.id.buttonOk)).performClick(); // demo step 2
        idle();
        // Saving the message leads to the member picker, and sending from there returns to the log
        // with the demo's confirmation alert.
        click(compose, R.id.saveButton);
        Backend.waitFor(() -> Host.follow() instanceof MembersPickerActivity);
        click(Host.follow(), R.id.sendButton);
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && alertText().equals("Your demo message has been sent."));
    }

    /**
     * A new process with a saved user signs in silently (the S3 keys come back), a class list
     * Android brings back without a login asks for this user's classes, and the launcher's token
     * service sends the push token.
     */
    @Test
    public void restartSignsInSilentlyAndSendsThePushToken() throws Exception {
        JSONObject me = userWithClass("Art Club");
        logIn(me);
        // A push token built from the user id is seeded, so its arrival in the user's deviceids on
        // the backend can be checked at the end.
        app().getSharedPreferences("com.google.android.gms", 0).edit().putString("iid_token", "tok-" + me.getString("userid")).commit();

        // The new process keeps the saved user, and rerunning onCreate runs the start-up sign-in,
        // which fills the AWS keys.
        Host.newProcess();
        app().onCreate();
        Backend.waitFor(() -> !ApplicationController.getAWS_ACCESS_KEY_ID().isEmpty());
        assertFalse(ApplicationController.getAWS_SECRET_KEY().isEmpty());
        // Starting the class list directly stands for Android restoring it after the process died,
        // without the login screen.
        Activity classes = Host.start(new Intent(app(), CMClassActivity.class));
        // Either screen is accepted, depending on how the class list handles the restored user;
        // the screen in front must show "Art Club".
        Backend.waitFor(() -> Host.follow() instanceof PreAddClassActivity || ((CMClassActivity) classes).customAdapter != null);
        assertTrue(Host.texts(Host.follow()).contains("Art Club"));

        Host.launch();
        // Robolectric records started services without running them, so the launcher's token
        // service is taken from that record.
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        // The service's work is run by hand here, and the poll after it waits for the token to
        // reach the user's deviceids.
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        Backend.waitFor(() -> Backend.call("getUserWithUserid", "userid", me.getString("userid"))
                .getString("deviceids").contains("tok-" + me.getString("userid")));
    }

    /** Log out in the More menu forgets the saved user and shows the login screen with the last username. */
    @Test
    public void logOutFromTheMoreMenu() throws Exception {
        JSONObject me = userWithClass("Band");
        Activity log = classLog(me);
        more(log, "Log out");
        LoginActivity login = (LoginActivity) Host.follow();
        // Logging out removes the saved "CMUser" preference, so a new process would not sign in
        // silently.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("CMUser", null));
        // The in-memory user is reset to id 0 as well.
        assertEquals(0, CMUser.currentUser().getUserID(login));
        assertEquals(me.getString("username"), ((TextView) login.findViewById(R.id.txtUserName)).getText().toString());
        // Only the username is kept; the password field is cleared.
        assertEquals("", ((TextView) login.findViewById(R.id.txtPassword)).getText().toString());
    }

    /** My Account shows the user, refuses a mismatched confirmation and an empty name, saves the changes, and a new start signs in with them. */
    @Test
    public void editMyAccount() throws Exception {
        JSONObject me = userWithClass("Choir");
        Activity log = classLog(me);
        more(log, "My Account");
        MoreAccountActivity account = (MoreAccountActivity) Host.follow();
        assertEquals(me.getString("username"), text(account, R.id.usernameText));
        assertEquals(me.getString("email"), text(account, R.id.emailText));
        // The account screen shows the current password, "pw", in plain text.
        assertEquals("pw", text(account, R.id.passwordText));

        // The confirmation stays empty, so saving fails on the mismatch before the name is
        // checked.
        type(account, R.id.passwordText, "newpw");
        click(account, R.id.saveButton);
        assertEquals("Your password and confirmation password need to be the same", alertText());
        press(AlertDialog.BUTTON_POSITIVE);
        type(account, R.id.passwordConfirmText, "newpw");
        // The confirmation now matches, so the empty username is the next check to fail.
        type(account, R.id.usernameText, "");
        click(account, R.id.saveButton);
        assertEquals("Please enter a user name for your account", alertText());
        press(AlertDialog.BUTTON_POSITIVE);

        String renamed = me.getString("username") + "x";
        type(account, R.id.usernameText, renamed);
        type(account, R.id.emailText, renamed + "@mail.example");
        click(account, R.id.saveButton);
        // The account screen finishes once the save has gone through.
        Backend.waitFor(account::isFinishing);
        // Logging in with the new name and password proves both were stored on the same account,
        // with the same userid.
        JSONObject stored = Backend.call("login", "username", renamed, "password", "newpw");
        assertEquals(me.getString("userid"), stored.getString("userid"));
        assertEquals(renamed + "@mail.example", stored.getString("email"));
        assertEquals(renamed, CMUser.currentUser().username);

        // a new process goes from the launcher to the class list with the saved new password
        Host.newProcess();
        // The new process signs in from the saved user, which must now hold the new password, and
        // the launcher then goes straight to the loaded class list.
        app().onCreate();
        Host.launch();
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity && ((CMClassActivity) Host.follow()).customAdapter != null);
    }

    /**
     * The pages of the More menu: About us shows the installed version and opens the terms;
     * Demos and FAQ open the web screen with the section's address (the page itself cannot load
     * here); Feedback offers the mail apps a message to the feedback address.
     */
    @Test
    public void aboutDemosFaqAndFeedback() throws Exception {
        Activity log = classLog(userWithClass("Drama"));
        more(log, "About Us");
        Activity about = Host.follow();
        // The About page text must include the support, terms, social and version lines in this
        // order, one per line.
        assertTrue(Host.texts(about).contains("Email Support\nTerms of Service\nFollow us on Twitter\nVersion 1.0 (1)\n"));
        click(about, R.id.text_tos);
        // The terms link starts a browser VIEW intent, which Robolectric records instead of
        // opening.
        Intent browse = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.app-vendor.example/tos", browse.getDataString());
        // Finishing About returns to the log, so the next More menu opens from the same screen.
        about.finish();

        // Each section loads its address from the lower-cased section name, for example "Demos"
        // gives /demos.
        for (String section : new String[] {"Demos", "FAQ"}) {
            more(log, section);
            Activity web = Host.follow();
            assertEquals(section, text(web, R.id.header));
            assertEquals("http://www.portal.example/" + section.toLowerCase(),
                    shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            web.finish();
            // Closing the web screen must return to the class log.
            assertTrue(Host.follow() == log);
        }

        more(log, "Feedback");
        // Feedback opens a chooser that wraps the SEND intent; the check looks inside it at the
        // recipient and subject.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@schoolchat.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The expected subject begins with a space.
        assertEquals(" Class Messenger Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The announcement shows on the first screen after signing in, once; a new one shows again. */
    @Test
    public void announcementShownOncePerAnnouncement() throws Exception {
        JSONObject me = userWithClass("Garden");
        // The announcement carries a link, so its positive button opens that link.
        Backend.server().announce("The school is closed on Friday.", "https://www.schoolchat.example/news");
        logIn(me);
        Backend.waitFor(() -> alertText().equals("The school is closed on Friday."));
        press(AlertDialog.BUTTON_POSITIVE); // "Tell me more"
        // The link is recorded as a VIEW intent.
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.schoolchat.example/news", link.getDataString());

        // After a restart the same announcement is not shown again: alertText returns "" when no
        // alert is open.
        restartOnClassList();
        assertEquals("", alertText());

        // A new announcement text counts as unseen and shows again. Without a link, its negative
        // button reads "Close".
        Backend.server().announce("Sports day is moved to June.", "");
        restartOnClassList();
        Backend.waitFor(() -> alertText().equals("Sports day is moved to June."));
        assertEquals("Close", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /** A version below the minimum must upgrade and goes no further; below the newest, "Remind Me Later" goes on. */
    @Test
    public void upgradePrompts() throws Exception {
        JSONObject me = userWithClass("Robotics");
        // With the minimum and the newest both at 2.0, the installed version is below the minimum.
        // The third value leaves review prompts off.
        Backend.server().appSettings("2.0", "2.0", false);
        LoginActivity login = signIn(me);
        Backend.waitFor(() -> dialogTitle().equals("Please upgrade now!"));
        // The forced upgrade hides the negative button, so it cannot be put off.
        assertEquals(View.GONE, dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(app()).getNextStartedActivity();
        // The positive button opens the store page for this package.
        assertEquals("market://details?id=com.bralara.classmessenger", store.getDataString());
        // A forced upgrade leaves the user on the login screen.
        assertTrue(Host.follow() == login);

        // With the minimum at 1.0 and the newest at 2.0, only the optional prompt appears.
        Backend.server().appSettings("1.0", "2.0", false);
        signIn(me);
        Backend.waitFor(() -> dialogTitle().equals("A newer version is available!"));
        press(AlertDialog.BUTTON_NEGATIVE); // "Remind Me Later"
        assertTrue(Host.follow() instanceof CMClassActivity);
    }

    /** With review prompts on, logins are counted from the first; after five the rate prompt shows, "No Thanks" ends it. */
    @Test
    public void ratePrompt() throws Exception {
        JSONObject me = userWithClass("Poetry");
        Backend.server().appSettings("0", "0", true);
        logIn(me);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The counter is stored as a string under a key ending in the version, and the first login
        // makes it "1".
        assertEquals("1", prefs.getString("loginCounter1.0", null));

        // Setting it to 5 makes the next sign-in pass five logins, which brings up the rate
        // prompt.
        prefs.edit().putString("loginCounter1.0", "5").commit();
        signIn(me);
        Backend.waitFor(() -> dialogTitle().equals("Rate the App"));
        press(AlertDialog.BUTTON_NEGATIVE); // "No Thanks"
        assertTrue(Host.follow() instanceof CMClassActivity);
        // "No Thanks" stores "-1", which ends the prompt.
        assertEquals("-1", prefs.getString("loginCounter1.0", null));
    }

    // ------------------------------------------------------------------ helpers

    /** Set-up: an adult user (password "pw") owning a class with that name. */
    private static JSONObject userWithClass(String className) throws Exception {
        // With SEQ at 7 and a remainder of 4821, the name is "u7n4821"; the "n" keeps the two
        // numbers from running together.
        String name = "u" + SEQ.incrementAndGet() + "n" + System.nanoTime() % 100000;
        JSONObject me = Backend.call("registerUser", "username", name, "password", "pw", "email", name + "@mail.example",
                "birthdate", "1980-01-01");
        Backend.call("createClass", "teacherid", me.getString("userid"), "classname", className, "teachername", "Ms " + name,
                "classtype", "1", "registrationmode", "2", "classproperties", "0");
        return me;
    }

    /** Types the user's credentials on a new login screen and signs in. */
    private static LoginActivity signIn(JSONObject user) throws Exception {
        // Each call opens a new login screen, and the password is always "pw", as set by
        // userWithClass.
        LoginActivity login = (LoginActivity) Host.start(new Intent(app(), LoginActivity.class));
        type(login, R.id.txtUserName, user.getString("username"));
        type(login, R.id.txtPassword, "pw");
        click(login, R.id.signinButton);
        return login;
    }

    /** Signs in and waits for the loaded class list. */
    private static CMClassActivity logIn(JSONObject user) throws Exception {
        signIn(user);
        // Returning before the adapter is set would let callers tap rows that are not loaded yet.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity && ((CMClassActivity) Host.follow()).customAdapter != null);
        return (CMClassActivity) Host.follow();
    }

    /** Signs in and opens the user's only class: its message log. */
    private static Activity classLog(JSONObject user) throws Exception {
        CMClassActivity classes = logIn(user);
        // Users from userWithClass own one class, so the first loaded class is the one to open.
        tapRow(classes.findViewById(R.id.listView), ApplicationController.getAllClasses().get(0).classname);
        // The log screen is ready once the current class member is loaded.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && ApplicationController.getCurClassMember() != null);
        return Host.follow();
    }

    /** Opens the More menu of the screen and picks the item. */
    private static void more(Activity screen, String item) {
        // The More button shows a dialog. Its list is found by searching the dialog's view tree.
        click(screen, R.id.moreButton);
        ListView menu = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Items are matched by position in R.array.more_menu, so the label passed in must equal an
        // array entry exactly.
        String[] items = screen.getResources().getStringArray(R.array.more_menu);
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                menu.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // An unknown label fails the test here instead of clicking nothing.
        throw new AssertionError("no item " + item);
    }

    /**
     * Searches depth first, in child order, and returns the first ListView found, or null if the
     * tree has none.
     */
    private static ListView findList(View v) {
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

    /** A new process of the app (its start runs again) and Android brings back the class list. */
    private static void restartOnClassList() throws Exception {
        Host.newProcess();
        app().onCreate();
        // The class list is opened directly, as Android would restore it, and waits for its
        // classes to load.
        CMClassActivity classes = (CMClassActivity) Host.start(new Intent(app(), CMClassActivity.class));
        Backend.waitFor(() -> classes.customAdapter != null);
        // Five rounds, each of 100 ms looper time and 40 ms real sleep, give replies from other
        // threads time to post their dialogs. A following alertText check then sees an
        // announcement if one is coming.
        for (int i = 0; i < 5; i++) {
            idle();
            Thread.sleep(40);
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Application app() {
        // Every helper builds its intents and reads preferences through the Robolectric test
        // application.
        return RuntimeEnvironment.getApplication();
    }

    /** Opens the date picker from the register screen, sets the date, saves, and hands the result back. */
    private static void pickBirthDate(RegisterActivity register, int year, int month, int day) {
        // The birth-date button opens DatePickerActivity, and saving there returns to the same
        // register screen, which shows the chosen date.
        click(register, R.id.dobButton);
        DatePickerActivity picker = (DatePickerActivity) Host.follow();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(year, month, day);
        click(picker, R.id.saveButton);
        assertTrue(Host.follow() == register);
    }

    /** Taps the list row that shows the text. */
    private static void tapRow(ListView list, String text) {
        // Idling first lets a pending adapter update reach the list before its rows are counted.
        idle();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder shown = new StringBuilder();
            // getView with no convertView builds a fresh row for each position, so its texts can
            // be read even if the row is off screen.
            collect(list.getAdapter().getView(i, null, list), shown);
            // Matching is by substring, so the first row containing the text is tapped.
            if (shown.indexOf(text) >= 0) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Appends the text of every TextView, buttons and edit fields included, in depth-first order,
     * each followed by a newline.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void idle() {
        // Advances Robolectric's main looper clock by 100 ms and runs every task due in that time,
        // including posted delays that are shorter.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void click(Activity a, int id) {
        // Each click is followed by idle, so screens and dialogs it starts are in place before the
        // next step.
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * setText only changes the field and starts nothing, so no idle follows.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The newest alert still open, progress dialogs aside. */
    private static AlertDialog dialog() {
        // Dialogs are walked from newest to oldest. ProgressDialog extends AlertDialog, so it is
        // skipped explicitly, along with dismissed dialogs.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing()) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    /** The open dialog's message, or the text of its own view (HelpUtils.showToast puts the message there). */
    private static String alertText() {
        // Returning "" when no alert is open keeps the waitFor conditions that call equals on this
        // result safe to poll.
        AlertDialog d = dialog();
        if (d == null) {
            return "";
        }
        // An empty message falls through to the dialog's custom view, for alerts that put their
        // text in a TextView.
        if (shadowOf(d).getMessage() != null && shadowOf(d).getMessage().length() > 0) {
            return String.valueOf(shadowOf(d).getMessage());
        }
        View view = shadowOf(d).getView();
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    private static String dialogTitle() {
        AlertDialog d = dialog();
        // Returns "" with no alert open. A dialog with no title yields "null" through
        // String.valueOf.
        return d == null ? "" : String.valueOf(shadowOf(d).getTitle());
    }

    private static void press(int which) {
        // Requires an open alert, and idling lets the button's action reach the screen.
        dialog().getButton(which).performClick();
        idle();
    }
}
