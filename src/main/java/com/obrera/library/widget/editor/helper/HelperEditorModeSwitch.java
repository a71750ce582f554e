/*
 * Drives the floating button and pop-up switch that choose the 3D navigation mode of an editor.
 * The button shows the active mode; opening reveals a label with its title, a cover that closes on
 * tap, and one switch button per other mode. Picking one closes the switch and only then applies
 * the mode, updating icons and labels and telling the editor helper. Open and close are built as
 * observables scheduled on the main thread, so nothing happens until they are subscribed; after
 * dispose they become empty.
 */
package com.obrera.library.widget.editor.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.services.Fonts;
import com.obrera.library.services.utility.System;
import com.obrera.library.widget.CloseCover;
import com.obrera.library.widget.TextView;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.EditorModeSwitchView;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

@SuppressWarnings("CanBeFinal")
public class HelperEditorModeSwitch {

    /**
     * Held weakly so this helper does not keep the editor helper alive.
     */
    private final WeakReference<HelperEditor> helper;
    private final FloatingActionButton button;
    private final TextView buttonText;
    private final EditorModeSwitchView modeSwitch;
    private final Mode[] modes;
    private final Design design;

    @SuppressLint("ClickableViewAccessibility")
    HelperEditorModeSwitch(HelperEditor helper, FloatingActionButton button, FrameLayout viewHolder, ApplicationConfiguration configuration) {
        Context context = viewHolder.getContext();
        this.modes = createNavigationModes(configuration.getNavigationModes()); // Must go first, the setup calls below use modes
        this.design = new Design(context);
        // Tapping the cover closes the switch with animation and leaves the mode unchanged.
        this.cover = new CloseCover(viewHolder, 0, () -> close(true, null).subscribe());
        this.helper = new WeakReference<>(helper);
        this.button = button;
        // Each tap toggles between open and closed.
        this.button.setOnClickListener(view -> setOpen(!isOpen(), true, null).subscribe());
        this.buttonText = setupButtonText(context, viewHolder);
        this.modeSwitch = setupModeSwitch(context, viewHolder);
        this.hack = new View(viewHolder.getContext()); // Empty view kept in the holder until dispose
        viewHolder.addView(hack);
        Mode mode = getFromViewOptions();
        // Closing without animation applies the mode from the view options, or the first allowed
        // mode when none matches, which sets the initial icon and labels; at least one allowed
        // mode is required for modes[0].
        setOpen(false, false, mode == null ? modes[0] : mode).subscribe();
        // Starts in the loading state, which hides the button until loading is cleared.
        setLoading(true);
    }

    @NonNull
    private Mode[] createNavigationModes(@NonNull int[] migrationModesAvailable) {
        List<Mode> modes = new LinkedList<>();

        Collections.addAll(modes, new Mode(0, R.drawable.icon_3d_mode_standard, R.string.navigation_3d_standard),
                new Mode(2, R.drawable.icon_3d_mode_fps, R.string.navigation_3d_first_person),
                new Mode(3, R.drawable.icon_3d_mode_isometric, R.string.navigation_3d_isometric)
        );

        Iterator<Mode> modesIterator = modes.iterator();
        while (modesIterator.hasNext()) {
            Mode modeCurrent = modesIterator.next();
            boolean match = false;
            for (int modeAvailable : migrationModesAvailable) {
                if (modeAvailable == modeCurrent.mode) {
                    match = true;
                    break;
                }
            }
            if (!match) {
                modesIterator.remove();
            }
        }

        return modes.toArray(new Mode[0]);
    }

