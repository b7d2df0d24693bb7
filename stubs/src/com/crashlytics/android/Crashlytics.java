// A stand-in for Crashlytics (not served): keeps the custom keys and logged exceptions in memory.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics {
    public static final Map<String, String> keys = new ConcurrentHashMap<>();
    public static final List<Throwable> exceptions = new ArrayList<>();

    public static void setInt(String key, int value) {
        keys.put(key, String.valueOf(value));
    }

    public static void setString(String key, String value) {
        keys.put(key, String.valueOf(value));
    }

    public static void logException(Throwable throwable) {
        exceptions.add(throwable);
    }
}
