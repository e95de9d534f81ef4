/*
 * Plays one video, full screen with playback controls; its address arrives as the "video_uri"
 * intent extra. initializePlayer builds the player and releasePlayer tears it down, first saving
 * the current position so that the next build seeks back to it. On API levels above 23 the
 * lifecycle pairs onStart with onStop, and at 23 and below it pairs onResume with onPause. The
 * activity also listens to player events to show a spinner while buffering, and a retry button
 * rebuilds the player from the saved position.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.ContentLoadingProgressBar;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ExoPlayerVideoActivity extends Activity implements View.OnClickListener, ExoPlayer.EventListener, PlaybackControlView.VisibilityListener {

    private SimpleExoPlayerView simpleExoPlayerView;
    private Button retryButton;
    /**
     * Read from the intent in onCreate and onNewIntent, and parsed with Uri.parse each time the
     * player is built.
     */
    private String videoUri;

    private SimpleExoPlayer player;
    private Timeline.Window window;
    /**
     * Position in milliseconds, saved by releasePlayer and restored by initializePlayer.
     * C.TIME_UNSET means start with no seek; before any release it holds the field default 0, so
     * the first build seeks to 0.
     */
    private long playerPosition;
    private ContentLoadingProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        window = new Timeline.Window();

        // Installs the shared cookie manager as the process-wide default so HTTP requests from the
        // player's data sources keep cookies. The identity check skips reinstalling it when the
        // activity is created again.
        CookieHandler currentHandler = CookieHandler.getDefault();
        if (currentHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }
        videoUri = getIntent().getStringExtra("video_uri");
        setContentView(R.layout.player_activity);
        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(this);
        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);
        simpleExoPlayerView = findViewById(R.id.player_view);
        simpleExoPlayerView.setControllerVisibilityListener(this);
        simpleExoPlayerView.requestFocus();
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The old player is released and the position it saved is reset to TIME_UNSET, so the
        // player the lifecycle builds next starts the new video from the beginning.
        releasePlayer();
        playerPosition = C.TIME_UNSET;
        setIntent(intent);
        videoUri = intent.getStringExtra("video_uri");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Above API 23 the player lives from onStart to onStop, so it survives while the activity
        // is visible but paused; at 23 and below it lives from onResume to onPause.
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Above API 23, onStart has normally built the player already, and the null check stops a
        // second instance. At 23 and below onPause has released it, so it is always rebuilt here.
        if ((Util.SDK_INT <= 23 || player == null)) {
            initializePlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key press reveals the controls. The activity's own key handling runs first, and the
        // player view's media-key handling runs only if that returns false.
        simpleExoPlayerView.showController();
        return super.dispatchKeyEvent(event) || simpleExoPlayerView.dispatchMediaKeyEvent(event);
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        // Only the retry button reacts; a click on the root view does nothing. Because
        // releasePlayer stores the position first, the rebuilt player resumes where playback
        // stopped.
        if (view == retryButton) {
            releasePlayer();
            initializePlayer();
        }
    }


    // Internal methods

    private void initializePlayer() {
        Handler mainHandler = new Handler();
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection picks among track variants using the bandwidth the meter measures.
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), trackSelector, loadControl);
        simpleExoPlayerView.setPlayer(player);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, getString(R.string.app_name)));
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        // Extractor-based source for progressive media; the two nulls leave out the event handler
        // and the listener.
        MediaSource mediaSource = new ExtractorMediaSource(Uri.parse(videoUri),
                dataSourceFactory, extractorsFactory, null, null);
        player.prepare(mediaSource);
        // Skips the seek when onNewIntent has reset the position.
        if (playerPosition != C.TIME_UNSET) {
            player.seekTo(playerPosition);
        }

        // Playback starts by itself once enough data is buffered.
        player.setPlayWhenReady(true);
        player.addListener(this);

        simpleExoPlayerView.hideController();
    }

    private void releasePlayer() {
        if (player != null) {
            // The position is read before release; nulling the field then lets onResume's check
            // and later releasePlayer calls see that no player exists.
            playerPosition = player.getCurrentPosition();
            player.release();
            player = null;
        }
    }

    private void updateButtonVisibilities() {

    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The spinner shows only in STATE_BUFFERING, and idle, ready and ended states hide it.
        if (playbackState == Player.STATE_BUFFERING) {
          progressBar.show();
        } else {
            progressBar.hide();
        }
        updateButtonVisibilities();
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing.
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        // Do nothing.
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Errors are only logged; the user recovers through the retry button.
        e.printStackTrace();
    }

    // PlaybackControlView.VisibilityListener

    @Override
    public void onVisibilityChange(int visibility) {

    }

    /**
     * Shared by every instance of this activity. ACCEPT_ORIGINAL_SERVER accepts a cookie only from
     * the server that set it.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }
}
