package com.obrera.library.services.pdf;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Under Robolectric PdfDocument has no native writer, so it counts as closed from the start: this
 * stands in for the native side, and writes a bare PDF with one empty page object per finished
 * page, of the page's size (what is drawn on a page is not kept).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Gives access to the pages finished so far, which the written PDF is built from.
     */
    @RealObject
    private PdfDocument realObject;

    @Implementation
    protected long nativeCreateDocument() {
        // Any non-zero handle keeps the document from counting as closed.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight, int contentLeft, int contentTop, int contentRight, int contentBottom) {
        // A non-zero page handle, for the same reason.
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        final int pages = realObject.getPages().size();
        final StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            final PdfDocument.PageInfo info = realObject.getPages().get(i);
            // Object numbers: 1 is the catalog, 2 the page tree, and pages start at 3. For two
            // pages the kids are "3 0 R 4 0 R " and the count is 2.
            pdf.append(3 + i).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ")
                    .append(info.getPageWidth()).append(' ').append(info.getPageHeight()).append("] >> endobj\n");
            kids.append(3 + i).append(" 0 R ");
        }
        pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >> endobj\n");
        pdf.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        // ISO-8859-1 writes each character as one byte, and everything appended here is ASCII.
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
