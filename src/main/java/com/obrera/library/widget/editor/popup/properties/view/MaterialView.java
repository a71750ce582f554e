/*
 * Shows one material as a tile: either a flat color swatch with its formatted value, or a texture
 * preview. The preview is one image, or four for a texture group. It starts as placeholders and
 * fills in as bitmaps arrive asynchronously. Every new content request bumps loadId, and each
 * bitmap callback compares its captured id against it under the same lock, so results from an
 * older request are dropped. An optional title row holds a switch for floor and ceiling
 * visibility, while the selection and border flags pick the container background.
 */
package com.obrera.library.widget.editor.popup.properties.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DimenRes;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.TextureGroup;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.Compatibility;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.utility.Colors;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.drawable.InsetWithoutPaddingDrawable;
import com.obrera.library.widget.drawable.Placeholder;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MaterialView extends FrameLayout {
    /**
     * Created once by the first MaterialView built and shared by every later one; index 0 is the
     * selected background, index 1 the inactive border.
     */
    private static Drawable[] drawablesBackground;

    /**
     * One slot per preview image, four at most for a group; each holds the target currently
     * registered for that slot so it can be unregistered when replaced or when the content
     * changes.
     */
    private BitmapTarget[] bitmapTargets = new BitmapTarget[]{null, null, null, null};
    private final BitmapTargetManager bitmapTargetManager;
    private final TextureManager manager;

    /**
     * Generation counter for content requests; it is read and incremented only inside synchronized
     * (loadId) blocks, so a callback's compare-and-write cannot interleave with a new request.
     */
    private final AtomicInteger loadId;

    private final int colorCategoryPlaceholder;

    private final Formatter formatter;

    private final boolean withTitle;
    private final int imageSize;

    private View viewImageContainer;
    private TextView viewTitleColor;
    private TextView viewTitleMaterial;
    private final ImageView viewImageButton;
    private MaterialImageView viewImage;
    /**
     * Stays null unless the view is built with a title, so every use of it checks for null or sits
     * behind withTitle.
     */
    private SwitchCompat viewCheckbox = null;

    /**
     * Held until setTitle finds a floor or ceiling material; the setter alone does not attach it
     * to the switch.
     */
    private CompoundButton.OnCheckedChangeListener listener = null;

    private boolean borderInactiveVisible = false;
    private boolean selected = false;

    public MaterialView(Context context,
                        boolean withTitle,
                        @DimenRes int imageSizeRes,
                        Formatter formatter,
                        BitmapTargetManager bitmapTargetManager) {
        super(context);

        loadId = new AtomicInteger(0);
        manager = Application.get(TextureManager.class);

        inflate(context, R.layout.view_material, this);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        this.bitmapTargetManager = bitmapTargetManager;

        viewImageContainer = findViewById(R.id.image_container);
        viewImage = findViewById(R.id.image);
        viewImageButton = findViewById(R.id.image_button);
        viewTitleColor = findViewById(R.id.title_color);
        viewTitleMaterial = findViewById(R.id.title_material);

        viewTitleMaterial.setVisibility(withTitle ? VISIBLE : GONE);

        FrameLayout.LayoutParams imageContainerLayoutParams = (FrameLayout.LayoutParams) viewImageContainer.getLayoutParams();
        // Pushes the image below the title row only when a title is shown.
        imageContainerLayoutParams.topMargin = (int) (withTitle ? getResources().getDimension(R.dimen.title_material_margin) : 0);
        viewImageContainer.setLayoutParams(imageContainerLayoutParams);

        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) viewImage.getLayoutParams();
        // Square side of the image, the dimension minus the container's horizontal padding; e.g.
        // 100px with 8px padding per side gives 84px, which later also sets the bitmap request
        // size.
        this.imageSize = imageLayoutParams.height = imageLayoutParams.width = (int) getResources().getDimension(imageSizeRes) - viewImageContainer.getPaddingLeft() - viewImageContainer.getPaddingRight();
        viewImage.setLayoutParams(imageLayoutParams);

        colorCategoryPlaceholder = ContextCompat.getColor(context, R.color.catalog_category_border);

        this.formatter = formatter;
        this.withTitle = withTitle;

        // Built with the context of the first instance; drawable 1 is inset by the material
        // padding size.
        if (drawablesBackground == null) {
            drawablesBackground = new Drawable[]{
                    new InsetWithoutPaddingDrawable(ContextCompat.getDrawable(context, R.drawable.background_material_view_active), 1),
                    new InsetWithoutPaddingDrawable(ContextCompat.getDrawable(context, R.drawable.background_material_view_with_border), getResources().getDimensionPixelSize(R.dimen.material_padding)),
            };
        }
        // Must follow the drawable setup because resetBackground indexes drawablesBackground.
        setSelected(false);

        if (withTitle) {
            final FrameLayout frameLayout = new FrameLayout(context);
            FrameLayout.LayoutParams containerLayoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getResources().getDimension(R.dimen.title_material_margin));

            frameLayout.setPadding(0, (int) getResources().getDimension(R.dimen.title_material_margin_text), 0, 0);

            addView(frameLayout, containerLayoutParams);
            // Tapping anywhere in the title strip toggles the switch, which then fires whatever
            // listener setupCheckbox attached; the field is read at click time, after it is
            // assigned below.
            frameLayout.setOnClickListener(view -> {
                viewCheckbox.setChecked(!viewCheckbox.isChecked());
            });

            viewCheckbox = Compatibility.INSTANCE.createSwitchCompat(context, false);
            FrameLayout.LayoutParams checkLayout = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            checkLayout.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            checkLayout.bottomMargin = (int) (getResources().getDimension(R.dimen.drawer_border_size) * 2);
            int padding = (int) getResources().getDimension(R.dimen.drawer_border_size);
            viewCheckbox.setPadding(padding, 0, padding, 0);
            frameLayout.addView(viewCheckbox, checkLayout);
            // Hidden until setTitle finds a floor or ceiling material and a listener is set.
            viewCheckbox.setVisibility(GONE);
        }
    }

    /**
     * The border only shows while the view is not selected; returns this so calls can be chained.
     */
    public MaterialView setBorderInactiveVisible(boolean value) {
        borderInactiveVisible = value;
        resetBackground();

        return this;
    }

    private void setupCheckbox(CompoundButton.OnCheckedChangeListener listener, boolean checked) {
        if (viewCheckbox != null) {
            // Detaches the listener before setChecked so restoring the state from the room is not
            // reported as a user toggle; a null listener also hides the switch.
            viewCheckbox.setOnCheckedChangeListener(null);
            viewCheckbox.setChecked(checked);
            viewCheckbox.setVisibility(listener == null ? GONE : VISIBLE);
            viewCheckbox.setOnCheckedChangeListener(listener);
        }
    }

    public void setOnCheckedChangedListener(CompoundButton.OnCheckedChangeListener value) {
        listener = value;
    }

    @Override
    public void setSelected(boolean value) {
        selected = value;
        resetBackground();
    }

    private void resetBackground() {
        viewImage.setSelected(selected);

        if (selected) {
            viewImageContainer.setBackground(drawablesBackground[0]);
        } else {
            viewImageContainer.setBackground(borderInactiveVisible ? drawablesBackground[1] : null);
        }
    }

    /**
     * Unregisters every slot's target from the manager and empties the slots, so bitmaps still in
     * flight for earlier content are no longer tracked here.
     */
    private void unloadBitmapTargets() {
        bitmapTargetManager.unregister(bitmapTargets);

        for (int a = 0; a < bitmapTargets.length; a++) {
            bitmapTargets[a] = null;
        }
    }

    public MaterialView setMaterial(ItemMaterial material,
                                    String title,
                                    ItemRoom room) {
        unloadBitmapTargets();

        if (material.texture != null) {
            // Textures take the asynchronous path with no title; the real title is applied by
            // setTitle below, after setTextureSource has cleared it.
            setTextureSource(material.texture, null, null);
        } else {
            // Colors need no loading, but the id still advances so texture bitmaps still loading
            // for the previous material are discarded on arrival.
            synchronized (loadId) {
                loadId.incrementAndGet();
            }
            setColor(material.getColorInt());
        }

        setTitle(title, material, room);

        return this;
    }

    private void setColor(int color) {
        viewImageContainer.setVisibility(VISIBLE);
        viewImage.setMaterial(new Object[0], color, imageSize);

        // Without a formatter the color label is left untouched; with one, its text color is
        // derived from the swatch color.
        if (formatter != null) {
            viewTitleColor.setTextColor(Colors.getTextColorForBackground(color));
            viewTitleColor.setText(formatter.color(color));
            viewTitleColor.setVisibility(VISIBLE);
        }
    }

    private void setTitle(String title, ItemMaterial material, ItemRoom room) {
        if (withTitle) {
            // Hides and unchecks the switch first, so only a floor or ceiling material with a
            // non-null title shows it again.
            setupCheckbox(null, false);
            viewTitleMaterial.setText(title);
            // room is dereferenced only in these branches, so a floor or ceiling material needs a
            // non-null room.
            if (title != null && material != null) {
                if ("floor".equals(material.name)) {
                    // The switch is checked when the surface is visible, the inverse of the room's
                    // hidden flag.
                    setupCheckbox(listener, !room.getFloorHidden());
                } else if ("ceil".equals(material.name)) {
                    setupCheckbox(listener, !room.getCeilingHidden());
                }
            }
        }
    }

    /**
     * A null listener hides the button and leaves its icon as it was.
     */
    public void setImageButton(Drawable icon, OnClickListener listener) {
        if (listener != null) {
            viewImageButton.setVisibility(VISIBLE);
            viewImageButton.setOnClickListener(listener);
            viewImageButton.setImageDrawable(icon);
        } else {
            viewImageButton.setVisibility(GONE);
        }
    }

    public void setTextureSource(TextureManager.TextureSource source, ItemProject itemProject, String title) {
        viewImageContainer.setVisibility(VISIBLE);

        // Clears the title and hides the switch; setMaterial overwrites the title afterwards.
        setTitle(title, null, null);

        synchronized (loadId) {
            final Object[] images;
            // New generation for this request; every bitmap callback started below captures it.
            final int id = loadId.incrementAndGet();

            // With a null source only the id advances, which cancels pending loads; the preview
            // and the color label are left as they were.
            if (source != null) {
                final Drawable[] placeholders = getPlaceholders(source);
                // images starts as a copy of the placeholders so each slot is replaced by its
                // bitmap independently while the others keep their placeholder.
                images = new Object[placeholders.length];
                System.arraycopy(placeholders, 0, images, 0, images.length);
                // light gray background behind the placeholders
                viewImage.setMaterial(placeholders, 0xFFE0E2E2, imageSize);

                // Groups fill up to four slots from the group's texture list; a single texture
                // fills slot 0.
                if (source instanceof TextureGroup) {
                    setTextureGroup((TextureGroup) source, itemProject, images, id);
                } else {
                    loadBitmap((Texture) source, itemProject, images, 0, id);
                }

                viewTitleColor.setVisibility(GONE);
            }
        }
    }

    /**
     * Called from setTextureSource and from the group's texture-list callback, so the id is
     * rechecked here to skip starting loads for a request that has already been superseded.
     */
    private void loadBitmap(Texture texture, ItemProject itemProject, Object[] images, int index, int id) {
        synchronized (loadId) {
            if (id != loadId.get()) {
                return;
            }
            final BitmapTarget target = new BitmapTarget() {
                @Override
                protected void onLoadFailed(Throwable e) {
                    // Failed and stale loads only drop the target; the slot keeps its placeholder.
                    bitmapTargetManager.unregister(this);
                }

                @Override
                public void onLoadSuccess(Bitmap bitmap) {
                    // Writes the bitmap into its slot and redraws the whole array only if no newer
                    // request has started; otherwise the target is released through onLoadFailed.
                    synchronized (loadId) {
                        if (id == loadId.get()) {
                            images[index] = bitmap;
                            viewImage.setMaterial(images, 0, imageSize);
                        } else {
                            onLoadFailed(null);
                        }
                    }
                }
            };

            // Unregisters the slot's old target first, so repeated group emissions do not leave
            // earlier targets registered.
            bitmapTargetManager.unregister(bitmapTargets[index]);
            // Four-image sets request half the side per image, e.g. 84px becomes 42px; single
            // textures request the full side.
            manager.getBitmap(texture, itemProject, MaterialInfo.Field.diffuse, MaterialInfo.ImageSize.normal, imageSize / (images.length == 4 ? 2 : 1), bitmapTargetManager.register(bitmapTargets[index] = target));
        }
    }

    private Drawable[] getPlaceholders(TextureManager.TextureSource source) {
        // Special groups are recognized by identity; any other group gets the small group
        // placeholder and a single texture the plain small one.
        Placeholder.Type type = source == TextureManager.GROUP_USED_LAST ? Placeholder.Type.LastUsed :
                source == TextureManager.GROUP_FAVORITES ? Placeholder.Type.Favorite :
                        source == TextureManager.GROUP_USER ? Placeholder.Type.User :
                                source == TextureManager.GROUP_USED_IN_PROJECT ? Placeholder.Type.UsedInProject :
                                        source instanceof TextureGroup ? Placeholder.Type.Small24 :
                                                Placeholder.Type.Small;

        boolean isGroup = source instanceof TextureGroup;

        // Groups get four placeholders tinted with the category color; single textures get one
        // with no tint.
        return Placeholder.getCache("MaterialView", type,
                isGroup ? colorCategoryPlaceholder : null)
                .getRepeated(getContext(), isGroup ? 4 : 1);
    }

    private void setTextureGroup(TextureGroup textureGroup, ItemProject itemProject, Object[] images, int id) {
        //noinspection ConstantConditions
        manager.getTextures(textureGroup, itemProject).subscribe(new RxSubscriberEmpty<List<Texture>>() {
            @Override
            public void onNext(List<Texture> textures) {
                // No more textures are loaded than there are slots; with fewer textures the
                // remaining slots keep their placeholders.
                int textureLength = Math.min(images.length, textures.size());

                for (int a = 0; a < textureLength; a++) {
                    loadBitmap(textures.get(a), itemProject, images, a, id);
                }
            }
        });
    }

    public MaterialView setEmpty() {
        // Targets are released first, then the null-source call bumps the id so nothing pending
        // can draw; INVISIBLE hides the image area but keeps the tile's space.
        unloadBitmapTargets();
        setTextureSource(null, null, null);
        viewImageContainer.setVisibility(INVISIBLE);

        return this;
    }
}
