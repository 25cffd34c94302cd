/*
 * Checks what each kind of news item does when tapped, and how the live-sessions screen handles
 * having no sessions and a stopped server. The first test follows a course item to its detail
 * screen, a live item with and without a URL, and an announcement that starts nothing. The second
 * signs in as a different pupil whose data has no sessions.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest extends Pupil {
    @Test public void newsItemsOpenTheirTargets() throws Exception {
        signIn();
        NewsActivity news = launch(NewsActivity.class, new Intent());
        waitForText(news, "عطلة الشتاء");

        tap(news, "درس جديد: الكسور");
        // The course item must open CourseDetailActivity, which then loads its attachments.
        CourseDetailActivity course = follow(news, CourseDetailActivity.class);
        waitForText(course, "ملخص الدرس.pdf");

        // A live item with a URL downloads it and hands it to another app through the provider.
        tap(news, "حصة مباشرة في الرياضيات");
        // The download takes time, so the Intent is awaited.
        waitFor(() -> shadowOf(news).peekNextStartedActivity() != null);
        Intent view = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = news.getContentResolver().openInputStream(view.getData())) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("حصة الرياضيات المباشرة"));
        }

        // Without a URL it opens the live screen.
        tap(news, "حصص Live هذا الأسبوع");
        LiveActivity live = follow(news, LiveActivity.class);
        waitForText(live, "مراجعة الكسور");
        tap(live, "مراجعة الكسور");
        // A session with a meeting link opens it through the system.
        assertEquals(Uri.parse("https://meet.example/6a-maths"), shadowOf(live).getNextStartedActivity().getData());
        // This session has no link, so tapping it starts nothing and getNextStartedActivity
        // returns null.
        tap(live, "القراءة المسترسلة");
        assertEquals(null, shadowOf(live).getNextStartedActivity());

        // The announcement has no action.
        tap(news, "عطلة الشتاء");
        assertEquals(null, shadowOf(news).getNextStartedActivity());
    }

    @Test public void liveShowsItsEmptyMessageAndErrors() throws Exception {
        signIn("sarra@bassira.tn", "sarra2026");
        LiveActivity live = launch(LiveActivity.class, new Intent());
        waitForText(live, "لا توجد حصص مباشرة مبرمجة حالياً.");
        // With the server stopped, the next screen's request fails and must show the connection
        // error rather than the empty message.
        server.stop();
        LiveActivity offline = launch(LiveActivity.class, new Intent());
        waitForText(offline, "تعذر الاتصال بالخادم");
        assertFalse(shows(offline, "لا توجد حصص"));
    }
}
