/*
 * Wear page that shows the image given by setFile, loaded by Glide with a cross-fade, and removes
 * itself on a swipe. A long press on the image toggles the frame's boxed edges between all and
 * none, fitting the frame inside the round screen's inset box or letting it fill the screen.
 */
package com.lantetor.navexplorer.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.wear.widget.BoxInsetLayout;
import androidx.wear.widget.SwipeDismissFrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.lantetor.navexplorer.R;
import com.lantetor.navexplorerlibrary.NavFile;

public class DisplayImageFragment extends Fragment {

    private NavFile file;
    private DisplayImageFragment displayImageFragment;
    /**
     * Read by PlayerGesture on a long press, so it must be found before any touch arrives.
     */
    FrameLayout frameLayout;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_display_image, container, false);
        displayImageFragment = this;

        ImageView imageView = view.findViewById(R.id.image);
        SwipeDismissFrameLayout swipeDismissFrameLayout = view.findViewById(R.id.swipe_dismiss);
        frameLayout = view.findViewById(R.id.frame_layout);

        swipeDismissFrameLayout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                super.onDismissed(layout);

                swipeDismissFrameLayout.setVisibility(View.GONE);
                dismissThis();
            }
        });

        GestureDetectorCompat mDetector = new GestureDetectorCompat(getContext(), new PlayerGesture());
        // Long-press detection is turned on again at every event. Returning true consumes the
        // touch, so the detector sees the whole gesture.
        imageView.setOnTouchListener((v, event) -> {
            mDetector.onTouchEvent(event);
            mDetector.setIsLongpressEnabled(true);
            return true;
        });

        // With no file set, the image view stays empty.
        if (file != null) {
            Glide.with(getContext())
                    .load(file.getUri())
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        }

        return view;
    }

    private void dismissThis(){
        // commitAllowingStateLoss lets the swipe remove the page even after the activity has saved
        // its state.
        getActivity().getSupportFragmentManager().beginTransaction().remove(displayImageFragment).commitAllowingStateLoss();
    }

    public void setFile(NavFile file) {
        this.file = file;
    }

    /**
     * Flips boxedEdges on each long press: BOX_ALL becomes BOX_NONE, and any other value becomes
     * BOX_ALL. setLayoutParams is called again so the layout picks up the changed field.
     */
    private class PlayerGesture extends GestureDetector.SimpleOnGestureListener{

        @Override
        public void onLongPress(MotionEvent e) {
            BoxInsetLayout.LayoutParams params = ((BoxInsetLayout.LayoutParams) frameLayout.getLayoutParams());
            if(params.boxedEdges == BoxInsetLayout.LayoutParams.BOX_ALL){
                params.boxedEdges = BoxInsetLayout.LayoutParams.BOX_NONE;
            } else {
                params.boxedEdges = BoxInsetLayout.LayoutParams.BOX_ALL;
            }
            frameLayout.setLayoutParams(params);
        }
    }
}
