/*
 * Turns a complication tap into an update request. getToggleIntent packs the provider component
 * and the complication id into a broadcast PendingIntent aimed at this receiver. onReceive unpacks
 * both and asks ProviderUpdateRequester to refresh that one complication.
 */
package com.lantetor.navexplorer.provider;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.complications.ProviderUpdateRequester;

/**
 * Receives a complication's tap and asks its provider to update that complication.
 */
public class ComplicationToggleReceiver extends BroadcastReceiver {
    private static final String EXTRA_PROVIDER = "com.lantetor.navexplorer.provider";
    private static final String EXTRA_COMPLICATION_ID = "com.lantetor.navexplorer.complication_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName provider = intent.getParcelableExtra(EXTRA_PROVIDER);
        // An intent without the id gives -1, which is passed on as it is.
        int complicationId = intent.getIntExtra(EXTRA_COMPLICATION_ID, -1);
        new ProviderUpdateRequester(context, provider).requestUpdate(complicationId);
    }

    /** The tap action of one complication; each complication id gets its own PendingIntent. */
    public static PendingIntent getToggleIntent(Context context, ComponentName provider, int complicationId) {
        Intent intent = new Intent(context, ComplicationToggleReceiver.class);
        intent.putExtra(EXTRA_PROVIDER, provider);
        intent.putExtra(EXTRA_COMPLICATION_ID, complicationId);
        // The id is also the request code, so two complications get separate PendingIntents and
        // neither overwrites the other; FLAG_UPDATE_CURRENT refreshes the extras when the same id
        // asks again.
        return PendingIntent.getBroadcast(context, complicationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
