/*
 * Shows one book from the API one page at a time, inside the screen's content column. onCreate
 * reads the book id from the intent and calls load, which shows a loading state, requests the book
 * with its pages, resets to the first page and calls renderPage; on failure it shows an error with
 * a retry that calls load again. renderPage rebuilds the whole column from the shared book, pages
 * and pageIndex fields on every call, so the navigation buttons only change pageIndex and render
 * again. Page images download in the background and are put into the page card when they arrive.
 */
package tn.bassira.nativeapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native page-by-page book reader without a WebView. */
public final class BookReaderActivity extends BaseActivity {
    private int bookId;
    private int pageIndex;
    private JSONArray pages = new JSONArray();
    private JSONObject book;
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, and that 0 is still sent as the id in the request.
        bookId = getIntent().getIntExtra("book_id", 0);
        content = NativeScreen.content(this, "قارئ الكتاب", "تصفح ناتيف بدون WebView");
        load();
    }

    private void load() {
        NativeScreen.loading(this, content);
        api.get("book&id=" + bookId, new ApiClient.Callback() {
            @Override public void success(JSONObject data) {
                // A missing pages array becomes an empty one, so renderPage shows the empty-book
                // card instead of failing on length().
                book = data.optJSONObject("book"); pages = data.optJSONArray("pages"); if (pages == null) pages = new JSONArray();
                pageIndex = 0; renderPage();
            }
            @Override public void error(String message, int statusCode) { NativeScreen.error(BookReaderActivity.this, content, message, () -> load()); }
        });
    }

    private void renderPage() {
        content.removeAllViews();
        // If the response had no book object, the column is simply left blank after the loading
        // view is cleared.
        if (book == null) return;
        LinearLayout hero = Ui.card(this, Color.rgb(240,253,244));
        TextView title = Ui.text(this, "📖  " + book.optString("title"), 22, Ui.INK, true); title.setGravity(Gravity.CENTER); hero.addView(title);
        TextView meta = Ui.text(this, book.optString("subject") + "  •  " + book.optString("level"), 13, Ui.GREEN, true); meta.setGravity(Gravity.CENTER); hero.addView(meta);
        Ui.add(content, hero, 0, 12);
        if (pages.length() == 0) {
            LinearLayout empty = Ui.card(this, Color.WHITE); TextView line = Ui.text(this, book.optString("description", "لا توجد صفحات لهذا الكتاب."), 16, Ui.MUTED, false); line.setGravity(Gravity.CENTER); empty.addView(line); Ui.add(content, empty, 0, 12);
        } else {
            // pageIndex stays within 0..length-1 because the buttons are disabled at the ends:
            // with 3 pages, previous is off at 0 and next is off at 2.
            JSONObject page = pages.optJSONObject(pageIndex);
            final LinearLayout pageCard = Ui.card(this, Color.WHITE);
            String pageTitle = page.optString("title");
            // An untitled page falls back to its page_number, or to pageIndex + 1 if that is
            // absent, so index 2 shows "الصفحة 3".
            TextView t = Ui.text(this, pageTitle.isEmpty() ? "الصفحة " + page.optInt("page_number", pageIndex + 1) : pageTitle, 20, Ui.INK, true); t.setGravity(Gravity.CENTER); pageCard.addView(t);
            String imageUrl = page.optString("image_url");
            if (!imageUrl.isEmpty()) {
                final TextView placeholder = Ui.text(this, "جاري تحميل صورة الصفحة...", 13, Ui.MUTED, false); placeholder.setGravity(Gravity.CENTER); Ui.add(pageCard, placeholder, 10, 5);
                // The cache file name comes from the page id, so each page gets its own file name.
                api.download(this, imageUrl, "book-page-" + page.optInt("id") + ".jpg", new ApiClient.DownloadCallback() {
                    @Override public void success(File file, String mime) {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // A null window token means the card has been detached, for example by a
                        // later renderPage after a page change, so the bitmap is dropped. Index 1
                        // puts the image right after the title, where the placeholder stood.
                        if (bitmap != null && pageCard.getWindowToken() != null) { pageCard.removeView(placeholder); ImageView image = new ImageView(BookReaderActivity.this); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageBitmap(bitmap); pageCard.addView(image, 1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)); }
                    }
                    // A failed download only changes the placeholder text, and the body text below
                    // still shows.
                    @Override public void error(String message) { placeholder.setText("تعذر تحميل صورة الصفحة."); }
                });
            }
            String body = page.optString("body"); if (!body.isEmpty()) { TextView bodyView = Ui.text(this, body, 17, Ui.INK, false); bodyView.setLineSpacing(0f,1.35f); Ui.add(pageCard, bodyView, 12, 4); }
            Ui.add(content, pageCard, 0, 12);

            LinearLayout nav = Ui.row(this); nav.setGravity(Gravity.CENTER);
            Button prev = Ui.primaryButton(this, "→  السابقة"); prev.setEnabled(pageIndex > 0); prev.setOnClickListener(v -> { pageIndex--; renderPage(); });
            TextView counter = Ui.text(this, (pageIndex+1) + " / " + pages.length(), 15, Ui.INK, true); counter.setGravity(Gravity.CENTER);
            Button next = Ui.primaryButton(this, "التالية  ←"); next.setEnabled(pageIndex + 1 < pages.length()); next.setOnClickListener(v -> { pageIndex++; renderPage(); });
            nav.addView(prev, new LinearLayout.LayoutParams(0, Ui.dp(this,55),1)); nav.addView(counter, new LinearLayout.LayoutParams(0, Ui.dp(this,55),1)); nav.addView(next, new LinearLayout.LayoutParams(0, Ui.dp(this,55),1)); content.addView(nav);
        }
        // The PDF button is added after either branch, so it also appears for a book without
        // pages.
        String pdf = book.optString("pdf_url"); if (!pdf.isEmpty()) { Button open = Ui.primaryButton(this, "📄  فتح نسخة PDF"); open.setOnClickListener(v -> NativeScreen.openAttachment(this, pdf, book.optString("title", "book") + ".pdf", "application/pdf")); Ui.add(content, open, 14, 0); }
    }
}
