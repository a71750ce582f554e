/*
 * Makes a PNG of an activity's window by painting its view tree with Java2D instead of reading
 * pixels. write() sizes a white RGB image to the decor view and hands it to draw(). draw() goes
 * down the tree, drawing parents before children so children paint over them, each view at its
 * location in the window. Hidden, fully transparent and zero-size views are skipped together with
 * everything under them. Only plain colour backgrounds are painted; text() draws the first line of
 * each label, and image views appear as outlined frames.
 */
package com.obrera.library.activity;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A PNG of what an activity's window shows. Robolectric draws no pixels where it has no native
 * graphics (Linux on Arm), so the picture is made from the view tree: each shown view's colour
 * background, its text, the round action button, and the frame of each image.
 */
final class ScreenPng {

    /**
     * Only static methods; no instances are made.
     */
    private ScreenPng() {
    }

    static void write(Activity activity, File file) throws IOException {
        final View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of zero makes BufferedImage
        // throw IllegalArgumentException.
        final BufferedImage image = new BufferedImage(root.getWidth(), root.getHeight(), BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // TYPE_INT_RGB starts black, so the page is filled white first; views with no colour
        // background leave it showing.
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        draw(graphics, root);
        graphics.dispose();
        // Makes target/ and any other missing parent folders so ImageIO can create the file.
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    private static void draw(Graphics2D graphics, View view) {
        // Returning here also skips the children, so a hidden parent hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0 || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        final int[] at = new int[2];
        // Window coordinates are absolute, so children need no offset from their parent while
        // recursing.
        view.getLocationInWindow(at);
        final int x = at[0], y = at[1], width = view.getWidth(), height = view.getHeight();

        final Integer background = color(view.getBackground());
        if (view instanceof FloatingActionButton) {
            // Its colour is a filter the host does not show: the button's outline and its plus.
            graphics.setColor(color(((FloatingActionButton) view).getBackgroundTintList().getDefaultColor()));
            graphics.fillOval(x, y, width, height);
            graphics.setColor(new Color(0x9E9E9E));
            graphics.setStroke(new BasicStroke(2));
            graphics.drawOval(x, y, width - 1, height - 1);
            // The plus sign's stroke scales with the button: a 56 px button gives 4 px, and its
            // bars run from a third to two thirds of the size (18 to 37 for 56 px).
            graphics.setStroke(new BasicStroke(width / 14f));
            graphics.drawLine(x + width / 3, y + height / 2, x + width * 2 / 3, y + height / 2);
            graphics.drawLine(x + width / 2, y + height / 3, x + width / 2, y + height * 2 / 3);
        } else if (background != null) {
            graphics.setColor(color(background));
            graphics.fillRect(x, y, width, height);
        }

        // EditText fields and empty texts draw no text; only their background is painted.
        if (view instanceof TextView && !(view instanceof android.widget.EditText) && ((TextView) view).getText().length() > 0) {
            text(graphics, (TextView) view, x, y);
        } else if (view instanceof ImageView && !(view instanceof FloatingActionButton) && ((ImageView) view).getDrawable() != null) {
            graphics.setColor(new Color(0xBDBDBD));
            graphics.setStroke(new BasicStroke(1));
            // The frame sits inside the padding, and the minus one keeps a one-pixel stroke within
            // the view's box.
            graphics.drawRoundRect(x + view.getPaddingLeft(), y + view.getPaddingTop(),
                    width - view.getPaddingLeft() - view.getPaddingRight() - 1, height - view.getPaddingTop() - view.getPaddingBottom() - 1, 6, 6);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                draw(graphics, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void text(Graphics2D graphics, TextView view, int x, int y) {
        final Typeface typeface = view.getTypeface();
        // The text size is in pixels and is rounded for the AWT font; bold is kept, any other
        // style is drawn plain.
        graphics.setFont(new Font(Font.SANS_SERIF, typeface != null && typeface.isBold() ? Font.BOLD : Font.PLAIN, Math.round(view.getTextSize())));
        graphics.setColor(color(view.getCurrentTextColor()));
        final FontMetrics metrics = graphics.getFontMetrics();
        // Only the first line is drawn, so multi-line text shows its first line alone.
        final String text = view.getText().toString().split("\n")[0];
        final int left = x + view.getPaddingLeft(), right = x + view.getWidth() - view.getPaddingRight();
        final int top = y + view.getPaddingTop(), bottom = y + view.getHeight() - view.getPaddingBottom();
        final int gravity = view.getGravity();
        // Only exact horizontal centring is honoured; right or end gravity is drawn from the left
        // padding.
        final int textX = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
                ? (left + right - metrics.stringWidth(text)) / 2 : left;
        final int textY;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                // Centres the line box and then moves to the baseline: top 0, bottom 48, height 20
                // and ascent 15 give (0 + 48 - 20) / 2 + 15 = 29.
                textY = (top + bottom - metrics.getHeight()) / 2 + metrics.getAscent();
                break;
            case Gravity.BOTTOM:
                // The baseline sits one descent above the bottom padding, so descenders stay
                // inside the view.
                textY = bottom - metrics.getDescent();
                break;
            default:
                // Top and any other vertical gravity place the baseline one ascent below the top
                // padding.
                textY = top + metrics.getAscent();
        }
        graphics.drawString(text, textX, textY);
    }

    /**
     * Gives a colour only for a ColorDrawable or a GradientDrawable with a colour list; null,
     * images and other drawables give null, so no background is painted.
     */
    private static Integer color(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        if (drawable instanceof GradientDrawable && ((GradientDrawable) drawable).getColor() != null) {
            return ((GradientDrawable) drawable).getColor().getDefaultColor();
        }
        return null;
    }

    private static Color color(int argb) {
        // The alpha flag keeps the ARGB value's transparency, so a translucent background blends
        // over what was painted under it.
        return new Color(argb, true);
    }
}
