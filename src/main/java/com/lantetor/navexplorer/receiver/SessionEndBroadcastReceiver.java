/*
 * A broadcast receiver whose onReceive takes no action, ignoring both the context and the intent
 * it receives.
 */
package com.lantetor.navexplorer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcast when session ends.
 *
 */
public class SessionEndBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
