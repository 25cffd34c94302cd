/*
 * Shows the news feed. onCreate builds the frame and calls load(), which shows a spinner, requests
 * "news" and passes the array to render(). render() draws one card per item. Pausing sets a flag
 * so that returning to the screen fetches the feed again.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsActivity extends BaseActivity {
    private LinearLayout content;
    private boolean refreshOnResume;

    /**
     * The flag starts false, so the onResume that follows onCreate does not send a second request.
     * Only a resume after a pause reloads.
     */
    @Override protected void onPause() { refreshOnResume = true; super.onPause(); }
    @Override protected void onResume() {
        super.onResume();
        if (refreshOnResume) { refreshOnResume = false; load(); }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = NativeScreen.content(this, "آخر الأخبار", "الدروس والحصص والإعلانات");
        load();
    }

    private void load() {
        NativeScreen.loading(this, content);
        api.get("news", new ApiClient.Callback() {
            @Override public void success(JSONObject response) { render(response.optJSONArray("news")); }
            // Retry calls load() again, which puts the spinner back before the new request.
            @Override public void error(String message, int status) { NativeScreen.error(NewsActivity.this, content, message, () -> load()); }
        });
    }

    private void render(JSONArray news) {
        content.removeAllViews();
        // A response without a "news" array leaves the body empty, with no message.
        if (news == null) return;
        for (int i = 0; i < news.length(); i++) {
            JSONObject item = news.optJSONObject(i);
            // Entries that are not objects are skipped, but their index still counts toward the
            // animation delay.
            if (item == null) continue;
            String type = item.optString("type");
            // "live" gives green, "course" gives blue, and any other type, including a missing one
            // (optString gives ""), gives orange with the announcement badge.
            int accent = "live".equals(type) ? Ui.GREEN : "course".equals(type) ? Ui.BLUE : Ui.ORANGE;
            LinearLayout card = Ui.card(this, Color.WHITE);
            card.setBackground(Ui.gradient(Color.WHITE, Ui.BG, 18, this));
            TextView badge = Ui.text(this, "live".equals(type) ? "🔴 LIVE" : "course".equals(type) ? "📘 درس" : "📣 إعلان", 12, accent, true);
            card.addView(badge);
            Ui.add(card, Ui.text(this, item.optString("title"), 18, Ui.INK, true), 8, 4);
            card.addView(Ui.text(this, item.optString("body"), 14, Ui.MUTED, false));
            Ui.add(card, Ui.text(this, item.optString("date"), 11, Ui.MUTED, false), 8, 0);
            if ("course".equals(type)) {
                // optInt gives 0 when target_id is absent, and that 0 is still sent as course_id.
                int id = item.optInt("target_id");
                card.setOnClickListener(v -> { Intent intent = new Intent(this, CourseDetailActivity.class); intent.putExtra("course_id", id); startActivity(intent); });
            } else if ("live".equals(type)) {
                String externalUrl = item.optString("target_url");
                card.setOnClickListener(v -> {
                    // An empty target_url opens the in-app LiveActivity. Otherwise the URL goes
                    // through the attachment download path.
                    if (externalUrl.isEmpty()) Ui.open(this, LiveActivity.class);
                    else NativeScreen.openUrl(this, externalUrl);
                });
            }
            Ui.add(content, card, 0, 10);
            // The delay is staggered by 35ms per index. For example, the fifth item (i = 4) starts
            // after 140ms.
            Ui.animateIn(card, i * 35L);
        }
    }
}
