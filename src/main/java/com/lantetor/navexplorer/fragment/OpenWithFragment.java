/*
 * Offers two companion media apps as targets for playing the file set through setFile. A tap
 * checks whether the app answers its action intent. If it does, the file's URI goes to that app's
 * media service. If it does not, the app is opened by package on watches above API 23, and on API
 * 23 and below its name is sent as a message to every connected node. Swiping the view away
 * removes the fragment.
 */
package com.lantetor.navexplorer.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorerlibrary.NavFile;
import com.lantetor.navexplorerlibrary.NavFiles;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.vrallev.android.cat.Cat;

public class OpenWithFragment extends Fragment {

    private NavFile file;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_open_with, container, false);

        // Kept as a local so the anonymous callback below can name this fragment in the removal
        // transaction.
        final OpenWithFragment openWithFragment = this;

        final SwipeDismissFrameLayout swipeDismissFrameLayout = rootView.findViewById(R.id.swipe_dismiss);

        swipeDismissFrameLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                // The view is hidden before removal so it disappears at once, and
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state.
                super.onDismissed(layout);
                swipeDismissFrameLayout.setVisibility(View.GONE);
                getActivity().getSupportFragmentManager().beginTransaction().remove(openWithFragment).commitAllowingStateLoss();
            }
        });

        LinearLayout navmusic = rootView.findViewById(R.id.navmusic);
        LinearLayout navcasts = rootView.findViewById(R.id.navcasts);

        navmusic.setOnClickListener((View view) -> launchApp("navmusic"));

        navcasts.setOnClickListener((View v) -> launchApp("navcasts"));

        return rootView;
    }

    /**
     * Must be called before a tap on an app whose action is found, since launchApp reads the
     * file's URI without a null check.
     */
    public void setFile(NavFile file) {
        this.file = file;
    }

    /**
     * Only activities that accept the default category count, and a count above zero means the
     * intent can be started.
     */
    private boolean isIntentSafe(Intent intent) {
        PackageManager packageManager = getContext().getPackageManager();
        List activities = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }


    /**
     * The app name builds every identifier: for "navmusic" the probe action is
     * "com.lantetor.navmusic.action" and the package is "com.lantetor.navmusic". Only the two
     * names used here start a service; any other name that is found does nothing.
     */
    private void launchApp(String app) {
        //check whether the app answers to its action
        Intent actionIntent = new Intent("com.lantetor." + app + ".action");

        if (isIntentSafe(actionIntent)) {
            if (app.equals("navcasts")) {
                Intent playIntent = new Intent();
                // For navcasts the service class sits under a "services" package, while navmusic
                // below uses "service"; both receive the start_from_uri action and the file URI as
                // an extra.
                playIntent.setComponent(new ComponentName("com.lantetor." + app, "com.lantetor." + app + "library.services.MediaPlayerService"));
                //our refined action
                playIntent.setAction("com.lantetor." + app + ".start_from_uri");
                playIntent.putExtra("com.lantetor." + app + ".extra_uri", file.getUri());
                getContext().startService(playIntent);
            } else if (app.equals("navmusic")) {
                Intent playIntent = new Intent();
                playIntent.setComponent(new ComponentName("com.lantetor." + app, "com.lantetor." + app + "library.service.MediaPlayerService"));
                //our refined action
                playIntent.setAction("com.lantetor." + app + ".start_from_uri");
                playIntent.putExtra("com.lantetor." + app + ".extra_uri", file.getUri());
                getContext().startService(playIntent);
            }
        } else {
            //app not found: open its store page on the watch
            Cat.d( "Didn't see app. Opening play store");
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                NavFiles.openApp(getContext(), "com.lantetor." + app);
            } else {
                //else send a message to the phone to start the app
                sendAppName(app);
            }
        }
    }

    /**
     * Sends the app name, as bytes in the platform default charset, on the path from the
     * NAL_app_path string resource to each node connected at call time; with no connected node,
     * nothing is sent.
     */
    private void sendAppName(final String app) {
        // Tasks.await blocks, so this runs on its own thread rather than the main thread. What it
        // needs from the fragment is taken first, as the fragment may be gone by then.
        final Context context = getActivity().getApplicationContext();
        final String appPath = getString(R.string.NAL_app_path);
        new Thread() {
            @Override
            public void run() {
                MessageClient messageClient = Wearable.getMessageClient(context);
                Task<List<Node>> nodeListTask =
                        Wearable.getNodeClient(context).getConnectedNodes();
                try {
                    // Block on a task and get the result synchronously (because this is on a background
                    // thread).
                    List<Node> nodes = Tasks.await(nodeListTask);

                    // Each send is asynchronous and its listeners only log, so a failed send to
                    // one node does not stop the others.
                    for (Node node : nodes) {
                        messageClient.sendMessage(
                                node.getId(),
                                appPath,
                                app.getBytes()).addOnCompleteListener(command -> {
                            Cat.d("Successfully sent message");
                        })
                                .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Cat.e(e.getMessage());
                            }
                        });
                    }

                } catch (ExecutionException | InterruptedException exception) {
                    // If waiting for the node list fails or is interrupted, the trace is printed
                    // and no message is sent.
                    exception.printStackTrace();
                }
            }
        }.start();

    }
}
