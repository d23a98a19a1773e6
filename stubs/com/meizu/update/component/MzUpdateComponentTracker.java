package com.meizu.update.component;

import android.content.Context;

/** Stand-in for the update service's screen tracker, outside code not available here: takes note of nothing. */
public final class MzUpdateComponentTracker {
    private MzUpdateComponentTracker() {
    }

    public static void onStart(Context context) {
    }

    public static void onStop(Context context) {
    }
}
