/*
 * Connects one editor view to the open project. load fetches the project through
 * HelperProjectPersistence, hands it to the editor through setEditorProject and drives the
 * preloader. Edits are EditAction pairs kept in ProjectHistory; each is executed on the editor and
 * followed by a save and a menu refresh. Move, rotate and resize come as start and end calls: the
 * start keeps the old values, and the end records a step only when something changed. The helper
 * joins the bus in the constructor and leaves it in dispose, which clears editor so that calls
 * needing it return early.
 */
package com.obrera.library.widget.editor.helper;

import android.content.Intent;
import android.net.Uri;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.badlogic.gdx.math.Vector3;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obrera.library.activity.MainCardboard;
import com.obrera.library.activity.fragment.dialog.iteminfo.ItemInfo;
import com.obrera.library.activity.fragment.dialog.projectsettings.ProjectSettings;
import com.obrera.library.activity.fragment.dialog.wishlist.WishList;
import com.obrera.library.activity.fragment.projects.Project2D;
import com.obrera.library.activity.fragment.projects.Project3D;
import com.obrera.library.activity.fragment.snapshots.SnapshotSetup;
import com.obrera.library.activity.helper.event.DialogEvent;
import com.obrera.library.activity.helper.event.ShareEvent;
import com.obrera.library.activity.helper.event.TitleChangeEvent;
import com.obrera.library.activity.helper.event.content.ContentRequest;
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder;
import com.obrera.library.application.Application;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Project;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPoint;
import com.obrera.library.model.item.ItemProject;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemRuler;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.builder.ItemBuilder;
import com.obrera.library.model.item.helper.ItemProjectPosition;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.MenuManager;
import com.obrera.library.model.manager.ProjectManager;
import com.obrera.library.model.manager.UserManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor;
import com.obrera.library.services.rx.RxSchedulers;
import com.obrera.library.services.rx.RxSubscriberEmpty;
import com.obrera.library.widget.editor.Editor;
import com.obrera.library.widget.editor.catalog.CatalogView;
import com.obrera.library.widget.editor.catalog.CatalogViewHelper;
import com.obrera.library.widget.editor.editaction.EditAction;
import com.obrera.library.widget.editor.editaction.ProjectTitleChangeAction;
import com.obrera.library.widget.editor.editaction.ResizeAction;
import com.obrera.library.widget.editor.editaction.RotateAction;
import com.obrera.library.widget.editor.editor2d.Editor2D;
import com.obrera.library.widget.editor.event.EditorHistoryChangedEvent;
import com.obrera.library.widget.editor.popup.EditorPopupBuilder;
import com.obrera.library.widget.editor.popup.floors.FloorsPopupView;
import com.obrera.library.widget.editor.popup.itemselect.ItemSelectChooserPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemGroundPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.ItemRoomPropertiesPopupView;
import com.obrera.library.widget.editor.popup.properties.PropertiesPopupView;
import com.obrera.library.widget.editor.projectresources.history.ProjectHistory;
import com.obrera.library.widget.editor.projectresources.rulers.ProjectRulers;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;
import com.obrera.library.widget.editor.propertiesbar.PropertiesBarView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;

import javax.inject.Inject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Ties one editor view (2D, 3D or VR) to the open project: loading and saving, history, selection,
 * item moves, the toolbar menu and the editor popups. Built by the screen that shows the editor.
 */
public class HelperEditor {

    /**
     * The mode given to the constructor sets isEditor2D, isEditor3D and isEditor3DVR, the
     * properties bar's 3D flag, and which screen changeMode opens.
     */
    public static final int MODE_2D = 0;
    public static final int MODE_3D = 1;
    public static final int MODE_3D_VR = 2;

    /**
     * angleSnap snaps to multiples of 45 degrees when the angle is within 5 degrees of one.
     */
    private static final float ANGLE_SNAP_STEP = 45;
    private static final float ANGLE_SNAP_DISTANCE = 5;

    /**
     * Shared by every editor, so switching between 2D and 3D keeps the view options.
     */
    private static ViewOptions viewOptionsShared = new ViewOptions.Builder().build();

    @Inject protected Bus bus;
    @Inject protected UserManager userManager;
    @Inject protected ProjectManager projectManager;
    @Inject protected BuiltInDataManager builtInDataManager;
    @Inject protected ApplicationConfiguration configuration;
    @Inject protected LogRecordManager logRecordManager;
    @Inject protected MenuManager menuManager;
    @Inject protected ItemBuilder itemBuilder;