    @NonNull
    private CloseCover cover;

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @NonNull
    private EditorModeSwitchView setupModeSwitch(@NonNull Context context, @NonNull ViewGroup viewHolder) {
        EditorModeSwitchView modeSwitch = new EditorModeSwitchView(context, design);
        // Inserted at index 0 so the frame layout draws it beneath the views added later.
        viewHolder.addView(modeSwitch, 0, createLayoutParams(context, false));

        // One button fewer than the mode count, because the active mode sits on the floating
        // button.
        for (int i = 1; i < modes.length; i++) {
            final int id = modeSwitch.addButton();
            modeSwitch.setButtonListener(id, view -> {
                // Ids are resolved against the inactive modes at click time, so button i always
                // picks the i-th mode other than the current one.
                Mode[] modesAvailable = getModesInactive();
                if (id < modesAvailable.length) {
                    close(true, modesAvailable[id]).subscribe();
                }
            });
        }

        return modeSwitch;
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    private TextView setupButtonText(Context context, @NonNull ViewGroup viewHolder) {
        TextView buttonText = new TextView(context);
        // Hidden until the switch opens.
        buttonText.setVisibility(View.INVISIBLE);
        buttonText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        buttonText.setTypeface(design.textFont);
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, design.textSize);
        buttonText.setTextColor(design.textColor);
        buttonText.setShadowLayer(design.shadowRadius, 0, design.shadowDy, design.shadowColor);
        viewHolder.addView(buttonText, createLayoutParams(context, true));
        return buttonText;
    }

    @NonNull
    private FrameLayout.LayoutParams createLayoutParams(@NonNull Context context, boolean button) {
        final int margin = context.getResources().getDimensionPixelSize(R.dimen.editor_popup_margin);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, button ? design.buttonSize : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.START | Gravity.BOTTOM;

        boolean rightToLeft = System.isRTL(context);
        Rect padding = new Rect();
        // Without a content rect the button's padding is used, with a zero bottom.
        if (!this.button.getContentRect(padding)) {
            padding.set(this.button.getPaddingLeft(), this.button.getPaddingTop(), this.button.getPaddingRight(), 0);
        }
        int offset = button ? design.padding + design.buttonSize : 0;
        int left = rightToLeft ? 0 : padding.left + margin + offset;
        int right = rightToLeft ? padding.left + margin + offset : 0;
        params.setMargins(left, 0, right, margin + padding.top);
        return params;
    }

    private static class Mode {
        /**
         * Navigation id compared with ViewOptions.navigation3D and passed to setNavigationMode3D.
         */
        private final int mode;
        @DrawableRes
        private final int icon;
        @StringRes
        private final int title;

        private Mode(int mode, @DrawableRes int icon, @StringRes int title) {
            this.mode = mode;
            this.icon = icon;
            this.title = title;
        }
    }

    @Nullable
    private Mode getFromViewOptions() {
        ViewOptions options = helper.get().getViewOptions();
        //noinspection ConstantConditions
        if (options != null) {
            for (Mode mode : modes) {
                if (mode.mode == options.navigation3D) {
                    return mode;
                }
            }
        }
        return null;
    }

    void reset() {
        // setMode ignores null, so an unmatched setting keeps the current mode.
        setMode(getFromViewOptions());
    }

    private final View hack;

    public void setLoading(boolean loading) {
        // The button is hidden while loading and the switch gets the same state.
        button.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        modeSwitch.setLoading(loading);
    }

    @Nullable
    private Mode mode = null;

