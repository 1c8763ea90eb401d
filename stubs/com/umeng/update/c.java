package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng self-update agent, which cannot be had (the app calls it by this
 * obfuscated name). Only the members the app calls; no update server is asked, so no update is
 * ever offered.
 */
public final class c {
    /** resets the agent's settings */
    public static void a() {
    }

    /** checks for an update */
    public static void a(Context context) {
    }
}
