/*
 * Backs PdfRenderer under Robolectric with one PDFBox document, loaded whole in the constructor
 * and shared with each page shadow through Shadow.extract.
 */
package tn.bassira.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF renderer, which Robolectric does not have: a shadow of PdfRenderer
 * and PdfRenderer.Page (registered in robolectric.properties) that reads the page count and
 * sizes from the file and draws pages with PDFBox.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = PDDocument.load(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Android also throws IllegalStateException here while another page is still open; this
        // stub never checks for that.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        private PDRectangle box() { return document.getPage(index).getMediaBox(); }

        @Implementation
        protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box().getHeight()); }

        /** Draws the whole page stretched over the bitmap; clip and transform are not used here. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) throws IOException {
            // Android rejects an unsupported renderMode; this stub ignores it.
            float scale = destination.getWidth() / box().getWidth();
            BufferedImage image = new PDFRenderer(document).renderImage(index, scale);
            int width = Math.min(destination.getWidth(), image.getWidth());
            int height = Math.min(destination.getHeight(), image.getHeight());
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {}
    }
}
