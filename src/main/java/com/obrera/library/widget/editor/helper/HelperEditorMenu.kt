/*
 * Builds and configures the editor's action bar menu each time the host asks for it. setup
 * inflates the menu resource and then runs its steps in a fixed order: general actions,
 * selected-item actions, screen-size overflow rules, icon tinting, wishlist, separators, the 2D/3D
 * switch and finally read-only filtering. Later steps read state that earlier ones left on the
 * menu items. Overflow placement depends on the enabled flags, icon tinting skips hidden items,
 * and read-only filtering overrides everything before it. The editor helper is held weakly, and
 * untinted vector icons are cached per resource id until dispose.
 */
package com.obrera.library.widget.editor.helper

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.SparseArray
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.CompoundButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.obrera.library.R
import com.obrera.library.model.Project
import com.obrera.library.model.item.Item
import com.obrera.library.model.item.ItemDoor
import com.obrera.library.model.item.ItemGround
import com.obrera.library.model.item.ItemNs
import com.obrera.library.model.item.ItemOpenClose
import com.obrera.library.model.item.ItemPoint
import com.obrera.library.model.item.ItemProject
import com.obrera.library.model.item.ItemRoom
import com.obrera.library.model.item.ItemRuler
import com.obrera.library.model.item.ItemWall
import com.obrera.library.model.item.ItemWindow
import com.obrera.library.services.utility.AndroidApplication
import com.obrera.library.widget.editor.EditorDimensionSwitchView
import com.obrera.library.widget.editor.projectresources.history.ProjectHistory
import java.lang.ref.WeakReference

/**
 * Stateless apart from the disposed flag, the last item-menu result and the icon cache, so setup
 * can be called again on each menu rebuild.
 */
class HelperEditorMenu(helper: HelperEditor) {

    companion object {
        /**
         * Menu ids that stay visible in read-only mode; setupReadOnly hides every other id in the
         * icon table.
         */
        private val READ_ONLY = intArrayOf(
            R.id.action_snapshot,
            R.id.action_floors,
            R.id.action_share,
            R.id.action_view_mode_cardboard,
            R.id.action_clone_project
        )

        /**
         * Both separators get an ImageView action view in setupSeparators, tinted by the disabled
         * state.
         */
        private val SEPARATORS = intArrayOf(R.id.separator_0, R.id.separator_1)
    }

    /**
     * Once set by dispose, setup returns at once, so the cleared cache is never refilled.
     */
    private var disposed = false
    /**
     * Holds the result of setupForItem from the last setup, which is true exactly when the editor
     * had a selected item.
     */
    var isItemMenuVisible = false
        private set
    /**
     * A weak reference, so this menu helper does not keep HelperEditor alive; setup and the
     * mode-switch listener both tolerate it being cleared.
     */
    private val helper: WeakReference<HelperEditor> = WeakReference(helper)
    /**
     * Keyed by drawable resource id and storing untinted drawables; getMenuIcon applies the tint
     * on each call.
     */
    private val cache = SparseArray<Drawable>()