    /**
     * Two steps in sequence: concat subscribes the second only after the first completes, so the
     * switch finishes closing before the label is cleared, the mode applied and the options menu
     * refreshed. The first step completes only through the subscriber handed to openClose. A null
     * mode closes without changing the mode.
     */
    private Observable<Void> close(boolean animate, @Nullable Mode mode) {
        return Observable.concat(
                Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
                    cover.setEnabled(false);
                    modeSwitch.openClose(subscriber, !animate, false);
                }).subscribeOn(AndroidSchedulers.mainThread()),
                Observable.create((Observable.OnSubscribe<Void>) subscriber -> {
                    buttonText.setText(null);
                    buttonText.setVisibility(View.INVISIBLE);
                    setMode(mode);
                    helper.get().invalidateOptionsMenu();
                    subscriber.onCompleted();
                }).subscribeOn(AndroidSchedulers.mainThread())
        );
    }

    /**
     * Compares by identity; with no current mode every allowed mode is returned.
     */
    private Mode[] getModesInactive() {
        List<Mode> modes = new ArrayList<>();
        for (Mode modePossible : this.modes) {
            if (this.mode != modePossible) {
                modes.add(modePossible);
            }
        }
        return modes.toArray(new Mode[0]);
    }

    private void setMode(@Nullable Mode mode) {
        if (mode == null || this.mode == mode) return;
        // The helper is only told when a previous mode exists, so the constructor's first
        // assignment does not call setNavigationMode3D.
        if (this.mode != null) {
            helper.get().setNavigationMode3D(mode.mode);
        }
        this.mode = mode;
        button.setImageDrawable(Drawable.vector(button.getContext(), mode.icon, Color.WHITE));
        Mode[] modes = getModesInactive();
        // Labels the switch buttons with the inactive modes in the same order the click listeners
        // resolve them.
        for (int i = 0; i < modes.length; i++) {
            modeSwitch.setButtonIconAndTitle(i, modes[i].icon, modes[i].title);
        }
    }

    private Observable<Void> open(boolean animate) {
        // Shows the current mode's title, enables the cover so a tap on it closes, opens the
        // switch with the subscriber and refreshes the menu.
        return Observable.<Void>create(subscriber -> {
            buttonText.setText(mode == null ? 0 : mode.title);
            buttonText.setVisibility(View.VISIBLE);
            cover.setEnabled(true);
            modeSwitch.openClose(subscriber, !animate, true);
            helper.get().invalidateOptionsMenu();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Once true, setOpen returns an empty observable, so later open or close requests do nothing.
     */
    private boolean disposed = false;

    private Observable<Void> setOpen(boolean open, boolean animate, @Nullable Mode mode) {
        if (disposed) return Observable.empty();
        return open ? open(animate) : close(animate, mode);
    }

    boolean isOpen() {
        return modeSwitch.isOpen();
    }

    public Observable<Void> dispose() {
        // The closing animation and the removal of the added views are merged, not sequenced, so
        // both start on subscription. The flag is set only after the close observable is built, so
        // this last close still runs. Removal expects modeSwitch to still have its parent.
        Observable<Void> observable = setOpen(false, true, null).mergeWith(Observable.<Void>create(subscriber -> {
            cover.setEnabled(false);
            ViewGroup parent = (ViewGroup) modeSwitch.getParent();
            parent.removeView(modeSwitch);
            parent.removeView(buttonText);
            parent.removeView(hack);
            button.setVisibility(View.INVISIBLE);
            subscriber.onCompleted();
        }).subscribeOn(AndroidSchedulers.mainThread()));
        disposed = true;
        return observable;
    }

    /**
     * Fixed white text with a black shadow 1 pixel down and radius 3; sizes and color are read
     * from resources in pixels.
     */
    public static class Design {
        public final int textColor = 0xFFFFFFFF;
        public final int shadowColor = 0xFF000000;
        public final int shadowDy = 1;
        public final int shadowRadius = 3;
        public final int buttonSize;
        public final int padding;
        public final Typeface textFont;
        public final int textSize;
        public final int buttonColor;

        private Design(@NonNull Context context) {
            Resources r = context.getResources();
            buttonSize = r.getDimensionPixelSize(com.google.android.material.R.dimen.design_fab_size_normal);
            padding = r.getDimensionPixelSize(R.dimen.mode_switch_button_background_padding_left_right);
            textFont = Fonts.INSTANCE.getDefault();
            textSize = r.getDimensionPixelSize(R.dimen.font_size_normal);
            buttonColor = ResourcesCompat.getColor(r, R.color.floating_action_button_secondary, null);
        }
    }
}
