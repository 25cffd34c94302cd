/*
 * Lists the class's videos from the videos endpoint, split into two tabs by each item's source
 * value ("ai" or "live"), narrowed by trimester and subject spinners and a text search, and shown
 * eight per page. load fetches the array into videos and renderShell rebuilds the whole screen.
 * After that, a tab, filter, search or page change only calls renderVideos, which reruns filtered
 * over the held array and redraws the cards and the pager. kind and page are the shared state:
 * filter and tab changes reset page to 1, and renderVideos clamps it. Returning to the screen
 * reloads everything.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class VideosActivity extends BaseActivity {
    /**
     * Number of cards shown on each page.
     */
    private static final int PAGE_SIZE = 8;
    private LinearLayout content, results, pager;
    private Spinner trimesterFilter, subjectFilter;
    private EditText search;
    private Button aiButton, liveButton;
    /**
     * Raw items as received; replaced on each successful load and never modified.
     */
    private JSONArray videos = new JSONArray();
    /**
     * Source value shown by the active tab, compared exactly against each item's source field.
     */
    private String kind = "ai";
    private int page = 1;
    /**
     * Set on every pause, so the first resume after onCreate, which has already called load, does
     * not fetch twice, but each later return does.
     */
    private boolean refreshOnResume;

    @Override protected void onPause() {
        refreshOnResume = true;
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        if (refreshOnResume) {
            refreshOnResume = false;
            // Because renderShell builds new spinners and a new search box, filters and search
            // text start empty after the reload.
            load();
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        content = NativeScreen.content(this, "الفيديوهات التعليمية", "فيديوهات أساتذتك وتسجيلات Live");
        load();
    }

    private void load() {
        // A loading placeholder fills content until one of the callbacks replaces it.
        NativeScreen.loading(this, content);
        api.get("videos", new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                // optJSONArray yields null when the key is missing or is not an array, hence the
                // fallback below.
                videos = data.optJSONArray("videos");
                if (videos == null) videos = new JSONArray();
                // Switches to the live tab only when there are no AI videos but at least one live
                // one; otherwise kind keeps its current value, including a tab chosen before a
                // reload.
                if (count("ai") == 0 && count("live") > 0) kind = "live";
                renderShell();
            }
            @Override public void error(String message, int status) {
                // The error view's retry action calls load again.
                NativeScreen.error(VideosActivity.this, content, message, VideosActivity.this::load);
            }
        });
    }

    private void renderShell() {
        // Everything is rebuilt, and the fields holding views are pointed at the new instances.
        content.removeAllViews();
        LinearLayout hero = Ui.card(this, Color.rgb(250, 245, 255));
        TextView title = Ui.text(this, "🎬  مكتبة الفيديو", 22, Ui.INK, true);
        title.setGravity(Gravity.CENTER);
        hero.addView(title);
        // Counts every item in the array, whatever its source.
        TextView summary = Ui.text(this, videos.length() + "  فيديو متاح لقسمك", 13, Ui.PURPLE, true);
        summary.setGravity(Gravity.CENTER);
        hero.addView(summary);
        Ui.add(content, hero, 0, 14);

        LinearLayout tabs = Ui.row(this);
        aiButton = tab("✨  فيديوهات IA  (" + count("ai") + ")", "ai");
        liveButton = tab("🔴  تسجيلات Live  (" + count("live") + ")", "live");
        // Width 0 with weight 1 splits the row evenly between the two tabs, with an 8 dp gap set
        // on the second.
        tabs.addView(aiButton, new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1));
        LinearLayout.LayoutParams second = new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1);
        second.setMargins(Ui.dp(this, 8), 0, 0, 0);
        tabs.addView(liveButton, second);
        content.addView(tabs);
        // Called only after both buttons exist, since updateTabs styles both.
        updateTabs();

        // Options come from all videos, not only those in the active tab.
        trimesterFilter = spinner(values("trimester"), "كل الثلاثيات");
        subjectFilter = spinner(values("subject"), "كل المواد");
        Ui.add(content, trimesterFilter, 12, 8);
        Ui.add(content, subjectFilter, 0, 8);
        search = new EditText(this);
        search.setSingleLine(true);
        search.setHint("ابحث بالعنوان أو الأستاذ");
        search.setTextDirection(View.TEXT_DIRECTION_RTL);
        search.setBackground(Ui.shape(Color.WHITE, 14, this));
        search.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        Ui.add(content, search, 0, 14);

        results = Ui.column(this);
        content.addView(results);
        pager = Ui.row(this);
        pager.setGravity(Gravity.CENTER);
        Ui.add(content, pager, 14, 0);
        // One listener serves both spinners; any selection returns to the first page.
        AdapterView.OnItemSelectedListener filterChanged = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                page = 1;
                renderVideos();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
        trimesterFilter.setOnItemSelectedListener(filterChanged);
        subjectFilter.setOnItemSelectedListener(filterChanged);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                page = 1;
                renderVideos();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // First draw of the list with the current kind and empty filters.
        renderVideos();
    }

    private Button tab(String label, String value) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(13);
        // Changing tabs keeps the spinner choices and search text and only resets the page.
        button.setOnClickListener(v -> { kind = value; page = 1; updateTabs(); renderVideos(); });
        return button;
    }

    private void updateTabs() {
        // Skips styling until renderShell has created the buttons.
        if (aiButton == null) return;
        aiButton.setTextColor(kind.equals("ai") ? Color.WHITE : Ui.INK);
        aiButton.setBackground(Ui.shape(kind.equals("ai") ? Ui.PURPLE : Color.WHITE, 15, this));
        liveButton.setTextColor(kind.equals("live") ? Color.WHITE : Ui.INK);
        liveButton.setBackground(Ui.shape(kind.equals("live") ? Color.rgb(239, 68, 68) : Color.WHITE, 15, this));
    }

    /**
     * An item passes only if its source equals kind, it matches each non-empty spinner choice
     * exactly, and the lowercased query is empty or appears inside title, teacher, subject and
     * description joined by spaces and lowercased.
     */
    private List<JSONObject> filtered() {
        List<JSONObject> out = new ArrayList<>();
        String trimester = selected(trimesterFilter), subject = selected(subjectFilter);
        // search is null before renderShell runs, which counts as no query.
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            // Items with a missing or other source never appear in either tab.
            if (video == null || !kind.equals(video.optString("source"))) continue;
            if (!trimester.isEmpty() && !trimester.equals(video.optString("trimester"))) continue;
            if (!subject.isEmpty() && !subject.equals(video.optString("subject"))) continue;
            String haystack = (video.optString("title") + " " + video.optString("teacher") + " " + video.optString("subject") + " " + video.optString("description")).toLowerCase();
            if (query.isEmpty() || haystack.contains(query)) out.add(video);
        }
        return out;
    }

    private void renderVideos() {
        if (results == null) return;
        results.removeAllViews();
        pager.removeAllViews();
        List<JSONObject> list = filtered();
        // Always at least one page: 17 matches give ceil(17/8) = 3 pages, and 0 matches give 1.
        int pages = Math.max(1, (int) Math.ceil(list.size() / (double) PAGE_SIZE));
        // Keeps page in range when a filter shrinks the list; page 3 with 5 matches left falls
        // back to page 1.
        page = Math.max(1, Math.min(page, pages));
        // On page 3 of 17 items, start is 16 and end is 17, so one card is shown; passing i -
        // start restarts the animation stagger on each page.
        int start = (page - 1) * PAGE_SIZE, end = Math.min(list.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i++) addVideo(list.get(i), i - start);
        if (list.isEmpty()) {
            TextView empty = Ui.text(this, "لا توجد فيديوهات مطابقة حالياً.", 16, Ui.MUTED, true);
            empty.setGravity(Gravity.CENTER);
            Ui.add(results, empty, 35, 0);
        }
        // The pager stays empty when everything fits on one page.
        if (pages > 1) {
            Button previous = smallButton("→  السابق");
            // Disabled at the ends, so the clicks below cannot move page out of 1..pages.
            previous.setEnabled(page > 1);
            previous.setOnClickListener(v -> { page--; renderVideos(); });
            TextView label = Ui.text(this, page + " / " + pages, 14, Ui.INK, true);
            label.setGravity(Gravity.CENTER);
            Button next = smallButton("التالي  ←");
            next.setEnabled(page < pages);
            next.setOnClickListener(v -> { page++; renderVideos(); });
            pager.addView(previous, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
            pager.addView(label, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
            pager.addView(next, new LinearLayout.LayoutParams(0, Ui.dp(this, 52), 1));
        }
    }

    private void addVideo(JSONObject video, int index) {
        LinearLayout card = Ui.card(this, Color.WHITE);
        LinearLayout main = Ui.row(this);
        // Icon and colours follow the active kind; filtered only returns items whose source equals
        // kind, so they match the item.
        TextView icon = Ui.text(this, kind.equals("live") ? "🔴" : "🎬", 31, Color.WHITE, false);
        icon.setGravity(Gravity.CENTER);
        icon.setBackground(Ui.gradient(kind.equals("live") ? Color.rgb(239, 68, 68) : Ui.PURPLE, kind.equals("live") ? Ui.ORANGE : Ui.BLUE, 18, this));
        main.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 68), Ui.dp(this, 68)));
        LinearLayout text = Ui.column(this);
        text.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        text.addView(Ui.text(this, video.optString("title", "فيديو تعليمي"), 18, Ui.INK, true));
        text.addView(Ui.text(this, video.optString("subject") + "  •  " + video.optString("trimester"), 12, Ui.MUTED, false));
        text.addView(Ui.text(this, video.optString("teacher"), 12, Ui.BLUE, true));
        main.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(main);
        TextView description = Ui.text(this, video.optString("description"), 14, Ui.MUTED, false);
        description.setMaxLines(2);
        Ui.add(card, description, 9, 7);
        card.addView(Ui.text(this, "▶  مشاهدة", 14, kind.equals("live") ? Color.rgb(220, 38, 38) : Ui.PURPLE, true));
        // The lambda keeps this card's item; an empty video_url reaches the player, which shows
        // its own error.
        card.setOnClickListener(v -> {
            Intent player = new Intent(this, VideoPlayerActivity.class);
            player.putExtra("title", video.optString("title"));
            player.putExtra("url", video.optString("video_url"));
            startActivity(player);
        });
        // The first card on a page gets no top margin and the others get 10 dp.
        Ui.add(results, card, index == 0 ? 0 : 10, 0);
        // Cards fade in 40 ms apart, so the eighth card on a full page starts after 280 ms.
        Ui.animateIn(card, index * 40L);
    }

    /**
     * Counts items whose source equals value exactly, across the whole array.
     */
    private int count(String value) {
        int count = 0;
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            if (video != null && value.equals(video.optString("source"))) count++;
        }
        return count;
    }

    private Spinner spinner(List<String> values, String allLabel) {
        List<String> rows = new ArrayList<>();
        // Row 0 is the "all" label, which selected maps to an empty string meaning no filter.
        rows.add(allLabel);
        rows.addAll(values);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, rows));
        spinner.setBackground(Ui.shape(Color.WHITE, 14, this));
        spinner.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        return spinner;
    }

    private List<String> values(String field) {
        // LinkedHashSet drops duplicates but keeps first-seen order, so options appear in the
        // order the server sent them; empty values are skipped.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            if (video != null && !video.optString(field).isEmpty()) set.add(video.optString(field));
        }
        return new ArrayList<>(set);
    }

    private String selected(Spinner spinner) {
        // A null spinner or position 0 both mean no filter.
        return spinner == null || spinner.getSelectedItemPosition() == 0 ? "" : String.valueOf(spinner.getSelectedItem());
    }

    private Button smallButton(String text) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(Ui.BLUE);
        button.setBackground(Ui.shape(Color.rgb(239, 246, 255), 13, this));
        return button;
    }
}
