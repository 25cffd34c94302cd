/*
 * Robolectric tests that drive the video library, the in-app video player and the YouTube player
 * through helpers inherited from Pupil, which sign in, launch activities and find or tap views by
 * their text. The library test counts cards by their play label while it pages, filters by
 * subject, searches and switches tabs. The player tests check which requests reach the server with
 * the pupil's session and which screen ends up handling each kind of link.
 */
package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class VideosTest extends Pupil {
    /**
     * The count stands for the cards on the current page, since each card is counted by the text
     * of its play button.
     */
    private static int cards(VideosActivity videos) {
        int count = 0;
        for (String text : texts(videos)) if (text.equals("▶  مشاهدة")) count++;
        return count;
    }

    @Test public void tabsFiltersSearchAndPagesOfEight() throws Exception {
        signIn();
        VideosActivity videos = launch(VideosActivity.class, new Intent());
        // The tab title carries the total of 10; at eight cards a page, page 1 shows 8 and page 2
        // shows 10 - 8 = 2.
        waitForText(videos, "فيديوهات IA  (10)");
        assertEquals(8, cards(videos));
        assertTrue(shows(videos, "1 / 2"));
        tap(videos, "التالي  ←");
        assertEquals(2, cards(videos));
        assertFalse(find(videos, "التالي  ←").isEnabled());

        // The spinner and the search field are taken by their position in the grandparent of the
        // library title, so reordering that layout breaks these casts.
        ViewGroup content = (ViewGroup) find(videos, "🎬  مكتبة الفيديو").getParent().getParent();
        Spinner subject = (Spinner) content.getChildAt(3);
        subject.setSelection(2);
        // Idling the main looper lets the spinner's selection callback run before the cards are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // The subject at index 2 leaves 3 videos, which fit on one page, so the page indicator is
        // no longer shown.
        assertEquals(3, cards(videos));
        assertFalse(shows(videos, "1 / 2"));
        ((EditText) content.getChildAt(4)).setText("مصور 5");
        // The search applies as soon as the text changes, on top of the subject filter, leaving 1
        // card.
        assertEquals(1, cards(videos));
        // Both filters are reset so that the Live tab below starts unfiltered.
        subject.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) content.getChildAt(4)).setText("");

        tap(videos, "تسجيلات Live  (2)");
        assertEquals(2, cards(videos));
        tap(videos, "تسجيل حصة الكسور");
        // Tapping a card starts the player with the link in the "url" extra.
        Intent player = shadowOf(videos).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("https://youtu.be/dQw4w9WgXcQ", player.getStringExtra("url"));
    }

    @Test public void playerSendsTheSessionCookieAndShowsItsStatus() throws Exception {
        signIn();
        String url = server.base() + "files/lesson.mp4";
        VideoPlayerActivity player = launch(VideoPlayerActivity.class, new Intent().putExtra("title", "الكسور").putExtra("url", url));
        runUntil(() -> shows(player, "اكتملت مشاهدة الفيديو."));
        // The pupil's email is recorded with a request only when it arrived with a valid session.
        assertTrue(server.requests.contains("GET /files/lesson.mp4 amine@bassira.tn"));
        // A file the server does not have makes the player show its error message.
        VideoPlayerActivity missing = launch(VideoPlayerActivity.class, new Intent().putExtra("url", server.base() + "files/none.mp4"));
        runUntil(() -> shows(missing, "تعذر تشغيل الفيديو. اضغط على إعادة التشغيل."));
        // Another host is not given the session.
        VideoPlayerActivity foreign = launch(VideoPlayerActivity.class, new Intent().putExtra("url", url.replace("127.0.0.1", "localhost")));
        runUntil(() -> shows(foreign, "تعذر تشغيل الفيديو. اضغط على إعادة التشغيل."));
        // The entry without an email shows that the request reached the server without the session
        // cookie.
        assertTrue(server.requests.contains("GET /files/lesson.mp4"));

        VideoPlayerActivity youtube = launch(VideoPlayerActivity.class, new Intent().putExtra("url", "https://youtu.be/dQw4w9WgXcQ"));
        // A YouTube link is not played here: the player finishes at once and hands the link to
        // YouTubePlayerActivity.
        assertTrue(youtube.isFinishing());
        assertEquals(YouTubePlayerActivity.class.getName(), shadowOf(youtube).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * videoId is private and is called through reflection, so renaming it or changing its
     * parameters fails only when the test runs.
     */
    private static String id(YouTubePlayerActivity activity, String url) {
        return ReflectionHelpers.callInstanceMethod(activity, "videoId", ClassParameter.from(String.class, url));
    }

    @Test public void youTubePlayerReadsTheIdOrShowsItsMessage() {
        YouTubePlayerActivity bad = launch(YouTubePlayerActivity.class, new Intent().putExtra("url", "https://www.example.org/watch"));
        assertTrue(shows(bad, "رابط الفيديو غير صالح."));

        YouTubePlayerActivity good = launch(YouTubePlayerActivity.class, new Intent().putExtra("url", "https://youtu.be/dQw4w9WgXcQ"));
        assertFalse(shows(good, "رابط الفيديو غير صالح."));
        // A readable id brings up the player controls, such as the +10 button, instead of the
        // error.
        assertTrue(shows(good, "+10"));

        // The id is read from the watch?v=, youtu.be, embed and shorts forms, and query parameters
        // after it are dropped.
        assertEquals("dQw4w9WgXcQ", id(good, "https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=3"));
        assertEquals("dQw4w9WgXcQ", id(good, "https://youtu.be/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", id(good, "https://www.youtube.com/embed/dQw4w9WgXcQ"));
        assertEquals("abc123X", id(good, "https://youtube.com/shorts/abc123X?feature=share"));
        // A character such as '!' in the id, or no id after the path, gives an empty string.
        assertEquals("", id(good, "https://youtu.be/abc!1"));
        assertEquals("", id(good, "https://www.youtube.com/embed/"));
    }
}
