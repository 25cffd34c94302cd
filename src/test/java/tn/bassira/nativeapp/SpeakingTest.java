/*
 * Runs a two-item speaking lesson with Robolectric's media player, and the test server scores each
 * recording. speak waits for the listening state, writes the words into the activity's recording
 * file, then stops listening so the app uploads that file. The first test misses the first item,
 * repeats it, checks the saved attempts and checks that the next item's audio is requested. The
 * second shows that an answer stays tied to the item that was recorded even after the pupil moves
 * on before the answer returns.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeakingTest extends Pupil {
    /** Plays the host's part: the pupil's voice becomes the recording file. */
    private static void speak(SpeakingLessonActivity screen, String words) throws Exception {
        // runUntil advances the clock so the model audio can finish and the microphone opens.
        runUntil(() -> shows(screen, "⏹  إيقاف الاستماع"));
        // The file is a private field, so it is read by reflection.
        File recording = ReflectionHelpers.getField(screen, "recording");
        Files.write(recording.toPath(), words.getBytes(StandardCharsets.UTF_8));
        tap(screen, "⏹  إيقاف الاستماع");
    }

    private SpeakingLessonActivity open() throws Exception {
        signIn();
        // Granting RECORD_AUDIO up front keeps a permission request from interrupting the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source reports a 400 ms duration and no preparation delay, so playback
        // completes once the clock runs past it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        FeatureActivity list = launch(FeatureActivity.class, new Intent().putExtra("feature_id", "speaking"));
        waitForText(list, "أقرأ وأتكلم");
        tap(list, "أقرأ وأتكلم");
        return follow(list, SpeakingLessonActivity.class);
    }

    @Test public void lessonPlaysRecordsEvaluatesAndMovesOn() throws Exception {
        SpeakingLessonActivity lesson = open();
        assertTrue(shows(lesson, "القراءة مفتاح المعرفة"));

        // The model audio plays by itself, then the microphone opens.
        speak(lesson, "القراءة مفتاح");
        runUntil(() -> shows(lesson, "🎤  أعد المحاولة"));
        // Two of the three words heard give 67/100, which is not accepted, so a hint and the retry
        // button appear.
        assertTrue(shows(lesson, "اقترب أكثر"));
        assertTrue(shows(lesson, "سمعت: القراءة مفتاح  •  67/100"));

        tap(lesson, "🎤  أعد المحاولة");
        // The spoken text carries diacritics the shown text lacks, yet the full sentence scores
        // 100 and the lesson moves to item 2.
        speak(lesson, "القراءةُ مفتاحُ المعرفة");
        runUntil(() -> shows(lesson, "2 / 2"));
        assertTrue(shows(lesson, "أحب مدرستي كثيرا"));
        // Both tries are saved; the second is correct, scored 100 and numbered item 1.
        assertEquals(2, server.attempts.size());
        JSONObject attempt = server.attempts.get(1);
        assertEquals("1", attempt.getString("is_correct"));
        assertEquals("100", attempt.getString("score"));
        assertEquals("1", attempt.getString("item_number"));
        // Moving on requests the audio metadata for item 2 of lesson 301.
        runUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /speaking_lesson_audio.php?action=metadata&lesson_id=301&item=2")));
    }

    @Test public void anAnswerBelongsToTheItemThatWasRecorded() throws Exception {
        SpeakingLessonActivity lesson = open();
        // The pupil starts just before the microphone would open by itself: one recorder stays.
        runUntil(() -> shows(lesson, "الآن دورك"));
        // Tapping just before the automatic start must not create a second recorder, so the same
        // object is still there after 500 ms.
        tap(lesson, "🎤  ابدأ التكرار بصوتك");
        Object recorder = ReflectionHelpers.getField(lesson, "recorder");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertSame(recorder, ReflectionHelpers.getField(lesson, "recorder"));

        // Stops, goes to the last item and records it before the first answer comes.
        File recording = ReflectionHelpers.getField(lesson, "recording");
        Files.write(recording.toPath(), "القراءةُ مفتاحُ المعرفة".getBytes(StandardCharsets.UTF_8));
        // performClick runs without idling the looper, so these three steps all happen before the
        // upload's reply is handled.
        find(lesson, "⏹  إيقاف الاستماع").performClick();
        find(lesson, "التالي  ←").performClick();
        find(lesson, "🎤  ابدأ التكرار بصوتك").performClick();
        waitFor(() -> server.attempts.size() == 1);
        // The single attempt is saved for item 1 even though the screen is on item 2 when it
        // arrives.
        assertEquals("1", server.attempts.get(0).getString("item_number"));
        assertEquals("100", server.attempts.get(0).getString("score"));
        runUntil(() -> shows(lesson, "استمع جيداً، ثم كرر بصوتك."));
        assertTrue(shows(lesson, "2 / 2"));
        // The late answer must neither advance past the last item nor mark the lesson finished.
        assertFalse(shows(lesson, "أكملت الدرس"));
    }
}
