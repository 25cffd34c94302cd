/*
 * Robolectric tests of the smart PDF worksheet screen, which places typed answer fields over each
 * page image and collects drawn answers in a dialog. The first test walks a sheet from typing and
 * drawing, through saving a draft, to submitting it. It then checks that a submitted sheet is
 * read-only. The second test checks that page images arriving late are ignored. State is observed
 * through the views, the private draftAnswers map and the server's request log.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WorksheetTest extends Pupil {
    /**
     * On this screen the only EditTexts are the answer fields of the page being shown.
     */
    private static List<EditText> fields(SmartPdfExercisesActivity sheet) { return all(sheet, EditText.class); }

    private static void tapDialog(Dialog dialog, String label) {
        // Every button whose label matches is clicked, and the looper is then idled so that work
        // posted by the click has run before the test goes on.
        for (Button button : all(dialog.getWindow().getDecorView(), Button.class)) if (button.getText().toString().equals(label)) button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger from (x1, y1) to (x2, y2) on the drawing. */
    private static void drag(View drawing, float x1, float y1, float x2, float y2) {
        // The gesture is a down, one move at the midpoint and an up, 10 ms apart; for example (10,
        // 10) to (60, 40) passes through (35, 25).
        long now = SystemClock.uptimeMillis();
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private static JSONArray items(String encoded) throws Exception {
        // A drawn answer is stored as this prefix followed by JSON with an "items" array; if the
        // prefix is missing, the failure message shows the stored value.
        assertTrue(encoded, encoded.startsWith("__spxdraw__"));
        return new JSONObject(encoded.substring("__spxdraw__".length())).getJSONArray("items");
    }

    @Test public void worksheetTypedAndDrawnAnswersAreSavedThenSubmitted() throws Exception {
        signIn();
        SmartPdfExercisesActivity sheet = launch(SmartPdfExercisesActivity.class, new Intent());
        waitForText(sheet, "ورقة الكسور");
        assertTrue(shows(sheet, "امتحان تطبيقي ذكي  •  العربية"));
        tap(sheet, "ورقة الكسور");
        // Opening the sheet shows page 1, which has two answer fields.
        waitFor(() -> fields(sheet).size() == 2);
        assertTrue(shows(sheet, "1 / 2"));
        EditText first = fields(sheet).get(0);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) first.getLayoutParams();
        // The field's vertical position is a fraction of the page height; here 0.3 of a 1000 px
        // page would give a top margin of 300.
        assertEquals(Math.round(0.3f * ((View) first.getParent()).getLayoutParams().height), place.topMargin);
        first.setText("ثلاثة أرباع");
        fields(sheet).get(1).setText("0.75");

        tap(sheet, "التالية  ←");
        // Page 2 has a single typed field beside the drawing zone.
        waitFor(() -> fields(sheet).size() == 1);
        fields(sheet).get(0).setText("نجمع البسطين");
        View zone = null;
        // The drawing zone is found by its content description; if several views match, the last
        // one found is kept.
        for (View view : all(sheet, View.class)) if ("أدوات الرسم".contentEquals(String.valueOf(view.getContentDescription()))) zone = view;
        zone.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling lets the dialog build its views before the drawing view is searched for.
        shadowOf(Looper.getMainLooper()).idle();
        View drawing = null;
        for (View view : all(dialog.getWindow().getDecorView(), View.class)) if (view.getClass().getSimpleName().equals("DrawingView")) drawing = view;
        drag(drawing, 10, 10, 60, 40);
        tapDialog(dialog, "◯ دائرة");
        drag(drawing, 20, 20, 80, 80);
        // Undo removes the latest shape, the circle, and leaves the pencil stroke.
        tapDialog(dialog, "↶ تراجع");
        tapDialog(dialog, "↗ سهم");
        drag(drawing, 5, 5, 90, 90);
        tapDialog(dialog, "◯ دائرة");
        drag(drawing, 20, 20, 80, 80);
        // The eraser takes the nearest shape: the circle, whose centre is under the finger.
        tapDialog(dialog, "⌫ ممحاة");
        drag(drawing, 50, 50, 50, 50);
        // Then the pencil stroke, touched where it began.
        drag(drawing, 10, 10, 10, 10);
        tapDialog(dialog, "✓ تثبيت الإجابة");
        // This map is read again after the second confirmation, so the test relies on the activity
        // updating this same map object.
        Map<String, String> drafts = ReflectionHelpers.getField(sheet, "draftAnswers");
        // After the circle and the pencil stroke are erased, only the arrow is left in the answer
        // to q4.
        JSONArray drawn = items(drafts.get("q4"));
        assertEquals(1, drawn.length());
        assertEquals("arrow", drawn.getJSONObject(0).getString("kind"));

        // Cleared and confirmed, the drawing is no answer at all.
        zone.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Clearing the drawing and confirming stores an empty string, not an encoded empty list.
        tapDialog(again, "🗑 مسح");
        tapDialog(again, "✓ تثبيت الإجابة");
        assertEquals("", drafts.get("q4"));

        tap(sheet, "→  السابقة");
        waitFor(() -> fields(sheet).size() == 2);
        // Going back restores what was typed on page 1.
        assertEquals("ثلاثة أرباع", fields(sheet).get(0).getText().toString());
        tap(sheet, "💾  حفظ");
        // With the drawing cleared, three of the four answers are filled, which gives 75%.
        waitForText(sheet, "✍️  التقدم 75%");

        // Reopening the sheet reloads the saved answers.
        tap(sheet, "ورقة الكسور");
        waitFor(() -> fields(sheet).size() == 2);
        assertEquals("0.75", fields(sheet).get(1).getText().toString());
        tap(sheet, "✅  إرسال");
        waitForText(sheet, "✅  تم الإرسال");
        tap(sheet, "ورقة الكسور");
        waitFor(() -> fields(sheet).size() == 2);
        // Once the sheet is submitted, its fields are disabled, a locked notice is shown and the
        // save button is gone.
        assertFalse(fields(sheet).get(0).isEnabled());
        assertTrue(shows(sheet, "تم إرسال هذه الورقة وإغلاق الإجابات."));
        assertFalse(shows(sheet, "💾  حفظ"));
    }

    @Test public void pageImagesThatComeAfterThePageWasLeftAreDropped() throws Exception {
        signIn();
        SmartPdfExercisesActivity sheet = launch(SmartPdfExercisesActivity.class, new Intent());
        waitForText(sheet, "ورقة الكسور");
        // Open, next and back again before any page image has come: page 1 is drawn once, with its own image.
        tappable(sheet, "ورقة الكسور").performClick();
        find(sheet, "التالية  ←").performClick();
        find(sheet, "→  السابقة").performClick();
        // Three image requests are expected, one each for page 1, page 2 and page 1 again.
        waitFor(() -> server.requests.stream().filter(r -> r.startsWith("GET /files/page-")).count() == 3);
        // The pause gives late image replies time to arrive, so a stale image that was not dropped
        // would be seen here.
        Thread.sleep(300);
        waitFor(() -> image(sheet) != null);
        // Page 1 is still the page shown, with its two fields.
        assertEquals(2, fields(sheet).size());
        // Page 1's band is blue, page 2's green.
        assertEquals(Color.rgb(21, 94, 239), ((BitmapDrawable) image(sheet).getDrawable()).getBitmap().getPixel(60, 20));
    }
}
