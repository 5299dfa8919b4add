package com.altalin.altspacevr.utils;

import android.util.Log;

/**
 * Small wrapper around android.util.Log that keeps one tag per owner. The tag is the simple name
 * of the class it was made for, or the string given.
 */
public class SELogUtil {

    private static final String DEFAULT_TAG = "AltspaceVR";

    private final String mTag;

    public SELogUtil(Class<?> owner) {
        this(owner != null ? owner.getSimpleName() : null);
    }

    public SELogUtil(String tag) {
        // An anonymous class has an empty simple name, so it falls back to the default tag too.
        mTag = (tag == null || tag.length() == 0) ? DEFAULT_TAG : tag;
    }

    /**
     * Logs the parts joined by a space, e.g. d("onEvent", "SpacesEvent") logs "onEvent SpacesEvent".
     * Null parts are written as "null".
     */
    public void d(Object... messages) {
        Log.d(mTag, join(messages));
    }

    /**
     * Logs the message at error level with the throwable's stack trace.
     */
    public void e(Throwable throwable, String message) {
        Log.e(mTag, String.valueOf(message), throwable);
    }

    private static String join(Object... messages) {
        if (messages == null || messages.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < messages.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.valueOf(messages[i]));
        }
        return builder.toString();
    }
}
