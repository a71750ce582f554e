/*
 * Binds a Project to the shared row of ListItemMainView and runs its popup menu actions: share,
 * rename, delete after confirmation, move, duplicate and remove from folder. Each action first
 * records a statistics event; most then post a bus event that opens a dialog or tells listeners
 * the project list changed. The image is requested from the remote source, with a local image as
 * fallback. model is set by setItem and cleared by recycle, and the menu, click and image methods
 * read it.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.os.Bundle;
import android.widget.PopupMenu;

import com.obrera.library.R;
import com.obrera.library.activity.fragment.dialog.FolderSelection;
import com.obrera.library.activity.fragment.dialog.ProjectRename;
import com.obrera.library.activity.fragment.dialog.message.ConfirmDeleteMessage;
import com.obrera.library.activity.fragment.projects.Projects;
import com.obrera.library.activity.helper.HelperMessage;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.model.Project;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEvent;
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects;
import com.obrera.library.services.bitmaploader.BitmapLoader;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.GridRecyclerView;
import com.obrera.library.widget.PopupMenuTinted;
import com.squareup.otto.Bus;

import rx.Subscriber;

/**
 * widget list item for projects
 * displays project title and last update date
 * on click opens the project
 */
@SuppressWarnings({"FieldCanBeLocal", "UnusedParameters", "unused"})
public class ListItemProjectView extends ListItemMainView<Project> {

	private final Bus bus;
	private final ProjectManager projectManager;
	private final UserManager userManager;

	// Null before setItem and after recycle; the menu and row click do nothing while it is null.
	private Project model = null;

	public ListItemProjectView(final Context context, final BitmapTargetManager bitmapTargetManager,
							   final ProjectManager projectManager,
							   final Formatter formatter, final Bus bus, boolean isInFolder, UserManager userManager) {

		super(context, bitmapTargetManager, formatter, isInFolder);
		this.bus = bus;
		this.projectManager = projectManager;
		this.userManager = userManager;
	}

	@Override
	protected PopupMenuTinted createMenu(boolean isInFolder, PopupMenu.OnMenuItemClickListener menuListener, boolean hasFolders) {

		PopupMenuTinted popupMenu = new PopupMenuTinted(getContext(), findViewById(R.id.icon_menu), R.menu.project, R.color.popupmenu_icon, menuListener);

		// Share is shown only when the project has a uid.
		popupMenu.setIcon(getContext(), R.id.action_share, R.drawable.icon_share).setVisible(model.uid != null);
		popupMenu.setIcon(getContext(), R.id.action_rename, R.drawable.icon_rename);
		popupMenu.setIcon(getContext(), R.id.action_remove, R.drawable.icon_trash);
		// Move appears only when folders exist, and remove-from-folder only when the row is inside
		// a folder.
		popupMenu.setIcon(getContext(), R.id.action_move, R.drawable.icon_moveto).setVisible(hasFolders);
		popupMenu.setIcon(getContext(), R.id.action_duplicate, R.drawable.icon_clone);
		popupMenu.setIcon(getContext(), R.id.action_remove_from_folder, R.drawable.icon_trash).setVisible(isInFolder);

		return popupMenu;
	}

	@Override
	public void setItem(final Project model, boolean hasFolders) {
		// Identity comparison: binding the same instance again gives update false, so only title,
		// date and hasFolders are refreshed, not the image or icon.
		boolean update = this.model != model;
		this.model = model;

		final int iconId;
		// Logged out always gives the cloud-off icon; logged in gives the queued icon for locally
		// modified projects, else the plain cloud.
		if (!userManager.getIsLoggedIn()) {
			iconId = R.drawable.icon_cloud_off;
		} else {
			iconId = model.modifiedLocally ? R.drawable.icon_cloud_queue : R.drawable.icon_cloud;
		}

		setItem(model.title, model.getDateUpdatedForUser(), update, hasFolders, iconId);
	}

	@Override
	protected boolean isMenuUsable() {
		return model != null;
	}

