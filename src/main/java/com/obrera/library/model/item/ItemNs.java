/*
 * Turns a shared 2D model into an editable item. The item keeps its own material slots, a closed
 * flag, an attachment id and a JSON "stored" object. The "art" key in stored names the SKU of the
 * applied material set. getMaterialSet reads that key back and falls back to the model's default
 * set, and setStored re-applies the chosen set to the slots. Replacing slots goes through
 * isMaterialEditable, which asks a BuiltInDataManager, while sizes and bounds are read from the
 * model.
 */
package com.obrera.library.model.item;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.obrera.library.model.item.model2d.Model2D;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableEditor;
import com.obrera.library.widget.editor.editor2d.drawable.DrawableModel;
import com.obrera.library.widget.editor.editor2d.drawable.DrawablesEditor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemNs extends Item {
	private boolean closed = false;
	private String attachedTo = null;
	protected Model2D model = null;
	/**
	 * Slots are indexed by ItemMaterial.position, and the array length is fixed at construction,
	 * so setters skip any position at or beyond it.
	 */
	private final ItemMaterial[] materials;
	private String modelId;
	private JSONObject stored = null;

	public ItemNs(ItemNs item, ProviderUid provider) {
		super(item, provider);
		// The model is shared by reference, and stored is deep-copied by re-parsing its JSON text,
		// so a parse failure leaves the copy's stored null.
		this.model = item.model;
		this.modelId = item.modelId;
		this.closed = item.closed;
		this.attachedTo = item.attachedTo;
		this.materials = ItemMaterial.clone(item.materials);

		if (item.stored != null) {
			try {
				this.stored = new JSONObject(item.stored.toString());
			} catch (JSONException e) {
			}
		}
	}

	public ItemNs(String uid, String modelId, Model2D model) {
		super(uid);

		this.model = model;
		this.modelId = modelId;

		materials = ItemMaterial.clone(model.materials);

		// Applying the default set writes its sku into stored, and stored is then reset to null,
		// so a new item carries no "art" key and getMaterialSet reaches the default through its
		// fallback.
		if (model.materialSets != null && model.materialSets.get() != null) {
			setMaterialSet(model.materialSets.getDefault());
			this.stored = null;
		}
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public boolean getClosed() {
		return closed;
	}

	public void setAttachedTo(String attachedTo) {
		this.attachedTo = attachedTo;
	}

	public String getAttachedTo() {
		return attachedTo;
	}

	public boolean getModelDoubleSided() {
		return model.doubleSided;
	}

	public String getModelId() {
		return modelId;
	}

	@Override
	protected DrawablesEditor createDrawables() {
		if (model == null) return null;

		return DrawablesEditor.create(
			new DrawableEditor[]{createDrawableModel(model, materials)}
		);
	}

	protected DrawableModel createDrawableModel(Model2D model, ItemMaterial[] materials) {
		return new DrawableModel(model, materials, false);
	}

	public void setMaterialSet(ItemMaterialSet materialSet) {
		if (materialSet == null || materialSet.materials == null) return;

		for (ItemMaterial material: materialSet.materials) {
			// Null entries and out-of-range positions are ignored, and the remaining set entries
			// overwrite their slots directly without the editability check.
			if (material == null || material.position >= materials.length) continue;

			materials[material.position] = material;
		}

		// stored is created lazily, and a failed put leaves the slots changed but "art"
		// unrecorded.
		if (stored == null) stored = new JSONObject();
		try {
			stored.put("art", materialSet.sku);
		} catch (JSONException e) {
		}
	}

	public void setMaterials(ItemMaterial[] items, BuiltInDataManager builtInDataManager) {
		for (ItemMaterial material: items) {
			if (material == null || material.position >= materials.length) continue;
			// The test is on the slot's current material, not the incoming one: a slot now named
			// "chrome1" accepts a replacement even when its texture is not editable.
			if (!isMaterialEditable(materials[material.position], builtInDataManager)) continue;

			materials[material.position] = material;
		}
	}

	@Override
	public ItemMaterial[] getMaterials() {
		return materials;
	}

	public Vector3 getSize(Vector3 out) {
		return out.set(model.bounds[0], model.bounds[1], model.bounds[2]);
	}

	@Override
	public Vector2 getSize(Vector2 out, boolean includeRotation) {
		// The base size is scaled by twice the model's half sizes, so half sizes 30 and 20 give
		// factors 60 and 40.
		return super.getSize(out, includeRotation).scl(model.size2DHalf[0] * 2, model.size2DHalf[1] * 2);
	}

	public ItemMaterialSet getMaterialSet() {
		if (model.materialSets == null) return null;

		// An unknown sku or a JSON error falls through to the model's default set.
		if (stored != null && stored.has("art")) {
			try {
				ItemMaterialSet materialSet = model.materialSets.get(stored.getString("art"));
				if (materialSet != null) {
					return materialSet;
				}
			} catch (JSONException e) {
			}
		}
		return model.materialSets.getDefault();
	}

	public ItemMaterialSets getMaterialSets() {
		return model.materialSets;
	}

	public ItemMaterial[] getMaterialsEditable(BuiltInDataManager builtInDataManager) {
		List<ItemMaterial> list = new ArrayList<>();
		for (ItemMaterial material : this.materials) {
			if (isMaterialEditable(material, builtInDataManager)) {
				list.add(material);
			}
		}
		return list.toArray(new ItemMaterial[0]);
	}

	private boolean isMaterialEditable(ItemMaterial material, BuiltInDataManager builtInDataManager) {
		// && binds tighter than ||, so a material is editable when the manager marks its texture
		// editable, or when it has a name starting with "color" or "chrome".
		return builtInDataManager.getIsTextureEditable(material.texture) || material.name != null &&
					(material.name.startsWith("color") || material.name.startsWith("chrome"));
	}

	public void setStored(JSONObject stored) {
		this.stored = stored;
		if (stored != null) {
			// This re-applies the set named by "art", or the default, and setMaterialSet writes
			// "art" back into this same object; if the model has no sets, the slots stay as they
			// are.
			setMaterialSet(getMaterialSet());// reset materials
		}
	}

	public JSONObject getStored() {
		return stored;
	}

	public int[] getBounds(boolean closed) {
		// The open bounds are returned whenever the model has no closed bounds, even if closed is
		// requested.
		return closed && hasClosedModel() ? model.boundsClosed : model.bounds;
	}

	public boolean hasClosedModel() {
		return model.boundsClosed != null;
	}

	public Model2D getModel() {
		return model;
	}
}
