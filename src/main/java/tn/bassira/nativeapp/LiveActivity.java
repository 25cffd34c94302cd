package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live sessions of the pupil's class. A card with a url opens it in the browser.
 */
public final class LiveActivity extends BaseActivity {
    private LinearLayout content;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = NativeScreen.content(this, "الحصص المباشرة", "حصص Live لقسمك");
        load();
    }

    private void load() {
        NativeScreen.loading(this, content);
        api.get("live", new ApiClient.Callback() {
            @Override public void success(JSONObject response) { render(response.optJSONArray("live")); }
            @Override public void error(String message, int status) { NativeScreen.error(LiveActivity.this, content, message, () -> load()); }
        });
    }

    private void render(JSONArray live) {
        content.removeAllViews();
        if (live == null || live.length() == 0) {
            TextView empty = Ui.text(this, "لا توجد حصص مباشرة مبرمجة حالياً.", 16, Ui.MUTED, true);
            empty.setGravity(Gravity.CENTER);
            Ui.add(content, empty, 55, 0);
            return;
        }
        for (int i = 0; i < live.length(); i++) {
            JSONObject item = live.optJSONObject(i);
            if (item == null) continue;
            LinearLayout card = Ui.card(this, Color.WHITE);
            card.setBackground(Ui.gradient(Color.WHITE, Ui.BG, 18, this));
            card.addView(Ui.text(this, "🔴 LIVE", 12, Ui.GREEN, true));
            Ui.add(card, Ui.text(this, item.optString("title"), 18, Ui.INK, true), 8, 4);
            card.addView(Ui.text(this, item.optString("subject") + "  •  " + item.optString("teacher"), 14, Ui.MUTED, false));
            Ui.add(card, Ui.text(this, item.optString("starts_at"), 11, Ui.MUTED, false), 8, 0);
            String url = item.optString("url");
            if (!url.isEmpty()) {
                Ui.add(card, Ui.text(this, "▶  انضم إلى الحصة", 14, Ui.BLUE, true), 10, 0);
                card.setOnClickListener(v -> {
                    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception ex) { Toast.makeText(this, "تعذر فتح الرابط.", Toast.LENGTH_LONG).show(); }
                });
            }
            Ui.add(content, card, 0, 10);
            Ui.animateIn(card, i * 35L);
        }
    }
}
