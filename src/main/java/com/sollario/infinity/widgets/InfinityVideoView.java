/*
 * Wraps a VideoView filling this frame, with a MediaController attached so the standard playback
 * controls show over it; loadVideo starts playback of the given url.
 */
package com.sollario.infinity.widgets;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * A video player: plays the video at the url it is given, with the standard playback controls.
 */
public class InfinityVideoView extends FrameLayout {
    protected VideoView videoView;

    public InfinityVideoView(Context context) {
        super(context);
        videoView = new VideoView(context);
        // The controller attaches to the VideoView and shows its controls on touch.
        videoView.setMediaController(new MediaController(context));
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void loadVideo(String url) {
        try {
            videoView.setVideoURI(Uri.parse(url));
            // start before the video is prepared makes it play once ready; a failure is logged and
            // the view is left as it was.
            videoView.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
