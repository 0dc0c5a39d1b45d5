package com.raltarix.mp4compressor;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays targetUri on the whole screen with the system's play, pause and seek controls. Back
 * returns to the list that started it.
 */
public class MyVideoPlayer extends AppCompatActivity {

    /** Set by EdittedVideosActivity before it starts this screen. */
    public static Uri targetUri;
    /** Counts watches: the interstitial shows when a watch starts on an even count. */
    public static int wathCounter = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_video_player);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        VideoView videoView = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(targetUri);
        videoView.start();
        if (wathCounter % 2 == 0) {
            SplashScreen.showInterAds(this);
        }
        wathCounter++;
    }
}
