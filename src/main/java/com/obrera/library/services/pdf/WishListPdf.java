/*
 * Renders the wish list as a multi-page PDF on a background thread and delivers it through an
 * Observable. build runs the layout twice: a counting pass with no document only tallies pages,
 * and a drawing pass then uses that total for the "page X of N" footer. Each page gets a logo, the
 * creation date, header text and column titles, followed by 62-unit rows of icon, name (or name
 * plus link), count and SKU. Item icons are waited for synchronously. PaintHelper keeps named text
 * paints and draws ellipsized single lines aligned inside rectangles.
 */
package com.obrera.library.services.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.text.TextPaint;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.ItemWishList;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.services.Fonts;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.image.Image;
import com.obrera.library.services.rx.RxUtils;
import com.obrera.library.services.utility.Formatter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import rx.Observable;

public class WishListPdf {

    /**
     * Page size in PDF points. The content area is this rectangle inset by 26 on each side, giving
     * 543 by 789, and all drawing coordinates here are measured within it.
     */
    private final Point page = new Point(595, 841);

    private final ItemManager itemManager;
    private final Formatter formatter;
    private final PaintHelper helper;
    private final ItemWishList[] list;
    private final Bitmap logo;
    private final Bitmap iconLink;

    private final int iconLinkSize = 14;
    private final String[] tableColumnTitles;
    private final String website;
    private final String textHeader, textPageLastLine, textFooterPaging;
    private final Rect boundsContent;
    private final float[] tableColumns;
    
    /**
     * Scratch rectangles shared by createPageHeader, createTableRow and drawBitmap. A value read
     * from one must be used before the next call that overwrites it.
     */
    private final Rect rectTemp  = new Rect();
    private final Rect rectTemp2 = new Rect();
    private final float paddingRight = 12;

    public WishListPdf(Context context, ApplicationConfiguration applicationConfiguration, Drawable iconLink, ItemManager itemManager, Formatter formatter, ItemWishList[] list) {

        tableColumnTitles = new String[]{
            context.getString(R.string.pdf_wishlist_table_column_0),
            context.getString(R.string.pdf_wishlist_table_column_1),
            context.getString(R.string.pdf_wishlist_table_column_2)
        };
        website            = context.getString(R.string.pdf_wishlist_link);
        final String title = context.getString(R.string.pdf_wishlist_title);
        // An empty title or link resource gives empty header or last-line text instead of
        // formatting the surrounding template.
        textHeader         = title.isEmpty() ? "" : context.getString(R.string.pdf_wishlist_header, title);
        textPageLastLine   = website.isEmpty() ? "" : context.getString(R.string.pdf_wishlist_page_last_line, website);
        textFooterPaging   = context.getString(R.string.pdf_wishlist_footer_paging);
        
        boundsContent = new Rect(0, 0, page.x, page.y);
        boundsContent.inset(26, 26);

        // These are widths, not positions. With a content width of 543 the first is 543 - 12 - 30
        // - 102 = 399, so the count column ends at 429 and the SKU column at 531, leaving
        // paddingRight free.
        tableColumns = new float[] {
            boundsContent.width() - paddingRight - 30 - 102,
            30,
            102
        };

        this.itemManager = itemManager;
        this.formatter   = formatter;
        this.list        = list;
        // The logo is rasterized once at 758 by 256 and later scaled down into a 96 by 32 box by
        // createPageHeader.
        this.logo        = Image.INSTANCE.createBitmap(758, 256, Bitmap.Config.ARGB_8888);

        drawOntoBitmap(logo, ContextCompat.getDrawable(context, R.drawable.logo_pdf));

        // The link icon exists only when a drawable is passed and the configuration enables links;
        // otherwise iconLink is null and createTableRow shows the name alone. It is rasterized at
        // twice the 14-unit size it is drawn at.
        if (iconLink != null && applicationConfiguration.enableWishlistPdfLinks())
            drawOntoBitmap(this.iconLink = Image.INSTANCE.createBitmap(iconLinkSize * 2, iconLinkSize * 2, Bitmap.Config.ARGB_8888), iconLink);
        else
            this.iconLink = null;

        // Each key may be added only once, because PaintHelper.add throws on a duplicate.
        helper = new PaintHelper(context)
            .addTextPaint("text_header",         Fonts.Font.RobotoMedium,  10)
            .addTextPaint("text_footer",         Fonts.Font.RobotoRegular, 9)
            .addTextPaint("text_table_header",   Fonts.Font.RobotoLight,   12)
            .addTextPaint("text",                Fonts.Font.RobotoRegular, 11)
            .addTextPaint("text_page_last_line", Fonts.Font.RobotoMedium,  8)
        ;
    }

