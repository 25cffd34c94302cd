/*
 * Builds the screen frame that the activities share and opens downloaded attachments. content()
 * installs a header with a back button and title above a scrolling column and returns that column.
 * loading() and error() then clear that column and refill it. openAttachment() downloads a URL
 * through the activity's api client. It sends PDFs to PdfReaderActivity by passing the file path
 * as an extra, and hands other types to an external viewer through a FileProvider URI. openUrl()
 * is openAttachment() with a generic file name and the octet-stream type.
 */
package tn.bassira.nativeapp;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

final class NativeScreen {
    private NativeScreen() {}

    /**
     * Calls setContentView, so it replaces whatever the activity showed before. It must run before
     * loading() or error(), because they fill the body column it returns. subtitle must not be
     * null, since isEmpty() is called on it.
     */
    static LinearLayout content(BaseActivity activity, String title, String subtitle) {
        LinearLayout root = Ui.column(activity);
        root.setBackgroundColor(Ui.BG);

        LinearLayout header = Ui.row(activity);
        header.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 12), Ui.dp(activity, 16), Ui.dp(activity, 12));
        header.setBackgroundColor(Color.WHITE);
        Button back = new Button(activity);
        back.setText("→");
        back.setTextSize(22);
        back.setBackground(Ui.shape(Color.rgb(239, 246, 255), 14, activity));
        // The back button just finishes the activity, returning to whatever launched it.
        back.setOnClickListener(v -> activity.finish());
        header.addView(back, new LinearLayout.LayoutParams(Ui.dp(activity, 50), Ui.dp(activity, 50)));

        LinearLayout titleBox = Ui.column(activity);
        titleBox.setPadding(Ui.dp(activity, 12), 0, Ui.dp(activity, 12), 0);
        titleBox.addView(Ui.text(activity, title, 23, Ui.INK, true));
        if (!subtitle.isEmpty()) titleBox.addView(Ui.text(activity, subtitle, 12, Ui.MUTED, false));
        // Zero width with weight 1 gives the title box all the row width left over after the 50dp
        // back button.
        header.addView(titleBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(header);

        ScrollView scroll = new ScrollView(activity);
        // fillViewport stretches the body to the full visible height even when its content is
        // short.
        scroll.setFillViewport(true);
        LinearLayout body = Ui.column(activity);
        body.setPadding(Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 16), Ui.dp(activity, 30));
        scroll.addView(body);
        // Zero height with weight 1 makes the scroll view take all the height below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        activity.setContentView(root);
        return body;
    }

    /**
     * Swaps the body's content for a 46dp spinner placed 80dp from the top. The next render or
     * error() call removes it again with removeAllViews.
     */
    static void loading(BaseActivity activity, LinearLayout body) {
        body.removeAllViews();
        ProgressBar loader = new ProgressBar(activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Ui.dp(activity, 46), Ui.dp(activity, 46));
        params.gravity = Gravity.CENTER;
        params.setMargins(0, Ui.dp(activity, 80), 0, 0);
        body.addView(loader, params);
    }

    /**
     * Clears the body and shows the message with a retry button that runs the given Runnable.
     * Callers pass either a reload or finish().
     */
    static void error(BaseActivity activity, LinearLayout body, String message, Runnable retry) {
        body.removeAllViews();
        LinearLayout card = Ui.card(activity, Color.WHITE);
        TextView icon = Ui.text(activity, "⚠", 34, Ui.ORANGE, true);
        icon.setGravity(Gravity.CENTER);
        card.addView(icon);
        TextView text = Ui.text(activity, message, 15, Ui.MUTED, false);
        text.setGravity(Gravity.CENTER);
        Ui.add(card, text, 12, 16);
        Button again = Ui.primaryButton(activity, "إعادة المحاولة");
        again.setOnClickListener(v -> retry.run());
        card.addView(again);
        Ui.add(body, card, 25, 0);
    }

    static void openUrl(BaseActivity activity, String url) {
        openAttachment(activity, url, "attachment", "application/octet-stream");
    }

    static void openAttachment(BaseActivity activity, String url, String fileName, String declaredMime) {
        // A null or blank URL returns silently, with no toast and no download.
        if (url == null || url.trim().isEmpty()) return;
        Toast.makeText(activity, "جاري تحضير المرفق...", Toast.LENGTH_SHORT).show();
        activity.api.download(activity, url, fileName, new ApiClient.DownloadCallback() {
            @Override public void success(File file, String mime) {
                // A generic octet-stream type from the download is replaced by the caller's
                // declared type. For example, octet-stream with declared "application/pdf" becomes
                // a PDF. openUrl passes octet-stream itself, so for it nothing changes.
                if ("application/octet-stream".equals(mime) && declaredMime != null && !declaredMime.isEmpty()) {
                    mime = declaredMime;
                }
                // A PDF is detected either by a type containing "pdf" in any case, such as
                // "Application/PDF", or by a name ending in ".pdf". openUrl passes the name
                // "attachment", so its links are routed by type alone.
                boolean inAppPdf = mime.toLowerCase().contains("pdf")
                        || (fileName != null && fileName.toLowerCase().endsWith(".pdf"));
                if (inAppPdf) {
                    Intent reader = new Intent(activity, PdfReaderActivity.class);
                    reader.putExtra("path", file.getAbsolutePath());
                    reader.putExtra("title", fileName == null ? "PDF" : fileName);
                    activity.startActivity(reader);
                    return;
                }
                Intent open = new Intent(Intent.ACTION_VIEW);
                open.setDataAndType(BassiraFileProvider.uri(file), mime);
                // The receiving app needs read permission to open the FileProvider URI.
                open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(open);
                } catch (Exception e) {
                    Toast.makeText(activity, "تم تنزيل المرفق لكن لا يوجد تطبيق لفتحه.", Toast.LENGTH_LONG).show();
                }
            }

            @Override public void error(String message) {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
