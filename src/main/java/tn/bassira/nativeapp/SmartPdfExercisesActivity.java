/*
 * Shows the worksheets published for the user's section, then opens one as a paged view in which
 * each page image is downloaded and answer fields or drawing zones are laid over it at fractional
 * positions. load fills exercises and renderList builds the cards. openExercise copies pages,
 * questions and saved answers into fields and seeds draftAnswers; renderWorkspace builds the pager
 * and viewport, and renderPage plus drawPage fill the canvas. Typed text stays in the
 * visibleFields EditTexts until saveVisibleDraft copies it into draftAnswers, so that call must
 * come before anything that clears the page, pauses or sends. send posts every draft and reloads
 * the list; a non-null active marks workspace mode for back and resume.
 */
package tn.bassira.nativeapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Interactive PDF worksheets: answers are typed or drawn directly over the rendered pages. */
public final class SmartPdfExercisesActivity extends BaseActivity {
    private LinearLayout content;
    /**
     * Replaced on each successful load; the success callback substitutes an empty array, so
     * renderList never sees null.
     */
    private JSONArray exercises = new JSONArray();

    /**
     * Non-null only while a worksheet is open; renderList and a successful send reset it, and
     * onBackPressed and onResume branch on it.
     */
    private JSONObject active;
    private JSONArray pages = new JSONArray();
    private JSONArray questions = new JSONArray();
    /**
     * Answers stored with the item's submission, read only to seed draftAnswers when a worksheet
     * opens.
     */
    private JSONObject savedAnswers = new JSONObject();
    /**
     * Answers for every question on every page, keyed by question id in question order, which is
     * also the key order of the posted answers object. Graphic answers are written here directly
     * by the dialog callback; text answers arrive only through saveVisibleDraft.
     */
    private final Map<String, String> draftAnswers = new LinkedHashMap<>();
    /**
     * Holds only the text fields of the page on screen; renderPage clears it.
     */
    private final Map<String, EditText> visibleFields = new LinkedHashMap<>();

