/*
 * Stand-in for the Wearable Data Layer (com.google.android.gms.wearable), which needs Google Play
 * services and a paired device: an in-process loopback. Phone and watch run in one process, so the
 * one connected peer node is the other end of the link in this same process. Messages and data
 * items are delivered off the caller's thread to each WearableListenerService that the app's
 * manifest declares for the event's action and path, and a message that no service declares to the
 * listeners added with addListener (on the main thread, as the real clients do).
 */
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Wearable {
    static final Node PEER = new Node("loopback-peer", "Loopback peer");
    static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    static final String DATA_CHANGED = "com.google.android.gms.wearable.DATA_CHANGED";

    /** The link: one thread, so events arrive in the order they were sent. */
    static final ExecutorService LINK = Executors.newSingleThreadExecutor();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The services created for each application (a new run of the app gets its own). */
    private static final Map<Context, Map<String, WearableListenerService>> services = new WeakHashMap<>();

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(context.getApplicationContext());
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(context.getApplicationContext());
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(context.getApplicationContext());
    }

    /** The services that the manifest declares for this action and path, created once each per application. */
    static synchronized Iterable<WearableListenerService> servicesFor(Context context, String action, String path) {
        Intent intent = new Intent(action, Uri.parse("wear://" + PEER.getId() + path)).setPackage(context.getPackageName());
        java.util.List<WearableListenerService> result = new java.util.ArrayList<>();
        Map<String, WearableListenerService> created = services.get(context);
        if (created == null) {
            created = new HashMap<>();
            services.put(context, created);
        }
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            String name = info.serviceInfo.name;
            WearableListenerService service = created.get(name);
            if (service == null) {
                try {
                    service = (WearableListenerService) Class.forName(name).newInstance();
                    Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                    attach.setAccessible(true);
                    attach.invoke(service, context);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + name, e);
                }
                ((Service) service).onCreate();
                created.put(name, service);
            }
            result.add(service);
        }
        return result;
    }
}
