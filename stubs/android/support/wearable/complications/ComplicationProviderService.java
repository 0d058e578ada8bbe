/* Part of the complications stand-in (see ComplicationData): a provider of complication data. */
package android.support.wearable.complications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class ComplicationProviderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null for every intent; the library's service returns its update binder.
        return null;
    }

    public void onComplicationActivated(int complicationId, int type, ComplicationManager manager) {
    }

    public abstract void onComplicationUpdate(int complicationId, int type, ComplicationManager manager);

    public void onComplicationDeactivated(int complicationId) {
    }
}
