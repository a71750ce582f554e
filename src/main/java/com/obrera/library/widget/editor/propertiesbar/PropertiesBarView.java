/*
 * Floating bar of three round buttons that sits over the 3D editor next to the selected item:
 * rotate around Y, rotate around X and move up-down. Each button is placed at a fixed offset, in
 * half-button units, from one anchor point set by setBarXY, and onMeasure pulls that anchor back
 * so the buttons stay inside the view. The touch helpers call back into rotate, moveUpDown,
 * setRotating and setMovingUpDown. These forward to the HelperEditor when one is set and hide
 * every button except the one in use during a gesture. Which buttons show depends on the item type
 * and on the 3D flag.
 */
package com.obrera.library.widget.editor.propertiesbar;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.obrera.library.R;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.widget.drawable.CircleWithBorderDrawable;
import com.obrera.library.widget.drawable.Drawable;
import com.obrera.library.widget.editor.helper.HelperEditor;

public class PropertiesBarView extends FrameLayout {

    private final View buttonRotateAroundY;
    private final View buttonRotateAroundX;
    private final View buttonMoveUpDown;
    private final View[] buttons;

    private final RotationHelper helperRotationY;
    private final RotationHelper helperRotationX;
    private final MoveUpDownHelper helperMoveUpDown;

    /**
     * Anchor of the bar in this view's coordinates; the three offsets below are added to it.
     */
    private final PointF position = new PointF();
    private final PointF positionRotateY = new PointF();
    private final PointF positionRotateX = new PointF();
    private final PointF positionMoveUpDown = new PointF();

    private Item item = null;
    private HelperEditor helper = null;
    private boolean for3D = false;

    public PropertiesBarView(Context context) {
        this(context, null);
    }

