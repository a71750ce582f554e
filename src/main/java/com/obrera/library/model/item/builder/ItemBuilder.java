/*
 * Turns item URIs into model items. createItemUri and getItemId map a catalog id to and from a p5d
 * URI, and createItemFromUri dispatches on the URI host. Hosts ground and room go to
 * BuiltInDataManager, and pr builds a box with seven default materials. Any other host is looked
 * up as a catalog model, and its class name picks the Item subclass. Failed catalog or 2D model
 * lookups are logged through LogRecordManager and yield null.
 */
package com.obrera.library.model.item.builder;

import android.net.Uri;

import com.obrera.library.model.LogRecord;
import com.obrera.library.model.Texture;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemDoor;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemLight;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemOpenClose;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.model.item.ProviderUid;
import com.obrera.library.model.item.catalog.CatalogItem;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.LogRecordManager;
import com.obrera.library.model.manager.TextureManager;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ItemBuilder {

	/**
	 * Texture key given to all seven faces of a new ItemPr.
	 */
	private static final String DEFAULT_MATERIAL_PR = "wood_1";

	@Inject protected BuiltInDataManager builtInDataManager;
	@Inject protected LogRecordManager logRecordManager;

	public static Uri createItemUri(CatalogItem catalogItem) {
		return Uri.parse("p5d://" + catalogItem.id);
	}

	public static String getItemId(Uri uri) {
		if (!"p5d".equalsIgnoreCase(uri.getScheme())) {
			return null;
		}
		return uri.toString().substring("p5d://".length());
	}

	/**
	 * ground and room pass the uid provider itself along with the parent floor, while pr and model
	 * items get a fresh uid string from it.
	 */
	public Item createItemFromUri(Uri uri, ItemFloor parentItem, ProviderUid uid) {
		switch (uri.getHost()) {
			case "ground":
			case "room":
				return builtInDataManager.createItem(getItemId(uri), parentItem, uid);
			case "pr":
				return createPr(uid.createUid());
		}
		return createModel(uri.toString().substring("p5d://".length()), uid.createUid());
	}

	private ItemNs createModel(String catalogId, String itemUid) {
		CatalogItem catalogItem = builtInDataManager.getCatalogItem(catalogId);
		if (catalogItem == null) {
			// The log call is subscribed with no callbacks, and the caller gets null.
			logRecordManager.saveAndPost(new LogRecord("create_model_catalog", catalogId, new Exception("Item null: " + catalogId))).subscribe();
			return null;
		}
		Model2D model2D = builtInDataManager.getModel2D(catalogItem);
		if (model2D == null) {
			logRecordManager.saveAndPost(new LogRecord("create_model_2d", catalogId, new Exception("Model 2D null: " + catalogId))).subscribe();
			return null;
		}
		// A missing class name falls back to Ns, while an unrecognised name leaves item null and
		// returns null without logging.
		String className = builtInDataManager.getItemClassName(catalogItem);
		if (className == null) {
			className = "Ns";
		}
		ItemNs item = null;
		switch (className) {
			case "Ns":
				item = new ItemNs(itemUid, catalogId, model2D);
				break;
			case "Door":
				item = new ItemDoor(itemUid, catalogId, model2D);
				break;
			case "Window":
				item = new ItemWindow(itemUid, catalogId, model2D);
				break;
			case "OpenClose":
				item = new ItemOpenClose(itemUid, catalogId, model2D);
				break;
			case "Light":
				item = new ItemLight(itemUid, catalogId, model2D);
				break;
		}
		if (item == null) {
			return null;
		}
		// The layout is copied out, given the model's overTheFloor height as Z, and written back,
		// so the new item starts at that height.
		ItemLayout layout = item.getLayout(new ItemLayout());
		layout.setPositionZ(model2D.overTheFloor);
		item.setLayout(layout);
		return item;
	}

	private ItemPr createPr(String itemUid) {
		ItemPr pr = new ItemPr(itemUid);
		ItemMaterial[] materials = new ItemMaterial[7];
		Texture texture = TextureManager.getInstance().get(DEFAULT_MATERIAL_PR);
		// names and materials both have seven entries, so the loop pairs each face name with the
		// one shared Texture instance.
		String[] names = new String[] { "top", "bottom", "left", "right", "front", "back", "all" };
		for (int i = 0; i < materials.length; i++) {
			materials[i] = new ItemMaterial(names[i], texture);
		}
		pr.setMaterials(materials);
		return pr;
	}
}
