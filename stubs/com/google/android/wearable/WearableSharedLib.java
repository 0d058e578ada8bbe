/*
 * Stand-in for the Wear OS device's shared library (com.google.android.wearable, which the watch
 * provides and no registry serves): its version, read by androidx.wear's ambient support.
 */
package com.google.android.wearable;

public class WearableSharedLib {
    public static int version() {
        return 1;
    }
}