    fun setup(
        context: Context, inflater: MenuInflater, menu: Menu, loggedIn: Boolean, item: ItemProject?,
        model: Project?, history: ProjectHistory?, isLoading: Boolean, isStopping: Boolean, isCardboardEnabled: Boolean,
    ) {
        val helperEditor = helper.get()
        // Nothing is inflated when disposed or when the editor is gone, so the menu stays empty.
        if (disposed || helperEditor == null) {
            return
        }
        var disabled = false
        // While loading or stopping, later steps grey out, disable or hide actions instead of
        // offering them.
        if (isLoading || isStopping) {
            disabled = true
        }
        val icons = getIcons(item)
        val colorDisabled = ContextCompat.getColor(context, R.color.toolbar_disabled)
        val colorEnabled = ContextCompat.getColor(context, R.color.toolbar)
        // Inflation must come before every findItem call; results are used without null checks, so
        // the resource must contain each id looked up here.
        inflater.inflate(R.menu.actionbar_editor, menu)
        setupGeneralItems(menu, loggedIn, disabled, model, history, helperEditor.isEditor3D)
        val selectedItem = helperEditor.editor?.selectedItem
        // Item actions appear only with a selection. Paint is editable only while the properties
        // popup is hidden, and open/close is offered only in 3D for doors and open-close items.
        isItemMenuVisible =
            setupForItem(menu, selectedItem, selectedItem != null, helperEditor.builtInDataManager.hasInfo(selectedItem), helperEditor.isItemPropertiesPopupVisible.not(), helperEditor.isEditor3D && isItemCloseEnabled(selectedItem), helperEditor.getCanClone(selectedItem))
        // The returned flag decides below whether the 2D/3D switch may sit on the bar; the screen
        // value is compared against 800 and 640.
        val modeSwitchAsAction = setupForScreenSizes(context, menu, disabled, colorDisabled, isItemMenuVisible, com.obrera.library.services.utility.System.getScreenSizeDpMax(context))
        // Runs after the visibility decisions, so hidden items get no icon and each item's enabled
        // flag picks its tint.
        setupIcons(context, menu, disabled, icons, colorEnabled, colorDisabled)
        setupIconWishList(menu, !disabled && helperEditor.configuration.enableWishlistDialog())
        setupSeparators(context, menu, disabled || isLoading)
        setupIconViewMode(context, menu, disabled, isCardboardEnabled, helperEditor.isEditor3D, modeSwitchAsAction, helperEditor.isModeSwitchRequested)
        // Runs last so read-only hiding wins over every visibility set above.
        setupReadOnly(menu, icons, helperEditor.isReadOnly)
        // Save-to-file ends up hidden whatever the earlier steps decided.
        val itemDownload = menu.findItem(R.id.action_save_to_file)
        itemDownload.setVisible(false)
    }

    fun dispose() {
        // Idempotent; a second call does nothing.
        if (!disposed) {
            cache.clear()
            disposed = true
        }
    }

    // Pairs of menu item id and icon drawable id
    private fun getIcons(itemProject: ItemProject?): IntArray {
        // The floor icon follows activeFloorNumber. Null gives none, zero or negative gives
        // floor_1, 1 gives floor_2, and 2 or more gives floor_3, so floor 5 shows icon_floor_3.
        var floorIcon: Int
        if (itemProject == null) {
            floorIcon = R.drawable.icon_floor_none
        } else if (itemProject.activeFloorNumber > 0) {
            floorIcon = if (itemProject.activeFloorNumber == 1) {
                R.drawable.icon_floor_2
            } else {
                R.drawable.icon_floor_3
            }
        } else {
            floorIcon = R.drawable.icon_floor_1
        }
        // Even indices hold menu ids and odd indices hold their drawables, 20 pairs in all;
        // setupIcons and setupReadOnly step by 2, so the array length must stay even.
        return intArrayOf(R.id.action_undo,
            R.drawable.icon_undo,
            R.id.action_redo,
            R.drawable.icon_redo,
            R.id.action_snapshot,
            R.drawable.icon_photo,
            R.id.action_floors,
            floorIcon,
            R.id.action_settings,
            R.drawable.icon_settings,
            R.id.action_share,
            R.drawable.icon_share,
            R.id.action_add_ruler,
            R.drawable.icon_ruler,
            R.id.action_item_info,
            R.drawable.icon_info,
            R.id.action_item_paint,
            R.drawable.icon_paint,
            R.id.action_item_open_close,
            R.drawable.icon_open_close,
            R.id.action_item_clone,
            R.drawable.icon_clone,
            R.id.action_item_flip_vertical,
            R.drawable.icon_flip_vertical,
            R.id.action_item_flip_horizontal,
            R.drawable.icon_flip_horizontal,
            R.id.action_item_split_wall,
            R.drawable.icon_line_split,
            R.id.action_item_show,
            R.drawable.icon_show,
            R.id.action_item_hide,
            R.drawable.icon_hide,
            R.id.action_item_delete,
            R.drawable.icon_trash,
            R.id.action_view_mode_cardboard,
            R.drawable.icon_cardboard,
            R.id.action_save_to_file,
            R.drawable.icon_download,
            R.id.action_clone_project,
            R.drawable.icon_clone)
    }

