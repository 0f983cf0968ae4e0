/*
 * Drives the teacher's message composer and a parent's reply with Robolectric. It attaches gallery
 * photos, a Drive link and a Dropbox link, then checks what reaches the server and the parent's
 * message log. Photos come in through the nested Gallery provider: photo() writes a JPEG temp
 * file, attach() points Gallery.path at it before answering the composer's pick intent, and
 * stored() reads the uploaded object back from the server's media path to check its size.
 * compose() opens a general message with a body, and send() finishes it on the members picker,
 * waiting until the parent's log holds exactly one message.
 */
package com.bralara.classmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralara.classmessenger.ui.CMClassActivity;
import com.bralara.classmessenger.ui.ClassEditActivity;
import com.bralara.classmessenger.ui.MembersPickerActivity;
import com.bralara.classmessenger.ui.MessageActivity;
import com.dropbox.chooser.android.DbxChooser;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** Attachment jobs on the teacher's composer, and the photo as the parent sees it. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest extends MessageScreens {

    /** The host's gallery: the picked image's row names its file. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every query and every test in the JVM. attach() sets it just before each
         * result is handed back, so the provider only ever names the most recently attached photo.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Exactly one row with only the DATA column, whatever the URI, projection or selection
            // asked for; the id at the end of the picked URI is never looked at.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI is reported as JPEG, matching what photo() writes.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The provider is read-only for these tests: inserts give no URI, and deletes and
            // updates touch zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A photo of the given size on the device. */
    private static String photo(int width, int height) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The filled rectangle means the image is not one flat colour. Its size is half the width
        // and half the height, offset by 10 px.
        img.getGraphics().fillRect(10, 10, width / 2, height / 2);
        File f = File.createTempFile("photo", ".jpg");
        // The file must outlive this method because the app reads it only after the pick result
        // arrives. It is removed when the JVM exits.
        f.deleteOnExit();
        ImageIO.write(img, "jpg", f);
        return f.getAbsolutePath();
    }

    /** Taps the photo button, chooses Image Library and hands back the picked photo as the gallery would. */
    private static void attach(Activity compose, String path) {
        click(compose, "photoButton");
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.getListView().performItemClick(null, 1, 1); // Image Library
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Must be set before receiveResult below; otherwise the provider would answer with the
        // previous test's or previous attachment's file.
        Gallery.path = path;
        // The trailing "1" only makes the URI look like a gallery item; Gallery ignores it.
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
        // Runs whatever the app posted while handling the result, so the attachment label is up to
        // date before the next attach or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The object the stand-in's photo store holds under the name, read at its media address. */
    private static BufferedImage stored(String name) throws Exception {
        // The object is read from the server that Backend started, under media/production/.
        // ImageIO.read returns null if the bytes are not a readable image, and the callers'
        // getWidth would then fail.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.start() + "media/production/" + name).openConnection();
        try (InputStream in = c.getInputStream()) {
            return ImageIO.read(in);
        }
    }

    /** Opens a composer of a general message with the body. */
    private Activity compose(String body) throws Exception {
        Activity log = openClass("t");
        click(log, "newmsgButton");
        pickType("General");
        Activity compose = Host.follow();
        type(compose, "messageContent", body);
        return compose;
    }

    /** Saves the composer, picks the parents and sends. */
    private void send(Activity picker) throws Exception {
        assertTrue(picker.getClass().getSimpleName(), picker instanceof MembersPickerActivity);
        // The picker's list gets its adapter only once the members have loaded; tapping "select
        // parents" earlier would select nothing.
        Backend.waitFor(() -> ((ListView) view(picker, "listView")).getAdapter() != null);
        click(picker, "selectParentsRL");
        click(picker, "sendButton");
        // Both conditions must hold together. If the parent's log has no message, or more than
        // one, the wait keeps looping until Backend.waitFor's 10 s timeout fails the test.
        Backend.waitFor(() -> Host.follow() instanceof MessageActivity && log(parent).length() == 1);
    }

    // ------------------------------------------------------------ photos

    @Test
    public void teacherAttachesFourPhotosInSmallSize() throws Exception {
        // "media" is MediaStore.AUTHORITY, so the app's queries on EXTERNAL_CONTENT_URI reach
        // Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Activity compose = compose("Our class garden");
        for (int i = 0; i < 4; i++) {
            // Each photo is 1000 x 800, so the size check below has a known aspect ratio to trace.
            attach(compose, photo(1000, 800));
        }
        assertEquals("4 Attachments:", ((TextView) view(compose, "attachmentLabel")).getText().toString());
        // With four attachments already, a fifth tap on the photo button only shows the limit
        // message; no picker starts.
        click(compose, "photoButton");
        assertTrue(dialogText().contains("You can only attach up to 4 images to a message."));
        dialogButton(AlertDialog.BUTTON_POSITIVE);

        click(compose, "saveButton");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 is the small size. Scaling the 1000 x 800 photos to 600 px wide keeps the
        // ratio: 800 * 600 / 1000 = 480, which is checked below.
        assertEquals("Small (600 px wide)", sizes.getListView().getAdapter().getItem(0).toString());
        sizes.getListView().performItemClick(null, 0, 0);
        send(Host.follow());

        JSONObject got = log(parent).getJSONObject(0);
        // The message stores its attachment names as one comma-separated string, one name per
        // uploaded photo.
        String[] names = got.getString("attachments").split(",");
        assertEquals(4, names.length);
        for (String name : names) {
            BufferedImage img = stored(name);
            assertEquals(600, img.getWidth());
            assertEquals(480, img.getHeight());
        }
    }

    /** A pick cancelled on the composer, then a new class photo: the class is saved with it. */
    @Test
    public void classPhotoAfterACancelledPick() throws Exception {
        Activity compose = compose("Our class garden");
        click(compose, "photoButton");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // A cancelled pick delivers null data. The composer has to survive this before the class
        // photo flow runs in the same process.
        shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        compose.finish();
        CMClassActivity list = (CMClassActivity) Host.follow();
        // Count minus footers minus one gives the last class row. For example, 3 items with 1
        // footer view gives position 1.
        ClassEditActivity edit = ClassJobsTest.classSettings(list, list.myListView.getCount() - list.myListView.getFooterViewsCount() - 1);
        // pickPhoto registers its own provider under MediaStore.AUTHORITY, giving a 400 x 300 PNG.
        ClassJobsTest.pickPhoto(edit);
        click(edit, "saveButton");
        Backend.waitFor(edit::isFinishing);
        // The stored class photo is 128 px wide, not the picked 400 px.
        assertEquals(128, stored(Backend.call("getClass", "classid", classid).getString("classphoto")).getWidth());
    }

    @Test
    public void parentRepliesWithAPhoto() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, "media");
        teacherSends("Show us your project", parent);
        Activity detail = openDetail("p");
        dropTop(detail, "buttonReply");
        Activity reply = Host.follow();
        attach(reply, photo(400, 300));
        type(reply, "messageContent", "Here it is");
        click(reply, "sendButton");
        AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
        // For a 400 x 300 photo only one choice is listed, so the 600 px small size seen above is
        // not offered.
        assertEquals(1, sizes.getListView().getAdapter().getCount());
        assertEquals("Actual Size (400 x 300)", sizes.getListView().getAdapter().getItem(0).toString());
        sizes.getListView().performItemClick(null, 0, 0);
        // The reply lands in the teacher's log; waiting on the body text also makes sure the
        // attachments field below belongs to this reply.
        Backend.waitFor(() -> log(teacher).getJSONObject(0).getString("msgbody").equals("Here it is"));
        String name = log(teacher).getJSONObject(0).getString("attachments");
        assertEquals(400, stored(name).getWidth());
    }

    @Test
    public void parentSeesThePhoto() throws Exception {
        // set-up: the teacher's photo in the store, uploaded with the keys the teacher's login returned
        JSONObject login = Backend.call("login", "username", tag + "t", "password", "pw");
        // The test's tag keeps the object name distinct from other tests' uploads on the same
        // server.
        String name = "garden" + tag + ".jpg";
        HttpURLConnection put = (HttpURLConnection) new URL(Backend.start() + "images.photos.example/production/" + name).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // The header uses the data1 value from the teacher's login. The text after the colon is a
        // fixed literal.
        put.setRequestProperty("Authorization", "AWS " + login.getString("data1") + ":signature");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", put.getOutputStream());
        // 200 means the server accepted and stored the upload; the message below names this
        // object.
        assertEquals(200, put.getResponseCode());
        Backend.call("sendGeneralMessage", "msgtype", "1", "senderid", teacher, "recipientids", parent,
                "msgbody", "Our class garden", "attachments", name);

        Activity detail = openDetail("p");
        // The first attachment's view carries the Integer tag 0. The image id is looked up by name
        // in the activity's own package resources.
        ImageView image = (ImageView) ((ViewGroup) view(detail, "messageAttachments")).findViewWithTag(0)
                .findViewById(detail.getResources().getIdentifier("imgAttachment", "id", detail.getPackageName()));
        // A BitmapDrawable 300 px wide shows that the uploaded 300 x 200 image, and not some other
        // drawable, has been loaded into the view.
        Backend.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 300);
    }

    // ------------------------------------------------------------ Drive link

    @Test
    public void teacherAttachesADriveLink() throws Exception {
        Activity compose = compose("The reading list");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Writing SERVICE_MISSING into these preferences makes the Drive button's availability
        // check fail, so the error dialog appears.
        app.getSharedPreferences(GoogleApiAvailability.PREFS, Context.MODE_PRIVATE).edit()
                .putInt(GoogleApiAvailability.PREF_STATUS, ConnectionResult.SERVICE_MISSING).commit();
        click(compose, "driveButton");
        assertTrue(dialogText().contains("Google Play services is not available"));
        dialogButton(AlertDialog.BUTTON_POSITIVE);
        // The dialog's positive button starts an activity for result.
        ShadowActivity.IntentForResult fix = shadowOf(compose).getNextStartedActivityForResult();
        // Cleared before the cancel is delivered, so the next tap on the Drive button finds the
        // services available.
        app.getSharedPreferences(GoogleApiAvailability.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        shadowOf(compose).receiveResult(fix.intent, Activity.RESULT_CANCELED, null);

        click(compose, "driveButton");
        // On the second tap, the first thing started for result is the account choice; the account
        // name comes back as an extra.
        ShadowActivity.IntentForResult account = shadowOf(compose).getNextStartedActivityForResult();
        shadowOf(compose).receiveResult(account.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, tag + "t@example.com"));
        shadowOf(Looper.getMainLooper()).idle();
        // The Drive file picker is started through an IntentSender. Its request code is what the
        // result must carry at the callOnActivityResult below.
        ShadowActivity.IntentSenderRequest picker = shadowOf(compose).getLastIntentSenderRequest();
        assertEquals(OpenFileActivityBuilder.ACTION_OPEN_FILE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(compose).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, new DriveId("reading-list-1")));
        TextView body = (TextView) view(compose, "messageContent");
        // The Drive id becomes a file/d/<id>/view link, appended to the body on a new line.
        Backend.waitFor(() -> body.getText().toString().equals("The reading list\nhttps://drive.google.com/file/d/reading-list-1/view"));
        // making the file public needs a Google sign-in, which is refused before anything connects
        Backend.waitFor(() -> ShadowLog.getLogsForTag("BaseActivity").stream().anyMatch(l -> l.msg.startsWith("PERMISSION EXCEPTION")));
    }

    // ------------------------------------------------------------ Dropbox link

    @Test
    public void teacherSendsADropboxLink() throws Exception {
        Activity compose = compose("Worksheet for tonight");
        // The Dropbox button starts the chooser for result.
        click(compose, "dbButton");
        ShadowActivity.IntentForResult chooser = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(DbxChooser.ACTION_CHOOSE, chooser.intent.getAction());
        shadowOf(compose).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("https://www.dropbox.com/s/ws1/worksheet.pdf?dl=0")));
        // The chosen link is not asserted until the message is sent: the body the parent receives
        // is the typed text plus the link on a new line.
        click(compose, "saveButton");
        send(Host.follow());
        assertEquals("Worksheet for tonight\nhttps://www.dropbox.com/s/ws1/worksheet.pdf?dl=0",
                log(parent).getJSONObject(0).getString("msgbody"));
    }
}
