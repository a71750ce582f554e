/*
 * Builds display titles for items. A title comes from a string resource chosen by item type, or is
 * "#" plus modelId for ItemNs. getTitleWithIds adds the items' uids in small HTML.
 */
package com.obrera.library.model.item

import android.content.Context

import com.obrera.library.R
import com.obrera.library.services.utility.StringUtils

object ItemUtilities {
    fun getTitle(context: Context?, item: Item?) : String? {
        // A null item falls through to R.string.unknown.
        if (context == null) {return "?"}
        if (item is ItemNs) {return "#" + item.modelId}
        // ItemRoom and ItemRuler are tested only inside their ItemGround and ItemWall branches.
        val id = when (item) {
            is ItemGround ->  if (item is ItemRoom) R.string.room else R.string.path_or_lawn
            is ItemWall -> if (item is ItemRuler) R.string.ruler else R.string.wall
            is ItemPr -> R.string.box
            is ItemPoint -> R.string.point
            else -> R.string.unknown
        }
        val title: String? = context.getString(id)
        if (title != null) {return title}
        return "?"
    }

    fun getTitleWithIds(context: Context, vararg items: Item) : CharSequence? {
        when(items.size) {
            0 -> return null
            else -> {
                val title = getTitle(context, items[0])
                // Items with a null uid are skipped, and only the first item gives the title;
                // title T with uids 3 and 7 gives "T <small>(3, 7)</small>".
                val ids = items.mapNotNull { it.getUid() }.joinToString(", ")
                return StringUtils.fromHtml(String.format("%1\$s <small>(%2\$s)</small>", title, ids))
            }
        }
    }
}
