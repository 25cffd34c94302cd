/*
 * Drives the course screens as a signed-in pupil against the per-test server that Pupil starts,
 * checking what each screen shows and which Intent it starts. The first test walks from categories
 * to subjects to one subject's lessons. It then presses back step by step to show that each press
 * climbs one level until the activity finishes. The second opens one lesson's detail screen and
 * taps each attachment. It reads every started Intent to confirm which screen, URL, file path or
 * content URI that kind of attachment reaches.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest extends Pupil {
    @Test public void categoriesSubjectsCoursesAndBackStepsUp() throws Exception {
        signIn();
        CoursesActivity courses = launch(CoursesActivity.class, new Intent());
        // The list arrives asynchronously, so the test polls the looper until the heading appears;
        // asserting right after launch would see an empty screen.
        waitForText(courses, "دروسي المسجّلة");
        // At category level each card shows how many items it holds; this category is expected to
        // count three.
        assertTrue(shows(courses, "3  محتوى متاح"));
        tap(courses, "دروسي المسجّلة");
        assertTrue(shows(courses, "العربية"));
        // One of the two mathematics lessons has its subject with a trailing space.
        assertTrue(shows(courses, "2  دروس"));
        // Tapping a subject narrows the list to that subject's lessons, so an item from elsewhere
        // in the data must not be listed.
        tap(courses, "الرياضيات");
        assertTrue(shows(courses, "الأعداد العشرية"));
        assertFalse(shows(courses, "تقييم الكسور"));
        tap(courses, "الكسور");
        // getNextStartedActivity pops the recorded Intent, so each started screen can be read only
        // once; the course travels both as an id and as its full JSON.
        Intent detail = shadowOf(courses).getNextStartedActivity();
        assertEquals(101, detail.getIntExtra("course_id", 0));
        assertEquals("الكسور", new JSONObject(detail.getStringExtra("course_json")).getString("title"));

        // The first back goes from the lesson list to the subjects, which offers a way back to the
        // categories.
        courses.onBackPressed();
        assertTrue(shows(courses, "العودة إلى التصنيفات"));
        // The second back reaches the category level again, where the exams category is listed and
        // the activity stays open.
        courses.onBackPressed();
        assertTrue(shows(courses, "امتحانات"));
        assertFalse(courses.isFinishing());
        // Only at the top level does back finish the activity.
        courses.onBackPressed();
        assertTrue(courses.isFinishing());
    }

    @Test public void eachAttachmentKindReachesItsScreen() throws Exception {
        signIn();
        // Only the id is passed here, so the screen must load the course from the server itself.
        CourseDetailActivity course = launch(CourseDetailActivity.class, new Intent().putExtra("course_id", 101));
        waitForText(course, "الدرس الناطق");
        // An attachment of an upcoming kind is shown but disabled; tap would fail its enabled
        // check, so isEnabled is read directly.
        assertFalse(find(course, "مرفق قادم").isEnabled());

        tap(course, "الدرس الناطق");
        // The speaking lesson is fetched before its screen starts, so the Intent is awaited rather
        // than read at once.
        waitFor(() -> shadowOf(course).peekNextStartedActivity() != null);
        Intent lesson = shadowOf(course).getNextStartedActivity();
        assertEquals(SpeakingLessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(301, new JSONObject(lesson.getStringExtra("lesson_json")).getInt("id"));

        tap(course, "فيديو الشرح");
        Intent video = shadowOf(course).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        // The video is expected at a URL under the server's base address.
        assertEquals(server.base() + "files/lesson.mp4", video.getStringExtra("url"));

        tap(course, "خريطة الكسور.png");
        assertEquals(ImageViewerActivity.class.getName(), shadowOf(course).getNextStartedActivity().getComponent().getClassName());

        // An external link goes out through ACTION_VIEW with its URI unchanged instead of opening
        // an in-app screen.
        tap(course, "موقع تمارين");
        Intent link = shadowOf(course).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://www.example.org/fractions"), link.getData());

        // A PDF is downloaded first and then opened in the app's reader by local path; a non-empty
        // file shows the download completed.
        tap(course, "ملخص الدرس.pdf");
        waitFor(() -> shadowOf(course).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(course).getNextStartedActivity();
        assertEquals(PdfReaderActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(new File(pdf.getStringExtra("path")).length() > 0);

        // Any other file kind is handed out as a content URI; reading it back through the
        // ContentResolver checks that the provider serves the downloaded text.
        tap(course, "أسئلة المراجعة.txt");
        waitFor(() -> shadowOf(course).peekNextStartedActivity() != null);
        Intent other = shadowOf(course).getNextStartedActivity();
        assertEquals("content", other.getData().getScheme());
        try (InputStream in = course.getContentResolver().openInputStream(other.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("أسئلة المراجعة"));
        }
    }
}
