// Stand-in for support-v4's TaskStackBuilder, which registries serve only as an AAR: it hands the work to the
// framework's android.app.TaskStackBuilder. FLAG_IMMUTABLE is added because Android 12+ requires a mutability flag.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class TaskStackBuilder {
    private final android.app.TaskStackBuilder builder;

    private TaskStackBuilder(Context context) {
        builder = android.app.TaskStackBuilder.create(context);
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        builder.addNextIntent(nextIntent);
        return this;
    }

    public PendingIntent getPendingIntent(int requestCode, int flags) {
        return builder.getPendingIntent(requestCode, flags | PendingIntent.FLAG_IMMUTABLE);
    }
}
