/*
 * Plays one video, taken from the intent's "url" extra, in a fixed-height embedded player whose
 * own controls are off and whose surface is covered by a touch-swallowing layer, so playback is
 * driven only by the four buttons below it. onCreate extracts the ID through videoId and cleanId;
 * an empty ID shows an error text and returns before any player exists. The player is initialized
 * by hand, and its listener stores the ready player and tracks the current second, which the seek
 * buttons read. Buttons do nothing until onReady has set player, and onDestroy releases the view
 * only if it was created.
 */
package tn.bassira.nativeapp;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.List;

public final class YouTubePlayerActivity extends BaseActivity {
    private YouTubePlayerView playerView;
    private YouTubePlayer player;
    /**
     * Last position reported by onCurrentSecond; the seek buttons compute from it, so before any
     * report it is 0.
     */
    private float currentSecond;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        if (title == null || title.isEmpty()) {
            title = "فيديو مطالعة";
        }
        // A null url goes through the same parsing path as a link that matches nothing, so it also
        // ends in an empty ID.
        String id = videoId(url == null ? "" : url);
        LinearLayout root = NativeScreen.content(this, title, "YouTube داخل بصيرة");
        if (id.isEmpty()) {
            TextView error = Ui.text(this, "رابط الفيديو غير صالح.", 17, Color.rgb(220, 38, 38), true);
            error.setGravity(Gravity.CENTER);
            Ui.add(root, error, 40, 0);
            return;
        }

        FrameLayout videoFrame = new FrameLayout(this);
        videoFrame.setBackgroundColor(Color.BLACK);
        playerView = new YouTubePlayerView(this);
        // With automatic initialization off, the explicit initialize call below, which carries the
        // custom options, is what starts the player.
        playerView.setEnableAutomaticInitialization(false);
        videoFrame.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 270)));
        // Transparent overlay that swallows all touches on the player
        View shield = new View(this);
        shield.setBackgroundColor(Color.TRANSPARENT);
        shield.setClickable(true);
        shield.setFocusable(true);
        // Added after the player, the shield sits on top in the FrameLayout, and returning true
        // consumes each event before it can reach the player.
        shield.setOnTouchListener((v, event) -> true);
        videoFrame.addView(shield, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 270)));
        root.addView(videoFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 270)));

        TextView loading = Ui.text(this, "جاري تجهيز فيديو المطالعة...", 14, Ui.MUTED, false);
        loading.setGravity(Gravity.CENTER);
        Ui.add(root, loading, 12, 0);

        // These options turn off the iframe's own controls, related videos, annotations, captions
        // and fullscreen.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .origin("https://player.example")
                .controls(0)
                .rel(0)
                .ivLoadPolicy(3)
                .ccLoadPolicy(0)
                .fullscreen(0)
                .build();
        playerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer readyPlayer) {
                player = readyPlayer;
                loading.setText("الفيديو جاهز");
                readyPlayer.loadVideo(id, 0f);
            }
            @Override
            public void onCurrentSecond(YouTubePlayer youTubePlayer, float second) {
                currentSecond = second;
            }
        }, true, options);

        LinearLayout controls = Ui.row(this);
        controls.setGravity(Gravity.CENTER);
        Button back = control("-10");
        Button play = control("▶");
        Button pause = control("⏸");
        Button forward = control("+10");
        // Backward seeks clamp at zero: at 4.5 seconds this seeks to 0 rather than -5.5.
        back.setOnClickListener(v -> { if (player != null) player.seekTo(Math.max(0, currentSecond - 10)); });
        play.setOnClickListener(v -> { if (player != null) player.play(); });
        pause.setOnClickListener(v -> { if (player != null) player.pause(); });
        forward.setOnClickListener(v -> { if (player != null) player.seekTo(currentSecond + 10); });
        controls.addView(back, weight());
        controls.addView(play, weight());
        controls.addView(pause, weight());
        controls.addView(forward, weight());
        Ui.add(root, controls, 12, 0);

        TextView notice = Ui.text(this, "🛡  وضع الطفل: لا روابط، لا اقتراحات، ولا خروج من بصيرة", 13, Ui.GREEN, true);
        notice.setGravity(Gravity.CENTER);
        Ui.add(root, notice, 12, 0);
    }

    private Button control(String text) {
        Button button = Ui.primaryButton(this, text);
        button.setTextSize(18);
        return button;
    }

    private LinearLayout.LayoutParams weight() {
        // A width of 0 with weight 1 splits the row equally among the four buttons, each 54dp tall
        // with 3dp side margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 54), 1);
        params.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        return params;
    }

    /**
     * youtu.be hosts use the last path segment; otherwise a non-empty "v" query parameter wins;
     * otherwise the segment after the first "embed", "shorts" or "live" is used, so
     * ".../shorts/abc123xyz" gives "abc123xyz". Any exception during parsing yields an empty ID.
     */
    private String videoId(String raw) {
        try {
            Uri uri = Uri.parse(raw);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            if (host.equals("youtu.be")) return cleanId(uri.getLastPathSegment());
            String value = uri.getQueryParameter("v");
            if (value != null && !value.isEmpty()) return cleanId(value);
            List<String> parts = uri.getPathSegments();
            // The bound i + 1 < size guarantees a following segment, so a trailing "embed" with
            // nothing after it falls through to the empty result.
            for (int i = 0; i + 1 < parts.size(); i++) {
                if (parts.get(i).equals("embed") || parts.get(i).equals("shorts") || parts.get(i).equals("live")) {
                    return cleanId(parts.get(i + 1));
                }
            }
        } catch (Exception ignored) {}
        return "";
    }

    private String cleanId(String value) {
        if (value == null) return "";
        // Characters outside letters, digits, underscore and hyphen are removed; "abc12!?" becomes
        // "abc12", whose 5 characters fail the 6-character minimum, giving "".
        String id = value.replaceAll("[^A-Za-z0-9_-]", "");
        return id.length() >= 6 ? id : "";
    }

    @Override
    protected void onDestroy() {
        // playerView stays null when the ID was empty, because onCreate returned before creating
        // it.
        if (playerView != null) playerView.release();
        super.onDestroy();
    }
}
