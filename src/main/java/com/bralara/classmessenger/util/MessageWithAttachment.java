/*
 * Callbacks that take a URL to show in a web view, or an attached bitmap with a width.
 */
package com.bralara.classmessenger.util;

import android.graphics.Bitmap;

public interface MessageWithAttachment {
    void showInWebView(String url);
    void setAttachedImg(Bitmap bitmap, int normalWidth);
}
