/*
 * Part of the complications stand-in (see ComplicationData): asks the provider for new data for
 * complications that show its data, as the watch face system would, on the app's context.
 */
package android.support.wearable.complications;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Method;

public class ProviderUpdateRequester {
    private final Context context;
    private final ComponentName provider;

    public ProviderUpdateRequester(Context context, ComponentName provider) {
        this.context = context.getApplicationContext();
        this.provider = provider;
    }

    public void requestUpdate(int... complicationIds) {
        ComplicationManager manager = new ComplicationManager();
        try {
            ComplicationProviderService service = (ComplicationProviderService) Class.forName(provider.getClassName()).newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, context);
            service.onCreate();
            for (int id : complicationIds) {
                ComplicationData shown = manager.getComplicationData(id);
                if (shown != null) service.onComplicationUpdate(id, shown.getType(), manager);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach " + provider, e);
        }
    }
}