    /**
     * Draws the drawable to fill the bitmap, then restores its earlier bounds so a drawable used
     * elsewhere is not left resized.
     */
    private void drawOntoBitmap(Bitmap bitmap, Drawable icon) {

        final Rect bounds = icon.getBounds();
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        icon.draw(new Canvas(bitmap));
        icon.setBounds(bounds);
    }

    public Observable<PdfDocument> build() {

        return RxUtils.background(subscriber -> {
            try {
                final PdfDocument pdfDocument = new PdfDocument();
                // The inner call passes a null document and returns the page count, and the outer
                // call draws using that total. Any throwable from layout, icon loading or drawing
                // reaches the subscriber through onError.
                buildInternal(pdfDocument, buildInternal(null, 0));
                subscriber.onNext(pdfDocument);
                subscriber.onCompleted();
            } catch (Throwable e) {
                subscriber.onError(e);
            }
        });
    }

    /**
     * With a null document the loop only walks the break rule and counts pages; with a document it
     * draws. Both passes run the same conditions, which keeps the footer total equal to the pages
     * drawn. An empty list starts no page and returns pageCount unchanged.
     */
    private int buildInternal(PdfDocument pdfDocumentOrNull, int pageCount) throws Throwable {

        final String dateOfCreation = formatter.date(new Date());
        // Worked break rule: contentBottom is 789 - 36 = 753, and another row fits while y + 62 +
        // 36 <= 753, so while y <= 655. Rows sit at 130, 192, ..., 626, and a tenth would need y =
        // 688, so each page holds nine rows and 20 items make three pages.
        final int contentBottom     = boundsContent.height() - 36;
        final int paddingBottom     = 36;

        int page        = 1;
        PdfDocument.Page pdfPage = null;
        Canvas canvas = null;
        int y            = 0;
        int i            = 0;

        while (i < list.length) {
            // i == 0 forces the first page; after that, a page starts when the next row would
            // cross the bottom margin.
            if (i == 0 || y + 62 + paddingBottom > contentBottom) {
                if (pdfDocumentOrNull == null) {
                    pageCount++;
                } else {
                    // Closes the previous page before starting the next one. On the first page
                    // pdfPage is still null, so finishPage does nothing.
                    finishPage(pdfDocumentOrNull, pdfPage);
                    pdfPage = createPage(pdfDocumentOrNull, page++);
                    canvas = pdfPage.getCanvas();
                    createPageHeader(canvas, dateOfCreation);
                    createTableHeader(canvas, 96, 34);
                }
                // first row starts below the table header (96 + 34)
                y = 130;
            }

            if (pdfDocumentOrNull != null)
                createTableRow(canvas, i, y, 62, list[i]);

            y += 62;

            // This uses the same test as the page break, so the closing line and footers go just
            // after each page's last row, including after the final item.
            if (pdfDocumentOrNull != null && (i == list.length - 1 || y + 62 + paddingBottom > contentBottom)) {

                // The last-line text sits 10 units below the final row. The footers are
                // bottom-aligned at content height minus 4, independent of y.
                y += 10;

                helper.drawTextLine(canvas, "text_page_last_line", 0,          y, boundsContent.width(), 0, PaintHelper.ALIGN_LEFT_TOP, textPageLastLine);
                helper.drawTextLine(canvas, "text_footer",        0,          0, boundsContent.width(), boundsContent.height() - 4, PaintHelper.ALIGN_LEFT_BOTTOM, website);
                // pageCount here is the total from the counting pass, not a running count.
                helper.drawTextLine(canvas, "text_footer",        0,          0, boundsContent.width(), boundsContent.height() - 4, PaintHelper.ALIGN_RIGHT_BOTTOM, String.format(Locale.getDefault(), textFooterPaging, pdfPage.getInfo().getPageNumber(), pageCount));
            }

            i++;
        }

        // Finishes the last open page. In the counting pass, or for an empty list, there is no
        // page and nothing happens.
        finishPage(pdfDocumentOrNull, pdfPage);

        return pageCount;
    }