    public final HelperEditorStatistics helperStatistics;
    /**
     * Set by the screen. catalogViewHelperState holds the catalog part of a restored state until
     * the catalog reads it.
     */
    public CatalogViewHelper catalogViewHelper = null;
    public Bundle catalogViewHelperState = null;
    public HelperEditorModeSwitch modeSwitch = null;

    private final WeakReference<FragmentActivity> activity;
    private final ViewGroup view;
    private final int mode;
    private final HelperEditorPreloader helperPreloader;
    private final HelperEditorMenu helperMenu;
    private final HelperProjectPersistence persistence = new HelperProjectPersistence();
    private final HelperMove helperMove = new HelperMove();
    private final ProjectHistory history = new ProjectHistory();
    private final ProjectRulers rulers = new ProjectRulers();
    private final EditorPopupBuilder popupBuilder;

    private Editor editor;
    private PropertiesBarView propertiesBar = null;
    private View virtualJoystick = null;
    private Project project = null;
    private ItemProject itemProject = null;
    private Bundle arguments = new Bundle();
    /**
     * Each helper starts from the shared options, so a new editor opens with the last options
     * used.
     */
    private ViewOptions viewOptions = viewOptionsShared;
    /**
     * The last popup event that was recorded. Every other history change clears it, so folding
     * only continues an unbroken run of events from one popup.
     */
    private EditorHistoryChangedEvent lastHistoryEvent = null;
    /**
     * Set when changeMode asks for the other editor; nothing here clears it.
     */
    private boolean modeSwitchRequested = false;
    /**
     * Set at the start of dispose and passed to the menu setup.
     */
    private boolean stopping = false;
    private boolean disposed = false;

    /**
     * Scratch layout shared by the gesture methods; its values are read right after each getLayout
     * call and not kept.
     */
    private final ItemLayout layoutTemp = new ItemLayout();
    /**
     * Values at the start of a rotate or resize. Null means no gesture is running, and the
     * matching end then does nothing.
     */
    private Vector3 rotationStart = null;
    private Pair<Vector3, Vector3> resizeStart = null;

    /**
     * view is the editor's container, which also holds the preloader and the popups.
     */
    public HelperEditor(FragmentActivity activity, ViewGroup view, Editor editor, int mode, boolean readOnly) {
        // Injection comes first because bus is needed at the end of the constructor.
        Application.inject(this);

        this.activity = new WeakReference<>(activity);
        this.view = view;
        this.editor = editor;
        this.mode = mode;
        this.helperStatistics = new HelperEditorStatistics(this);
        this.helperPreloader = new HelperEditorPreloader(this);
        this.helperMenu = new HelperEditorMenu(this);
        this.popupBuilder = new EditorPopupBuilder(activity, view);

        persistence.setReadOnly(readOnly);
        editor.setHelper(this);
        // The helper joins the bus only after everything else is set, so history events reach a
        // fully built helper.
        bus.register(this);
    }

    //region Loading

    /**
     * Loads the project named by the screen arguments (see ContentRequestBuilder) and hands it to
     * the editor; emits the editor's loading progress.
     */
    public Observable<Editor.LoadingData> load(Bundle arguments) {
        // The arguments are kept because changeMode copies them for the next screen.
        this.arguments = arguments == null ? new Bundle() : arguments;
        helperPreloader.setLoadingProject(true);

        return persistence.load(projectManager, userManager, this.arguments)
                .flatMap(info -> {
                    // project and itemProject are set before setEditorProject, which returns empty
                    // while itemProject is null.
                    project = info.getModel();
                    itemProject = info.getItem();
                    final Observable<Editor.LoadingData> loading = setEditorProject();
                    helperPreloader.postSceneLoading(itemProject, bus);
                    return loading;
                })
                .doOnCompleted(() -> {
                    helperPreloader.setLoadingProject(false);
                    helperStatistics.editorOpened();
                })
                .doOnError(throwable -> helperPreloader.setLoadingProject(false));
    }

    public Observable<Editor.LoadingData> reloadEditor() {
        return setEditorProject();
    }

    /**
     * Returns empty while there is no editor or project, so reloadEditor before load, or after
     * dispose, loads nothing.
     */
    private Observable<Editor.LoadingData> setEditorProject() {
        final Editor editor = this.editor;
        if (editor == null || itemProject == null) {
            return Observable.empty();
        }
        helperPreloader.setSceneLoading(true);
        // Results move to the main thread for the preloader. doOnTerminate clears the loading
        // state and refreshes the menu on completion and on error alike.
        return editor.setItemProject(itemProject)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(helperPreloader::reset)
                .doOnTerminate(() -> {
                    helperPreloader.setSceneLoading(false);
                    helperPreloader.setLoading(false);
                    invalidateOptionsMenu();
                });
    }