    public PropertiesBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropertiesBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_properties_bar, this);

        this.buttons = new View[]{
                buttonRotateAroundY = setupPropertiesButton(R.id.button_rotate_around_y, R.drawable.icon_rotate_around_y),
                buttonRotateAroundX = setupPropertiesButton(R.id.button_rotate_around_x, R.drawable.icon_rotate_around_x),
                buttonMoveUpDown = setupPropertiesButton(R.id.button_move_up_down, R.drawable.icon_up_down),
        };

        for (View button : buttons) {
            button.setBackground(new CircleWithBorderDrawable(0xFF98A0AB, (int) getResources().getDimension(R.dimen.drawer_border_size)));
        }

        // Clears any click listener; input comes through the touch listeners that the helpers
        // below install.
        buttonRotateAroundX.setOnClickListener(null);
        buttonRotateAroundY.setOnClickListener(null);
        buttonMoveUpDown.setOnClickListener(null);

        helperRotationY = new RotationHelper(buttonRotateAroundY, this, true);
        helperRotationX = new RotationHelper(buttonRotateAroundX, this, false);
        helperMoveUpDown = new MoveUpDownHelper(buttonMoveUpDown, this);

        // Example with a half size h of 24 px: rotate Y sits at (72, -24), rotate X at (48, 24)
        // and move up-down at (-120, -24) from the anchor.
        final float halfSize = getResources().getDimension(R.dimen.properties_button) / 2;
        positionRotateY.set(halfSize * 3, -halfSize);
        positionRotateX.set(halfSize * 2, halfSize);
        positionMoveUpDown.set(-halfSize * 5, -halfSize);

        // Stays hidden until showForItem.
        setVisibility(INVISIBLE);
    }

    private View setupPropertiesButton(int idImage, int drawableId) {

        final PropertiesButtonView imageButton = findViewById(idImage);

        if (drawableId > 0) {
            imageButton.setImageDrawable(Drawable.vector(getContext(), drawableId, null));
        }

        return imageButton;
    }

    public void setFor3D(boolean value) {
        this.for3D = value;
    }

    public void showForItem(Item item, PointF pointStart) {

        // The bar stays hidden outside 3D, for points, and for walls not owned by a room. A null
        // item passes this check and shows the bar with all buttons gone.
        if (!for3D || (item != null && (item instanceof ItemPoint || (item instanceof ItemWall && !(item.getParentItem() instanceof ItemRoom))))) {
            hide();
            return;
        }

        this.item = item;

        resetButtons();
        setBarXY(pointStart.x, pointStart.y);

        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Acts only while an item is held; it hides the bar and forgets the item.
        if (item != null) {
            setVisibility(View.GONE);
            item = null;
        }
    }

    public boolean isHidden() {
        return getVisibility() != View.VISIBLE;
    }

    public void setHelper(HelperEditor value) {
        this.helper = value;
    }

    void rotate(float value, boolean horizontal) {
        if (helper != null) {
            helper.rotate(value, horizontal);
        }
    }

    /**
     * true for the Y button, false for the X button, null when the drag ends.
     */
    void setRotating(Boolean horizontal) {

        hideButtons();

        if (horizontal != null) {
            (horizontal ? buttonRotateAroundY : buttonRotateAroundX).setVisibility(VISIBLE);

            if (helper != null) {
                helper.rotateStart(horizontal);
            }
        } else {
            if (helper != null) {
                helper.rotateEnd();
            }

            // The rotation helper drags the button under the finger, so ending puts every button
            // back at its offset and restores which ones show.
            setBarXY(position.x, position.y);
            resetButtons();
        }
    }

    void setMovingUpDown(boolean value) {

        hideButtons();

        if (helper != null) {
            if (value) {
                helper.moveStart(false);
                buttonMoveUpDown.setVisibility(VISIBLE);
            } else {
                helper.moveEnd();
            }
        }
    }

    void moveUpDown(float value) {
        if (helper != null) {
            helper.moveUpDown(value);
        }
    }

    /**
     * Only stores the anchor and moves the buttons, without clamping; onMeasure clamps on the next
     * layout pass.
     */
    void setBarXY(float x, float y) {

        position.set(x, y);

        buttonRotateAroundY.setX(positionRotateY.x + x);
        buttonRotateAroundY.setY(positionRotateY.y + y);

        buttonRotateAroundX.setX(positionRotateX.x + x);
        buttonRotateAroundX.setY(positionRotateX.y + y);

        buttonMoveUpDown.setX(positionMoveUpDown.x + x);
        buttonMoveUpDown.setY(positionMoveUpDown.y + y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final float halfSize = getResources().getDimension(R.dimen.properties_button) / 2;

        // keep the buttons inside the view bounds
        int x = (int) Math.max(-positionMoveUpDown.x, Math.min(position.x, MeasureSpec.getSize(widthMeasureSpec) - buttonRotateAroundY.getMeasuredWidth() - positionRotateY.x)),
                y = (int) Math.max(-positionRotateY.y, Math.min(position.y, MeasureSpec.getSize(heightMeasureSpec) - halfSize - (isRotateAroundXVisible() ? halfSize * 2 : 0)));

        // Example with h = 24, a width of 1080 and a 48 px rotate-Y button: x is held between 120
        // and 1080 - 48 - 72 = 960. y is held between 24 and height - 24, less another 48 when the
        // X button shows. Setting only on a change avoids moving the buttons on every pass.
        if (x != position.x || y != position.y) {
            setBarXY(x, y);
        }
    }

    PointF getBarPosition(PointF out) {
        out.set(position);
        return out;
    }

    private boolean isRotateAroundXVisible() {
        return for3D && item instanceof ItemPr;
    }

    private void resetButtons() {

        // A widget is an ItemNs other than a window, or an ItemPr.
        final boolean widget = item instanceof ItemNs && !(item instanceof ItemWindow) || item instanceof ItemPr;

        // Up-down needs 3D and a widget, rotate Y needs only a widget, and rotate X needs 3D and
        // an ItemPr.
        buttonMoveUpDown.setVisibility(for3D && widget ? View.VISIBLE : View.GONE);
        buttonRotateAroundY.setVisibility(widget ? View.VISIBLE : View.GONE);
        buttonRotateAroundX.setVisibility(isRotateAroundXVisible() ? View.VISIBLE : View.GONE);

        // Visibility changes the clamp in onMeasure, so a new layout pass is requested.
        requestLayout();
    }

    private void hideButtons() {
        for (View button : buttons) {
            button.setVisibility(View.GONE);
        }
    }
}