    private PdfDocument.Page createPage(PdfDocument pdfDocument, int number) {

        final PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(page.x, page.y, number).setContentRect(boundsContent).create();

        return pdfDocument.startPage(pageInfo);
    }

    private void createPageHeader(Canvas canvas, String dateOfCreation) {

        // The whole logo is copied into a 96 by 32 box at the top left and the date is
        // right-aligned to the same baseline 33. A 0.5-wide rule at 49.7 then separates the header
        // text below it.
        rectTemp2.set(0, 0, logo.getWidth(), logo.getHeight());
        rectTemp.set(0, 1, 96, 33);
        canvas.drawBitmap(logo, rectTemp2, rectTemp, null);

        helper.drawTextLine(canvas,"text_header", 0, 0, boundsContent.width() - paddingRight, 33, PaintHelper.ALIGN_RIGHT_BOTTOM, dateOfCreation);

        drawSeparator(canvas, 49.7f, 0.5f);

        helper.drawTextLine(canvas, "text_header", 0, 56.25f, boundsContent.width(), 0, PaintHelper.ALIGN_LEFT_TOP, textHeader);
    }

    /**
     * y is the top of the header band. Titles sit 8.6 above its bottom (96 + 34 = 130, so baseline
     * 121.4), and the rule is drawn at 130, where the first row begins.
     */
    private void createTableHeader(Canvas canvas, int y, int height) {

        y += height;

        helper.drawTextLine(canvas, "text_table_header", 0, 0, tableColumns[0],                  y - 8.6f, PaintHelper.ALIGN_LEFT_BOTTOM, tableColumnTitles[0]);
        helper.drawTextLine(canvas, "text_table_header", 0, 0, tableColumns[0] + tableColumns[1], y - 8.6f, PaintHelper.ALIGN_RIGHT_BOTTOM, tableColumnTitles[1]);
        helper.drawTextLine(canvas, "text_table_header", tableColumns[0] + tableColumns[1], 0, tableColumns[0] + tableColumns[1] + tableColumns[2], y - 8.6f, PaintHelper.ALIGN_RIGHT_BOTTOM, tableColumnTitles[2]);

        drawSeparator(canvas, y, 0.4f);
    }

    /**
     * Blocks the calling thread until the icon load reports success or failure, since both sides
     * await the same two-party barrier. Interruption and broken-barrier exceptions are swallowed,
     * and the target is returned either way.
     */
    private BitmapTarget loadItemIcon(ItemWishList listItem, int size) {

        final CyclicBarrier barrier = new CyclicBarrier(2);
        final BitmapTarget target = new BitmapTarget() {
            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                try {
                    barrier.await();
                } catch (Exception ignore) { }
            }

            @Override
            public void onLoadFailed(Throwable e) {
                // A failed load must also reach the barrier, otherwise the thread waiting in
                // loadItemIcon would not be released.
                onLoadSuccess(null);
            }
        };

        itemManager.getIcon(listItem.getItemId(), target, size);

        try {
            barrier.await();
        } catch (Exception ignore) { }