    public Project getProject() {
        return project;
    }

    public ItemProject getItemProject() {
        return itemProject;
    }

    //endregion

    //region State

    public static float angleSnap(float angle) {
        // For example, 43 rounds to 45 and lies 2 away, so it gives 45. 38 also rounds to 45 but
        // lies 7 away, so it stays 38. -3 rounds to 0 and gives 0.
        final float snapped = Math.round(angle / ANGLE_SNAP_STEP) * ANGLE_SNAP_STEP;
        return Math.abs(snapped - angle) <= ANGLE_SNAP_DISTANCE ? snapped : angle;
    }

    public ViewOptions getViewOptions() {
        return viewOptions;
    }

    public void setViewOptions(ViewOptions viewOptions) {
        setViewOptions(viewOptions, true);
    }

    /**
     * The mode switch is not reset to the options when it made the change itself (it would call
     * back).
     */
    private void setViewOptions(ViewOptions viewOptions, boolean resetModeSwitch) {
        // The instance and the static field are both written, so the next editor opens with these
        // options.
        this.viewOptions = viewOptionsShared = viewOptions;
        if (editor instanceof Editor2D) {
            ((Editor2D) editor).setScene();
        }
        if (modeSwitch != null && resetModeSwitch) {
            modeSwitch.reset();
        }
        // The joystick's visibility is re-read from the new options.
        setVirtualJoystick(virtualJoystick);
        invalidateOptionsMenu();
    }

    /**
     * Objects are shown again when an object is edited while they are hidden.
     */
    public void setViewOptionShowObjects() {
        if (!viewOptions.objects) {
            setViewOptions(new ViewOptions.Builder(viewOptions).setObjects(true).build());
        }
    }

    public void setNavigationMode3D(int navigation) {
        // The mode switch itself made this change, so it is not reset.
        setViewOptions(new ViewOptions.Builder(viewOptions).setNavigation3D(navigation).build(), false);
    }

    public boolean isReadOnly() {
        return persistence.isReadOnly();
    }

    public boolean isEditor2D() {
        return mode == MODE_2D;
    }

    public boolean isEditor3D() {
        return mode == MODE_3D;
    }

    public boolean isEditor3DVR() {
        return mode == MODE_3D_VR;
    }

    public Editor getEditor() {
        return editor;
    }

    public BuiltInDataManager getBuiltInDataManager() {
        return builtInDataManager;
    }

    public ApplicationConfiguration getConfiguration() {
        return configuration;
    }

    public ProviderUid getProviderUid() {
        final ItemProject itemProject = this.itemProject;
        // The provider captures the current project, not the field. A null itemProject makes the
        // method reference throw NullPointerException here, so callers check for a project first.
        return itemProject::getNextFreeUid;
    }

    public View getView() {
        // Null after dispose.
        return disposed ? null : view;
    }

    public FragmentActivity getActivity() {
        return activity.get();
    }

    public ProjectRulers getRulers() {
        return rulers;
    }

    /**
     * Where the view opens: the middle of the grounds on the active floor, else of its other
     * items, else of the earth.
     */
    public PointF getDefaultPosition() {
        return ItemProjectPosition.getDefault(itemProject);
    }

    public boolean isItemPropertiesPopupVisible() {
        return popupBuilder.getView() instanceof PropertiesPopupView;
    }

    /**
     * Points and the walls of grounds belong to their ground and cannot be cloned on their own.
     */
    public boolean getCanClone(Item item) {
        // Rulers are walls but can be cloned. For example, a plain ItemWall gives false, and so
        // does any item in read-only mode.
        return item != null && !isReadOnly() && !(item instanceof ItemPoint)
                && (!(item instanceof ItemWall) || item instanceof ItemRuler);
    }

    public boolean isModeSwitchRequested() {
        return modeSwitchRequested;
    }

    public void setPropertiesBar(PropertiesBarView propertiesBar) {
        this.propertiesBar = propertiesBar;
        // Only MODE_3D gives true; the 2D and VR modes both pass false.
        propertiesBar.setFor3D(isEditor3D());
        propertiesBar.setHelper(this);
    }

    /**
     * The 3D navigation mode switch: a floating button that opens the list of modes.
     */
    public void setModeSwitch(FloatingActionButton button, FrameLayout viewHolder) {
        modeSwitch = new HelperEditorModeSwitch(this, button, viewHolder, configuration);
    }

