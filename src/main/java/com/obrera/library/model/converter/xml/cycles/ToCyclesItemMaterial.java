/*
 * Turns one ItemMaterial into a Cycles shader and writes it to the shared XmlBuilder under the
 * shader name the caller chose. An untextured material becomes a flat PBR color, which is white
 * when no draw color is set. A textured material becomes a textured material whose material info
 * and base, normal, roughness and metalness paths all come from the shared ConvertState. The
 * converter keeps no state of its own and returns null, so its only effect is what it writes to
 * the builder.
 */
package com.obrera.library.model.converter.xml.cycles;

import com.badlogic.gdx.graphics.Color;
import com.obrera.library.model.MaterialInfo;
import com.obrera.library.model.Texture;
import com.obrera.library.model.converter.Converter;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterial;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyColorPbr;
import com.obrera.library.model.converter.xml.cycles.materials.CyclesMaterialCyMatWTex;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemMaterial;
import com.obrera.library.services.XmlBuilder;
import com.obrera.library.services.utility.Colors;

public class ToCyclesItemMaterial implements Converter<ToCyclesItemMaterial.ItemConverterDataMaterial, Void> {
    public static class ItemConverterDataMaterial extends ToCyclesProject.ItemConverterData<ItemMaterial> {
        /**
         * The item this material is applied to; only the textured branch uses it.
         */
        private final Item itemTarget;

        public ItemConverterDataMaterial(XmlBuilder builder, ToCyclesProject.ConvertState state, ItemMaterial item, float zOffset, String shaderName, Item itemTarget) {
            super(builder, state, item, zOffset, shaderName);
            this.itemTarget = itemTarget;
        }
    }

    @Override
    public Void convert(ItemConverterDataMaterial data) throws Exception {
        final ItemMaterial item = data.item;

        final CyclesMaterial material;

        if (item.texture == null) {
            // A null colorDraw falls back to white rather than failing, and the texture-free
            // material is never marked glossy.
            material = new CyclesMaterialCyColorPbr(item.colorDraw == null ? Color.WHITE : Colors.toGdxColor(item.colorDraw, 1), 0, false, 0, true);
        } else {
            material = new CyclesMaterialCyMatWTex(data.state.getMaterialInfo(item.texture), .0f, 0,
                data.state.getTexturePathBase(item.texture, data),
                data.state.getTexturePath(item.texture, MaterialInfo.Field.normal, data),
                data.state.getTexturePath(item.texture, MaterialInfo.Field.roughness, data),
                data.state.getTexturePath(item.texture, MaterialInfo.Field.metalness, data),
                Colors.toGdxColor(item.getColorTextureInt(), 1),
                1,
                0.5f,
                false,
                item.texture,
                data.itemTarget,
                true
            );
        }

        // Callers reference the shader by data.shaderName; ToCyclesPr builds the same name with
        // getShaderId, so faces can find this shader.
        material.createShader(data.builder, data.shaderName);

        return null;
    }

}
