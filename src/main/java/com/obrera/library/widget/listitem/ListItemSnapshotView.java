/*
 * Binds a SnapshotItem to the shared row, resizing the image, its container and the menu button to
 * snapshot dimensions in the constructor. For some statuses it lays a preloader over the image,
 * showing either progress text or a failure message. Menu actions go through SnapshotListViewModel
 * or post dialog events, each with statistics. setFolder records the folder being viewed so that
 * opening a snapshot passes its id on.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.fragment.snapshots.SnapshotListViewModel;
import com.obrera.library.activity.fragment.snapshots.SnapshotPager;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Folder;
import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.SnapshotLocal;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventSnapshots;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.exceptions.ErrorMessageException;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.preloader.PreloaderBoxView;
import com.obrera.library.widget.preloader.PreloaderContainer;
import com.obrera.library.widget.preloader.PreloaderViewAdapter;
import com.squareup.otto.Bus;

/**
 * widget list item for snapshots
 * displays project snapshot title and date
 * on click goes to snapshot viewer
 */
public class ListItemSnapshotView extends ListItemMainView<SnapshotItem> {

    private final Bus bus;
    private final SnapshotListViewModel snapshotListViewModel;

    /**
     * Created the first time the overlay is needed and reused after that; hidden instead of
     * removed.
     */
    private PreloaderContainer preloader = null;

    private SnapshotItem model = null;
    /**
     * Set only through setFolder and read only when the row is opened.
     */
    private Folder modelFolder = null;

    public ListItemSnapshotView(final Context context, BitmapTargetManager bitmapTargetManager, Formatter formatter, final Bus bus, boolean isInFolder, SnapshotListViewModel snapshotListViewModel) {
        super(context, bitmapTargetManager, formatter, isInFolder);
        this.bus = bus;

        {
            // The casts assume the image and its container sit in FrameLayouts.
            final View viewImage = findViewById(R.id.image);
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewImage.getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(R.dimen.snapshot_view_image_height);
            viewImage.setLayoutParams(layoutParams);

            final View viewContainer = (View) viewImage.getParent();
            final FrameLayout.LayoutParams layoutParamsContainer = (FrameLayout.LayoutParams) viewContainer.getLayoutParams();
            layoutParamsContainer.height = (int) getResources().getDimension(R.dimen.snapshot_view_height);
            viewContainer.setLayoutParams(layoutParamsContainer);
        }

        {
            final View view = findViewById(R.id.button_menu);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            // A top margin equal to the image height places the menu button just below the image.
            layoutParams.topMargin = (int) getResources().getDimension(R.dimen.snapshot_view_image_height);
            view.setLayoutParams(layoutParams);
        }

        this.snapshotListViewModel = snapshotListViewModel;
    }

    @Override
    protected PopupMenuTinted createMenu(boolean isInFolder, PopupMenu.OnMenuItemClickListener menuListener, boolean hasFolders) {

        final PopupMenuTinted popupMenu = new PopupMenuTinted(getContext(), findViewById(R.id.icon_menu), R.menu.snapshot, R.color.popupmenu_icon, menuListener);

        popupMenu.setIcon(getContext(), R.id.action_share, R.drawable.icon_share);
        popupMenu.setIcon(getContext(), R.id.action_move, R.drawable.icon_moveto).setVisible(hasFolders);
        popupMenu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash);
        popupMenu.setIcon(getContext(), R.id.action_remove_from_folder, R.drawable.icon_trash).setVisible(isInFolder);