    /**
     * The on-screen joystick, shown as the view options say.
     */
    public void setVirtualJoystick(View virtualJoystick) {
        this.virtualJoystick = virtualJoystick;
        if (virtualJoystick != null) {
            virtualJoystick.setVisibility(viewOptions.virtualJoystick ? View.VISIBLE : View.GONE);
        }
    }

    //endregion

    //region Mode

    /**
     * Switches between 2D and 3D, or opens the cardboard view. The project is saved first and the
     * new editor opens it from the cache.
     */
    public void changeMode(boolean cardboard) {
        final FragmentActivity activity = getActivity();
        // Nothing happens before a project is loaded or once the activity is gone.
        if (activity == null || project == null) return;

        save(false);

        if (cardboard) {
            helperStatistics.editorModeVR();
            // The cardboard view opens the same project, from the cache.
            final Bundle extras = new Bundle(arguments);
            if (project.getId() != null) {
                extras.putString("id", String.valueOf(project.getId()));
            }
            helperStatistics.setMode(extras);
            activity.startActivity(new Intent(activity, MainCardboard.class).putExtras(extras));
            return;
        }

        helperStatistics.editorMode(!isEditor3D());
        // The flag is set before the menu refresh, so the rebuilt menu can see it.
        modeSwitchRequested = true;
        invalidateOptionsMenu();

        final Bundle args = new Bundle(arguments);
        if (project.getId() != null) {
            args.putString("id", String.valueOf(project.getId()));
        }
        final ContentRequest active = menuManager.getActiveEvent();
        // A 3D editor opens Project2D; 2D or VR opens Project3D. The previous entry of the active
        // request is carried over.
        new ContentRequestBuilder(isEditor3D() ? Project2D.class : Project3D.class, args)
                .setPrevious(active == null ? null : active.previous)
                .request();
    }

    //endregion

    //region History

    /**
     * Records a change: actionNew applies it and actionOld reverts it. With execute false the
     * change has already been made and is only recorded.
     */
    public void addHistoryAction(EditAction actionNew, EditAction actionOld, boolean execute) {
        history.add(actionNew, actionOld);
        // Clearing this means a popup event that follows starts a new undo step rather than
        // folding into an older one.
        lastHistoryEvent = null;
        if (execute) {
            execute(actionNew);
        }
        save(false);
        invalidateOptionsMenu();
    }

    /**
     * Changes made in popups; consecutive changes of one kind from one popup fold into one undo
     * step.
     */
    @Subscribe
    public void onEditorHistoryChanged(EditorHistoryChangedEvent event) {
        if (disposed) return;

        // An event folds only if its previousEvent is the same object as the last recorded event
        // and its action class matches. For example, a popup posts A with no previous, then B with
        // A as previous: A is added and B replaces it. A menu undo between them clears
        // lastHistoryEvent, so B is added as its own step.
        if (event.previousEvent != null && event.previousEvent == lastHistoryEvent
                && event.actionNew.getClass() == lastHistoryEvent.actionNew.getClass()) {
            history.replaceLast(event.actionNew, event.actionOld);
        } else {
            history.add(event.actionNew, event.actionOld);
        }
        lastHistoryEvent = event;
        // The new action is executed whether it folded or not.
        execute(event.actionNew);
        save(false);
        invalidateOptionsMenu();
    }

    public void undo() {
        // back returns the action to run, or null when there is nothing left to undo; then nothing
        // else happens.
        final EditAction action = history.back();
        if (action == null) return;
        lastHistoryEvent = null;
        execute(action);
        save(false);
        helperStatistics.editorAction(StatisticsEventEditor.Action.undo);
        invalidateOptionsMenu();
    }

    public void redo() {
        final EditAction action = history.forward();
        if (action == null) return;
        lastHistoryEvent = null;
        execute(action);
        save(false);
        helperStatistics.editorAction(StatisticsEventEditor.Action.redo);
        invalidateOptionsMenu();
    }

    private void execute(EditAction action) {
        final Editor editor = this.editor;
        // Without an editor or a project the action is not run, though the history has already
        // moved.
        if (editor == null || itemProject == null) return;
        editor.execute(action, itemProject, builtInDataManager);
        repaint();
        // The screen title is posted from project.title after execution, so it follows undo and
        // redo of a rename too.
        if (action instanceof ProjectTitleChangeAction) {
            bus.post(new TitleChangeEvent(project.title));
        }
    }

