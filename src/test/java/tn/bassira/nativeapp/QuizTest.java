/*
 * Plays quiz 401 through its five questions: single choice, multiple choice, two matching slots,
 * three ordering slots and a typed answer. It checks scoring, validation toasts and restarting.
 * answerAll fills the questions in order, and its arguments decide whether the single choice,
 * matching and typed answers are right. The second test shows that a matching question with an
 * empty slot blocks moving on.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuizTest extends Pupil {
    /** Picks the entry that starts with the given text. */
    private static void choose(Spinner spinner, String text) {
        // Every entry starting with the text is selected in turn, so the last match wins; with no
        // match the selection is left as it was. Idling lets the selection listener run.
        for (int i = 0; i < spinner.getCount(); i++) if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(text)) spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Steps must follow question order, since next moves on only once the current answer is
     * complete.
     */
    private static void answerAll(QuizActivity quiz, String single, boolean matchRight, String typed) {
        tap(quiz, "○  " + single);
        tap(quiz, "السؤال التالي  ←");
        // The label of 2/4 ends in a space in the quiz's data.
        tap(quiz, "☐  3/6");
        tap(quiz, "☐  2/4");
        tap(quiz, "السؤال التالي  ←");
        // Spinners come back in screen order, so index 0 is the first slot.
        List<Spinner> matching = all(quiz, Spinner.class);
        choose(matching.get(0), matchRight ? "الصورة" : "1/4");
        choose(matching.get(1), matchRight ? "1/4" : "الصورة");
        tap(quiz, "السؤال التالي  ←");
        List<Spinner> ordering = all(quiz, Spinner.class);
        choose(ordering.get(0), "1/4");
        choose(ordering.get(1), "1/2");
        choose(ordering.get(2), "3/4");
        tap(quiz, "السؤال التالي  ←");
        // The typed field is filled directly; no tap is needed before finishing.
        all(quiz, EditText.class).get(0).setText(typed);
        tap(quiz, "إنهاء التمرين");
    }

    @Test public void everyQuestionTypeIsScoredAndTheQuizRestarts() throws Exception {
        signIn();
        QuizActivity quiz = launch(QuizActivity.class, new Intent().putExtra("quiz_id", 401));
        waitForText(quiz, "السؤال 1 / 5");
        assertTrue(shows(quiz, "🧩  اختبار الكسور"));
        tap(quiz, "السؤال التالي  ←");
        // With nothing answered, next shows a toast and stays on question 1.
        assertEquals("اختر أو اكتب إجابة أولاً.", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(quiz, "السؤال 1 / 5"));

        // Typed answers are compared without diacritics.
        answerAll(quiz, "3/4", true, "  البَسْطُ ");
        // All answers right give 7 points over five questions, so at least one question is worth
        // more than one point.
        assertTrue(shows(quiz, "100%  •  7 / 7"));
        tap(quiz, "إعادة التمرين");
        assertTrue(shows(quiz, "السؤال 1 / 5"));
        answerAll(quiz, "2/6", false, "المقام");
        // The second run picks the other single choice, swaps the matching and types a different
        // word; 2 of 7 is 28.57%, shown rounded as 29% with the retry message.
        assertTrue(shows(quiz, "29%  •  2 / 7"));
        assertTrue(shows(quiz, "حاول مرة أخرى"));
    }

    @Test public void unfinishedMatchingIsRefused() throws Exception {
        signIn();
        QuizActivity quiz = launch(QuizActivity.class, new Intent().putExtra("quiz_id", 401));
        waitForText(quiz, "السؤال 1 / 5");
        tap(quiz, "○  3/4");
        tap(quiz, "السؤال التالي  ←");
        tap(quiz, "☐  2/4");
        tap(quiz, "السؤال التالي  ←");
        // Only the second slot is filled, leaving the first empty.
        choose(all(quiz, Spinner.class).get(1), "1/4");
        tap(quiz, "السؤال التالي  ←");
        assertEquals("أكمل جميع الروابط أولاً.", ShadowToast.getTextOfLatestToast());
        // The refusal keeps the quiz on question 3.
        assertTrue(shows(quiz, "السؤال 3 / 5"));
    }
}
