/*
 * Texture adapter that adds a favorite button to every cell. The icon shows whether the texture is
 * in listFavorite, and a tap only emits the texture through favoriteToggled. The adapter never
 * changes the favorites itself: the caller must push the updated list through setListFavorite,
 * which redraws all rows.
 */
package com.obrera.library.widget.editor.popup.properties.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.obrera.library.R;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.editor.popup.properties.view.MaterialView;

import java.util.LinkedList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

public class TexturesAdapter extends TextureSourcesAdapter<Texture> {
    private final PublishSubject<Texture> subjectFavorite = PublishSubject.create();

    private final List<Texture> listFavorite = new LinkedList<>();

    /**
     * Two tints of one vector icon, built once in the constructor and shared by every cell.
     */
    private final Drawable iconFavoriteOn, iconFavoriteOff;

    public TexturesAdapter(final Context context, final Formatter formatter, final BitmapTargetManager bitmapTargetManager) {
        super(formatter, bitmapTargetManager);

        this.iconFavoriteOff = com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_favorite, 0xffe0e2e2);
        this.iconFavoriteOn = com.obrera.library.widget.drawable.Drawable.vector(context, R.drawable.icon_favorite, ContextCompat.getColor(context, R.color.catalog_icon_active));
    }

    @Override
    protected boolean getItemEquals(Texture itemFirst, Texture itemSecond) {
        // Delegates to Texture.equals, and a null first item never matches.
        return itemFirst != null && itemFirst.equals(itemSecond);
    }

    @Override
    protected void onBindMaterialView(MaterialView materialView, TextureManager.TextureSource item, String title, ItemProject itemProject, ItemRoom itemRoom) {
        super.onBindMaterialView(materialView, item, title, itemProject, itemRoom);

        // The cast relies on this adapter holding only Texture items.
        final Texture texture = (Texture) item;

        // Membership uses Texture.equals. The lambda captures this row's texture, so the emitted
        // value matches the bound cell.
        materialView.setImageButton(listFavorite.contains(texture) ? iconFavoriteOn : iconFavoriteOff, v -> subjectFavorite.onNext(texture));
    }

    public Observable<Texture> favoriteToggled() {
        return subjectFavorite;
    }

    public void setListFavorite(List<Texture> listFavorite) {
        // The entries are copied into the adapter's own list, so later changes to the caller's
        // list do not show until the next call.
        this.listFavorite.clear();
        this.listFavorite.addAll(listFavorite);
        notifyDataSetChanged();
    }
}