        return target;
    }

    private void createTableRow(Canvas canvas, int i, int y, int size, ItemWishList listItem) {

        final String name = listItem.getTitle();
        final String count = String.valueOf(listItem.getCount());
        final String sku = listItem.getSku();
        final Rect rectRow = new Rect(0, y, boundsContent.width(), y + size);
        final int padding = 8;
        final int margin = padding * 2;
        // With 62-unit rows: padding 8, margin 16, icon 62 - 32 = 30. The icon is requested from
        // the loader at 60 and drawn at x 8, centred vertically.
        final int iconSize = rectRow.height() - margin * 2;
        final BitmapTarget iconTarget = loadItemIcon(listItem, iconSize * 2);
        
        // Stripes follow the index into the whole list, not the row on the page, so the pattern
        // continues across page breaks.
        if (i % 2 == 1) {

            final Paint background = new Paint();

            background.setStyle(Paint.Style.FILL);
            background.setColor(0xffebebeb);

            canvas.drawRect(rectRow, background);
        }

        drawBitmap(canvas, iconTarget.getBitmap(), padding, rectRow.centerY() - iconSize / 2, iconSize);

        iconTarget.dispose();

        // Name text starts at 62 - 30 + 16 = 48, just past the icon. textCount moves the SKU
        // column's left edge right by 8.
        float textIndentWithIcon = rectRow.height() - iconSize + margin;
        float textCount = 8;

        // Count is right-aligned within 399..429 and SKU within 437..531.
        helper.drawTextLine(canvas, "text", tableColumns[0],                  rectRow.top, tableColumns[0] + tableColumns[1],                  rectRow.bottom, PaintHelper.ALIGN_RIGHT_MIDDLE, count);
        helper.drawTextLine(canvas, "text", tableColumns[0] + tableColumns[1] + textCount, rectRow.top, tableColumns[0] + tableColumns[1] + tableColumns[2], rectRow.bottom, PaintHelper.ALIGN_RIGHT_MIDDLE, sku);
        
        final String url = listItem.getUrl();
        
        if (iconLink != null && url != null) {

            final float itemPaddingRight   = 4;
            // With a link, the name goes above the row centre and the URL below it, after the
            // 14-unit link icon. textLeft is 48 + 14 + 4 = 66, so the URL is ellipsized to 399 -
            // 66 = 333 and the name to 399 - 48 = 351.
            final float textLeft           = textIndentWithIcon + iconLinkSize + itemPaddingRight;
            final int textContentPadding   = 4;

            final Paint paint = helper.get("text");
            final String linkURlStr = TextUtils.ellipsize(url,  (TextPaint) paint, tableColumns[0] - textLeft,        TextUtils.TruncateAt.END).toString();
            final String linkNameStr = TextUtils.ellipsize(name, (TextPaint) paint, tableColumns[0] - textIndentWithIcon, TextUtils.TruncateAt.END).toString();
            
            // Bounds are measured on the full URL, not the ellipsized one. The URL baseline sits
            // textContentPadding plus the text height below the centre. Adding rectTemp.bottom,
            // the descent below the baseline, puts the icon's bottom edge at the bottom of the URL
            // text.
            paint.getTextBounds(url, 0, url.length(), rectTemp);
            final int linkURlTextCenter = rectRow.centerY() + textContentPadding + rectTemp.height();
            // This must be computed before drawBitmap, which overwrites rectTemp.
            final int iconLinkTop       = rectTemp.bottom + linkURlTextCenter - iconLinkSize;
            drawBitmap(canvas, iconLink, (int) textIndentWithIcon, iconLinkTop, iconLinkSize);
            canvas.drawText(linkNameStr, textIndentWithIcon, rectRow.centerY() - textContentPadding, paint);
            canvas.drawText(linkURlStr, textLeft, linkURlTextCenter, paint);
        } else {

            // ALIGN_MIDDLE alone centres vertically and falls back to left alignment horizontally.
            helper.drawTextLine(canvas, "text", textIndentWithIcon, rectRow.top, tableColumns[0], rectRow.bottom, PaintHelper.ALIGN_MIDDLE, name);
        }
    }

    /**
     * Draws a black horizontal rule across the content width; the orientation argument is used as
     * the stroke width.
     */
    private void drawSeparator(Canvas canvas, float y, float orientation) {

        final Paint paintRow = new Paint();

        paintRow.setStrokeWidth(orientation);
        paintRow.setColor(0xff000000);

        canvas.drawLine(0, y, boundsContent.width(), y, paintRow);
    }

    private void finishPage(PdfDocument pdfDocumentOrNull, PdfDocument.Page pdfPage) {

        if (pdfDocumentOrNull != null && pdfPage != null)
            pdfDocumentOrNull.finishPage(pdfPage);
    }
    
    /**
     * Scales the whole bitmap into a size-by-size square at x, y. A null bitmap, as from a failed
     * icon load, draws nothing.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y, int size) {

        if (bitmap == null)
            return;

        rectTemp.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        rectTemp2.set(x, y, x + size, y + size);
        canvas.drawBitmap(bitmap, rectTemp, rectTemp2, null);
    }

    /**
     * Registry of named paints plus an aligned single-line text drawer. Alignment is a bit set in
     * which CENTER wins over RIGHT and BOTTOM wins over MIDDLE, with LEFT and TOP as fallbacks.
     */
    private static class PaintHelper {

        @IntDef(flag = true, value = { ALIGN_LEFT, ALIGN_RIGHT, ALIGN_TOP, ALIGN_CENTER, ALIGN_MIDDLE, ALIGN_BOTTOM })
        @Retention(RetentionPolicy.SOURCE)
        private @interface TextAlignment { }

        private static final int ALIGN_LEFT = 1;
        private static final int ALIGN_RIGHT = 4;
        private static final int ALIGN_TOP = 8;
        private static final int ALIGN_CENTER = 2;
        private static final int ALIGN_MIDDLE = 16;
        private static final int ALIGN_BOTTOM = 32;

        private static final int ALIGN_LEFT_TOP = ALIGN_LEFT | ALIGN_TOP;
        private static final int ALIGN_RIGHT_MIDDLE = ALIGN_RIGHT | ALIGN_MIDDLE;
        private static final int ALIGN_LEFT_BOTTOM = ALIGN_LEFT | ALIGN_BOTTOM;
        private static final int ALIGN_RIGHT_BOTTOM = ALIGN_RIGHT | ALIGN_BOTTOM;

        private final Map<String, Paint> map = new HashMap<>();
        private final Context context;
        private final Rect tempRect = new Rect();
        private final PointF tempPoint = new PointF();
        private final RectF tempRect2 = new RectF();

        private PaintHelper(Context context) {

            this.context = context;
        }

        private PaintHelper addTextPaint(String key, Fonts.Font font, float size) {

            final TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Fonts.INSTANCE.get(context, font));
            textPaint.setTextSize(size);
            textPaint.setColor(android.graphics.Color.BLACK);

            return add(key, textPaint);
        }

        /**
         * Keys are unique: re-adding one throws a RuntimeException instead of replacing the paint.
         */
        public PaintHelper add(String key, Paint paint) {

            if (map.containsKey(key)) {
                throw new RuntimeException("Paint already exists: " + key);
            }

            map.put(key, paint);

            return this;
        }

        public Paint get(String key) {

            return map.get(key);
        }

        /**
         * w and h are used as the right and bottom edges, not as a width and height. For example,
         * the footer call with 0, 0, 543, 785 gives a 543 by 785 box.
         */
        private PaintHelper drawTextLine(Canvas canvas, String paint, float x, float y, float w, float h, @TextAlignment int gravity, String text) {

            tempRect2.set(x, y, w, h);

            return drawTextLine(canvas, paint, tempRect2, gravity, text);
        }

        private PaintHelper drawTextLine(Canvas canvas, String paintName, RectF rectF, @TextAlignment int gravity, String text) {

            final Paint paint = get(paintName);

            if (paint instanceof TextPaint) {

                final TextUtils.TruncateAt ellipsize = TextUtils.TruncateAt.END;

                // Only TextPaint entries are ellipsized, cut at the end to the rectangle's width.
                text = TextUtils.ellipsize(text, (TextPaint) paint, rectF.width(), ellipsize).toString();
            }

            paint.getTextBounds(text, 0, text.length(), tempRect);

            // The x positions below assume left-aligned drawing, so the paint's alignment is reset
            // to LEFT.
            paint.setTextAlign(Paint.Align.LEFT);

            if ((gravity & ALIGN_CENTER) == ALIGN_CENTER) {
                tempPoint.x = rectF.centerX() - tempRect.centerX();
            } else if ((gravity & ALIGN_RIGHT) == ALIGN_RIGHT) {
                // Right alignment ends the text at rect.right using the measured bounds width.
                tempPoint.x = rectF.right - tempRect.width();
            } else {
                tempPoint.x = rectF.left;
            }

            // BOTTOM puts the baseline on rect.bottom, MIDDLE puts it half the text height below
            // the centre, and otherwise it sits one text height below the top.
            if ((gravity & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
                tempPoint.y = rectF.bottom;
            } else if ((gravity & ALIGN_MIDDLE) == ALIGN_MIDDLE) {
                tempPoint.y = rectF.centerY() + (tempRect.height() / 2);
            } else {
                tempPoint.y = rectF.top + tempRect.height();
            }

            canvas.drawText(text, tempPoint.x, tempPoint.y, paint);

            return this;
        }
    }
}
