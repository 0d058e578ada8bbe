/*
 * A broadcast receiver whose only action on each received intent is to log a fixed message at
 * error level through Cat, without reading the intent.
 */
package com.lantetor.navexplorer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.vrallev.android.cat.Cat;

/**
 * Receives broadcast when session starts.
 *
 */
public class SessionStartBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Cat.e("Yay! Starting run.");
    }
}
