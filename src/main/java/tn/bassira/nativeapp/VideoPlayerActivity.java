/*
 * Plays one video from the url extra in an embedded media3 ExoPlayer, or passes YouTube links to
 * YouTubePlayerActivity and closes itself. onCreate builds a black player frame with a spinner
 * over it, a status line and a retry button, then calls startPlayer. startPlayer releases any
 * previous player and builds a fresh one, so the first start and every retry follow the same path.
 * A listener keeps the spinner and status text in step with the playback state, and showError
 * turns the status red. The player pauses on stop and is released on destroy.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.HashMap;
import java.util.Map;

public final class VideoPlayerActivity extends BaseActivity {
    private ExoPlayer player;
    private PlayerView playerView;
    private ProgressBar loading;
    private TextView status;
    private String url;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the display awake while this window is visible, so the screen timeout does not cut
        // into playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        String title = getIntent().getStringExtra("title");
        url = getIntent().getStringExtra("url");
        if (title == null) title = "فيديو تعليمي";
        // An empty url is not rejected here; startPlayer turns it into an error message without
        // creating a player.
        if (url == null) url = "";
        // Matching is a plain substring test on the whole URL string.
        if (url.contains("youtube.com") || url.contains("youtu.be")) {
            Intent intent = new Intent(this, YouTubePlayerActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            startActivity(intent);
            // finish takes this screen off the back stack, so back from the YouTube player returns
            // to the list. The return keeps the rest of onCreate from building a player UI on a
            // finishing activity.
            finish();
            return;
        }
        LinearLayout page = NativeScreen.content(this, title, "مشغل Bassira السريع");
        FrameLayout playerFrame = new FrameLayout(this);
        playerFrame.setBackgroundColor(Color.BLACK);
        playerView = new PlayerView(this);
        playerView.setUseController(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        // Fixed 270 dp height at full width; the ProgressBar added next is drawn over it,
        // centered, because FrameLayout stacks children in the order they are added.
        playerFrame.addView(playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 270)));
        loading = new ProgressBar(this);
        playerFrame.addView(loading, new FrameLayout.LayoutParams(Ui.dp(this, 54), Ui.dp(this, 54), Gravity.CENTER));
        Ui.add(page, playerFrame, 8, 10);
        status = Ui.text(this, "جاري تجهيز الفيديو...", 14, Ui.MUTED, false);
        status.setGravity(Gravity.CENTER);
        page.addView(status);
        Button retry = Ui.primaryButton(this, "إعادة التشغيل");
        // Retry goes through startPlayer, which discards the current player first, so each tap
        // starts from a new instance.
        retry.setOnClickListener(view -> startPlayer());
        Ui.add(page, retry, 12, 0);
        startPlayer();
    }

    private void startPlayer() {
        // Releasing first means at most one ExoPlayer is held, even after repeated retries.
        releasePlayer();
        // With no URL, player stays null, so onStop and onDestroy have nothing to pause or
        // release.
        if (url.isEmpty()) { showError("رابط الفيديو غير متاح."); return; }
        loading.setVisibility(View.VISIBLE);
        // Resets the colour, which an earlier showError may have left red.
        status.setTextColor(Ui.MUTED);
        status.setText("جاري الاتصال بالفيديو...");
        Map<String, String> headers = new HashMap<>();
        // The session cookie goes on media requests to the school's own server, and only when one
        // exists; a request that carries it follows no redirect to another protocol.
        if (!api.sessionCookie().isEmpty() && api.ownServer(url)) headers.put("Cookie", api.sessionCookie());
        headers.put("User-Agent", "BassiraNative/4.1.9 Android");
        DefaultHttpDataSource.Factory dataFactory = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(!headers.containsKey("Cookie"))
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000)
                .setDefaultRequestProperties(headers);
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(12000, 45000, 1200, 2500)
                .build();
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory))
                .build();
        // Pauses when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        playerView.setPlayer(player);
        player.addListener(new Player.Listener() {
            // STATE_IDLE is not handled, so the spinner and text stay as they were.
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) {
                    loading.setVisibility(View.VISIBLE);
                    status.setText("جاري التحميل الذكي...");
                } else if (state == Player.STATE_READY) {
                    loading.setVisibility(View.GONE);
                    status.setText("الفيديو جاهز");
                } else if (state == Player.STATE_ENDED) {
                    loading.setVisibility(View.GONE);
                    status.setText("اكتملت مشاهدة الفيديو.");
                }
            }

            @Override public void onPlayerError(PlaybackException error) {
                // The failed player is kept until retry or onDestroy releases it.
                showError("تعذر تشغيل الفيديو. اضغط على إعادة التشغيل.");
            }
        });
        player.setMediaItem(MediaItem.fromUri(url));
        player.prepare();
        // play sets playWhenReady, so playback begins by itself once prepare has buffered the
        // start amount.
        player.play();
    }

    private void showError(String message) {
        loading.setVisibility(View.GONE);
        status.setText(message);
        status.setTextColor(Color.rgb(220, 38, 38));
    }

    private void releasePlayer() {
        if (player != null) {
            // Detaching the view first keeps it from pointing at a released player.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    @Override protected void onStop() {
        // Pausing rather than releasing keeps the position; nothing here resumes on return, so
        // playback restarts through the controls.
        if (player != null) player.pause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
