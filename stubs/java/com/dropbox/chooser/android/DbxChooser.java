// Stand-in for the Dropbox Chooser, which no registry serves. launch() asks for a file with
// startActivityForResult(ACTION_CHOOSE, requestCode); whatever answers (the host, or a test) returns the picked
// file's link as the result intent's data, which Result reads back. Nothing here reaches the network.
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
    public static final String ACTION_CHOOSE = "com.dropbox.chooser.android.CHOOSE";
    public static final String EXTRA_APP_KEY = "app_key";
    public static final String EXTRA_RESULT_TYPE = "result_type";

    public enum ResultType { PREVIEW_LINK }

    private final String appKey;
    private ResultType resultType = ResultType.PREVIEW_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType type) {
        resultType = type;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_CHOOSE)
                .putExtra(EXTRA_APP_KEY, appKey)
                .putExtra(EXTRA_RESULT_TYPE, resultType.name());
        activity.startActivityForResult(intent, requestCode);
    }

    public static class Result {
        private final Uri link;

        public Result(Intent data) {
            link = data.getData();
        }

        public Uri getLink() {
            return link;
        }
    }
}
