// Stand-in for MKVideoPlayer's MKPlayer: the video renderer is not rebuilt. It keeps what the
// screen hands it and reports a full-screen toggle to the callbacks as the new orientation.
package com.khizar1556.mkvideoplayer;

import android.app.Activity;
import android.content.res.Configuration;

public class MKPlayer {
    public interface playerCallbacks {
        void onNextClick();

        void onPreviousClick();

        void onOrientationChanged(int orientation);
    }

    private String url;
    private String title;
    private int currentPosition;
    private boolean fullScreen;
    private playerCallbacks callbacks;

    public MKPlayer(Activity activity) {
    }

    public void setDefaultRetryTime(int milliseconds) {
    }

    public void setShowNavIcon(boolean show) {
    }

    /**
     * Unlike the library's player, which starts loading and playing the video, this only records
     * the URL and sets the position back to 0.
     */
    public void play(String url) {
        this.url = url;
        currentPosition = 0;
    }

    public String getUrl() {
        return url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void seekTo(int position, boolean showControlPanel) {
        currentPosition = Math.max(0, position);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void toggleFullScreen() {
        fullScreen = !fullScreen;
        if (callbacks != null) {
            callbacks.onOrientationChanged(fullScreen ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
        }
    }

    public void setPlayerCallbacks(playerCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void onDestroy() {
        url = null;
    }
}
