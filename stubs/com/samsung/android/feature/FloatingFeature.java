/*
 * Stand-in for the device's floating feature values, which the platform of the device supplies.
 * A value is read from the Java system property of the same name; an unset one is "".
 */
package com.samsung.android.feature;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    public String getString(String key) {
        return System.getProperty(key, "");
    }
}