        return popupMenu;
    }

    /**
     * Returns this so it can be chained after construction.
     */
    public ListItemSnapshotView setFolder(final Folder folder) {
        modelFolder = folder;
        return this;
    }

    @Override
    public void setItem(final SnapshotItem model, boolean withFolders) {
        // update is always true here, so the image and icon reload on every bind; SnapshotLocal
        // items get the cloud-off icon, others the cloud.
        this.model = model;
        final int status = model.getStatus();
        setItem(model.getTitle(), model.getDateCreated(), true, withFolders, model instanceof SnapshotLocal ? R.drawable.icon_cloud_off : R.drawable.icon_cloud);
        // statuses 2 and 3 show the rendering preloader, status 5 shows the failure message
        setInProgress(status == 3 || status == 2 || status == 5, status == 5);
    }

    /**
     * error only matters when visible is true; otherwise the overlay is just hidden.
     */
    private void setInProgress(boolean visible, boolean error) {
        if (!visible) {
            // If the overlay was never created there is nothing to hide.
            if (preloader != null) {
                preloader.get().hide();
            }
            return;
        }

        if (preloader == null) {
            // The overlay spans the image height inside the image's parent, has a transparent
            // scrim, and a tap on it opens the snapshot like the row itself.
            View view = new PreloaderBoxView(getContext());

            (preloader = new PreloaderContainer()).get(view).setScrimColor(PreloaderViewAdapter.COLOR_TRANSPARENT);

            ((ViewGroup) findViewById(R.id.image).getParent()).addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.snapshot_view_image_height)));
            view.setOnClickListener(view1 -> onClickWhole());
        }

        // The failure text is shown through ErrorMessageException; otherwise the rendering text is
        // shown.
        if (error) {
            String text = getResources().getString(R.string.error_snapshot_failed);
            preloader.get().showMessage(ErrorMessageException.get(getContext(), text));
        } else {
            preloader.get().show(getResources().getString(R.string.rendering), false);
        }
    }

    @Override
    protected boolean isMenuUsable() {
        return model != null;
    }

    @Override
    protected boolean onMenuItemClicked(int itemId) {
        // Uses model without a null check, relying on menuListener's isMenuUsable guard; the
        // bundle is used only by the move action.
        final Bundle bundle = new Bundle();

        if (itemId == R.id.action_share) {
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.share, null);
            snapshotListViewModel.share(getContext(), model);
            // Share reports false, the other handled actions true.
            return false;
        } else if (itemId == R.id.action_remove_from_folder) {
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.remove_from_folder, null);
            // Removing from a folder is handed to the view model's move with no target folder.
            snapshotListViewModel.move(model);
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.remove_from_folder, StatisticsEvent.Factory.FormState.success);
        } else if (itemId == R.id.action_move) {
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.to_folder, null);
            bundle.putLong("id", model.getId());
            // The class name and folder_type 2 travel with the id, unlike the project row's
            // bundle.
            bundle.putString("class", model.getClass().getName());
            bundle.putInt("folder_type", 2);
            bus.post(new DialogEvent<>(FolderSelection.class, bundle));
        } else if (itemId == R.id.action_remove) {
            StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.archive, null);
            // Deletion runs only when the callback receives TRUE.
            ConfirmDeleteMessage.show(bus, getContext().getString(R.string.snapshot_lc), del -> {
                if (del == null || !del) {
                    return;
                }
                // No change event is posted here; deletion goes entirely through the view model.
                snapshotListViewModel.delete(getContext(), model);
                StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.archive, StatisticsEvent.Factory.FormState.success);
            });
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onClickWhole() {
        if (model == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("id", model.getId());
        // This bundle goes to SnapshotPager and uses the key className, not the class key of the
        // move bundle.
        bundle.putString("className", model.getClass().getName());
        // The folder id is included only when setFolder supplied a folder.
        if (modelFolder != null) {
            bundle.putLong("folder", modelFolder.getId());
        }

        StatisticsEventSnapshots.INSTANCE.snapshotsSnapshotAction(StatisticsEventSnapshots.Action.open, null);

        // SnapshotList is set as the previous screen with the grid's scroll position; the parent
        // must be a GridRecyclerView.
        new ContentRequestBuilder(SnapshotPager.class, bundle)
                .setPrevious(new ContentRequestBuilder(SnapshotList.class, ((GridRecyclerView) getParent()).getContentBundleWithScrollPosition()))
                .request();
    }

    @Override
    protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int desiredWidth) {
        // Image loading is left entirely to the view model for the current snapshot.
        return snapshotListViewModel.getSnapshotImage(getContext(), model, desiredWidth, target);
    }
}
