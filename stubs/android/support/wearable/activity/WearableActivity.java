/*
 * Stand-in for the Wear support library's WearableActivity (android.support.wearable, not
 * served): an Activity that may ask for ambient mode, which a device without a watch face system
 * never enters.
 */
package android.support.wearable.activity;

import android.app.Activity;

public class WearableActivity extends Activity {
    private boolean ambientEnabled;

    public void setAmbientEnabled() {
        ambientEnabled = true;
    }
}
