/*
 * Exercises FeatureActivity, the list screen chosen by the feature_id extra, for each feature kind
 * the server serves, plus an unknown one. The first test checks that cards open their targets with
 * the right extras. It also counts the requests the server logged to prove the quiz list is
 * fetched again on resume. The second opens AI exercises and switches between the question,
 * correction and image tabs. It does this for one exercise with every part and for one with text
 * only.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FeatureTest extends Pupil {
    /**
     * Builds the same launch Intent the home tiles send; reusing the id as the title is enough for
     * these checks.
     */
    private static Intent feature(String id) {
        return new Intent().putExtra("feature_id", id).putExtra("title", id);
    }

    /**
     * Counts logged request lines that contain the text, so a path-and-query fragment matches
     * every repeat of the same call.
     */
    private int requests(String text) {
        int count = 0;
        for (String request : server.requests) if (request.contains(text)) count++;
        return count;
    }

    @Test public void eachFeatureCardOpensItsScreenAndTheListReloadsOnReturn() throws Exception {
        signIn();
        // Keeps the controller, unlike launch, so the same activity can later be paused and
        // resumed.
        ActivityController<FeatureActivity> controller = Robolectric.buildActivity(FeatureActivity.class, feature("quizzes")).setup();
        FeatureActivity quizzes = controller.get();
        waitForText(quizzes, "اختبار الكسور");
        assertTrue(shows(quizzes, "🧩  اختبار سريع"));
        tap(quizzes, "اختبار الكسور");
        assertEquals(401, shadowOf(quizzes).getNextStartedActivity().getIntExtra("quiz_id", 0));
        // Pausing and resuming mimics coming back from the quiz; the list must be fetched a second
        // time, so the count reaches 2 and the item shows again.
        controller.pause().resume();
        waitFor(() -> requests("action=feature&id=quizzes") == 2 && shows(quizzes, "اختبار الكسور"));

        FeatureActivity games = launch(FeatureActivity.class, feature("games"));
        waitForText(games, "🍕  لعبة الكسور");
        // Games come from their own endpoint, called exactly once for one launch.
        assertEquals(1, requests("educational_games.php?mode=list"));

        FeatureActivity channels = launch(FeatureActivity.class, feature("channels"));
        waitForText(channels, "قناة الأستاذ سامي");
        tap(channels, "قناة الأستاذة ليلى");
        // Tapping a channel passes that channel's video URL in the url extra.
        assertEquals("https://www.youtube.com/embed/dQw4w9WgXcQ", shadowOf(channels).getNextStartedActivity().getStringExtra("url"));

        FeatureActivity speaking = launch(FeatureActivity.class, feature("speaking"));
        waitForText(speaking, "أقرأ وأتكلم");
        tap(speaking, "أقرأ وأتكلم");
        Intent lesson = shadowOf(speaking).getNextStartedActivity();
        assertEquals(SpeakingLessonActivity.class.getName(), lesson.getComponent().getClassName());
        // The speaking lesson's JSON is passed whole, both of its items included.
        assertEquals(2, new JSONObject(lesson.getStringExtra("lesson_json")).getJSONArray("items").length());

        // An id the activity does not know shows an unavailable message instead of failing.
        FeatureActivity unknown = launch(FeatureActivity.class, feature("nothing"));
        waitForText(unknown, "هذا القسم غير متاح.");
    }

    @Test public void aiExerciseTabsShowTextCorrectionAndImage() throws Exception {
        signIn();
        FeatureActivity list = launch(FeatureActivity.class, feature("ai_exercises"));
        waitForText(list, "جمع الكسور");
        tap(list, "جمع الكسور");
        // follow asserts that the tap started AiExerciseActivity and launches it with that Intent.
        AiExerciseActivity exercise = follow(list, AiExerciseActivity.class);
        assertTrue(shows(exercise, "كم يساوي 1/4 + 2/4 ؟"));
        assertTrue(shows(exercise, "•  3/8"));
        // The explanation belongs to the correction tab, so it stays hidden until that tab is
        // chosen.
        assertFalse(shows(exercise, "نجمع البسطين"));
        tap(exercise, "✅  التصحيح");
        assertTrue(shows(exercise, "3/4"));
        assertTrue(shows(exercise, "نجمع البسطين ونحافظ على المقام."));
        tap(exercise, "🖼️  الصورة");
        // The image loads asynchronously; the wait ends once some shown ImageView holds a bitmap.
        waitFor(() -> image(exercise) != null);

        // Back on the same list, a second exercise with no correction or image shows placeholder
        // texts in those tabs.
        tap(list, "وصف صورة");
        AiExerciseActivity plain = follow(list, AiExerciseActivity.class);
        assertTrue(shows(plain, "صف المشهد في ثلاث جمل."));
        tap(plain, "✅  التصحيح");
        assertTrue(shows(plain, "سيظهر التصحيح هنا عندما يضيفه الأستاذ."));
        tap(plain, "🖼️  الصورة");
        assertTrue(shows(plain, "لم تتم إضافة صورة"));
    }
}
