/*
 * Represents a primitive item, "box" by default, with a material array whose first entry is drawn
 * by a single DrawablePr. setMaterial replaces the slot with the matching name, or every slot when
 * the incoming name is "all". Each new slot is built from the incoming material and the slot's
 * existing name. setMaterials then pushes slot 0 to the drawable if one already exists.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablePr;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ItemPr extends Item {
	public static final String TYPE_BOX = "box";

	@Type
	public String type = TYPE_BOX;
	public int textureMapping = 100;
	private ItemMaterial[] materials = null;

	public ItemPr(ItemPr item, ProviderUid provider) {
		super(item, provider);
		setMaterials(ItemMaterial.clone(item.getMaterials()));
	}

	public ItemPr(String uid) {
		super(uid);
	}

	public void setMaterials(ItemMaterial[] materials) {
		this.materials = materials;

		DrawablesEditor drawablesEditor = getDrawables();
		// The drawable is only refreshed when it has already been created and there is a first
		// material, and list[0] is expected to be the DrawablePr that createDrawables builds.
		if (drawablesEditor != null && materials.length > 0) {
			((DrawablePr) drawablesEditor.list[0]).setMaterial(this.materials[0]);
		}
	}

	public void setMaterial(ItemMaterial itemMaterial) {
		if (materials == null) return;

		// "all" rewrites every slot, while any other name rewrites only the first slot with that
		// name; a name matching no slot changes nothing but still refreshes the drawable.
		if ("all".equals(itemMaterial.name)) {
			for (int i = 0; i < materials.length; i++) {
				materials[i] = new ItemMaterial(itemMaterial, materials[i].name);
			}

		} else {
			for (int i = 0; i < materials.length; i++) {
				if (materials[i].name.equals(itemMaterial.name)) {
					materials[i] = new ItemMaterial(itemMaterial, materials[i].name);
					break;
				}
			}
		}

		setMaterials(materials);
	}

	@Override
	public ItemMaterial[] getMaterials() {
		return materials;
	}

	@Override
	protected DrawablesEditor createDrawables() {
		if (materials == null || materials.length == 0) return null;

		return DrawablesEditor.create(new DrawableEditor[]{new DrawablePr(materials[0])});
	}

	@Override
	public Vector2 getSize(Vector2 out, boolean includeRotation) {
		// The base size is scaled by 100 on both axes.
		return super.getSize(out, includeRotation).scl(100.0F, 100.0F);
	}

	/**
	 * With SOURCE retention, the marker on type is dropped at compile time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Type {}
}