	@Override
	protected boolean onMenuItemClicked(int itemId) {
		final Bundle bundle = new Bundle();
		// Copied to a local variable so the confirmation callback and subscriber keep this project
		// even if recycle later clears the field.
		final Project model = this.model;

		if (model == null) {
			return false;
		}

		if (itemId == R.id.action_share) {
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.share, null);
			bus.post(new ShareEvent(getContext(), model, projectManager));
			// Share reports false, while the other handled actions return true and unknown ids
			// return false.
			return false;
		} else if (itemId == R.id.action_remove) {
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.archive, null);
			// Deletion goes ahead only when the callback receives TRUE; null or false cancels.
			ConfirmDeleteMessage.show(bus, getContext().getString(R.string.project_lc), del -> {
				if (del == null || !del) {
					return;
				}
				projectManager.delete(model);
				bus.post(new ProjectManager.ProjectChangeEvent());
				StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.archive, StatisticsEvent.Factory.FormState.success);
			});
		} else if (itemId == R.id.action_remove_from_folder) {
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.remove_from_folder, null);
			model.folderId = 0L;
			// The change event and success statistics follow straight after subscribe is called,
			// not from a completion callback of the save.
			projectManager.save(userManager.getLoggedIn(), model).subscribe();
			bus.post(new ProjectManager.ProjectChangeEvent());
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.remove_from_folder, StatisticsEvent.Factory.FormState.success);
		} else if (itemId == R.id.action_duplicate) {
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.duplicate, null);

			// The list refresh and success statistics happen in onCompleted; onNext ignores the
			// copied project.
			projectManager.duplicate(userManager.getLoggedIn(), getContext(), model.getId()).subscribe(new Subscriber<Project>() {
				@Override
				public void onCompleted() {
					bus.post(new ProjectManager.ProjectChangeEvent());
					StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.duplicate, StatisticsEvent.Factory.FormState.success);
					StatisticsEventProjects.INSTANCE.projectCreated(StatisticsEventProjects.ProjectCreatedMethod.duplicate_owned);
				}

				@Override
				public void onError(Throwable e) {
					// A failure is shown to the user and recorded with the error form state.
					HelperMessage.showManagerError(getContext(), e);
					StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.duplicate, StatisticsEvent.Factory.FormState.error);
				}

				@Override
				public void onNext(Project p) {

				}
			});

		} else if (itemId == R.id.action_move) {
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.to_folder, null);
			bundle.putLong("id", model.getId());
			// folder_type 1 marks a project for the folder dialog; the snapshot row sends 2.
			bundle.putInt("folder_type", 1);
			bus.post(new DialogEvent<>(FolderSelection.class, bundle));
		} else if (itemId == R.id.action_rename) {
			StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.rename, null);
			bundle.putLong("id", model.getId());
			bus.post(new DialogEvent<>(ProjectRename.class, bundle));
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Called on click on the list item.
	 */
	@Override
	protected void onClickWhole() {
		//noinspection ConstantConditions
		if (model == null) {
			return;
		}

		// Opens the project with Projects as the previous screen, carrying the grid's scroll
		// position; the parent must be a GridRecyclerView or the cast throws.
		StatisticsEventProjects.INSTANCE.projectsProjectAction(StatisticsEventProjects.ProjectAction.open, null);
		new ContentRequestBuilder(model, false, null, true)
				.setProjectOpenData(StatisticsEventProjects.ProjectOpenedSource.projects, true)
				.setPrevious(new ContentRequestBuilder(Projects.class, ((GridRecyclerView) getParent()).getContentBundleWithScrollPosition()))
				.request();
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageStart(BitmapTarget target, int desiredWidth) {
		// When no remote load is started, the target is given a null result at once.
		BitmapLoader.LoadInfo loadInfo = projectManager.getProjectImageRemote(model, desiredWidth, target);
		if (loadInfo == null) {
			target.setResult(null, null);
		}
		return loadInfo;
	}

	@Override
	protected BitmapLoader.LoadInfo loadImageFallbackStart(BitmapTarget target, int desiredWidth) {
		// Local image for the logged-in user at the same width.
		return projectManager.getProjectImageLocal(getContext(), userManager.getLoggedIn(), model, desiredWidth, target);
	}

	@Override
	public void recycle() {
		// The model is cleared before the base recycle so later clicks on the reused row do
		// nothing.
		model = null;
		super.recycle();
	}

	@Override
	protected boolean hasImageFallback() {
		// Returns true, pairing with loadImageFallbackStart above.
		return true;
	}
}