    /**
     * Zero-based, while the label and each question's "page" key count from 1.
     */
    private int pageIndex;
    /**
     * When true, fields and zones are disabled and the save and send buttons are replaced by a
     * closed notice.
     */
    private boolean submitted;
    private FrameLayout pageCanvas;
    private ZoomPanLayout zoomViewport;
    private Button previousPage;
    private Button nextPage;
    private TextView pageLabel;
    /**
     * The decoded image of the current page only; it is also the guard that drops a second
     * download result for the same page.
     */
    private Bitmap pageBitmap;
    private boolean refreshOnResume;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = NativeScreen.content(this, "تمارين وامتحانات ومناظرات ذكية", "اكتب مباشرة فوق ورقة الأستاذ");
        load();
    }

    @Override protected void onPause() {
        // Set on every pause so the list is refetched on return; the draft save keeps typed text
        // that would otherwise only live in the views.
        refreshOnResume = true;
        saveVisibleDraft();
        super.onPause();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading rebuilds the list and would discard an open workspace, so it runs only when
        // the list is showing; otherwise the flag stays set for a later resume.
        if (refreshOnResume && active == null) {
            refreshOnResume = false;
            load();
        }
    }

    private void load() {
        NativeScreen.loading(this, content);
        // A missing "exercises" key gives an empty list; on error the retry action simply calls
        // load again.
        api.getPath("smart_pdf_exercises.php", new ApiClient.Callback() {
            @Override public void success(JSONObject data) { exercises = data.optJSONArray("exercises"); if (exercises == null) exercises = new JSONArray(); renderList(); }
            @Override public void error(String message, int code) { NativeScreen.error(SmartPdfExercisesActivity.this, content, message, () -> load()); }
        });
    }

    private void renderList() {
        // Leaving workspace mode here frees the page image; drafts stay in memory until
        // openExercise re-seeds them.
        active = null;
        recycleBitmap();
        content.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 30));
        content.removeAllViews();
        if (exercises.length() == 0) {
            empty("لا توجد أوراق تفاعلية منشورة لقسمك حالياً.");
            return;
        }
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject item = exercises.optJSONObject(i);
            // Non-object entries are skipped, but i still drives the top margin and the entrance
            // delay, e.g. the fourth entry (i = 3) animates after 135 ms.
            if (item == null) continue;
            String type = item.optString("activity_type", "exercise");
            int color = typeColor(type);
            LinearLayout card = Ui.card(this, Color.WHITE);
            LinearLayout row = Ui.row(this);
            TextView icon = Ui.text(this, typeIcon(type), 34, Color.WHITE, false);
            icon.setGravity(Gravity.CENTER);
            icon.setBackground(Ui.gradient(color, lighten(color), 18, this));
            row.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 66), Ui.dp(this, 66)));
            LinearLayout detail = Ui.column(this);
            detail.setPadding(Ui.dp(this, 13), 0, Ui.dp(this, 13), 0);
            detail.addView(Ui.text(this, item.optString("title"), 18, Ui.INK, true));
            detail.addView(Ui.text(this, typeLabel(type) + "  •  " + item.optString("subject"), 12, color, true));
            detail.addView(Ui.text(this, item.optString("trimester") + "  •  " + item.optString("teacher_name"), 11, Ui.MUTED, false));
            row.addView(detail, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            card.addView(row);
            JSONObject submission = item.optJSONObject("submission");
            // A "submitted" status shows the sent badge; any other status shows rounded progress,
            // e.g. 66.6 becomes "67%".
            if (submission != null) Ui.add(card, Ui.text(this, "submitted".equals(submission.optString("status")) ? "✅  تم الإرسال" : "✍️  التقدم " + Math.round(submission.optDouble("progress")) + "%", 12, color, true), 10, 0);
            card.setOnClickListener(v -> openExercise(item));
            Ui.add(content, card, i == 0 ? 0 : 11, 0);
            Ui.animateIn(card, i * 45L);
        }
    }

    private void openExercise(JSONObject item) {
        active = item;
        pages = item.optJSONArray("pages");
        questions = item.optJSONArray("questions");
        if (pages == null) pages = new JSONArray();
        if (questions == null) questions = new JSONArray();
        JSONObject submission = item.optJSONObject("submission");
        // A missing submission or answers object both fall back to an empty object, so later
        // lookups never hit null.
        savedAnswers = submission == null ? new JSONObject() : submission.optJSONObject("answers");
        if (savedAnswers == null) savedAnswers = new JSONObject();
        submitted = submission != null && "submitted".equals(submission.optString("status"));
        draftAnswers.clear();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            if (question == null) continue;
            // Questions without an id get "q" plus their one-based position, e.g. the third
            // becomes "q3"; drawPage uses the same rule so keys match. Questions sharing an id
            // share one draft entry.
            String id = question.optString("id", "q" + (i + 1));
            // optString gives an empty string for unanswered questions, so every question has an
            // entry and is sent even if untouched.
            draftAnswers.put(id, savedAnswers.optString(id));
        }
        // Every opening starts at the first page.
        pageIndex = 0;
        renderWorkspace();
    }

    private void renderWorkspace() {
        content.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 24));
        content.removeAllViews();
        Button back = Ui.primaryButton(this, "→  العودة إلى القائمة");
        back.setBackground(Ui.shape(Color.rgb(226, 232, 240), 15, this));
        back.setTextColor(Ui.INK);
        // Returning to the list does not send drafts; they are only posted through the save or
        // send buttons.
        back.setOnClickListener(v -> renderList());
        Ui.add(content, back, 0, 12);
        content.addView(Ui.text(this, typeIcon(active.optString("activity_type")) + "  " + active.optString("title"), 20, Ui.INK, true));
        Ui.add(content, Ui.text(this, "ورقة تفاعلية: اكتب أو ارسم فوق الصفحة • كبّر بإصبعين", 13, Ui.BLUE, true), 5, 10);

        LinearLayout pager = Ui.row(this);
        previousPage = smallButton("→  السابقة");
        nextPage = smallButton("التالية  ←");
        pageLabel = Ui.text(this, "", 14, Ui.INK, true);
        pageLabel.setGravity(Gravity.CENTER);
        pager.addView(previousPage, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        pager.addView(pageLabel, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        pager.addView(nextPage, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
        previousPage.setOnClickListener(v -> changePage(-1));
        nextPage.setOnClickListener(v -> changePage(1));
        content.addView(pager);

        zoomViewport = new ZoomPanLayout(this);
        zoomViewport.setBackgroundColor(Color.rgb(226, 232, 240));
        // Starts at a fixed height; drawPage later resizes it to the page's aspect ratio.
        content.addView(zoomViewport, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 480)));
        pageCanvas = new FrameLayout(this);
        pageCanvas.setBackgroundColor(Color.rgb(226, 232, 240));
        // The canvas must be inside the viewport before renderPage, which fills the canvas and
        // resets the zoom.
        zoomViewport.setPage(pageCanvas);
        renderPage();

        if (!submitted) {
            LinearLayout actions = Ui.row(this);
            Button save = Ui.primaryButton(this, "💾  حفظ");
            Button send = Ui.primaryButton(this, "✅  إرسال");
            save.setOnClickListener(v -> send("save"));
            send.setOnClickListener(v -> send("submit"));
            actions.addView(save, new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1));
            LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1);
            sendParams.setMargins(Ui.dp(this, 8), 0, 0, 0);
            actions.addView(send, sendParams);
            Ui.add(content, actions, 14, 0);
        } else {
            TextView done = Ui.text(this, "✅  تم إرسال هذه الورقة وإغلاق الإجابات.", 14, Ui.GREEN, true);
            done.setGravity(Gravity.CENTER);
            Ui.add(content, done, 14, 0);
        }
    }

    private void changePage(int delta) {
        // Saved first because renderPage clears visibleFields; a move past either end is ignored
        // but the save still happens, e.g. delta -1 on page index 0.
        saveVisibleDraft();
        int next = pageIndex + delta;
        if (next >= 0 && next < pages.length()) { pageIndex = next; renderPage(); }
    }

    private void renderPage() {
        // Clears old fields, zoom and image before the new download, which also leaves pageBitmap
        // null for the success guard.
        visibleFields.clear();
        pageCanvas.removeAllViews();
        if (zoomViewport != null) zoomViewport.resetZoom();
        recycleBitmap();
        int humanPage = pageIndex + 1;
        // With no pages the label reads "1 / 1" and the lookup below finds nothing, so the page
        // error is shown.
        pageLabel.setText(humanPage + " / " + Math.max(1, pages.length()));
        previousPage.setEnabled(pageIndex > 0);
        nextPage.setEnabled(pageIndex + 1 < pages.length());
        JSONObject page = pages.optJSONObject(pageIndex);
        if (page == null) { showPageError("الصفحة غير متاحة."); return; }
        String url = absolute(page.optString("asset_url"));
        // The cache file name follows the page number, so each page downloads to its own file.
        api.download(this, url, "smart-page-" + humanPage + ".png", new ApiClient.DownloadCallback() {
            @Override public void success(File file, String mime) {
                // Dropped once the user has moved to another page or worksheet, or when this page
                // already holds its image from an earlier download.
                if (page != pages.optJSONObject(pageIndex) || pageBitmap != null) return;
                pageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (pageBitmap == null) { showPageError("تعذر قراءة الصفحة."); return; }
                // Posted so that drawPage runs after pending layout, when the canvas may report a
                // real width.
                pageCanvas.post(() -> drawPage(page, humanPage));
            }
            // Errors from a page the user has left are dropped, as on success.
            @Override public void error(String message) { if (page == pages.optJSONObject(pageIndex)) showPageError(message); }
        });
    }

    private void drawPage(JSONObject page, int humanPage) {
        // Ignore downloads that finished after the user moved to another page.
        if (humanPage != pageIndex + 1 || pageBitmap == null) return;
        // The canvas width has a floor, so a canvas not yet laid out still gets a usable size.
        int width = Math.max(Ui.dp(this, 320), pageCanvas.getWidth());
        // Height keeps the image's aspect ratio: a 1000 by 1414 bitmap at width 1080 gives
        // round(1080 × 1.414) = 1527.
        int height = Math.max(1, Math.round(width * ((float) pageBitmap.getHeight() / Math.max(1, pageBitmap.getWidth()))));
        // Canvas and viewport both take the new height so the whole page fits without inner
        // scrolling.
        pageCanvas.getLayoutParams().height = height;
        pageCanvas.requestLayout();
        if (zoomViewport != null) {
            zoomViewport.getLayoutParams().height = height;
            zoomViewport.requestLayout();
        }
        ImageView image = new ImageView(this);
        image.setImageBitmap(pageBitmap);
        // FIT_XY stretches to the computed size, which already matches the bitmap's ratio, so the
        // image is not distorted.
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        pageCanvas.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        for (int i = 0; i < questions.length(); i++) {
            JSONObject question = questions.optJSONObject(i);
            // Questions without a "page" key are placed on page 1.
            if (question == null || question.optInt("page", 1) != humanPage) continue;
            String id = question.optString("id", "q" + (i + 1));
            // Position and size are fractions of the page; an unset size defaults to a quarter of
            // the width by 4% of the height.
            final float fieldX = (float) question.optDouble("x", 0);
            final float fieldY = (float) question.optDouble("y", 0);
            final float fieldW = (float) question.optDouble("w", 0.25);
            final float fieldH = (float) question.optDouble("h", 0.04);
            String kind = question.optString("type", "short");
            // The four graphic kinds get a tappable outline that opens a drawing dialog over the
            // page image; every other kind becomes a text field.
            if (isGraphic(kind)) {
                View zone = new View(this);
                String drawing = draftAnswers.get(id);
                zone.setContentDescription(graphicLabel(kind));
                zone.setBackground(graphicZoneBackground(drawing != null && !drawing.isEmpty()));
                zone.setEnabled(!submitted);
                zone.setOnClickListener(view -> {
                    // The dialog receives the current drawing and the zone's fractional rectangle;
                    // its result is stored straight in draftAnswers and the outline turns green
                    // when non-empty.
                    if (pageBitmap != null && !submitted) new GraphicAnswerDialog(this, pageBitmap, fieldX, fieldY, fieldW, fieldH, kind, draftAnswers.get(id), answer -> {
                        draftAnswers.put(id, answer);
                        zone.setBackground(graphicZoneBackground(!answer.isEmpty()));
                    }).show();
                });
                pageCanvas.addView(zone, fieldParams(width, height, fieldX, fieldY, fieldW, fieldH));
            } else {
                EditText field = new EditText(this);
                field.setText(draftAnswers.get(id));
                field.setHint("");
                // Text size follows the field height in density-independent units: height 1527,
                // fieldH 0.04 and density 3 give 61.08 / 3 × 0.52 ≈ 10.6, clamped between 9 and
                // 18.
                field.setTextSize(Math.max(9f, Math.min(18f, (height * fieldH / getResources().getDisplayMetrics().density) * 0.52f)));
                field.setTextColor(Color.rgb(15, 23, 42));
                field.setHintTextColor(Ui.MUTED);
                field.setCursorVisible(true);
                field.setShowSoftInputOnFocus(true);
                field.setIncludeFontPadding(false);
                field.setMinHeight(0);
                field.setMinimumHeight(0);
                // Language defaults to Arabic, which gives right-to-left text aligned right; any
                // other value gives left-to-right, left aligned.
                field.setTextDirection("ar".equals(question.optString("language", "ar")) ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
                field.setGravity((("ar".equals(question.optString("language", "ar")) ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL));
                field.setPadding(Ui.dp(this, 2), 0, Ui.dp(this, 2), 0);
                // "long" and "table" answers wrap onto up to six lines aligned to the top;
                // "numeric" accepts signed decimals.
                boolean multiline = "long".equals(kind) || "table".equals(kind);
                field.setSingleLine(!multiline);
                if ("numeric".equals(kind)) field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                else if (multiline) { field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); field.setMaxLines(6); field.setGravity((("ar".equals(question.optString("language", "ar")) ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP)); }
                else field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // Single-line fields offer a next action; multiline fields keep Enter for new
                // lines.
                field.setImeOptions((multiline ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_NEXT) | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                // Once the keyboard has opened, scroll the focused field (plus some margin) into view.
                field.setOnFocusChangeListener((view, hasFocus) -> {
                    if (!hasFocus) return;
                    // The 280 ms delay lets the keyboard open first; the rectangle extends 18
                    // units below the field so it is not flush with the keyboard edge.
                    field.postDelayed(() -> field.requestRectangleOnScreen(
                            new Rect(0, 0, field.getWidth(), field.getHeight() + Ui.dp(this, 18)), true), 280);
                });
                field.setBackground(answerZoneBackground(false));
                field.setEnabled(!submitted);
                pageCanvas.addView(field, fieldParams(width, height, fieldX, fieldY, fieldW, fieldH));
                // Only text fields are tracked here, since graphic answers already live in
                // draftAnswers.
                visibleFields.put(id, field);
            }
        }
    }

    private FrameLayout.LayoutParams fieldParams(int width, int height, float x, float y, float w, float h) {
        // Fractions map to pixels: width 1080, height 1527, x 0.5, y 0.1, w 0.25 and h 0.04 give a
        // 270 by 61 box at left 540, top 153; sizes are at least 1 and margins never negative.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.max(1, Math.round(width * w)), Math.max(1, Math.round(height * h)));
        params.leftMargin = Math.max(0, Math.round(width * x));
        params.topMargin = Math.max(0, Math.round(height * y));
        return params;
    }

    /**
     * Transparent so the page shows through; an answered zone gets a thicker green border, an
     * empty one a thin translucent blue border.
     */
    private GradientDrawable graphicZoneBackground(boolean answered) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(Ui.dp(this, 5));
        background.setStroke(Ui.dp(this, answered ? 2 : 1), answered ? Ui.GREEN : Color.argb(135, 37, 99, 235));
        return background;
    }

    /**
     * A nearly transparent fill keeps the printed page readable under the typed text.
     */
    private GradientDrawable answerZoneBackground(boolean answered) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(22, 255, 255, 255));
        background.setCornerRadius(Ui.dp(this, 2));
        background.setStroke(Ui.dp(this, 1), answered ? Color.argb(180, 22, 163, 74) : Color.argb(105, 14, 165, 233));
        return background;
    }

    /**
     * Exactly these four kinds use the drawing dialog instead of a text field.
     */
    private boolean isGraphic(String kind) {
        return "drawing".equals(kind) || "link_arrow".equals(kind) || "circle_mark".equals(kind) || "strike_mark".equals(kind);
    }

    /**
     * Used as the zone's content description; "drawing" and any unknown kind get the generic
     * drawing-tools label.
     */
    private String graphicLabel(String kind) {
        if ("link_arrow".equals(kind)) return "سهم";
        if ("circle_mark".equals(kind)) return "دائرة";
        if ("strike_mark".equals(kind)) return "شطب";
        return "أدوات الرسم";
    }

    /**
     * Copies only the current page's fields, trimmed; fields of other pages were saved when the
     * user left them.
     */
    private void saveVisibleDraft() {
        for (Map.Entry<String, EditText> entry : visibleFields.entrySet()) draftAnswers.put(entry.getKey(), entry.getValue().getText().toString().trim());
    }

    /**
     * "save" and "submit" send the same body, every draft answer for every page, and differ only
     * in the action value and the confirmation text.
     */
    private void send(String action) {
        if (active == null) return;
        saveVisibleDraft();
        try {
            JSONObject body = new JSONObject();
            body.put("action", action);
            body.put("id", active.optInt("id"));
            JSONObject answers = new JSONObject();
            for (Map.Entry<String, String> entry : draftAnswers.entrySet()) answers.put(entry.getKey(), entry.getValue());
            body.put("answers", answers);
            api.postPath("smart_pdf_exercises.php", body, new ApiClient.Callback() {
                @Override public void success(JSONObject data) {
                    Toast.makeText(SmartPdfExercisesActivity.this, "submit".equals(action) ? "تم إرسال ورقتك." : "تم حفظ إجاباتك.", Toast.LENGTH_LONG).show();
                    // After success the list is reloaded, so the card shows the server's new
                    // status or progress; on error the workspace and drafts stay as they were.
                    active = null;
                    load();
                }
                @Override public void error(String message, int code) { Toast.makeText(SmartPdfExercisesActivity.this, message, Toast.LENGTH_LONG).show(); }
            });
        } catch (Exception ignored) { Toast.makeText(this, "تعذر تجهيز الإجابات.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Replaces whatever the canvas held, including a rendered page, with the message centred.
     */
    private void showPageError(String message) {
        pageCanvas.removeAllViews();
        TextView error = Ui.text(this, message, 15, Ui.MUTED, true);
        error.setGravity(Gravity.CENTER);
        pageCanvas.addView(error, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Empty input gives an empty string, and full http or https URLs pass through unchanged.
     * Relative paths get a fixed base prefix after one leading "./" is removed, e.g.
     * "./pages/1.png" becomes the base plus "pages/1.png".
     */
    private String absolute(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        return "https://app.example/public/" + url.replaceFirst("^\\./", "");
    }

    private void empty(String message) {
        TextView view = Ui.text(this, message, 16, Ui.MUTED, true);
        view.setGravity(Gravity.CENTER);
        Ui.add(content, view, 45, 0);
    }

    /**
     * In workspace mode back returns to the list without saving to the server; only from the list
     * does it leave the screen.
     */
    @Override public void onBackPressed() {
        if (active != null) renderList();
        else super.onBackPressed();
    }

    @Override protected void onDestroy() { recycleBitmap(); super.onDestroy(); }

    /**
     * Recycling frees the pixels at once, and nulling the field lets the next page's download pass
     * the success guard.
     */
    private void recycleBitmap() {
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
    }

    private Button smallButton(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Ui.BLUE);
        button.setBackground(Ui.shape(Color.rgb(239, 246, 255), 12, this));
        return button;
    }

    /**
     * Types other than "contest" and "exam", including a missing type, are shown as exercises here
     * and in the label and colour helpers.
     */
    private String typeIcon(String type) { return "contest".equals(type) ? "🏆" : "exam".equals(type) ? "📝" : "✍️"; }
    private String typeLabel(String type) { return "contest".equals(type) ? "مناظرة تطبيقية ذكية" : "exam".equals(type) ? "امتحان تطبيقي ذكي" : "تمرين تطبيقي ذكي"; }
    private int typeColor(String type) { return "contest".equals(type) ? Color.rgb(236, 72, 153) : "exam".equals(type) ? Ui.ORANGE : Color.rgb(37, 99, 235); }
    /**
     * Adds 55 to each channel, capped at 255, for the light end of the icon gradient: rgb(37, 99,
     * 235) becomes rgb(92, 154, 255).
     */
    private int lighten(int color) { return Color.rgb(Math.min(255, Color.red(color) + 55), Math.min(255, Color.green(color) + 55), Math.min(255, Color.blue(color) + 55)); }
}
