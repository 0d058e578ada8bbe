/*
 * Stand-in for the Cat logger (net.vrallev.android:cat, not served): each call writes its message
 * to android.util.Log under the tag "Cat".
 */
package net.vrallev.android.cat;

import android.util.Log;

public final class Cat {
    private static final String TAG = "Cat";

    private Cat() {
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
