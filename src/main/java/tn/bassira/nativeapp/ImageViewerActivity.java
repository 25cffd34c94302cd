/*
 * Downloads the image named by the "url" extra, decodes it and shows it in a pinch-zoom container.
 * Any failure replaces the content with a centred message. onCreate shows a loading state and
 * starts the download. The callback stores the decoded bitmap in a field, and render places it.
 * onDestroy recycles that bitmap.
 */
package tn.bassira.nativeapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public final class ImageViewerActivity extends BaseActivity {
    private LinearLayout content;
    private Bitmap bitmap;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String title = getIntent().getStringExtra("title");
        String url = getIntent().getStringExtra("url");
        content = NativeScreen.content(this, title == null ? "صورة الدرس" : title,
                "كبّر بإصبعين وحرّك الصورة");
        NativeScreen.loading(this, content);
        // A missing or empty URL ends here, so no download is attempted.
        if (url == null || url.isEmpty()) { showError("رابط الصورة غير متاح."); return; }
        api.download(this, url, title == null ? "lesson-image" : title,
                new ApiClient.DownloadCallback() {
                    @Override public void success(File file, String mime) {
                        // decodeFile returns null for data it cannot decode, which leads to the
                        // error message instead of render.
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        if (bitmap == null) { showError("تعذر قراءة الصورة."); return; }
                        render();
                    }
                    @Override public void error(String message) { showError(message); }
                });
    }

    private void render() {
        content.removeAllViews();
        // Padding is cleared so the zoom area spans the full width.
        content.setPadding(0, 0, 0, 0);
        ZoomPanLayout zoom = new ZoomPanLayout(this);
        zoom.setBackgroundColor(Color.BLACK);
        ImageView image = new ImageView(this);
        image.setImageBitmap(bitmap);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        zoom.setPage(image);
        // The zoom area gets a fixed 650 dp height.
        content.addView(zoom, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 650)));
    }

    private void showError(String message) {
        content.removeAllViews();
        TextView error = Ui.text(this, message, 16, Ui.MUTED, true);
        error.setGravity(Gravity.CENTER);
        content.addView(error, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 300)));
    }

    @Override protected void onDestroy() {
        // Frees the pixel memory while the activity is destroyed. Clearing the field keeps the
        // recycled bitmap from being reused.
        if (bitmap != null) { bitmap.recycle(); bitmap = null; }
        super.onDestroy();
    }
}
