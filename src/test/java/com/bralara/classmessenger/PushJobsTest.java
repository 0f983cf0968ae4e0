/*
 * Checks the push path: a receive intent carrying a JSON message is fed to
 * CustomGcmListenerService and to GCMIntentService. The resulting notification is checked for
 * title and text, then fired to show it starts MainActivity and then the intro page. The token
 * test seeds InstanceID's preferences, lets MainActivity start RegistrationIntentService, runs
 * that service by hand, signs in and reads the server's deviceids. It then changes the token,
 * triggers CustomInstanceIDListenerService and runs registration again, expecting both tokens in
 * order.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.IntroPageActivity;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message shows a notification that opens the app; the push token reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * The intent action under which GCM delivers a message to the listener services.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * The pushbanner and msgbody fields are what assertOpensTheApp expects as the notification's
     * title and text.
     */
    private static final String MESSAGE = "{\"msgid\":\"7\",\"msgtype\":\"1\",\"msgbody\":\"Field trip on Friday\","
            + "\"pushbanner\":\"Ms T (Room 7)\"}";

    private JobSteps s;
    private Context app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        s = JobSteps.classWithParent();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The push as Play services hands it to the listener service. */
    private static Intent push(String message) {
        // The whole message travels as one string extra, next to a sender id and an empty payload.
        return new Intent(RECEIVE).putExtra("from", "1234").putExtra("message", message).putExtra("payload", "");
    }

    /** The notification opens the launcher, MainActivity, which goes on to the login. */
    private void assertOpensTheApp(Notification n) throws Exception {
        assertEquals("Ms T (Room 7)", shadowOf(n).getContentTitle());
        assertEquals("Field trip on Friday", shadowOf(n).getContentText());
        // Firing the PendingIntent only records the start under Robolectric;
        // peekNextStartedActivity reads it without taking it off the queue, so Host.follow can
        // still bring the activity up.
        n.contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        Activity top = Host.follow();
        assertTrue(top instanceof IntroPageActivity);
    }

    @Test
    public void pushShowsNotificationThatOpensTheApp() throws Exception {
        Robolectric.buildService(CustomGcmListenerService.class, push("not json {")).create().startCommand(0, 1);
        // Notifications are looked up under the app_name string resource id; malformed JSON must
        // leave that slot empty.
        assertNull(shadowOf(notifications).getNotification(R.string.app_name));

        // The second start uses start id 2, and the valid message must now fill the slot the bad
        // one left empty.
        Robolectric.buildService(CustomGcmListenerService.class, push(MESSAGE)).create().startCommand(0, 2);
        assertOpensTheApp(shadowOf(notifications).getNotification(R.string.app_name));
    }

    @Test
    public void oldGcmPushShowsNotificationThatOpensTheApp() throws Exception {
        Robolectric.buildIntentService(GCMIntentService.class, push(MESSAGE)).create().handleIntent();
        assertOpensTheApp(shadowOf(notifications).getNotification(R.string.app_name));
    }

    /** The service MainActivity (or a token refresh) asked for, run as the host runs it. */
    private void runRegistrationService() {
        // getNextStartedService takes the head of the started-services queue, so each call expects
        // the registration service to be the next one started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
    }

    private String deviceIds() throws Exception {
        // Logs in with s.parent as the username and reads the comma-joined device ids the server
        // holds for that user.
        return Backend.call("login", "username", s.parent, "password", "pw").getString("deviceids");
    }

    @Test
    public void pushTokenIsSentWithTheLoginAndAfterARefresh() throws Exception {
        // commit writes synchronously, so the token is in place before the launch starts
        // registration.
        app.getSharedPreferences(InstanceID.PREFS, Context.MODE_PRIVATE).edit().putString(InstanceID.PREF_TOKEN, "token-1").commit();
        Activity top = Host.launch();
        runRegistrationService();
        top.findViewById(R.id.skipButton).performClick();
        Activity login = Host.follow();
        ((EditText) login.findViewById(R.id.txtUserName)).setText(s.parent);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("pw");
        login.findViewById(R.id.signinButton).performClick();
        // The token can only be tied to a user once sign-in has finished and the class list is
        // shown.
        Backend.waitFor(() -> Host.follow() instanceof CMClassActivity);
        assertEquals("token-1", deviceIds());

        app.getSharedPreferences(InstanceID.PREFS, Context.MODE_PRIVATE).edit().putString(InstanceID.PREF_TOKEN, "token-2").commit();
        Robolectric.buildService(CustomInstanceIDListenerService.class,
                new Intent(InstanceIDListenerService.ACTION_TOKEN_REFRESH)).create().startCommand(0, 1);
        runRegistrationService();
        // Polls until the refreshed token has been added after the first, giving
        // "token-1,token-2".
        Backend.waitFor(() -> deviceIds().equals("token-1,token-2"));
    }
}
