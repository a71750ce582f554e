/*
 * Keeps a vertical column of rows, each a floating action button followed by a title, and shows or
 * hides the column with an alpha fade. Callers add rows with addButton and then configure each row
 * by the index it returns. setLoading disables the buttons and keeps openClose from opening.
 * openClose switches the state and completes its rx Subscriber once the change is shown; before
 * that, it completes any subscriber still waiting on an earlier fade.
 */
package com.obrera.library.widget.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.helper.HelperEditorModeSwitch;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

/**
 * Column of mode buttons, each with a title, that unfolds above the mode switch button.
 */
@SuppressLint("ViewConstructor")
public class EditorModeSwitchView extends LinearLayout {

    /**
     * Fade length in milliseconds, as passed to setDuration.
     */
    private static final long DURATION = 200;

    private final HelperEditorModeSwitch.Design design;
    private final List<FloatingActionButton> buttons = new ArrayList<>();
    private final List<TextView> titles = new ArrayList<>();
    /**
     * The requested state, already forced to false while loading. It is set at the start of
     * openClose, before any fade ends.
     */
    private boolean open = false;
    private boolean loading = false;
    /**
     * The subscriber whose fade is running. It is kept so that a new openClose call can complete
     * it after cancelling that fade, because a cancelled ViewPropertyAnimator does not run its end
     * action.
     */
    private Subscriber<? super Void> pending;

    public EditorModeSwitchView(Context context, HelperEditorModeSwitch.Design design) {
        super(context);
        this.design = design;
        setOrientation(VERTICAL);
        // It lies where the mode switch button is: its rows start above the button.
        setPadding(0, 0, 0, design.buttonSize);
        // Starts hidden, matching open being false.
        setVisibility(INVISIBLE);
    }

    /**
     * Returns the id of the new button, which is its index from the top.
     */
    public int addButton() {
        final Context context = getContext();
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);

        final FloatingActionButton button = new FloatingActionButton(context);
        button.setSize(FloatingActionButton.SIZE_NORMAL);
        button.setBackgroundTintList(ColorStateList.valueOf(design.buttonColor));
        row.addView(button, new LayoutParams(design.buttonSize, design.buttonSize));

        final TextView title = new TextView(context);
        title.setTypeface(design.textFont);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, design.textSize);
        title.setTextColor(design.textColor);
        title.setShadowLayer(design.shadowRadius, 0, design.shadowDy, design.shadowColor);
        title.setPaddingRelative(design.padding, 0, design.padding, 0);
        row.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        buttons.add(button);
        titles.add(title);
        // Ids are list indexes and stay valid because rows are only appended. An unknown id makes
        // the setters below throw IndexOutOfBoundsException.
        return buttons.size() - 1;
    }

    public void setButtonListener(int id, View.OnClickListener listener) {
        buttons.get(id).setOnClickListener(listener);
    }

    public void setButtonIconAndTitle(int id, @DrawableRes int icon, @StringRes int title) {
        buttons.get(id).setImageDrawable(Drawable.vector(getContext(), icon, Color.WHITE));
        titles.get(id).setText(title);
    }

    /**
     * While loading the buttons cannot be used.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        for (FloatingActionButton button : buttons) {
            button.setEnabled(!loading);
        }
    }

    /**
     * Shows or hides the buttons, animated unless immediate, then completes the subscriber.
     */
    public void openClose(Subscriber<? super Void> subscriber, boolean immediate, boolean open) {
        // A request to open while loading becomes a close. For example, open=true with
        // loading=true leaves open false and fades the column out.
        this.open = open && !loading;
        // The pending subscriber is taken out and cleared before the fade is cancelled, so that
        // subscriber is completed here and nowhere else.
        final Subscriber<? super Void> previous = pending;
        pending = null;
        animate().cancel();
        if (previous != null) {
            previous.onCompleted();
        }
        // Immediate mode sets alpha and visibility directly and completes at once, leaving nothing
        // pending.
        if (immediate) {
            setAlpha(this.open ? 1 : 0);
            setVisibility(this.open ? VISIBLE : INVISIBLE);
            subscriber.onCompleted();
            return;
        }
        // The view must be visible before fading in, or the fade up from 0 would not show. When
        // closing, it stays visible until the fade ends.
        if (this.open) {
            setVisibility(VISIBLE);
        }
        pending = subscriber;
        animate().alpha(this.open ? 1 : 0).setDuration(DURATION).withEndAction(() -> {
            // Clears pending only if it is still this subscriber, since a later call may already
            // have replaced it.
            if (pending == subscriber) {
                pending = null;
            }
            // Reads the field when the fade ends, so the final visibility follows the most recent
            // request.
            setVisibility(this.open ? VISIBLE : INVISIBLE);
            subscriber.onCompleted();
        }).start();
    }

    public boolean isOpen() {
        return open;
    }
}
