/*
 * Wear page that plays the file given by setFile with an ExoPlayer built for its view, and
 * playback starts once the source is ready. The default data source factory reads file and content
 * URIs directly and sends http URIs through an HTTP factory with 8-second timeouts. A swipe
 * releases the player and removes the page, onDestroyView releases it as well, and a long press
 * toggles the frame's boxed edges.
 */
package com.lantetor.navexplorer.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.wear.widget.BoxInsetLayout;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorerlibrary.NavFile;

/**
 * Plays the file given by setFile. It must be set before onCreateView, because setFileToPlayer
 * reads file.getParsedUri() with no null check.
 */
public class DisplayVideoFragment extends Fragment {

    /**
     * Replaced in each onCreateView and released on dismiss or in onDestroyView.
     */
    SimpleExoPlayer exoPlayer;
    private NavFile file;
    private DisplayVideoFragment displayVideoFragment;
    private PlayerView exoPlayerView;
    FrameLayout frameLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState){

        View view =
                inflater.inflate(
                        R.layout.fragment_display_video,
                        container,
                        false);

        displayVideoFragment = this;

        exoPlayerView = view.findViewById(R.id.exoPlayer);
        SwipeDismissFrameLayout swipeDismissFrameLayout = view.findViewById(R.id.swipe_dismiss);

        swipeDismissFrameLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                super.onDismissed(layout);

                swipeDismissFrameLayout.setVisibility(View.GONE);
                dismissThis();
            }
        });

        // A new player is created for every view, and it is released with that view.
        exoPlayer = createNewPlayer();
        exoPlayerView.setPlayer(exoPlayer);

        setFileToPlayer(file, exoPlayer);

        // a long press toggles the boxed edges of the frame layout
        frameLayout = view.findViewById(R.id.frame_layout);

        GestureDetectorCompat mDetector = new GestureDetectorCompat(getContext(), new PlayerGesture());
        // The listener consumes every touch event, so the detector sees the full gesture; long
        // press is turned on again at each event.
        exoPlayerView.setOnTouchListener((v, event) -> {
            mDetector.onTouchEvent(event);
            mDetector.setIsLongpressEnabled(true);
            return true;
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing here frees the player's decoders and surface when the view goes, not only on a
        // swipe.
        exoPlayer.release();
    }

    private SimpleExoPlayer createNewPlayer() {
        RenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        // DefaultRenderersFactory builds the standard video, audio and text renderers, and the
        // track selector picks tracks among what they support.
        return new SimpleExoPlayer.Builder(getContext(), renderersFactory)
                .setTrackSelector(new DefaultTrackSelector(getContext()))
                .build();
    }

    private void setFileToPlayer(
            NavFile file,
            ExoPlayer player) {

        Uri uriFile = file.getParsedUri();
        // The user agent is built from the app name and is sent only on http requests.
        String agentInfo = Util.getUserAgent(
                getContext(),
                getString(R.string.app_name));

        // Arguments: no transfer listener, 8000 ms connect and read timeouts, and true to allow
        // redirects between http and https.
        DefaultHttpDataSourceFactory defaultHttpDataSourceFactory = new DefaultHttpDataSourceFactory(
                agentInfo,
                null,
                8000,
                8000,
                true);
        // Wraps the HTTP factory, so non-network URIs such as file or content ones are read
        // locally.
        DefaultDataSourceFactory defaultDataSourceFactory = new DefaultDataSourceFactory(
                getContext(),
                null,
                defaultHttpDataSourceFactory);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(defaultDataSourceFactory).createMediaSource(MediaItem.fromUri(uriFile));
        // prepare followed by setPlayWhenReady(true) makes playback start on its own once enough
        // is buffered.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }

    private void dismissThis(){
        // Released before the removal, because the removal commit runs later.
        exoPlayer.release();
        getActivity().getSupportFragmentManager().beginTransaction().remove(displayVideoFragment).commitAllowingStateLoss();
    }

    public void setFile(NavFile file) {
        this.file = file;
    }

    private class PlayerGesture extends GestureDetector.SimpleOnGestureListener{

        @Override
        public void onLongPress(MotionEvent e) {
            BoxInsetLayout.LayoutParams params = ((BoxInsetLayout.LayoutParams) frameLayout.getLayoutParams());
            // Same toggle as the image page: BOX_ALL becomes BOX_NONE, and any other value becomes
            // BOX_ALL.
            if(params.boxedEdges == BoxInsetLayout.LayoutParams.BOX_ALL){
                params.boxedEdges = BoxInsetLayout.LayoutParams.BOX_NONE;
            } else {
                params.boxedEdges = BoxInsetLayout.LayoutParams.BOX_ALL;
            }
            frameLayout.setLayoutParams(params);
        }
    }
}
