/*
 * Provides a popup panel that subclasses fill with their own content. The constructor inflates a
 * shared frame layout, and the code then finds its close button, title, back button, two extra
 * buttons, tab bar and content holder by id. Subclasses call setContentView once and set up the
 * header through the protected setters. The panel is also a lifecycle owner whose state follows
 * both its window attachment and the host activity's resume and pause events, through the nested
 * handler; dispose ends that lifecycle. Static helpers clamp coordinates to the screen size less
 * the popup's size and margins.
 */
package com.obrera.library.widget.popupview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.OnLifecycleEvent;

import com.obrera.library.R;
import com.obrera.library.widget.TabLayout;

import java.lang.ref.WeakReference;

public abstract class PopupView extends FrameLayout implements LifecycleOwner, LifecycleObserver {

    private final ImageView buttonClose;
    private final ViewGroup content;

    /**
     * Holds the drawable set by setBackground(true); while non-null, setBackgroundColor tints it
     * instead of replacing the view background.
     */
    private Drawable background = null;
    private boolean contentSet = false;
    /**
     * Checked on every close-button click, so clearing it stops the caller's listener without
     * re-registering anything.
     */
    private boolean canClose = true;

    private final LifecycleHandler lifecycleHandler;

    public PopupView(FragmentActivity activity) {
        super(activity);

        // Built first, so getLifecycle has a registry; the handler also starts observing the
        // activity's lifecycle at once.
        lifecycleHandler = new LifecycleHandler(this, activity);

        setBackground(true);

        // Inflated with no parent and then added, so the frame's default layout params are used
        // rather than the root's own layout attributes.
        content = (ViewGroup) inflate(activity, R.layout.view_editor_popup, null);
        addView(content);

        buttonClose = content.findViewById(R.id.editor_button_close);
        buttonClose.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(activity, R.drawable.icon_close, ContextCompat.getColor(activity, R.color.catalog_icon)));
    }

    /**
     * True installs the popup drawable and keeps it for tinting; false drops the background and
     * zeroes the padding.
     */
    protected void setBackground(boolean popup) {
        if (popup) {
            setBackground(background = ContextCompat.getDrawable(getContext(), R.drawable.popup_background));
        } else {
            setBackground(null);
            setPadding(0, 0, 0, 0);
        }
    }

    /**
     * With a kept drawable, white removes any tint so the drawable shows its own colors, and any
     * other color uses SRC_IN, which paints the color only where the drawable is opaque.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (background == null) {
            super.setBackgroundColor(color);
        } else if (color == Color.WHITE) {
            background.clearColorFilter();
        } else {
            background.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only attaching raises the state to RESUMED; the activity's resume event sets STARTED.
        lifecycleHandler.registry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        lifecycleHandler.registry.setCurrentState(Lifecycle.State.CREATED);
    }

    /**
     * Moves the lifecycle to DESTROYED and stops following the activity's events.
     */
    public void dispose() {
        lifecycleHandler.dispose();
    }

    /**
     * Places the view once inside the content holder, at full width; fullHeight chooses between
     * filling the height and wrapping the content. A second call throws.
     */
    protected void setContentView(View view, boolean fullHeight) {
        if (contentSet) {
            throw new RuntimeException("Content already set");
        }
        contentSet = true;

        ViewGroup container = content.findViewById(R.id.editor_popup_container);
        ViewGroup holder = container.findViewById(R.id.editor_popup_content);

        holder.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));

        // The tab view is used without a null check, so the popup layout must contain it.
        getViewTabLayout().setTabGravity(0);
    }

    /**
     * Returns quietly when the layout has no title view. The title is clickable and enabled only
     * when a listener is given, and it is hidden for a null or empty title.
     */
    protected void setTitle(CharSequence title, View.OnClickListener listener) {
        TextView viewTitle = findViewById(R.id.editor_popup_title);
        if (viewTitle == null) {
            return;
        }
        ImageView viewBack = findViewById(R.id.editor_popup_button_back);

        viewTitle.setText(title);
        viewTitle.setOnClickListener(listener);
        viewTitle.setClickable(listener != null);
        viewTitle.setEnabled(viewTitle.isClickable());
        viewTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.catalog_icon));
        viewTitle.setVisibility((title == null || title.length() == 0) ? GONE : VISIBLE);

        // The back button appears only with a listener and shares that listener with the title.
        if (viewTitle.isClickable()) {
            viewBack.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(getContext(), R.drawable.icon_back2, R.drawable.icon_forward2, ContextCompat.getColor(getContext(), R.color.catalog_icon)));
            viewBack.setOnClickListener(listener);
            viewBack.setVisibility(VISIBLE);
        } else {
            viewBack.setVisibility(GONE);
        }
    }

    protected TabLayout getViewTabLayout() {
        return findViewById(R.id.editor_popup_tabs);
    }

    /**
     * A null view takes the largest screen size as its x, which the clamp then lowers to the
     * rightmost allowed position.
     */
    public static int getViewX(Context context, View view) {
        int[] location = new int[2];
        if (view == null) {
            location[0] = com.obrera.library.services.utility.System.getScreenSizePxMax(context);
        } else {
            view.getLocationInWindow(location);
        }
        return getViewX(context, location[0]);
    }

    /**
     * Clamps x between zero and the first screen size value less the catalog width and two
     * margins. For example, with 1080, 600 and 20 the limit is 440, so 700 becomes 440 and -5
     * becomes 0.
     */
    public static int getViewX(Context context, int x) {
        Resources resources = context.getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.editor_popup_margin);
        int width = resources.getDimensionPixelSize(R.dimen.catalog_view_width);
        int max = com.obrera.library.services.utility.System.getScreenSizePx(context)[0];

        // If the width and margins exceed that screen size, the limit is negative and so is the
        // result.
        return Math.min(Math.max(0, x), max - width - (margin * 2));
    }

    /**
     * Clamps y between zero and the second screen size value less the minimum height. With 1920
     * and 300, 2000 becomes 1620.
     */
    public static int getViewY(Context context, int y) {
        int[] result = com.obrera.library.services.utility.System.getScreenSizePx(context);
        Resources resources = context.getResources();
        int margin = resources.getDimensionPixelSize(R.dimen.catalog_view_min_height);

        return Math.min(Math.max(0, y), (result[1]) - margin);
    }

    public void setOnCloseClickListener(final View.OnClickListener listener) {
        buttonClose.setOnClickListener(view -> {
            if (canClose && listener != null) {
                listener.onClick(view);
            }
        });
    }

    /**
     * Zero picks the first extra button; any other number picks the second.
     */
    private ImageView getButtonAdditional(int number) {
        return content.findViewById(number == 0 ? R.id.editor_button_additional_0 : R.id.editor_button_additional_1);
    }

    protected void setButtonAdditionalVisible(int number, boolean visible) {
        getButtonAdditional(number).setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Sets the tinted icon and the listener, then shows the button.
     */
    protected void setupButtonAdditional(int number, int icon, final OnClickListener listener) {
        ImageView buttonAdditional = getButtonAdditional(number);
        buttonAdditional.setImageDrawable(com.obrera.library.widget.drawable.Drawable.vector(getContext(), icon, ContextCompat.getColor(getContext(), R.color.catalog_icon)));
        buttonAdditional.setOnClickListener(listener);
        setButtonAdditionalVisible(number, true);
    }

    public boolean getCanClose() {
        return canClose;
    }

    /**
     * Also hides or shows the close button to match.
     */
    protected void setCanClose(boolean value) {
        canClose = value;

        setButtonCloseVisible(value);
    }

    protected void setButtonCloseVisible(boolean visible) {
        buttonClose.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Inserts the view right after the title in the title's parent, and does nothing when there is
     * no title view.
     */
    protected void addHeaderView(View view) {
        TextView title = findViewById(R.id.editor_popup_title);
        if (title == null) {
            return;
        }
        ViewGroup header = (ViewGroup) title.getParent();

        // The params are LinearLayout ones, so the title's parent is expected to be a
        // LinearLayout.
        header.addView(view, header.indexOfChild(title) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycleHandler.registry;
    }

    static class LifecycleHandler implements LifecycleObserver {

        /**
         * Held weakly, so dispose can remove the observer only while the activity is still
         * reachable.
         */
        private WeakReference<FragmentActivity> activity;
        private LifecycleRegistry registry;

        private LifecycleHandler(LifecycleOwner owner, FragmentActivity activity) {
            registry = new LifecycleRegistry(owner);

            this.activity = new WeakReference<>(activity);

            // From here the activity's lifecycle references this handler until dispose removes it.
            activity.getLifecycle().addObserver(this);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        public void onActivityResume() {
            registry.setCurrentState(Lifecycle.State.STARTED);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        public void onActivityPause() {
            registry.setCurrentState(Lifecycle.State.CREATED);
        }

        private void dispose() {
            registry.setCurrentState(Lifecycle.State.DESTROYED);

            FragmentActivity activity = this.activity.get();
            if (activity != null) {
                activity.getLifecycle().removeObserver(this);
            }
        }
    }
}
