/*
 * Shows a local PDF, whose path arrives in the "path" extra, one page at a time as a bitmap in a
 * horizontally scrolling ImageView. descriptor and renderer stay open for the life of the activity
 * and are closed in onDestroy. The bitmap field holds the page on screen and is swapped on each
 * render. The page and zoom buttons change pageIndex or zoom, then call renderPage(), which also
 * updates the page label and which buttons are enabled. Any failure while opening shows an error
 * card whose button closes the screen.
 */
package tn.bassira.nativeapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public final class PdfReaderActivity extends BaseActivity {
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private Bitmap bitmap;
    private ImageView pageView;
    private TextView pageLabel;
    private Button previous;
    private Button next;
    /**
     * Zero-based. The click checks and the button enabled states keep it between 0 and the page
     * count minus 1.
     */
    private int pageIndex = 0;
    /**
     * Kept between 0.65 and 2.5. Starting from 1.0, zooming out gives 0.75 and then 0.65; zooming
     * back in then gives 0.9 and 1.15, so the 100% button is the only way back to exactly 1.
     */
    private float zoom = 1.0f;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("title");
        String path = getIntent().getStringExtra("path");
        LinearLayout content = NativeScreen.content(this, title == null ? "PDF" : title, "قارئ PDF داخل بصيرة");
        try {
            // A missing path becomes an empty path, which fails to open and reaches the catch
            // block like any other open error.
            descriptor = ParcelFileDescriptor.open(new File(path == null ? "" : path), ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            // A document with no pages is thrown so that it takes the same error path.
            if (renderer.getPageCount() < 1) throw new IllegalStateException("empty");

            LinearLayout nav = Ui.row(this);
            nav.setGravity(Gravity.CENTER);
            previous = control("→  السابقة");
            next = control("التالية  ←");
            pageLabel = Ui.text(this, "", 15, Ui.INK, true);
            pageLabel.setGravity(Gravity.CENTER);
            nav.addView(previous, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
            nav.addView(pageLabel, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
            nav.addView(next, new LinearLayout.LayoutParams(0, Ui.dp(this, 50), 1));
            content.addView(nav);

            LinearLayout zoomBar = Ui.row(this);
            zoomBar.setGravity(Gravity.CENTER);
            Button zoomOut = control("−");
            Button fit = control("100%");
            Button zoomIn = control("+");
            zoomBar.addView(zoomOut, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
            zoomBar.addView(fit, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
            zoomBar.addView(zoomIn, new LinearLayout.LayoutParams(0, Ui.dp(this, 46), 1));
            Ui.add(content, zoomBar, 8, 10);

            HorizontalScrollView scroll = new HorizontalScrollView(this);
            scroll.setFillViewport(true);
            scroll.setBackgroundColor(Color.rgb(226, 232, 240));
            pageView = new ImageView(this);
            pageView.setAdjustViewBounds(true);
            pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageView.setBackgroundColor(Color.WHITE);
            pageView.setPadding(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
            // HorizontalScrollView is a FrameLayout, so it needs FrameLayout params. renderPage
            // later replaces them with exact pixel sizes.
            scroll.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            previous.setOnClickListener(v -> { if (pageIndex > 0) { pageIndex--; renderPage(); } });
            next.setOnClickListener(v -> { if (pageIndex + 1 < renderer.getPageCount()) { pageIndex++; renderPage(); } });
            zoomOut.setOnClickListener(v -> { zoom = Math.max(0.65f, zoom - 0.25f); renderPage(); });
            zoomIn.setOnClickListener(v -> { zoom = Math.min(2.5f, zoom + 0.25f); renderPage(); });
            fit.setOnClickListener(v -> { zoom = 1f; renderPage(); });
            renderPage();
        } catch (Exception e) {
            // Here the error card's button closes the activity instead of retrying.
            NativeScreen.error(this, content, "تعذر فتح ملف PDF.", () -> finish());
        }
    }

    private Button control(String label) {
        Button button = Ui.primaryButton(this, label);
        button.setTextSize(14);
        return button;
    }

    private void renderPage() {
        // Returns when setup stopped before the views or renderer existed.
        if (renderer == null || pageView == null) return;
        // try-with-resources closes the page on exit. PdfRenderer allows only one open page at a
        // time, so the next call could not open a page otherwise.
        try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // Screen width minus 40dp, never below 600px. For example, a 1080px screen at density
            // 2.75 gives 1080 - 110 = 970.
            int baseWidth = Math.max(600, screenWidth - Ui.dp(this, 40));
            // With that base of 970, zoom 2.5 gives 2425 and zoom 0.65 gives 631. The result is
            // always kept between 600 and 2800.
            int targetWidth = Math.min(2800, Math.max(600, Math.round(baseWidth * zoom)));
            // Height follows the page's aspect ratio. For example, a 595×842 page at width 970
            // gives 1373, and an 842×595 page 685.
            int targetHeight = Math.max(1, Math.round(targetWidth * ((float) page.getHeight() / page.getWidth())));
            Bitmap pageBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            // The new bitmap starts transparent, so it is filled white first; otherwise areas the
            // page leaves undrawn would show through.
            pageBitmap.eraseColor(Color.WHITE);
            page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The old bitmap is recycled only after the ImageView points at the new one, so the
            // view never draws a recycled bitmap.
            Bitmap old = bitmap;
            bitmap = pageBitmap;
            pageView.setImageBitmap(bitmap);
            // Fixing the view at the bitmap's pixel size lets the scroll view scroll sideways when
            // a zoomed page is wider than the screen.
            pageView.getLayoutParams().width = targetWidth;
            pageView.getLayoutParams().height = targetHeight;
            pageView.requestLayout();
            if (old != null && old != bitmap) old.recycle();
            pageLabel.setText((pageIndex + 1) + " / " + renderer.getPageCount());
            previous.setEnabled(pageIndex > 0);
            next.setEnabled(pageIndex + 1 < renderer.getPageCount());
        } catch (Exception e) {
            // On failure, the previous page and the old label stay on screen.
            Toast.makeText(this, "تعذر عرض هذه الصفحة.", Toast.LENGTH_LONG).show();
        }
    }

    @Override protected void onDestroy() {
        // Frees the bitmap, then closes the renderer before the descriptor it reads from; errors
        // while closing are ignored.
        if (bitmap != null) bitmap.recycle();
        try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
        try { if (descriptor != null) descriptor.close(); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
