/*
 * Turns editor commands on an item into history entries: each generic action builds a pair of edit
 * actions for a change and its reverse and passes both to HelperEditor.addHistoryAction. Rulers
 * are the exception; they live in the helper's ruler list and are added, removed and repainted
 * directly, outside the history. clone feeds its copy into addItem, and statistics are reported
 * after adds and removes. duplicateProject subscribes to the project manager's duplicate call
 * while the preloader is marked busy, then opens the new project.
 */
package com.obrera.library.widget.editor.helper

import android.app.Activity

import com.badlogic.gdx.math.Vector2
import com.obrera.library.activity.helper.HelperMessage
import com.obrera.library.activity.helper.event.content.ContentRequestBuilder
import com.obrera.library.model.Project
import com.obrera.library.model.User
import com.obrera.library.model.item.Item
import com.obrera.library.model.item.ItemDoor
import com.obrera.library.model.item.ItemGround
import com.obrera.library.model.item.ItemLayout
import com.obrera.library.model.item.ItemNs
import com.obrera.library.model.item.ItemOpenClose
import com.obrera.library.model.item.ItemProject
import com.obrera.library.model.item.ItemRuler
import com.obrera.library.model.item.ItemWall
import com.obrera.library.model.item.ProviderUid
import com.obrera.library.model.item.builder.ItemCloner
import com.obrera.library.model.manager.ProjectManager
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects
import com.obrera.library.widget.editor.editaction.AddAction
import com.obrera.library.widget.editor.editaction.ChangeWallsAction
import com.obrera.library.widget.editor.editaction.FlipAction
import com.obrera.library.widget.editor.editaction.OpenCloseAction
import com.obrera.library.widget.editor.editaction.RemoveAction
import com.obrera.library.widget.editor.editaction.WallVisibilityAction

import rx.Subscriber

object HelperEditorActions {

    /**
     * Scratch layout shared by flip and clone; each call overwrites it, so values read from it
     * hold only until the next call that fills it.
     */
    private val layout = ItemLayout()

    /*
        Generic editor actions
     */

    fun toggleClosed(helper: HelperEditor, item: Item?) {
        // The if has no braces and covers only the next statement, so only ItemNs items that are
        // also ItemOpenClose or ItemDoor are recorded.
        if (item is ItemNs && (item is ItemOpenClose || item is ItemDoor))
        helper.addHistoryAction(
                OpenCloseAction(item.uid, !item.closed),
                OpenCloseAction(item.uid, item.closed), true)
    }

    fun toggleVisible(helper: HelperEditor, item: Item?) {
        // Only walls are handled; the two actions carry the current and the inverted hidden value.
        if (item is ItemWall) {
            helper.addHistoryAction(
                    WallVisibilityAction(item.uid, item.hidden),
                    WallVisibilityAction(item.uid, !item.hidden), true)
            helper.invalidateOptionsMenu()
        }
    }

    fun flip(helper: HelperEditor, item: Item?, vertically: Boolean) {
        if (item is ItemNs) {
            // oldValue keeps the flip before the scratch layout is changed, and setFlip inverts
            // just one axis: vertically true with horizontal set and vertical clear gives both
            // set.
            val oldValue = item.getLayout(layout).flip
            if (vertically)
                layout.setFlip(layout.isFlippedHorizontally, !layout.isFlippedVertically)
            else layout.setFlip(!layout.isFlippedHorizontally, layout.isFlippedVertically)
            helper.addHistoryAction(
                    FlipAction(item.uid, layout.flip),
                    FlipAction(item.uid, oldValue), true)
        }
    }

    fun splitWall(helper: HelperEditor, item: Item?) {
        if (item is ItemWall && item.parentItem is ItemGround) {
            val itemGround = item.parentItem as ItemGround
            val walls = itemGround.children
            // walls is read before the split and goes to the reverse action with the original
            // wall's uid.
            val splitResult = itemGround.splitWall(item, helper.providerUid)
            // after a split into two parts, select the point joining them
            val itemToSelect = if (splitResult.second != null && splitResult.second!!.size == 2) splitResult.second!![1].points[0] as Item else item
            helper.addHistoryAction(
                    ChangeWallsAction(itemGround.uid, splitResult.first, itemToSelect.uid),
                    ChangeWallsAction(itemGround.uid, walls, item.uid), true)
        }
    }


