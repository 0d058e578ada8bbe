/*
 * Part of the Data Layer stand-in (see Wearable): the peer offers a capability when the app's
 * string-array android_wear_capabilities names it, as the watch app declares its own.
 */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    private static final List<OnCapabilityChangedListener> listeners = new CopyOnWriteArrayList<>();
    private final Context context;

    CapabilityClient(Context context) {
        this.context = context;
    }

    public Task<CapabilityInfo> getCapability(final String name, int filter) {
        final TaskCompletionSource<CapabilityInfo> result = new TaskCompletionSource<>();
        // The filter is ignored, so FILTER_ALL and FILTER_REACHABLE give the same nodes.
        Wearable.LINK.execute(() -> {
            int id = context.getResources().getIdentifier("android_wear_capabilities", "array", context.getPackageName());
            boolean offered = id != 0 && Arrays.asList(context.getResources().getStringArray(id)).contains(name);
            Set<Node> nodes = offered ? Collections.singleton(Wearable.PEER) : Collections.emptySet();
            result.setResult(new CapabilityInfo(name, nodes));
        });
        return result.getTask();
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        // The capability is ignored and no stored listener is ever called; the library calls it on
        // that capability's changes.
        listeners.add(listener);
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener, String capability) {
        return Tasks.forResult(listeners.remove(listener));
    }
}
