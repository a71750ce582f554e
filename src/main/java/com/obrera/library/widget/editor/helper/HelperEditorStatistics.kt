/*
 * Turns editor events into statistics calls, tagging each one with the editor's current mode,
 * which is read from the helper's 2D, 3D and VR flags. Item events carry an item type and an
 * optional model id. editorItemFinished compares an edited item with its earlier copy: it counts
 * material changes first, then runs a room, wall or generic comparison and reports what changed.
 * setMode writes the mode into a Bundle, so the companion functions can recover it for fragments
 * and activities that have no helper.
 */
package com.obrera.library.widget.editor.helper

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.badlogic.gdx.math.Vector3
import com.obrera.library.model.CatalogCategory
import com.obrera.library.model.item.Item
import com.obrera.library.model.item.ItemDoor
import com.obrera.library.model.item.ItemGround
import com.obrera.library.model.item.ItemLayout
import com.obrera.library.model.item.ItemMaterial
import com.obrera.library.model.item.ItemNs
import com.obrera.library.model.item.ItemPoint
import com.obrera.library.model.item.ItemPr
import com.obrera.library.model.item.ItemRoom
import com.obrera.library.model.item.ItemRuler
import com.obrera.library.model.item.ItemWall
import com.obrera.library.model.item.ItemWindow
import com.obrera.library.model.manager.statistics.events.StatisticsEvent
import com.obrera.library.model.manager.statistics.events.StatisticsEventEditor
import com.obrera.library.model.manager.statistics.events.StatisticsEventProjects
import com.obrera.library.model.manager.statistics.events.StatisticsEventPurchase

class HelperEditorStatistics internal constructor(private val helper: HelperEditor) {

    /**
     * The flags are checked in the order 2D, 3D, VR. When none is set the mode is null, and that
     * null is passed on to every event that uses it.
     */
    private val mode: StatisticsEventEditor.Mode?
        get() {
            return if(helper.isEditor2D) StatisticsEventEditor.Mode._2D else if(helper.isEditor3D) StatisticsEventEditor.Mode._3D else if(helper.isEditor3DVR) StatisticsEventEditor.Mode.VR else null
        }

    fun editorOpened() = StatisticsEventEditor.editor(mode, helper.isReadOnly)
    fun editorClosed() = StatisticsEventEditor.editorClosed(mode, helper.isReadOnly)

    fun editorAction(action: StatisticsEventEditor.Action) = StatisticsEventEditor.editorAction(mode, action)
    fun editorModeVR() = StatisticsEventEditor.editorMode(mode, StatisticsEventEditor.Mode.VR)
    fun editorMode(mode3D: Boolean) = StatisticsEventEditor.editorMode(mode, if(mode3D) StatisticsEventEditor.Mode._3D else StatisticsEventEditor.Mode._2D)

    fun editorFloors() = StatisticsEventEditor.editorFloors(mode)
    fun editorFloorsChanged(action: StatisticsEventEditor.FloorAction) = StatisticsEventEditor.editorFloorsChanged(mode, action)

    /**
     * A null item sends no event, and the expression evaluates to Unit. The three functions below
     * behave the same way.
     */
    fun editorItemEdit(item: Item?) = if(item != null) StatisticsEventEditor.editorItemEdit(mode, getItemType(item), getItemModelId(item)) else Unit
    fun editorItemEditAction(item: Item?, action: StatisticsEventEditor.ItemEditAction) = if(item != null) StatisticsEventEditor.editorItemEditAction(mode, getItemType(item), getItemModelId(item), action) else Unit
    fun editorItemAdd(item: Item?, source: StatisticsEventEditor.ItemAddSource) = if(item != null) StatisticsEventEditor.editorItemAdd(mode, getItemType(item), getItemModelId(item), source) else Unit
    fun editorItemRemove(item: Item?) = if(item != null) StatisticsEventEditor.editorItemRemove(mode, getItemType(item), getItemModelId(item)) else Unit

