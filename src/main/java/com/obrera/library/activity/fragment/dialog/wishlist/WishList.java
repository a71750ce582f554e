package com.obrera.library.activity.fragment.dialog.wishlist;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.Dialog;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.ItemWishList;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.pdf.WishListPdf;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.StringUtils;
import com.obrera.library.widget.openlink.OpenLink;

import java.io.File;
import java.io.FileOutputStream;

import javax.inject.Inject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * The catalog items of a project as a list (the custom data, an ItemWishList array). A tap opens
 * the item's link; the save button writes the list as a PDF file.
 */
public class WishList extends Dialog<Void> {

    @Inject protected ItemManager itemManager;
    @Inject protected Formatter formatter;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected OpenLink openLink;

    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();

    @Override
    protected View createContentView(ViewGroup viewParent, Bundle savedInstanceState) {
        final Object data = getCustomData();
        final ItemWishList[] items = data instanceof ItemWishList[] ? (ItemWishList[]) data : new ItemWishList[0];
        final Drawable iconLink = com.obrera.library.widget.drawable.Drawable.vector(getActivity(), R.drawable.icon_link, 0xFF838384);

        final View view = LayoutInflater.from(viewParent.getContext()).inflate(R.layout.dialog_wishlist, viewParent, false);

        setTitle(StringUtils.fromHtml("<big>" + getString(R.string.wishlist_title) + "</big>"), null, null);

        final ListView list = view.findViewById(R.id.list);
        list.setAdapter(new WishListAdapter(iconLink, bitmapTargetManager, itemManager, items));
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setOnItemClickListener((parent, itemView, position, id) -> {
            final String url = items[position].getUrl();
            if (url != null && !url.isEmpty()) {
                openLink.open(getActivity(), url);
            }
        });

        final TextView buttonSave = viewParent.findViewById(R.id.button_save);
        buttonSave.setText(R.string.wishlist_save_pdf);
        buttonSave.setVisibility(items.length > 0 ? View.VISIBLE : View.GONE);
        buttonSave.setOnClickListener(v -> savePdf(items, iconLink));

        return view;
    }

    /**
     * The file goes to the app's external files folder, replacing an earlier one.
     */
    private void savePdf(ItemWishList[] items, Drawable iconLink) {
        final FragmentActivity activity = getActivity();
        final File file = new File(activity.getExternalFilesDir(null), "wishlist.pdf");

        setProgress(getString(R.string.wishlist_creating_pdf));

        new WishListPdf(activity, configuration, iconLink, itemManager, formatter, items).build()
                .map(document -> {
                    try (FileOutputStream output = new FileOutputStream(file)) {
                        document.writeTo(output);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    } finally {
                        document.close();
                    }
                    return file;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (isAdded()) {
                            hideProgress();
                        }
                        HelperMessage.showManagerError(activity, e);
                    }

                    @Override
                    public void onNext(File saved) {
                        if (isAdded()) {
                            hideProgress();
                        }
                        HelperMessage.show(activity, R.string.wishlist_saved_to_file, saved.getAbsolutePath());
                    }
                });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        bitmapTargetManager.destroy();
    }
}
