/*
 * A ViewPager adapter whose pages are two fixed, reused views: a texture chooser and a colour
 * page. setMaterial chooses the pages and loads the material into both views. Texture clicks and
 * colour, rotation and scale changes all go through change. change builds a new ItemMaterial and
 * posts an EditorHistoryChangedEvent with undo and redo MaterialActions, each event linked to the
 * previous one. Until setMaterial gives a material, every change handler returns without posting.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import com.obrera.library.R;
import com.obrera.library.application.Application;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.editaction.MaterialAction;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupViewModel;
import com.obrera.library.widget.editor.popup.properties.view.MaterialCustomizationView;
import com.obrera.library.widget.editor.popup.properties.view.TextureChooserView;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * Pages for editing one material: its texture and its colour, texture rotation and scale. Each
 * change is posted as a history event; the changes made to one material fold into one step.
 */
public class MaterialPagerAdapter extends PagerAdapter {

    @Inject protected Bus bus;
    @Inject protected Formatter formatter;
    @Inject protected UserManager userManager;
    @Inject protected BuiltInDataManager builtInDataManager;

    private final TextureChooserView viewTextures;
    private final MaterialCustomizationView viewCustomization;
    private final PropertiesPopupViewModel viewModel;
    /**
     * Empty at first, so getCount is 0 until setMaterial runs.
     */
    private View[] pages = new View[0];

    private Item item = null;
    private ItemMaterial material = null;
    /**
     * The last event posted, passed into the next one; setMaterial sets it back to null, so a new
     * material does not link to the previous material's events.
     */
    private EditorHistoryChangedEvent previousEvent = null;

    public MaterialPagerAdapter(FragmentActivity activity, PropertiesPopupView<?> popup, PropertiesPopupViewModel viewModel) {
        Application.inject(this);

        this.viewModel = viewModel;

        viewTextures = new TextureChooserView(activity, formatter, viewModel.getTextureGroups(false), popup, viewModel, userManager);
        // Observed with the popup as lifecycle owner, so clicks arrive only while the popup is
        // active.
        viewTextures.getTextureClicked().observe(popup, this::onTextureClicked);

        viewCustomization = new MaterialCustomizationView(activity);
        viewCustomization.changedColor().subscribe(new RxSubscriberEmpty<Integer>() {
            @Override
            public void onNext(Integer color) {
                onColorChanged(color);
            }
        });
        viewCustomization.changedTextureRotation().subscribe(new RxSubscriberEmpty<Float>() {
            @Override
            public void onNext(Float rotation) {
                final Texture texture = material == null ? null : material.texture;
                if (texture != null) {
                    // A rotation change keeps the texture's scale and both colours.
                    change(material.color, material.colorTexture, new Texture(texture, texture.scale, rotation));
                }
            }
        });
        viewCustomization.changedTextureScale().subscribe(new RxSubscriberEmpty<Float>() {
            @Override
            public void onNext(Float scale) {
                final Texture texture = material == null ? null : material.texture;
                if (texture != null) {
                    // A scale change keeps the texture's rotation and both colours.
                    change(material.color, material.colorTexture, new Texture(texture, scale, texture.rotate));
                }
            }
        });
        viewModel.getColors().observe(popup, viewCustomization::setColorGroups);
    }

    /**
     * A colour-only material gets the colour page alone.
     */
    public void setMaterial(Item item, ItemMaterial material) {
        this.item = item;
        this.material = material;
        this.previousEvent = null;

        // A missing material also gets only the colour page.
        pages = material == null || material.isOnlyColor ? new View[]{viewCustomization} : new View[]{viewTextures, viewCustomization};
        // Shares the current texture, or null, through the view model the chooser was built with.
        viewModel.texture.setValue(material == null ? null : material.texture);
        viewTextures.reset();
        viewCustomization.setTextureRotationAndScale(material == null ? null : material.texture);
        // Shows opaque white without a material; otherwise colorDraw when it is set, else
        // getColorInt.
        viewCustomization.setColor(material == null ? 0xFFFFFFFF : material.colorDraw == null ? material.getColorInt() : material.colorDraw, true);
        // The page count may drop from two to one here; getItemPosition lets the pager drop the
        // page that is gone.
        notifyDataSetChanged();
    }

    private void onTextureClicked(Texture texture) {
        // Only a texture different from the current one posts a change; the colour is kept and
        // colorTexture is passed as -1.
        if (texture != null && material != null && !texture.equals(material.texture)) {
            change(material.color, -1, texture);
            // The rotation and scale controls then show the new texture's values.
            viewCustomization.setTextureRotationAndScale(texture);
        }
    }

    /**
     * A textured material takes the colour as its tint; a colour-only one as its colour.
     */
    private void onColorChanged(int color) {
        // Picking the main colour again posts nothing and does not update the last used colour.
        if (material == null || color == material.getColorMain()) return;
        viewModel.setLastUsedColor(color);
        if (material.isOnlyColor) {
            change(color, material.colorTexture, material.texture);
        } else {
            change(material.color, color, material.texture);
        }
    }

    private void change(Integer color, Integer colorTexture, Texture texture) {
        final ItemMaterial materialOld = material;
        // The material is replaced, not changed in place; the old object stays for the undo action
        // and keeps its name and position in the new one.
        material = new ItemMaterial(materialOld.name, color, colorTexture, texture, materialOld.position);
        // The undo action passes whether the item is a room as its flag; the redo action always
        // passes false.
        bus.post(previousEvent = new EditorHistoryChangedEvent(
                new MaterialAction(item, materialOld, item instanceof ItemRoom, builtInDataManager),
                new MaterialAction(item, material, false, builtInDataManager),
                previousEvent));
    }

    public Drawable getPageIcon(int position) {
        return com.obrera.library.widget.drawable.Drawable.vector(viewCustomization.getContext(),
                pages[position] == viewTextures ? R.drawable.icon_views : R.drawable.icon_paint, null);
    }

    public int getMainPage() {
        // The first page is the texture chooser when there are two pages and the colour page when
        // there is one.
        return 0;
    }

    /**
     * Steps out of an open texture group; false when there is nothing to go back from.
     */
    public boolean back() {
        // With only the colour page this returns false without asking the chooser.
        return pages.length > 1 && viewTextures.back();
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return viewCustomization.getContext().getString(pages[position] == viewTextures ? R.string.textures : R.string.color);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Finds the view among the current pages; a view no longer there gives POSITION_NONE, and
        // the pager then removes it after notifyDataSetChanged.
        for (int i = 0; i < pages.length; i++) {
            if (pages[i] == object) return i;
        }
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final View view = pages[position];
        // The same views are reused across materials, so each is detached from its previous parent
        // first; adding a view that still has a parent throws IllegalStateException.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page's key object is the view itself, so identity decides.
        return view == object;
    }
}
