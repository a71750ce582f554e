/*
 * Builds editor analytics events. Each public method passes a fixed event name and the current
 * editor mode to the private track helper, often with a lambda that writes its own fields into a
 * mutable map. The helper hands a receiver lambda to the one-argument track. That lambda puts
 * "mode" into the map first and then runs the caller's fields. Enum arguments are stored by their
 * name strings, so the enums below fix the allowed values of those fields.
 */
package com.obrera.library.model.manager.statistics.events

object StatisticsEventEditor : StatisticsEvent.Factory() {

	/**
	 * Kotlin identifiers cannot start with a digit, so the recorded mode strings keep the
	 * underscore, for example "_2D" and "_3D".
	 */
	enum class Mode { _2D, _3D, VR }
	enum class Action { undo, redo, share, save_to_file, snapshot }
	enum class Setting { project_title, project_background, metric_unit, grid, toggle_target_lines, toggle_objects, toggle_measurements, joystick, snapping, lock_walls, move_walls_one_direction, camera_on_ground, other }
	enum class FloorAction { create, rename, duplicate, remove, active, ordering }
	enum class ItemType { ground, room, pr, window, door, wall, ruler, point, other }
	enum class ItemAddSource { catalog_click, catalog_drag, catalog_search_click, catalog_search_drag, duplicate, item_info }
	enum class ItemEditAction { toggle_show, wall_split, toggle_flip, toggle_closed }
	enum class CatalogCategoryType { category, subcategory }

	//
	// Editor
	//

	fun editor(mode: Mode?, readOnly: Boolean) {
		track("editor", mode) { data ->
			data["read_only"] = readOnly
		}
	}

	fun editorClosed(mode: Mode?, readOnly: Boolean) {
		track("editor_closed", mode) { data ->
			data["read_only"] = readOnly
			// Every close event carries the same literal "closed" under "action", next to the
			// read-only flag.
			data["action"] = "closed"
		}
	}

	//
	// Settings
	//

	fun editorSettings(mode: Mode?) {
		track("editor_settings", mode)
	}

	fun editorSettingsChanged(mode: Mode?, setting: Setting) {
		track("editor_setting_changed", mode) { data ->
			data["setting"] = setting.name
		}
	}

	fun editorSettingsClosed(mode: Mode?) {
		track("editor_settings_closed", mode)
	}

	fun editorAction(mode: Mode?, action: Action) {
		track("editor_action", mode) { data ->
			data["action"] = action.name
		}
	}

	fun editorMode(mode: Mode?, modeNew: Mode?) {
		track("editor_mode", mode) { data ->
			data["mode_new"] = modeNew?.name
		}
	}

	//
	// Floors
	//

	fun editorFloors(mode: Mode?) {
		track("editor_floors", mode)
	}

	fun editorFloorsChanged(mode: Mode?, action: FloorAction) {
		track("editor_floors_changed", mode) { data ->
			data["action"] = action.name
		}
	}

	//
	// Items
	//

	fun editorItemEdit(mode: Mode?, type: ItemType, item: String?) {
		track("editor_item_edit", mode) { data ->
			data["type"] = type.name
			// The nullable item identifier is stored unchanged, so the map can hold a null "item"
			// value.
			data["item"] = item
		}
	}

	fun editorItemEditFinished(mode: Mode?, type: ItemType, item: String?, changed: Boolean) {
		track("editor_item_edit_finished", mode) { data ->
			data["type"] = type.name
			data["item"] = item
			data["changed"] = changed
		}
	}

	fun editorItemEditAction(mode: Mode?, type: ItemType, item: String?, action: ItemEditAction) {
		track("editor_item_edit_action", mode) { data ->
			data["type"] = type.name
			data["item"] = item
			data["action"] = action.name
		}
	}

	fun editorItemChanged(mode: Mode?, type: ItemType, item: String?, materials: Int, size: Boolean, position: Boolean) {
		track("editor_item_changed", mode) { data ->
			data["type"] = type.name
			data["item"] = item
			data["materials"] = materials
			data["size"] = size
			data["position"] = position
		}
	}

	fun editorItemChangedMaterial(mode: Mode?, type: ItemType, item: String?, color: Boolean, textureOld: String?, textureNew: String?, textureRotation: Boolean, textureScale: Boolean) {
		track("editor_item_changed_material", mode) { data ->
			data["type"] = type.name
			data["item"] = item
			data["color"] = color
			// Both texture identifiers go into one "old:new" string, and a null side turns into
			// the text "null". For example, a null old texture and a new texture "t1" give
			// "null:t1".
			data["texture"] = "$textureOld:$textureNew"
			data["texture_rotation"] = textureRotation
			data["texture_scale"] = textureScale
		}
	}

	fun editorItemChangedRoom(mode: Mode?, materials: Int, wallsHeight: Boolean, wallsThickness: Boolean, roomTypeNew: Int?, roomTypeOld: Int?, roomTitle: Boolean, roomCeiling: Boolean, roomFlooring: Boolean) {
		track("editor_item_changed_room", mode) { data ->
			data["materials"] = materials
			data["walls_height"] = wallsHeight
			data["walls_thickness"] = wallsThickness
			// Unlike the texture field above, this pair is ordered new then old. For example, new
			// type 3 with no old type gives "3:null".
			data["room_type"] = "$roomTypeNew:$roomTypeOld"
			data["room_title"] = roomTitle
			data["room_ceiling"] = roomCeiling
			data["room_flooring"] = roomFlooring
		}
	}

	fun editorItemChangedWall(mode: Mode?, materials: Int, thickness: Boolean, length: Boolean) {
		track("editor_item_changed_wall", mode) { data ->
			data["materials"] = materials
			data["thickness"] = thickness
			data["length"] = length
		}
	}

	fun editorItemAdd(mode: Mode?, type: ItemType, item: String?, source: ItemAddSource) {
		track("editor_item_add", mode) { data ->
			data["type"] = type.name
			data["item"] = item
			data["source"] = source.name
		}
	}

	fun editorItemRemove(mode: Mode?, type: ItemType, item: String?) {
		track("editor_item_remove", mode) { data ->
			data["type"] = type.name
			data["item"] = item
		}
	}

	//
	// Catalog
	//

	fun editorCatalog(mode: Mode?) {
		track("editor_catalog", mode)
	}

	fun editorCatalogCategory(mode: Mode?, category: Long, type: CatalogCategoryType) {
		track("editor_catalog_category", mode) { data ->
			data["category"] = category.toString()
			data["category_type"] = type.name
		}
	}

	fun editorCatalogSearch(mode: Mode?, search: String, total: Int) {
		track("editor_catalog_search", mode) { data ->
			data["search"] = search
			data["total"] = total
		}
	}

	/**
	 * Parameters defaults to null, so events such as editor_settings carry only the "mode" key.
	 */
	private fun track(name: String, mode: Mode?, parameters: ((MutableMap<String, Any?>) -> Unit)? = null) {
		// The map arrives as the lambda receiver and is named data, so it matches the callers'
		// lambda parameter.
		track(name) { val data = this
			data["mode"] = mode?.name
			// The caller's fields are written after "mode", so a caller that put its own "mode"
			// key would replace it. None of the methods above do this.
			parameters?.invoke(data)
		}
	}
}
