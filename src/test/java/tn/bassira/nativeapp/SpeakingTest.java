package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        runUntil(() -> shows(screen, "⏹  إيقاف الاستماع"));
        File recording = ReflectionHelpers.getField(screen, "recording");
        Files.write(recording.toPath(), words.getBytes(StandardCharsets.UTF_8));
        tap(screen, "⏹  إيقاف الاستماع");
    }

    @Test public void lessonPlaysRecordsEvaluatesAndMovesOn() throws Exception {
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        FeatureActivity list = launch(FeatureActivity.class, new Intent().putExtra("feature_id", "speaking"));
        waitForText(list, "أقرأ وأتكلم");
        tap(list, "أقرأ وأتكلم");
        SpeakingLessonActivity lesson = follow(list, SpeakingLessonActivity.class);
        assertTrue(shows(lesson, "القراءة مفتاح المعرفة"));

        // The model audio plays by itself, then the microphone opens.
        speak(lesson, "القراءة مفتاح");
        runUntil(() -> shows(lesson, "🎤  أعد المحاولة"));
        assertTrue(shows(lesson, "اقترب أكثر"));
        assertTrue(shows(lesson, "سمعت: القراءة مفتاح  •  67/100"));

        tap(lesson, "🎤  أعد المحاولة");
        speak(lesson, "القراءةُ مفتاحُ المعرفة");
        runUntil(() -> shows(lesson, "2 / 2"));
        assertTrue(shows(lesson, "أحب مدرستي كثيرا"));
        assertEquals(2, server.attempts.size());
        JSONObject attempt = server.attempts.get(1);
        assertEquals("1", attempt.getString("is_correct"));
        assertEquals("100", attempt.getString("score"));
        assertEquals("1", attempt.getString("item_number"));
        runUntil(() -> server.requests.stream().anyMatch(r -> r.startsWith("GET /speaking_lesson_audio.php?action=metadata&lesson_id=301&item=2")));
    }
}
