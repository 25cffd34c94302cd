/*
 * Shows one exercise, received as a JSON string in the intent extra, on a screen with three tabs:
 * text, correction and image. onCreate parses the JSON, and renderShell builds the tab row and a
 * single white card panel. Each show method clears and refills that panel through select. The
 * image tab downloads its picture once through the inherited api client and caches the decoded
 * bitmap for later tab switches; onDestroy recycles it. Which tab is active is recorded only in
 * the buttons' text colors, which the download callback reads.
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

/** Native interactive viewer: text first, then answer, then the downloaded image. */
public final class AiExerciseActivity extends BaseActivity {
    private JSONObject exercise;
    private LinearLayout content;
    private LinearLayout panel;
    private Button textTab;
    private Button correctionTab;
    private Button imageTab;
    /**
     * Decoded image kept across tab switches so the download runs only once; it stays null until a
     * download decodes successfully.
     */
    private Bitmap imageBitmap;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            // A missing extra or malformed JSON lands in the catch, so every later optString call
            // reads an empty object and shows its default text.
            exercise = new JSONObject(getIntent().getStringExtra("exercise_json"));
        } catch (Exception error) {
            exercise = new JSONObject();
        }
        content = NativeScreen.content(this, exercise.optString("title", "تمريني الذكي"),
                exercise.optString("subject") + "  •  " + exercise.optString("trimester"));
        renderShell();
    }

    private void renderShell() {
        content.removeAllViews();
        LinearLayout tabs = Ui.row(this);
        textTab = tab("📝  النص");
        correctionTab = tab("✅  التصحيح");
        imageTab = tab("🖼️  الصورة");
        tabs.addView(textTab, cell());
        tabs.addView(correctionTab, cell());
        tabs.addView(imageTab, cell());
        content.addView(tabs);

        panel = Ui.card(this, Color.WHITE);
        Ui.add(content, panel, 12, 0);

        textTab.setOnClickListener(view -> showText());
        correctionTab.setOnClickListener(view -> showCorrection());
        imageTab.setOnClickListener(view -> showImage());
        // The text tab opens first, and this call also gives all three buttons their initial
        // colors.
        showText();
    }

    private Button tab(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        button.setTextColor(Ui.BLUE);
        button.setBackground(Ui.shape(Color.rgb(239, 246, 255), 12, this));
        return button;
    }

    private LinearLayout.LayoutParams cell() {
        // A width of 0 with weight 1 gives each tab an equal third of the row, 56 dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1f);
        params.setMargins(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
        return params;
    }

    /**
     * Paints the chosen button with white text on blue and the others with blue on light blue,
     * then empties the panel so nothing from the previous tab remains; the white text color
     * doubles as the active-tab marker checked after a download.
     */
    private void select(Button selected) {
        for (Button button : new Button[]{textTab, correctionTab, imageTab}) {
            boolean active = button == selected;
            button.setTextColor(active ? Color.WHITE : Ui.BLUE);
            button.setBackground(Ui.shape(active ? Ui.BLUE : Color.rgb(239, 246, 255), 12, this));
        }
        panel.removeAllViews();
    }

    private void showText() {
        select(textTab);
        panel.addView(Ui.text(this, "💡  نص التمرين", 20, Ui.BLUE, true));
        String instruction = exercise.optString("instruction");
        if (!instruction.isEmpty()) Ui.add(panel, paragraph(instruction, 17), 13, 10);

        // Falls back to summary when the question key is absent, and to a fixed message when both
        // are absent.
        TextView question = paragraph(exercise.optString("question",
                exercise.optString("summary", "لا يوجد نص تمرين.")), 20);
        question.setBackground(Ui.shape(Color.rgb(248, 250, 252), 14, this));
        question.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        panel.addView(question);

        JSONArray options = exercise.optJSONArray("options");
        // The null check in the condition skips the loop for exercises without an options array;
        // blank entries are not shown.
        for (int index = 0; options != null && index < options.length(); index++) {
            String option = options.optString(index);
            if (!option.isEmpty()) Ui.add(panel, paragraph("•  " + option, 17), 8, 0);
        }
    }

    private void showCorrection() {
        select(correctionTab);
        panel.addView(Ui.text(this, "✅  التصحيح", 20, Ui.GREEN, true));
        String answer = exercise.optString("answer");
        // An empty answer shows a placeholder instead of an empty box.
        TextView correction = paragraph(answer.isEmpty()
                ? "سيظهر التصحيح هنا عندما يضيفه الأستاذ." : answer, 20);
        correction.setBackground(Ui.shape(Color.rgb(240, 253, 244), 14, this));
        correction.setPadding(Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14), Ui.dp(this, 14));
        Ui.add(panel, correction, 12, 10);
        String explanation = exercise.optString("explanation");
        if (!explanation.isEmpty()) panel.addView(paragraph(explanation, 17));
    }

    private void showImage() {
        select(imageTab);
        String url = exercise.optString("image_url");
        if (url.isEmpty()) {
            TextView empty = paragraph("🖼️\nلم تتم إضافة صورة تعليمية لهذا التمرين بعد.", 17);
            empty.setGravity(Gravity.CENTER);
            panel.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 280)));
            return;
        }
        // A bitmap cached by an earlier download is shown without downloading again.
        if (imageBitmap != null) {
            addImage();
            return;
        }
        TextView loading = paragraph("⏳  جاري تحميل الصورة...", 16);
        loading.setGravity(Gravity.CENTER);
        panel.addView(loading, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 240)));
        // The loading text stays in the panel until one of the callbacks replaces it.
        api.download(this, url, "ai-exercise-image", new ApiClient.DownloadCallback() {
            @Override
            public void success(File file, String mime) {
                // Decoded even if the user has left the tab, so a later visit shows it from cache;
                // an undecodable file leaves null, and addImage then adds nothing.
                imageBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                // Only show it if the image tab is still the selected one
                if (isFinishing() || imageTab.getTextColors().getDefaultColor() != Color.WHITE) return;
                panel.removeAllViews();
                addImage();
            }

            @Override
            public void error(String message) {
                // Shows the client's message in place of the loading text; imageBitmap stays null,
                // so reopening the tab tries the download again.
                if (!isFinishing()) {
                    panel.removeAllViews();
                    panel.addView(paragraph(message, 16));
                }
            }
        });
    }

    private void addImage() {
        if (imageBitmap == null) return;
        ImageView image = new ImageView(this);
        image.setImageBitmap(imageBitmap);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Full width, with the height following the picture because adjustViewBounds keeps its
        // aspect ratio.
        panel.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView paragraph(String value, int size) {
        TextView view = Ui.text(this, value, size, Ui.INK, false);
        // Adds 5 dp of extra spacing and a 1.1 multiplier between lines.
        view.setLineSpacing(Ui.dp(this, 5), 1.1f);
        return view;
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the pixel memory, and setting the field to null makes any later addImage
        // call return early.
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }
        super.onDestroy();
    }
}
