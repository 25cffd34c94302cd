package tn.bassira.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BooksTest extends Pupil {
    private static void touch(View view, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test public void filtersSearchReaderAndPdfCopy() throws Exception {
        signIn();
        BooksActivity books = launch(BooksActivity.class, new Intent());
        waitForText(books, "3  كتب متاحة");
        ViewGroup results = (ViewGroup) find(books, "قصص من تونس").getParent().getParent().getParent().getParent();
        Spinner level = (Spinner) ((ViewGroup) results.getParent()).getChildAt(1);
        level.setSelection(2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shows(books, "Mon premier livre"));
        assertFalse(shows(books, "قصص من تونس"));
        level.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText search = (EditText) ((ViewGroup) results.getParent()).getChildAt(4);
        search.setText("الكواكب");
        assertFalse(shows(books, "قصص من تونس"));
        tap(books, "رحلة إلى الفضاء");
        Intent video = shadowOf(books).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("url").contains("youtube.com"));
        search.setText("لا شيء");
        assertTrue(shows(books, "لا توجد كتب مطابقة للفلاتر."));
        search.setText("");

        tap(books, "قصص من تونس");
        BookReaderActivity reader = follow(books, BookReaderActivity.class);
        waitForText(reader, "الفصل الأول");
        waitFor(() -> image(reader) != null);
        assertEquals(Color.rgb(21, 94, 239), ((BitmapDrawable) image(reader).getDrawable()).getBitmap().getPixel(20, 20));
        assertFalse(find(reader, "→  السابقة").isEnabled());
        tap(reader, "التالية  ←");
        assertTrue(shows(reader, "الصفحة 2"));
        assertTrue(shows(reader, "2 / 2"));
        assertFalse(find(reader, "التالية  ←").isEnabled());
        tap(reader, "فتح نسخة PDF");
        waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null);
        PdfReaderActivity pdf = follow(reader, PdfReaderActivity.class);
        assertTrue(shows(pdf, "1 / 2"));
    }

    @Test public void pdfReaderWalksPagesAndZooms() throws Exception {
        File copy = new File(System.getProperty("java.io.tmpdir"), "summary.pdf");
        Files.copy(new File("stubs/files/summary.pdf").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PdfReaderActivity pdf = launch(PdfReaderActivity.class, new Intent().putExtra("path", copy.getPath()).putExtra("title", "ملخص"));
        assertTrue(shows(pdf, "1 / 2"));
        ImageView page = image(pdf);
        int width = page.getLayoutParams().width;
        assertEquals(Math.round(width * 842f / 595f), page.getLayoutParams().height);
        // PDFBox drew the page's blue band.
        assertEquals(Color.rgb(20, 94, 240), ((BitmapDrawable) page.getDrawable()).getBitmap().getPixel(width / 2, Math.round(width * 100f / 595f)));
        tap(pdf, "التالية  ←");
        assertTrue(shows(pdf, "2 / 2"));
        assertFalse(find(pdf, "التالية  ←").isEnabled());
        tap(pdf, "+");
        assertEquals(Math.min(2800, Math.round(width * 1.25f)), image(pdf).getLayoutParams().width);
        tap(pdf, "100%");
        assertEquals(width, image(pdf).getLayoutParams().width);

        // A landscape page keeps its proportions too.
        File wide = new File(System.getProperty("java.io.tmpdir"), "wide.pdf");
        try (PDDocument document = new PDDocument()) { document.addPage(new PDPage(new PDRectangle(842, 595))); document.save(wide); }
        PdfReaderActivity landscape = launch(PdfReaderActivity.class, new Intent().putExtra("path", wide.getPath()));
        assertEquals(Math.round(width * 595f / 842f), image(landscape).getLayoutParams().height);

        PdfReaderActivity missing = launch(PdfReaderActivity.class, new Intent().putExtra("path", "/no/such.pdf"));
        assertTrue(shows(missing, "تعذر فتح ملف PDF."));
    }

    @Test public void imageViewerShowsTheImageOrItsError() throws Exception {
        signIn();
        ImageViewerActivity viewer = launch(ImageViewerActivity.class, new Intent().putExtra("url", server.base() + "files/picture.png"));
        waitFor(() -> image(viewer) != null);
        ImageView image = image(viewer);
        ZoomPanLayout zoom = (ZoomPanLayout) image.getParent();
        // Two fingers move apart: the image grows around the point between them (x 160); then the
        // finger that stays pans on from where it is, and a new touch pans no further than the edge.
        float y = zoom.getHeight() / 2f;
        touch(zoom, 0, MotionEvent.ACTION_DOWN, 60, y);
        touch(zoom, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, y, 260, y);
        for (int step = 1; step <= 10; step++) touch(zoom, 10 + step * 10, MotionEvent.ACTION_MOVE, 60 - step * 5, y, 260 + step * 5, y);
        float scale = image.getScaleX();
        assertTrue("scale " + scale, scale > 1.1f && scale <= 4f);
        float centre = image.getLeft() + image.getWidth() / 2f;
        assertEquals(160f, centre + (160f - centre) * scale + image.getTranslationX(), 1f);
        touch(zoom, 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, y, 310, y);
        float before = image.getTranslationX();
        touch(zoom, 135, MotionEvent.ACTION_MOVE, 20, y);
        assertEquals(before + 10f, image.getTranslationX(), 0.5f);
        touch(zoom, 140, MotionEvent.ACTION_UP, 20, y);
        touch(zoom, 200, MotionEvent.ACTION_DOWN, 10, y);
        touch(zoom, 210, MotionEvent.ACTION_MOVE, 5000, y);
        assertEquals((image.getWidth() * scale - zoom.getWidth()) / 2f, image.getTranslationX(), 0.5f);
        ImageViewerActivity broken = launch(ImageViewerActivity.class, new Intent().putExtra("url", server.base() + "files/none.png"));
        waitForText(broken, "الملف غير موجود.");
    }
}