    private fun setupGeneralItems(menu: Menu, hasLogin: Boolean, disabled: Boolean, project: Project?, projectHistory: ProjectHistory?, isEditor3D: Boolean) {
        val itemUndo = menu.findItem(R.id.action_undo)
        // Undo needs a history with a back step; redo below mirrors it with a forward step.
        itemUndo.setEnabled(!disabled && projectHistory != null && projectHistory.hasBack)
        val itemRedo = menu.findItem(R.id.action_redo)
        itemRedo.setEnabled(!disabled && projectHistory != null && projectHistory.hasForward)
        val itemShare = menu.findItem(R.id.action_share)
        // Share ignores the disabled state: it is enabled when logged out, or when the project
        // exists and has a uid.
        itemShare.setEnabled(!hasLogin || (project != null && (project.uid != null)))
        val itemRuler = menu.findItem(R.id.action_add_ruler).setEnabled(!disabled)
        // The ruler is enabled unless disabled, but only shown in the 2D editor.
        itemRuler.setVisible(!isEditor3D)
    }

    // Returns whether the view mode switch can be shown as an action
    private fun setupForScreenSizes(context: Context, menu: Menu, disabled: Boolean, colorDisabled: Int, isItemMenuVisible: Boolean, screenSize: Int): Boolean {
        // Stays true unless a narrow screen with an item menu needs the space.
        var modeSwitchAsAction = true
        val itemMenu = menu.findItem(R.id.action_menu)
        itemMenu.setVisible(false)
        // Below 800, the listed actions leave the bar. Below 640 with an item selected,
        // separator_1 is hidden too and the mode switch must go to the overflow.
        if (screenSize < 800) {
            val arrayOf = intArrayOf(R.id.action_undo,
                R.id.action_redo,
                R.id.action_settings,
                R.id.action_save_to_file,
                R.id.action_share,
                R.id.action_add_ruler)

            if (screenSize < 640 && isItemMenuVisible) {
                val itemSeparator1 = menu.findItem(R.id.separator_1)
                itemSeparator1.setVisible(false)
                modeSwitchAsAction = false
            }

            val itemSeparator0 = menu.findItem(R.id.separator_0)
            itemSeparator0.setVisible(false)
            // While disabled, the otherwise hidden action_menu item is shown with an
            // overflow-style ImageView whose own drawable is tinted with the disabled colour.
            if (disabled) {
                val itemM = menu.findItem(R.id.action_menu)
                val viewOverflow = ImageView(context, null, AndroidApplication.getResourceId(context, "actionOverflowButtonStyle", "attr")).apply {
                    setImageDrawable(com.obrera.library.widget.drawable.Drawable.tint(drawable, colorDisabled))
                }
                itemM.setActionView(viewOverflow).setVisible(true)
            }
            var itemIndex = 0
            val itemCount = arrayOf.size
            while (itemIndex < itemCount) {
                val action = arrayOf[itemIndex]
                val item = menu.findItem(action)
                // An action is kept, in the overflow, only if it is enabled and the menu is not
                // disabled; otherwise it is hidden. For example, undo with an empty history
                // disappears rather than showing greyed out.
                if (item.isEnabled && !disabled) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
                } else {
                    item.isVisible = false
                }
                itemIndex++
            }
        }
        return modeSwitchAsAction
    }

    private fun setupSeparators(context: Context, menu: Menu, disabled: Boolean) {
        // The same divider choice applies to both separators; setup passes disabled || isLoading.
        val icon = if (disabled) {
            R.drawable.divider_editor_menu_disabled
        } else {
            R.drawable.divider_editor_menu
        }
        for (separator in SEPARATORS) {
            val itemSeparator = menu.findItem(separator)
            val view = ImageView(context)
            view.setImageResource(icon)
            itemSeparator.setActionView(view)
        }
    }

    private fun setupIcons(context: Context, menu: Menu, disabled: Boolean, icons: IntArray, color: Int, colorDisabled: Int) {
        // Walks the even indices of the id/drawable pairs; for the 40-entry table the index runs
        // 0, 2, … 38 and stops once it equals the last index.
        val progression = 0 until icons.count() step 2
        var index = progression.first
        val count = progression.last
        val progressionStep = progression.step
        if (index <= count) {
            while (true) {
                // Ids missing from the menu and items hidden by earlier steps are skipped.
                val item = menu.findItem(icons[index])?.takeIf { it.isVisible }
                if (item != null) {
                    if (disabled) {
                        item.isEnabled = false
                    }
                    // Only an enabled item in an enabled menu gets the normal colour; everything
                    // else is tinted with the disabled colour.
                    item.icon = getMenuIcon(context, icons[index + 1], if (!disabled && item.isEnabled) color else colorDisabled)
                }
                if (index == count) break
                index += progressionStep
            }
        }
    }

    private fun setupIconWishList(menu: Menu, isVisible: Boolean) {
        // Enabled and visible together, and never on the bar itself.
        menu.findItem(R.id.action_wishlist_items)
            .setEnabled(isVisible)
            .setVisible(isVisible)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    private fun setupIconViewMode(context: Context, menu: Menu, disabled: Boolean, isCardboardEnabled: Boolean, isEditor3D: Boolean, modeSwitchAsAction: Boolean, requestedModeSwitch: Boolean) {
        val itemMode = menu.findItem(R.id.action_view_mode)
        var showAsAction = MenuItem.SHOW_AS_ACTION_NEVER

        // The switch is checked in 3D or while a switch is pending. Its listener removes itself on
        // the first change, so one menu build triggers at most one changeMode(false).
        if (modeSwitchAsAction) {
            showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS

            val view = EditorDimensionSwitchView(context, !disabled)
            view.isChecked = isEditor3D || requestedModeSwitch
            if (!disabled) {
                view.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { button, _ ->
                    button.setOnCheckedChangeListener(null)
                    helper.get()?.changeMode(false)
                })
            }
            itemMode.setActionView(view)
            itemMode.setTitle(if (isEditor3D) R.string.view_2d else R.string.view_3d)
        } else if (requestedModeSwitch || disabled) {
            itemMode.isVisible = false
            showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS
        } else {
            // Otherwise the mode switch stays as an overflow entry titled with the other mode.
            itemMode.setTitle(if (isEditor3D) R.string.view_2d else R.string.view_3d).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            itemMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        val itemVRMode = menu.findItem(R.id.action_view_mode_cardboard)
        // Cardboard is enabled unless disabled, and is moved to the overflow only when the mode
        // item went there.
        if (isCardboardEnabled) {
            itemVRMode.isEnabled = !disabled
            if (showAsAction == MenuItem.SHOW_AS_ACTION_NEVER) {
                itemVRMode.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            }
        } else {
            itemVRMode.isVisible = false
            itemVRMode.setEnabled(disabled)
        }
    }

    // In read-only mode hides every icon item that is not listed in READ_ONLY
    private fun setupReadOnly(menu: Menu, icons: IntArray, isReadOnly: Boolean) {

        // Each id in the pair table that is not in READ_ONLY is hidden; the loop returns after the
        // last pair.
        if (isReadOnly) {
            val progression = 0 until icons.count() step 2
            var index = progression.first
            val count = progression.last
            val progressionStep = progression.step
            if (index <= count) {
                do {
                    val iconType: Int = icons[index]
                    val readOnlyAction = READ_ONLY.firstOrNull { action -> action == iconType }
                    if (readOnlyAction == null) {
                        val item = menu.findItem(iconType)
                        item.isVisible = false
                    }
                    if (index == count) {
                        return
                    }
                    index += progressionStep
                } while (true)
            }
        } else {
            // Outside read-only mode, cloning the whole project is not offered.
            val itemClone = menu.findItem(R.id.action_clone_project)
            itemClone.isVisible = false
        }
    }

    private fun setupForItem(menu: Menu, abstractItem: Item?, isVisible: Boolean, hasInfo: Boolean, isEditable: Boolean, closeEnabled: Boolean, cloneEnabled: Boolean): Boolean {

        val flipEnabled = isVisible && isItemFlipEnabled(abstractItem)
        val hideEnabled = isVisible && isItemHideEnabled(abstractItem)
        // Visibility is first set from the selection and then replaced by hasInfo, so the final
        // info visibility follows hasInfo alone.
        val itemInfo = menu.findItem(R.id.action_item_info).setVisible(isVisible)
        itemInfo.isVisible = hasInfo
        val itemPaint = menu.findItem(R.id.action_item_paint).setVisible(isVisible)
        // Paint is shown with a selection but only enabled while the properties popup is hidden.
        itemPaint.isEnabled = isEditable
        val itemOpenClose = menu.findItem(R.id.action_item_open_close)
        itemOpenClose.isVisible = isVisible && closeEnabled
        val itemClone = menu.findItem(R.id.action_item_clone)
        itemClone.isVisible = isVisible && cloneEnabled
        val itemDelete = menu.findItem(R.id.action_item_delete)
        itemDelete.isVisible = isVisible && isItemDeleteEnabled(abstractItem)
        val itemFlipVert = menu.findItem(R.id.action_item_flip_vertical)
        itemFlipVert.isVisible = flipEnabled
        val itemFlipHoriz = menu.findItem(R.id.action_item_flip_horizontal)
        itemFlipHoriz.isVisible = flipEnabled
        val itemSplitWall = menu.findItem(R.id.action_item_split_wall)
        // Not gated by isVisible; isItemSplitWallEnabled already yields false for a null item.
        itemSplitWall.isVisible = isItemSplitWallEnabled(abstractItem)
        val itemShow = menu.findItem(R.id.action_item_show)
        // The cast runs only when hideEnabled is true, which implies ItemWall, because &&
        // short-circuits; show and hide are mutually exclusive by the wall's hidden flag.
        itemShow.isVisible = hideEnabled && (abstractItem as ItemWall).hidden
        val itemHide = menu.findItem(R.id.action_item_hide)
        itemHide.isVisible = hideEnabled && (!(abstractItem as ItemWall).hidden)
        val itemSeparator = menu.findItem(R.id.separator_1)
        // Follows the selection here, though setupForScreenSizes may hide it again on narrow
        // screens.
        itemSeparator.isVisible = isVisible
        return isVisible
    }

    private fun isItemFlipEnabled(abstractItem: Item?): Boolean {
        val itemNs = abstractItem is ItemNs
        // Any ItemNs can flip except a window that is not a door; an ItemDoor passes even if it is
        // also an ItemWindow.
        return itemNs && !(abstractItem is ItemWindow && abstractItem !is ItemDoor)
    }

    /**
     * Only non-ruler walls whose parent is a room can be hidden or shown.
     */
    private fun isItemHideEnabled(abstractItem: Item?) =
        abstractItem is ItemWall &&
                (abstractItem !is ItemRuler) &&
                abstractItem.parentItem is ItemRoom

    /**
     * Splitting applies to non-ruler walls whose parent is the ground, not to room walls.
     */
    private fun isItemSplitWallEnabled(abstractItem: Item?) =
        (abstractItem is ItemWall &&
                (abstractItem !is ItemRuler) &&
                abstractItem.parentItem is ItemGround)

    /**
     * Non-ruler walls and points are never deletable; rulers and other items are, and null yields
     * true but is gated by isVisible.
     */
    private fun isItemDeleteEnabled(abstractItem: Item?) =
        !((abstractItem is ItemWall) && abstractItem !is ItemRuler) &&
                abstractItem !is ItemPoint

    /**
     * Open/close applies to doors and open-close items; setup also requires 3D.
     */
    private fun isItemCloseEnabled(abstractItem: Item?) =
        (abstractItem is ItemDoor) || (abstractItem is ItemOpenClose)

    private fun getMenuIcon(context: Context, icon: Int, color: Int): Drawable? {
        // The vector is loaded once per resource id and reused; only the tint call runs each time.
        var drawable: Drawable? = cache[icon]
        if (drawable == null) {
            drawable = com.obrera.library.widget.drawable.Drawable.vector(context, icon, null)
            cache.append(icon, drawable)
        }
        return com.obrera.library.widget.drawable.Drawable.tint(drawable, color)
    }
}