    /**
     * Renames the open project (the cached one, which the next save stores), as a step in the
     * history.
     */
    public void setProjectTitle(String title) {
        if (project == null) return;
        // The new title is the action to apply; the old one captures the current title so undo
        // restores it.
        addHistoryAction(new ProjectTitleChangeAction(null, title, projectManager, persistence, userManager.getLoggedIn()),
                new ProjectTitleChangeAction(null, project.title, projectManager, persistence, userManager.getLoggedIn()), true);
    }

    public void save(boolean sync) {
        // Does nothing until a project and its item tree are loaded.
        if (project == null || itemProject == null) return;
        persistence.save(getActivity(), configuration, projectManager, userManager, project, itemProject, sync);
    }

    //endregion

    //region Selection

    public void select(Item item) {
        final Editor editor = this.editor;
        if (editor == null) return;

        // onSelected runs only after the editor finishes selecting, and on the main thread.
        editor.setSelected(item).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscriberEmpty<Void>() {
            @Override
            public void onCompleted() {
                onSelected(item);
            }
        });
    }

    /**
     * closePopup also closes an open popup other than the catalog, e.g. after a tap on the
     * editor.
     */
    public void selectItem(Item item, boolean closePopup) {
        // The catalog stays open through a selection, so items can still be dragged in.
        if (closePopup && !(popupBuilder.getView() instanceof CatalogView)) {
            popupBuilder.close();
        }
        select(item);
    }

    /**
     * Several items under one point are offered in a chooser popup next to the point (window
     * coordinates); one or none is selected at once.
     */
    public Observable<Void> selectItemRequest(PointF point, Item[] items) {
        // Deferred: nothing happens until subscription, and the body then runs on the main thread.
        return Observable.<Void>create(subscriber -> {
            final FragmentActivity activity = getActivity();
            // With no items null is selected, and with one item that item. Without an activity the
            // first item is selected, since no chooser can be shown.
            if (items == null || items.length <= 1 || activity == null) {
                selectItem(items == null || items.length == 0 ? null : items[0], true);
            } else {
                popupBuilder.show(new ItemSelectChooserPopupView(activity, items, this, popupBuilder), point);
            }
            // Completes at once; it does not wait for a choice from the chooser.
            subscriber.onCompleted();
        }).subscribeOn(AndroidSchedulers.mainThread());
    }

    private void onSelected(Item item) {
        // A properties or chooser popup belongs to the old selection, so it is closed.
        if (popupBuilder.getView() instanceof PropertiesPopupView || popupBuilder.getView() instanceof ItemSelectChooserPopupView) {
            popupBuilder.close();
        }
        resetPropertiesBar(item);
        invalidateOptionsMenu();
    }

    private void resetPropertiesBar(Item item) {
        final PropertiesBarView propertiesBar = this.propertiesBar;
        final Editor editor = this.editor;
        if (propertiesBar == null || editor == null) return;
        if (item == null) {
            propertiesBar.hide();
            return;
        }
        // The item's plan position is turned into view coordinates, so the bar appears next to the
        // item.
        final Vector3 position = item.getLayout(layoutTemp).getPosition(new Vector3());
        propertiesBar.showForItem(item, editor.unproject(position));
    }

    /**
     * In 2D the scene's drawables are collected again, so added and removed items show.
     */
    public void repaint() {
        if (editor instanceof Editor2D) {
            ((Editor2D) editor).setScene();
        }
    }

    //endregion

    //region Item changes

    public void moveStart() {
        moveStart(true);
    }

    /**
     * fromEditor is false when the move is driven from outside the editor (the properties bar),
     * which then also starts the editor's own move.
     */
    public void moveStart(boolean fromEditor) {
        final Editor editor = this.editor;
        if (editor == null) return;
        // The start is taken from the editor's current selection, which may be null.
        helperMove.start(editor.getSelectedItem());
        if (!fromEditor) {
            editor.moveStart();
        }
    }

    public void moveUpDown(float value) {
        if (editor != null) {
            editor.moveUpDown(value);
        }
    }

    /**
     * The editor finishes the move first (in 2D it waits for the last frame), so the history reads
     * the final positions.
     */
    public void moveEnd() {
        final Editor editor = this.editor;
        if (editor == null) return;
        // Both the editor's finish and the history pair are computed off the main thread, in this
        // order, and delivered on the main thread. The pair's first is the new action and its
        // second the old one; null records nothing.
        Observable.fromCallable(() -> {
            editor.moveEnd();
            return helperMove.end();
        }).subscribeOn(RxSchedulers.threadPool()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxSubscriberEmpty<Pair<? extends EditAction, ? extends EditAction>>() {
            @Override
            public void onNext(Pair<? extends EditAction, ? extends EditAction> actions) {
                if (actions != null) {
                    addHistoryAction(actions.first, actions.second, false);
                    helperStatistics.editorItemEdit(editor.getSelectedItem());
                }
                // The bar is reset after every move, whether or not a step was recorded.
                resetPropertiesBar(editor.getSelectedItem());
            }
        });
    }

    public void rotateStart(boolean horizontal) {
        final Editor editor = this.editor;
        final Item item = editor == null ? null : editor.getSelectedItem();
        if (item == null) return;
        rotationStart = item.getLayout(layoutTemp).getRotation(new Vector3());
        // The editor's rotation starts from value 0; rotationStart keeps the item's own rotation
        // for the history.
        editor.rotateStart(0, horizontal);
    }

    public void rotate(float value, boolean horizontal) {
        if (editor != null) {
            editor.rotate(value, horizontal);
        }
    }

    public void rotateEnd() {
        final Editor editor = this.editor;
        final Item item = editor == null ? null : editor.getSelectedItem();
        final Vector3 rotationOld = rotationStart;
        // Cleared before the checks, so a second rotateEnd without a start does nothing.
        rotationStart = null;
        if (item == null || rotationOld == null) return;
        // The editor finishes first, so the rotation read below is final.
        editor.rotateEnd(item);
        final Vector3 rotation = item.getLayout(layoutTemp).getRotation(new Vector3());
        // Exact comparison: any change in rotation, however small, becomes a history step.
        if (!rotation.equals(rotationOld)) {
            addHistoryAction(new RotateAction(item.getUid(), rotation), new RotateAction(item.getUid(), rotationOld), false);
            helperStatistics.editorItemEdit(item);
        }
    }

    public void resizeStart() {
        final Item item = editor == null ? null : editor.getSelectedItem();
        if (item == null) return;
        item.getLayout(layoutTemp);
        // first holds the scale and second the position, both read from the same layout.
        resizeStart = new Pair<>(layoutTemp.getScale(new Vector3()), layoutTemp.getPosition(new Vector3()));
    }

    public void resizeEnd() {
        final Item item = editor == null ? null : editor.getSelectedItem();
        final Pair<Vector3, Vector3> old = resizeStart;
        resizeStart = null;
        if (item == null || old == null) return;
        item.getLayout(layoutTemp);
        final Vector3 scale = layoutTemp.getScale(new Vector3());
        final Vector3 position = layoutTemp.getPosition(new Vector3());
        // A step is recorded when either the scale or the position changed, since resizing may
        // also shift the item.
        if (!scale.equals(old.first) || !position.equals(old.second)) {
            addHistoryAction(new ResizeAction(item.getUid(), scale, position), new ResizeAction(item.getUid(), old.first, old.second), false);
            helperStatistics.editorItemEdit(item);
        }
    }

    //endregion

    //region Popups and menu

    public void showItemProperties() {
        final FragmentActivity activity = getActivity();
        final Item item = editor == null ? null : editor.getSelectedItem();
        if (activity == null || item == null || itemProject == null) return;

        final PropertiesPopupView<?> popup;
        // Rooms and grounds get their own popups; any other item gets the generic one.
        if (item instanceof ItemRoom) {
            popup = new ItemRoomPropertiesPopupView(activity, this, itemProject, (ItemRoom) item);
        } else if (item instanceof ItemGround) {
            popup = new ItemGroundPropertiesPopupView(activity, this, itemProject, (ItemGround) item);
        } else {
            popup = new ItemPropertiesPopupView(activity, this, itemProject, item);
        }
        popupBuilder.show(popup, null);
        helperStatistics.editorItemEdit(item);
        invalidateOptionsMenu();
    }

    public void showFloors() {
        final FragmentActivity activity = getActivity();
        if (activity == null || itemProject == null) return;
        popupBuilder.show(new FloorsPopupView(activity, this, itemProject), null);
        helperStatistics.editorFloors();
    }

    public void postFloorsModifiedEvent() {
        if (popupBuilder.getView() instanceof FloorsPopupView) {
            ((FloorsPopupView) popupBuilder.getView()).reset();
        }
        invalidateOptionsMenu();
    }

    public EditorPopupBuilder getPopupBuilder() {
        return popupBuilder;
    }

    public void invalidateOptionsMenu() {
        final FragmentActivity activity = getActivity();
        // Nothing is refreshed after dispose. runOnUiThread lets background callbacks call this.
        if (activity != null && !disposed) {
            activity.runOnUiThread(activity::invalidateOptionsMenu);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        helperMenu.setup(activity, inflater, menu, userManager.getIsLoggedIn(), itemProject, project, history,
                itemProject == null || helperPreloader.isLoadingInProgress(), stopping, isEditor3D());
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        final FragmentActivity activity = getActivity();
        final Item item = editor == null ? null : editor.getSelectedItem();
        final int id = menuItem.getItemId();

        // Without an activity, no item is handled and false is returned.
        if (activity == null) {
            return false;
        } else if (id == com.obrera.library.R.id.action_undo) {
            undo();
        } else if (id == com.obrera.library.R.id.action_redo) {
            redo();
        } else if (id == com.obrera.library.R.id.action_floors) {
            showFloors();
        } else if (id == com.obrera.library.R.id.action_settings) {
            final Bundle args = new Bundle();
            helperStatistics.setMode(args);
            bus.post(new DialogEvent<>(ProjectSettings.class, args, null, this));
        } else if (id == com.obrera.library.R.id.action_share) {
            // Share and snapshot both save with sync set to true before they act, as dispose does.
            save(true);
            helperStatistics.editorAction(StatisticsEventEditor.Action.share);
            bus.post(new ShareEvent(activity, project, projectManager));
        } else if (id == com.obrera.library.R.id.action_snapshot) {
            save(true);
            helperStatistics.editorAction(StatisticsEventEditor.Action.snapshot);
            final Bundle args = new Bundle();
            // The id is null when there is no project or the project has no id yet.
            args.putString("id", project == null || project.getId() == null ? null : String.valueOf(project.getId()));
            if (editor != null) args.putFloatArray("camera", editor.getRenderCamera().toArray());
            new ContentRequestBuilder(SnapshotSetup.class, args).setPreviousActive(menuManager).request();
        } else if (id == com.obrera.library.R.id.action_save_to_file) {
            helperStatistics.editorAction(StatisticsEventEditor.Action.save_to_file);
            persistence.saveToFile(projectManager, activity, project, itemProject).subscribe(new RxSubscriberEmpty<String>() {
                @Override
                public void onCompleted() {
                    helperStatistics.projectDownload(true);
                }

                @Override
                public void onError(Throwable e) {
                    helperStatistics.projectDownload(false);
                }
            });
        } else if (id == com.obrera.library.R.id.action_add_ruler) {
            addRuler();
        } else if (id == com.obrera.library.R.id.action_item_info) {
            // Only ItemNs items have an info dialog; for others the id is still reported as
            // handled.
            if (item instanceof ItemNs) {
                bus.post(new DialogEvent<>(ItemInfo.class, null, null, item));
            }
        } else if (id == com.obrera.library.R.id.action_item_paint) {
            showItemProperties();
        } else if (id == com.obrera.library.R.id.action_item_open_close) {
            HelperEditorActions.INSTANCE.toggleClosed(this, item);
            helperStatistics.editorItemEditAction(item, StatisticsEventEditor.ItemEditAction.toggle_closed);
        } else if (id == com.obrera.library.R.id.action_item_clone) {
            HelperEditorActions.INSTANCE.clone(this, itemProject, item);
        } else if (id == com.obrera.library.R.id.action_item_flip_vertical || id == com.obrera.library.R.id.action_item_flip_horizontal) {
            HelperEditorActions.INSTANCE.flip(this, item, id == com.obrera.library.R.id.action_item_flip_vertical);
            helperStatistics.editorItemEditAction(item, StatisticsEventEditor.ItemEditAction.toggle_flip);
        } else if (id == com.obrera.library.R.id.action_item_split_wall) {
            HelperEditorActions.INSTANCE.splitWall(this, item);
            helperStatistics.editorItemEditAction(item, StatisticsEventEditor.ItemEditAction.wall_split);
        } else if (id == com.obrera.library.R.id.action_item_show || id == com.obrera.library.R.id.action_item_hide) {
            HelperEditorActions.INSTANCE.toggleVisible(this, item);
            helperStatistics.editorItemEditAction(item, StatisticsEventEditor.ItemEditAction.toggle_show);
        } else if (id == com.obrera.library.R.id.action_item_delete) {
            HelperEditorActions.INSTANCE.delete(this, itemProject, item);
        } else if (id == com.obrera.library.R.id.action_view_mode) {
            changeMode(false);
        } else if (id == com.obrera.library.R.id.action_view_mode_cardboard) {
            changeMode(true);
        } else if (id == com.obrera.library.R.id.action_clone_project) {
            HelperEditorActions.INSTANCE.duplicateProject(activity, projectManager, helperPreloader, userManager.getLoggedIn(), project);
        } else if (id == com.obrera.library.R.id.action_wishlist_items) {
            bus.post(new DialogEvent<>(WishList.class, null, null, itemProject));
        } else {
            // Ids not listed here return false, so the host can handle them.
            return false;
        }
        return true;
    }

    /**
     * A ruler two metres long in the middle of the view, on the active floor.
     */
    private void addRuler() {
        final ItemProject itemProject = this.itemProject;
        final ItemFloor floor = itemProject == null ? null : itemProject.getActiveFloor();
        final Editor editor = this.editor;
        if (floor == null || editor == null) return;
        // The view's centre is projected into plan coordinates. For example, a centre at (500,
        // 300) gives ends at (400, 300) and (600, 300).
        final PointF center = editor.project(new PointF(view.getWidth() / 2f, view.getHeight() / 2f));
        final ItemRuler ruler = new ItemRuler(
                new com.badlogic.gdx.math.Vector2(center.x - 100, center.y),
                new com.badlogic.gdx.math.Vector2(center.x + 100, center.y), floor);
        HelperEditorActions.INSTANCE.addItem(this, itemProject, ruler, StatisticsEventEditor.ItemAddSource.catalog_click);
    }

    /**
     * Adds a catalog item (see ItemBuilder.createItemUri) at a point of the editor view, or in the
     * middle of the view when point is null.
     */
    public boolean addItemFromUri(Uri uri, PointF point, StatisticsEventEditor.ItemAddSource source) {
        final ItemProject itemProject = this.itemProject;
        final Editor editor = this.editor;
        if (itemProject == null || editor == null || isReadOnly()) return false;

        // An item that cannot be built from the URI returns false, and nothing is added.
        final Item item = itemBuilder.createItemFromUri(uri, itemProject.getActiveFloor(), getProviderUid());
        if (item == null) return false;

        final PointF position = editor.project(point == null ? new PointF(view.getWidth() / 2f, view.getHeight() / 2f) : point);
        // Only x and y change; the rest of the layout the builder gave is kept.
        item.setLayout(item.getLayout(new ItemLayout()).setPosition(position.x, position.y));
        return HelperEditorActions.INSTANCE.addItem(this, itemProject, item, source);
    }

    public void log(String action, String data) {
        logRecordManager.saveAndPost(new LogRecord(action, data)).subscribe(new RxSubscriberEmpty<>());
    }

    //endregion

    //region Lifecycle

    public Bundle getState() {
        // The editor's bundle is used, or an empty one when there is no editor, with the catalog's
        // state nested under "catalog".
        final Bundle state = editor == null ? new Bundle() : editor.getState();
        if (catalogViewHelper != null) {
            state.putBundle("catalog", catalogViewHelper.getState());
        }
        return state;
    }

    public void setState(Bundle state) {
        if (state == null) return;
        // The catalog's part is kept for the catalog helper to read later; the editor gets the
        // whole bundle.
        catalogViewHelperState = state.getBundle("catalog");
        if (editor != null) {
            editor.setState(state);
        }
    }

    /**
     * Back closes an open popup first.
     */
    public boolean onBackPressed() {
        if (popupBuilder.getView() != null) {
            popupBuilder.close();
            return true;
        }
        return false;
    }

    /**
     * Saves and tears the editor down; completes once the editor has released its resources.
     */
    public Observable<Void> dispose() {
        // A second call returns empty, so teardown runs once.
        if (disposed) return Observable.empty();
        // stopping is set before the final save and menu teardown.
        stopping = true;
        save(true);
        helperStatistics.editorClosed();
        popupBuilder.close();
        helperMenu.dispose();
        // Leaving the bus here means no popup history events arrive during teardown.
        bus.unregister(this);

        final Observable<Void> modeSwitchDispose = modeSwitch == null ? Observable.empty() : modeSwitch.dispose();
        final Editor editor = this.editor;
        // editor is cleared and disposed is set before returning, so calls made during the
        // asynchronous teardown return early.
        this.editor = null;
        disposed = true;

        // Completes once both the mode switch and the editor have finished disposing, and delivers
        // on the main thread.
        return Observable.merge(modeSwitchDispose, editor == null ? Observable.<Void>empty() : editor.disposeObserve())
                .observeOn(AndroidSchedulers.mainThread());
    }

    //endregion
}
