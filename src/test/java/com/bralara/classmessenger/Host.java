package com.bralara.classmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bralara.classmessenger.io.ApplicationController;
import com.bralara.classmessenger.io.model.CMUser;
import com.bralara.classmessenger.ui.BaseActivity;
import com.bralara.classmessenger.util.ImageUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Android host's part under Robolectric: launches the manifest's launcher, starts each activity
 * of this app that the running ones ask for, and hands results back, as the system would.
 */
public final class Host {

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Set<ActivityController<? extends Activity>> stopped = new HashSet<>();
    private static final Map<ActivityController<? extends Activity>, Activity> resultTo = new HashMap<>();
    private static RequestQueue lastQueue;

    private Host() {
    }

    /**
     * A new process of the app, as Robolectric keeps the loaded classes between tests: no screens,
     * the app's static state as its classes start, and a media player that knows the app's sounds.
     */
    public static void newProcess() throws Exception {
        // the requests of the process before end with it: no answer of theirs reaches this one
        Field queue = ApplicationController.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        for (RequestQueue old : new RequestQueue[] {lastQueue, (RequestQueue) queue.get(ApplicationController.getInstance())}) {
            if (old != null) {
                old.cancelAll(request -> true);
                old.stop();
            }
        }
        queue.set(ApplicationController.getInstance(), null);
        Field images = ApplicationController.class.getDeclaredField("mImageLoader");
        images.setAccessible(true);
        images.set(ApplicationController.getInstance(), null);
        lastQueue = ApplicationController.getInstance().getRequestQueue();
        stack.clear();
        stopped.clear();
        resultTo.clear();
        for (Field f : ApplicationController.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("sInstance")) {
                f.setAccessible(true);
                f.set(null, f.getType() == String.class ? "" : f.getType() == int.class ? 0 : f.getType() == boolean.class ? false : null);
            }
        }
        Field user = CMUser.class.getDeclaredField("_currentUser");
        user.setAccessible(true);
        user.set(null, null);
        Field active = BaseActivity.class.getDeclaredField("activeActivities");
        active.setAccessible(true);
        active.setInt(null, 0);
        ImageUtils.curAttachedImg = null;
        ImageUtils.curAttachedImgName = "";
        ImageUtils.curAttachedImages.clear();
        ImageUtils.mapToS3.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Launches the activity the manifest names for MAIN/LAUNCHER and returns the screen on top. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        stack.clear();
        stopped.clear();
        resultTo.clear();
        return start(main);
    }

    /** Starts an activity of this app with the intent and follows what it starts in turn. */
    public static Activity start(Intent intent) {
        open(intent);
        return follow();
    }

    private static ActivityController<? extends Activity> open(Intent intent) {
        String name = intent.getComponent().getClassName();
        // the task flags, as the system reads them
        for (int i = stack.size() - 1; i >= 0; i--) {
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                    && stack.subList(0, i + 1).stream().anyMatch(c -> c.get().getClass().getName().equals(name));
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 || clearTop) {
                stack.get(i).get().finish();
            }
        }
        prune();
        if (!stack.isEmpty() && stopped.add(top())) {
            top().pause().stop();
        }
        try {
            ActivityController<? extends Activity> opened = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent);
            stack.add(opened);
            opened.setup();
            return opened;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activities of this app that were asked for since the last call; returns the top one. */
    public static Activity follow() {
        while (true) {
            Activity caller = stack.isEmpty() ? null : top().get();
            List<Intent> forResult = new ArrayList<>();
            ShadowActivity.IntentForResult asked;
            while (caller != null && (asked = shadowOf(caller).getNextStartedActivityForResult()) != null) {
                forResult.add(asked.intent);
            }
            // Robolectric hands the started intents back newest first
            LinkedList<Intent> started = new LinkedList<>();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                started.addFirst(next);
            }
            if (started.isEmpty()) {
                break;
            }
            for (Intent intent : started) {
                if (intent.getComponent() != null
                        && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    ActivityController<? extends Activity> opened = open(intent);
                    if (forResult.stream().anyMatch(intent::filterEquals)) {
                        resultTo.put(opened, caller);
                    }
                }
            }
        }
        prune();
        if (!stack.isEmpty() && stopped.remove(top())) {
            // the screen below a finished one comes back
            top().restart().resume();
        }
        return stack.isEmpty() ? null : top().get();
    }

    /** The top screen goes to the background and comes back, as when the device sleeps and wakes. */
    public static Activity sleepAndWake() {
        top().pause().resume();
        return follow();
    }

    private static ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    /** Drops finished activities, handing each one's result to the screen that asked for it. */
    private static void prune() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(i);
                if (!stopped.remove(gone)) {
                    gone.pause().stop();
                }
                Activity caller = resultTo.remove(gone);
                if (caller != null && !caller.isFinishing()) {
                    shadowOf(caller).receiveResult(gone.get().getIntent(), shadowOf(gone.get()).getResultCode(),
                            shadowOf(gone.get()).getResultIntent());
                }
                gone.destroy();
            }
        }
    }

    /** The texts a person sees: the open dialog's, else the top screen's. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
            return out.toString();
        }
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