    /**
     * Materials are counted before the type-specific check, so a change that only touches
     * materials is still reported. The room and wall branches need the old and new items to be the
     * same type. Mixed types fall through to the generic comparison.
     */
    fun editorItemFinished(item: Item, itemOld: Item) {
        val media = editorItemChangedMaterials(item, item.materials, itemOld.materials)
        val changed = when {
            item is ItemRoom && itemOld is ItemRoom -> editorItemChangedRoom(item, itemOld, media)
            item is ItemWall && itemOld is ItemWall -> editorItemChangedWall(item, itemOld, media)
            else -> editorItemChangedItem(item, itemOld, media)
        }
        StatisticsEventEditor.editorItemEditFinished(mode, getItemType(item), getItemModelId(item), changed)
    }

    /**
     * Materials are paired by index. If the new array has 3 entries and the old one has 2, index 2
     * is compared with null and does not count. Old entries beyond the new array's length are
     * never looked at, and a null new array gives 0.
     */
    private fun editorItemChangedMaterials(item: Item, materials: Array<ItemMaterial>?, materialsOld: Array<ItemMaterial>?): Int {
        var count = 0
        materials?.forEachIndexed { index, material ->
            val changed = editorItemChangedMaterial(item, material, materialsOld?.getOrNull(index))
            if(changed) count ++
        }
        return count
    }

    private fun editorItemChangedMaterial(item: Item, material: ItemMaterial?, materialOld: ItemMaterial?): Boolean {
        // Equal materials, or a material missing on either side, send nothing and are not counted.
        if(material == materialOld) return false
        if(material == null || materialOld == null) return false
        // Both texture names are sent only when they differ. Otherwise both are sent as null, so a
        // name appears only for a real texture swap.
        val materialChanged = material.texture?.name != materialOld.texture?.name
        StatisticsEventEditor.editorItemChangedMaterial(
                mode, getItemType(item), getItemModelId(item),
                material.color != materialOld.color,
                if(materialChanged) materialOld.texture?.name else null,
                if(materialChanged) material.texture?.name else null,
                material.texture?.rotate != materialOld.texture?.rotate,
                material.texture?.scale != materialOld.texture?.scale
        )
        return true
    }

    private fun editorItemChangedRoom(item: ItemRoom, itemOld: ItemRoom, materials: Int): Boolean {
        // The fixed order of this array is read by index below: 0 height, 1 wall thickness, 2
        // type, 3 title, 4 ceiling hidden, 5 floor hidden.
        val changed = arrayOf(
                item.height != itemOld.height,
                item.wallsThicknessRaw != itemOld.wallsThicknessRaw,
                item.type != itemOld.type,
                item.title != itemOld.title,
                item.ceilingHidden != itemOld.ceilingHidden,
                item.floorHidden != itemOld.floorHidden
        )
        // firstOrNull { it } is true only if some flag is set, so no event is sent when nothing at
        // all changed.
        if(materials <= 0 && changed.firstOrNull { it } != true) return false
        // The room type is sent as new then old, and only when it changed. Otherwise both are
        // null.
        StatisticsEventEditor.editorItemChangedRoom(
                mode, materials,
                changed[0], changed[1],
                if(changed[2]) item.type else null, if(changed[2]) itemOld.type else null,
                changed[3], changed[4], changed[5]
        )
        return true
    }
    private fun editorItemChangedWall(item: ItemWall, itemOld: ItemWall, materials: Int): Boolean {
        val lengthChanged = item.length != itemOld.length
        val thicknessChanged = item.thickness != itemOld.thickness
        // A wall reports only when its length, its thickness or at least one material changed.
        if(materials <= 0 && !thicknessChanged && !lengthChanged) return false
        StatisticsEventEditor.editorItemChangedWall(mode, materials, thicknessChanged, lengthChanged)
        return true
    }
    private fun editorItemChangedItem(item: Item, itemOld: Item, materials: Int): Boolean {
        val layout = item.getLayout(ItemLayout())
        val layoutOld = itemOld.getLayout(ItemLayout())
        // These two buffers serve the position comparison first and are then reused for scale. The
        // position result is settled before getScale runs, so the steps must stay in this order.
        val vector = Vector3()
        val vectorOld = Vector3()
        val locationChanged = when {
            // points compare the point itself instead of the layout position
            item is ItemPoint && itemOld is ItemPoint -> item.point != itemOld.point
            else -> layout.getPosition(vector) != layoutOld.getPosition(vectorOld)
        }
        val scaleChanged = layout.getScale(vector) != layoutOld.getScale(vectorOld)
        // An unchanged location and scale with no material changes returns false without sending
        // anything.
        if(!locationChanged && !scaleChanged && materials <= 0) return false
        StatisticsEventEditor.editorItemChanged(mode, getItemType(item), getItemModelId(item), materials, scaleChanged, locationChanged)
        return true
    }

