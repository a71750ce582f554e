/*
 * Binds a folder to a grid tile: its title and update date, a fixed grey folder icon in place of a
 * loaded image, a rename and remove menu, and a tap that opens the folder. The bound model is the
 * state these parts share: setItem sets it and recycle clears it, and while it is null the tap
 * does nothing and isMenuUsable reports false. Removal deletes only after confirmation.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.FragmentController;
import com.obrera.library.activity.fragment.dialog.FolderEdit;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.fragment.snapshots.SnapshotList;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.model.Folder;
import com.obrera.library.model.manager.FolderManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventGeneric;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.drawable.Drawable;
import com.squareup.otto.Bus;

import javax.inject.Inject;

/**
 * widget list item for folders
 * displays folder icon, title and last update date
 * on click opens the folder in the list screen of its type (argument "folder": the folder id)
 */
public class ListItemFolderView extends ListItemMainView<Folder> {

	/**
	 * Filled by the Application.inject call in the constructor, so they are set once the object is
	 * built.
	 */
	@Inject Bus bus;
	@Inject FolderManager folderManager;
	@Inject UserManager userManager;

	private Folder model = null;

	public ListItemFolderView(Context context, BitmapTargetManager bitmapTargetManager, Formatter formatter, boolean isInFolder) {
		super(context, bitmapTargetManager, formatter, isInFolder);
		Application.inject(this);
	}

	@Override
	public void setItem(Folder model, boolean hasFolders) {
		// Compared by identity: binding the same folder object again passes false, and a different
		// object passes true, whatever their contents.
		boolean update = this.model != model;
		this.model = model;
		setItem(model.title, model.getDateUpdatedForUser(), update, hasFolders, null);
	}

	@Override
	protected PopupMenuTinted createMenu(boolean isInFolder, PopupMenu.OnMenuItemClickListener menuListener, boolean hasFolders) {
		// Anchored to the menu icon view, with its icons tinted in the popup icon colour.
		PopupMenuTinted popupMenu = new PopupMenuTinted(getContext(), findViewById(R.id.icon_menu), R.menu.folder, R.color.popupmenu_icon, menuListener);
		popupMenu.setIcon(getContext(), R.id.action_rename, R.drawable.icon_rename);
		popupMenu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash);
		return popupMenu;
	}

	@Override
	protected boolean isMenuUsable() {
		return model != null;
	}

	@Override
	protected boolean onMenuItemClicked(int itemId) {
		if (itemId == R.id.action_rename) {
			final Bundle bundle = new Bundle();
			bundle.putLong("id", model.getId());
			bus.post(new DialogEvent<>(FolderEdit.class, bundle));
			return true;
		} else if (itemId == R.id.action_remove) {
			// Copied to a local so the confirmation acts on this folder even if the item is rebound.
			final Folder folder = model;
			ConfirmDeleteMessage.show(bus, getContext().getString(R.string.folder_lc), del -> {
				// A null answer counts as no, so nothing is deleted, posted or recorded.
				if (del == null || !del) {
					return;
				}
				// Deletes for the user logged in now, then posts a project change event to the
				// bus.
				folderManager.delete(userManager.getLoggedIn(), folder);
				bus.post(new ProjectManager.ProjectChangeEvent());
				// Any folder type other than snapshots is counted as projects.
				StatisticsEventGeneric.INSTANCE.folderAction(folder.type == Folder.TYPE_SNAPSHOTS ? StatisticsEventGeneric.FolderType.snapshots
						: StatisticsEventGeneric.FolderType.projects, StatisticsEventGeneric.FolderAction.remove, StatisticsEvent.Factory.FormState.success);
			});
			return true;
		}
		// Any other item id returns false, as not handled.
		return false;
	}

	@Override
	protected void onClickWhole() {
		if (model == null) {
			return;
		}

		// Uses the same type test as the statistics: snapshot folders open the snapshot list, all
		// other folders the project list.
		final Class<? extends FragmentController> screen = model.type == Folder.TYPE_SNAPSHOTS ? SnapshotList.class : Projects.class;
		final Bundle bundle = new Bundle();
		bundle.putLong("folder", model.getId());

		// The previous screen is recorded as the same list screen, built from the parent grid's
		// bundle with its scroll position. The parent must be a GridRecyclerView, or the cast
		// throws ClassCastException.
		new ContentRequestBuilder(screen, bundle)
				.setPrevious(new ContentRequestBuilder(screen, ((GridRecyclerView) getParent()).getContentBundleWithScrollPosition()))
				.request();
	}

	/**
	 * The folder icon is set directly, so no bitmap is loaded.
	 */
	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int width) {
		((ImageView) findViewById(R.id.image)).setImageDrawable(Drawable.vector(getContext(), R.drawable.icon_folder, 0xFFBDBDBD));
		return null;
	}

	@Override
	public void recycle() {
		// Cleared so that taps and menu use on a recycled tile find no folder.
		model = null;
		super.recycle();
	}
}
