// Stand-in for Crashlytics, which no registry serves: log lines go to logcat only; nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    public static void log(String msg) {
        log(Log.DEBUG, "Crashlytics", msg);
    }
}
