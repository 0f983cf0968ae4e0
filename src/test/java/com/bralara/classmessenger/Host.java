package com.bralara.classmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * The Android host's part under Robolectric: launches the manifest's launcher, and starts each
 * activity of this app that the running ones ask for, as the system would.
 */
public final class Host {

    private static Activity top;

    private Host() {
    }

    /** Launches the activity the manifest names for MAIN/LAUNCHER and returns the screen on top. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        main.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        top = null;
        return start(main);
    }

    /** Starts an activity of this app with the intent and follows what it starts in turn. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            if (!activity.isFinishing()) {
                top = activity;
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return follow();
    }

    /** Starts the activities of this app that were asked for since the last call; returns the top one. */
    public static Activity follow() {
        // Robolectric hands the started intents back newest first
        LinkedList<Intent> started = new LinkedList<>();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.addFirst(next);
        }
        for (Intent intent : started) {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                start(intent);
            }
        }
        return top;
    }

    /** The texts a person sees: the open dialog's, else the top screen's. */
    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                if (message != null) {
                    out.append(message).append('\n');
                }
            }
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
