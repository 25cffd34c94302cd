/*
 * Checks that every home tile starts the expected screen by tapping it and reading the recorded
 * Intent. Six tiles open their own activities. Six more all open FeatureActivity, told apart by
 * feature_id and carrying the tile label as title. Each of those Intents is then launched to
 * confirm the server returns content for it.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Pupil {
    /**
     * Taps a tile and pops the Intent it started; if none was started the result is null and the
     * caller's getComponent fails.
     */
    private static Intent open(HomeActivity home, String tile) {
        tap(home, tile);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test public void tilesOpenEverySection() throws Exception {
        signIn();
        HomeActivity home = launch(HomeActivity.class, new Intent());
        assertEquals(NewsActivity.class.getName(), open(home, "آخر الأخبار").getComponent().getClassName());
        assertEquals(CoursesActivity.class.getName(), open(home, "دروسي").getComponent().getClassName());
        assertEquals(BooksActivity.class.getName(), open(home, "ركن المطالعة").getComponent().getClassName());
        assertEquals(VideosActivity.class.getName(), open(home, "الفيديوهات التعليمية").getComponent().getClassName());
        assertEquals(SmartPdfExercisesActivity.class.getName(), open(home, "أوراق تفاعلية ذكية").getComponent().getClassName());
        assertEquals(ProfileActivity.class.getName(), open(home, "ملفي").getComponent().getClassName());
        // Each pair holds a tile label and the feature_id that tile must send.
        String[][] features = {{"تماريني الذكية", "ai_exercises"}, {"تمارين Quiz", "quizzes"}, {"دروسي الناطقة", "speaking"},
                {"ألعاب تعليمية", "games"}, {"قنوات الأساتذة", "channels"}, {"دروس ذكية", "smart_lessons"}};
        for (String[] feature : features) {
            Intent intent = open(home, feature[0]);
            assertEquals(FeatureActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(feature[1], intent.getStringExtra("feature_id"));
            assertEquals(feature[0], intent.getStringExtra("title"));
            FeatureActivity screen = launch(FeatureActivity.class, intent);
            // The list counts as loaded once the empty message is gone and more than four texts
            // are shown.
            waitFor(() -> !shows(screen, "لا يوجد محتوى") && texts(screen).size() > 4);
        }
    }
}
