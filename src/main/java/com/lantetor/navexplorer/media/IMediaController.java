package com.lantetor.navexplorer.media;

import android.view.View;
import android.widget.MediaController;

/**
 * Operations of a media controller overlay: anchoring, binding a player, and showing or hiding.
 * show() hides after a fixed delay, while show(int) takes the timeout in milliseconds.
 */
public interface IMediaController {

    /**
     * Sets the view to which the media controller should be anchored.
     * The controller will be layed out relative to the bottom of the
     * anchor view.
     */
    void setAnchorView(View view);

    /**
     * Sets the media player to be controlled.
     */
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * Take action on visibility change
     */
    void setEnabled(boolean enabled);

    /**
     * Show the controller on screen. It will go away
     * automatically after a fixed delay.
     */
    void show();

    /**
     * Show the controller on screen. It will go away
     * automatically after 'timeout' milliseconds have passed.
     */
    void show(int timeout);

    /**
     * Show instructions that disappear once click acknowledgment.
     */
    public void showOnce(View view);

    /**
     * Hide the controller.
     */
    void hide();

    /**
     * Detect if {@link #hide()} has yet to be called.
     * @return true if the controller is currently showing, false otherwise.
     */
    boolean isShowing();
}
