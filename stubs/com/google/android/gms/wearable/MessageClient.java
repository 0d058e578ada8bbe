/* Part of the Data Layer stand-in (see Wearable): messages to the peer node. */
package com.google.android.gms.wearable;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {
    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    /** Each listener with the application that added it, which alone hears its messages. */
    private static final Map<OnMessageReceivedListener, Context> listeners = new ConcurrentHashMap<>();
    private static final AtomicInteger requestIds = new AtomicInteger();
    private final Context context;

    MessageClient(Context context) {
        this.context = context;
    }

    public Task<Integer> sendMessage(final String nodeId, final String path, final byte[] data) {
        final TaskCompletionSource<Integer> result = new TaskCompletionSource<>();
        Wearable.LINK.execute(() -> {
            if (!Wearable.PEER.getId().equals(nodeId)) {
                result.setException(new IllegalArgumentException("No connected node " + nodeId));
                return;
            }
            result.setResult(requestIds.incrementAndGet());
            final MessageEvent event = new MessageEvent(path, data);
            // Both ends live in this process: a path that a service declares is a request to that
            // end, which the sender's own listeners must not hear; any other is for the listeners.
            boolean toService = false;
            for (WearableListenerService service : Wearable.servicesFor(context, Wearable.MESSAGE_RECEIVED, path)) {
                service.onMessageReceived(event);
                toService = true;
            }
            if (toService) {
                return;
            }
            // The listeners are those added by the time the main thread gets to the message.
            Wearable.MAIN.post(() -> {
                for (Map.Entry<OnMessageReceivedListener, Context> listener : listeners.entrySet()) {
                    if (listener.getValue() == context) {
                        listener.getKey().onMessageReceived(event);
                    }
                }
            });
        });
        return result.getTask();
    }

    public Task<Void> addListener(OnMessageReceivedListener listener) {
        listeners.put(listener, context);
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return com.google.android.gms.tasks.Tasks.forResult(listeners.remove(listener) != null);
    }
}