    fun purchaseRequiredLockedItem() {
        StatisticsEventPurchase.purchase(StatisticsEventPurchase.Source.locked_edit, null)
    }

    fun projectDownload(success: Boolean?) = StatisticsEventProjects.projectsProjectAction(
                StatisticsEventProjects.ProjectAction.download,
        when(success) {
            true -> StatisticsEvent.Factory.FormState.success
            false -> StatisticsEvent.Factory.FormState.error
            else -> null
        }
    )

    fun editorCatalog() = StatisticsEventEditor.editorCatalog(mode)
    /**
     * A parentId of 0 marks a top-level category. Any other value marks a subcategory.
     */
    fun editorCatalogCategory(category: CatalogCategory) = StatisticsEventEditor.editorCatalogCategory(mode, category.id, if (category.parentId == 0L) StatisticsEventEditor.CatalogCategoryType.category else StatisticsEventEditor.CatalogCategoryType.subcategory)
    fun editorCatalogSearch(query: String, total: Int) {
        // Queries of two or fewer characters after trimming are dropped. For example, " ab " trims
        // to 2 characters and is skipped, while "abc" is sent. The untrimmed query is what gets
        // sent.
        if(query.trim().length  <= 2) return
        StatisticsEventEditor.editorCatalogSearch(mode, query, total)
    }

    /**
     * Only ItemNs items have a model id. Every other item reports null.
     */
    private fun getItemModelId(item: Item) = (item as? ItemNs)?.modelId
    private fun getItemType(item: Item): StatisticsEventEditor.ItemType {
         // The first matching branch wins, so the order matters for any of these types that
         // extends another. Unlisted types map to other.
         return when (item) {
            is ItemRoom -> StatisticsEventEditor.ItemType.room
            is ItemGround -> StatisticsEventEditor.ItemType.ground
            is ItemRuler -> StatisticsEventEditor.ItemType.ruler
            is ItemWall -> StatisticsEventEditor.ItemType.wall
            is ItemPr -> StatisticsEventEditor.ItemType.pr
            is ItemDoor -> StatisticsEventEditor.ItemType.door
            is ItemWindow -> StatisticsEventEditor.ItemType.window
            is ItemPoint -> StatisticsEventEditor.ItemType.point
            else -> StatisticsEventEditor.ItemType.other
        }
    }

    /**
     * This stores the enum name, or null when the mode is unknown, under KEY_MODE so that getMode
     * can read it back with valueOf.
     */
    fun setMode(bundle: Bundle) = bundle.putString(KEY_MODE, mode?.name)

    companion object {
        private const val KEY_MODE = "mode"

        private fun getMode(fragment: Fragment) = getMode(fragment.arguments)
        // Null arguments or a missing key give a null mode. A stored string that is not a Mode
        // name makes valueOf throw.
        private fun getMode(arguments: Bundle?) = arguments?.getString(KEY_MODE, null)?.let{ StatisticsEventEditor.Mode.valueOf(it) }

        fun editorSettingsOpened(fragment: Fragment) = StatisticsEventEditor.editorSettings(getMode(fragment))
        fun editorSettingsClosed(fragment: Fragment) = StatisticsEventEditor.editorSettingsClosed(getMode(fragment))
        fun editorSettingsChanged(fragment: Fragment, setting: StatisticsEventEditor.Setting) = StatisticsEventEditor.editorSettingsChanged(getMode(fragment), setting)
        // Leaving VR is reported as a switch from VR to the mode stored in the activity's intent
        // extras, which is null when no extras are present.
        fun editorModeVRExit(activity: Activity) = StatisticsEventEditor.editorMode(StatisticsEventEditor.Mode.VR, getMode(activity.intent?.extras))
    }
}