    fun delete(helper: HelperEditor, itemProject: ItemProject?, item: Item?) {
        if (item == null) return

        // Rulers are removed and deselected at once and never reach the history.
        if (item is ItemRuler) {
            helper.rulers.remove(item)
            helper.select(null)
            helper.repaint()
            return
        }

        // Returns silently when there is no project, the item has no floor, or the floor reports
        // no position for its uid.
        val itemFloor = itemProject?.getItemFloor(item) ?: return
        val index = itemFloor.getItemPosition(item.uid) ?: return

        if (helper.editor?.selectedItem == item) helper.select(null)

        // The reverse AddAction gets the saved index so the item can go back to its place in the
        // floor's order.
        helper.addHistoryAction(
                RemoveAction(item.uid),
                AddAction(item, itemFloor, index), true)
        helper.invalidateOptionsMenu()
        helper.helperStatistics.editorItemRemove(item)
    }

    fun clone(helper: HelperEditor, itemProject: ItemProject?, item: Item?) {
        if (itemProject == null || item == null) return

        // Rulers are cloned with a null uid provider; other items get new uids from
        // itemProject.getNextFreeUid.
        val newItem = ItemCloner.clone(item, null, if (item is ItemRuler) null else object:ProviderUid {
            override fun createUid(): String  = itemProject.getNextFreeUid()
        })

        // getLayout fills the shared scratch layout with the copy's layout, whose position is read
        // and shifted by 12 in x and y, so (100, 40) becomes (112, 52).
        val layout = newItem.getLayout(layout)
                .setPosition(layout.getPosition(Vector2()).add(12f, 12f))

        newItem.setLayout(layout)

        // The options menu is refreshed only when addItem returns true.
        if (HelperEditorActions.addItem(helper, itemProject, newItem, StatisticsEventEditor.ItemAddSource.duplicate)) helper.invalidateOptionsMenu()
    }

    fun addItem(helper: HelperEditor, itemProject: ItemProject?, item: Item?, source: StatisticsEventEditor.ItemAddSource): Boolean {

        // Items go to the project's active floor; false comes back only when the item or the
        // active floor is null, and statistics are reported for rulers and other items alike.
        val itemFloor = itemProject?.activeFloor
        if (item == null || itemFloor == null) return false

        if (item is ItemRuler) {
            helper.rulers.add(item)
            helper.select(item)
            helper.repaint()
        } else helper.addHistoryAction(
                AddAction(item, itemFloor),
                RemoveAction(item.uid), true)

        helper.helperStatistics.editorItemAdd(item, source)
        return true
    }

    fun duplicateProject(activity: Activity, projectManager: ProjectManager, helperPreloader: HelperEditorPreloader, user: User?, model: Project?) {
        // The preloader is marked busy before subscribing; onError clears it, while onNext leaves
        // it unchanged.
        helperPreloader.setExecutingLongAction(true)
        projectManager.duplicate(user, activity, model).subscribe(object : Subscriber<Project>() {
            override fun onCompleted() {}
            override fun onError(throwable: Throwable) {
                HelperMessage.showManagerError(activity, throwable)
                helperPreloader.setExecutingLongAction(false)
            }
            override fun onNext(project: Project?) {
                // A null project is routed to onError, so it shows an error message and clears the
                // preloader as a failed duplication would.
                if (project == null) onError(Exception("Could not create duplicate project"))
                else {
                    // A successful copy is counted as a duplicate_unowned creation and then
                    // requested for opening with the gallery source.
                    StatisticsEventProjects.projectCreated(StatisticsEventProjects.ProjectCreatedMethod.duplicate_unowned)
                    ContentRequestBuilder(project, false, null, true)
                            .setProjectOpenData(StatisticsEventProjects.ProjectOpenedSource.gallery, true)
                            .request()
                }
            }
        })
    }
}
