/*
 * Applies a material to one item, choosing where it goes by the item's type and by the material's
 * name. The constructor copies the material and, for room-wide indoor or outdoor wall changes,
 * snapshots each wall's current material for that side. execute writes the material into the
 * matching slot, and update requeues the 3D model.
 */
package com.obrera.library.widget.editor.editaction;

import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.model.item.ItemNs;
import com.obrera.library.model.item.ItemPr;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.manager.builtin.BuiltInDataManager;
import com.obrera.library.widget.editor.editor3d.model.Model3DLoaderTask;

import java.util.HashMap;
import java.util.Map;

public class MaterialAction extends EditAction {

    public final ItemMaterial material;
    /**
     * Keyed by wall uid. It is filled only for a room with forWalls set and a material named
     * indoor (slot 0) or outdoor (slot 1) on each wall.
     */
    private final Map<String, ItemMaterial> wallsMaterials = new HashMap<>();
    private final BuiltInDataManager builtInDataManager;

    public MaterialAction(Item item, ItemMaterial material, boolean forWalls, BuiltInDataManager builtInDataManager) {
        super(item.getUid());

        this.builtInDataManager = builtInDataManager;
        this.material = new ItemMaterial(material);

        if (forWalls && item instanceof ItemRoom) {
            final int position;

            // Any other name returns early and leaves wallsMaterials empty.
            if ("indoor".equals(material.name)) {
                position = 0;
            } else if ("outdoor".equals(material.name)) {
                position = 1;
            } else {
                return;
            }
            for (final ItemWall itemWall : ((ItemRoom) item).getChildren()) {
                wallsMaterials.put(itemWall.getUid(), new ItemMaterial(itemWall.getMaterials()[position]));
            }
        }
    }

    @Override
    public void execute(EditActionProvider provider) {
        final Item item = provider.getItem(uid);

        onItemChanged(provider, item);

        // Order matters: ItemPr, ItemWall and ItemNs are tested before the ItemGround branch.
        if (item instanceof ItemPr) {
            ((ItemPr) item).setMaterial(material);
        } else if (item instanceof ItemWall) {
            ((ItemWall) item).setMaterial(material);
        } else if (item instanceof ItemNs) {
            ItemNs itemNs = (ItemNs) item;
            ItemMaterial[] materials = itemNs.getMaterials();

            if (materials != null) {
                // material.position picks which slot of the ItemNs is replaced; items without a
                // materials array are left unchanged.
                materials[material.position] = material;
                itemNs.setMaterials(materials, builtInDataManager);
            }
        } else if (item instanceof ItemGround) {
            // The name floor applies to any ground; the named room slots below apply only to
            // rooms.
            if ("floor".equals(material.name)) {
                ((ItemGround) item).setMaterialFloor(material);
            } else if (item instanceof ItemRoom) {
                final Integer index;

                // Room slot order is ceil 0, indoor 1, outdoor 2; any other name changes nothing.
                switch (material.name) {
                    case "indoor":
                        index = 1;
                        break;
                    case "outdoor":
                        index = 2;
                        break;
                    case "ceil":
                        index = 0;
                        break;
                    default:
                        index = null;
                        break;
                }

                if (index != null) {
                    ItemRoom room = (ItemRoom) item;
                    ItemMaterial[] materials = room.getMaterials();

                    materials[index] = material;

                    room.setMaterials(materials[0], materials[1], materials[2]);

                    // Changing the ceiling (index 0) leaves the walls alone. An empty map gives
                    // every wall the new material; otherwise each wall gets back its own material
                    // saved at construction.
                    if (index > 0) {
                        if (wallsMaterials.isEmpty()) {
                            final ItemWall[] walls = room.getChildren();

                            for (ItemWall wall : walls) {
                                wall.setMaterial(materials[index]);
                            }
                        } else {
                            for (String wallUid : wallsMaterials.keySet()) {
                                final ItemWall itemWall = provider.getItem(wallUid);

                                itemWall.setMaterial(wallsMaterials.get(wallUid));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void update(EditActionProvider provider) {
        if (provider.scene3D != null) {
            // Only the 3D scene is refreshed; the key string passed is built from the item uid.
            Model3DLoaderTask.queue(provider.getItem(uid), provider, "item_material_" + uid).subscribe();
        }
    }
}
