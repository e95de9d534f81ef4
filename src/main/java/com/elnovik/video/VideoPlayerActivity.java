package com.elnovik.video;

import android.os.Bundle;

import com.elnovik.ExoPlayerVideoActivity;

/**
 * Same player as ExoPlayerVideoActivity, started with the video in extra "VIDEO_URL"
 */
public class VideoPlayerActivity extends ExoPlayerVideoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("video_uri", getIntent().getStringExtra("VIDEO_URL"));
        super.onCreate(savedInstanceState);
    }
}
