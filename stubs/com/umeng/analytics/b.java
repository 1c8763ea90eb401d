package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the Umeng analytics agent, which cannot be had (the app calls it by this obfuscated
 * name). Only the members the app calls; events are kept here, on the device, and nothing leaves it.
 */
public final class b {
    /** the names of the events logged, in order */
    public static final List<String> EVENTS = new ArrayList<String>();

    public static void a() {
    }

    public static void b() {
    }

    public static void c(Context context) {
    }

    /** session resume */
    public static void b(Context context) {
    }

    /** session pause */
    public static void a(Context context) {
    }

    /** page start */
    public static void a(String page) {
    }

    /** page end */
    public static void b(String page) {
    }

    /** event with parameters */
    public static void a(Context context, String eventName, HashMap<String, String> params) {
        EVENTS.add(eventName);
    }

    /** event with a value */
    public static void a(Context context, String eventName, int value) {
        EVENTS.add(eventName);
    }
}
