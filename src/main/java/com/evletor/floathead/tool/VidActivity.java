/*
 * Builds a VideoView in code as the whole content, plays the app's raw clip through an
 * android.resource URI, and finishes once the clip ends. onDestroy clears CoreService.isOpened
 * however the screen is closed, not only when the clip completes.
 */
package com.evletor.floathead.tool;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.fw.magicmirror.R;
import com.evletor.floathead.Service.CoreService;

/**
 * Plays the clip hskay full screen and closes at its end. Closing lets the next schedule that
 * comes due open it again.
 */
public class VidActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the video uses the whole screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        VideoView video = new VideoView(this);
        setContentView(video);
        video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.hskay));
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        video.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared on every destroy, including a back press before the clip ends.
        CoreService.isOpened = false;
    }
}
