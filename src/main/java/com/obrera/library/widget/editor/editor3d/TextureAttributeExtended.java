/*
 * Diffuse texture attribute that also carries a scale and a rotation for its texture, taken from
 * the texture model and the item it is applied to. Every constructor funnels into the private one,
 * which turns a missing rotation into 0. Copies keep the subclass and both extra values.
 */
package com.obrera.library.widget.editor.editor3d;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Attribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemWall;

public class TextureAttributeExtended extends TextureAttribute {
    public final float scale;
    public final float rotate;

    public TextureAttributeExtended(Texture texture, Item item, com.obrera.library.model.Texture textureModel) {
        // The model's rotation is negated for ItemWall and ItemGround and kept as is for other
        // items, so 30 becomes -30 on a wall; a null rotation stays null and ends up as 0.
        this(texture, textureModel.getScaleMultipliedByDefault(),
                textureModel.rotate == null ? null : (!(item instanceof ItemWall) && !(item instanceof ItemGround) ? 1 : -1) * textureModel.rotate);
    }

    /**
     * Only the texture of the plain attribute is carried over; scale becomes 1 and rotation 0.
     */
    public TextureAttributeExtended(TextureAttribute attribute) {
        this(attribute.textureDescription.texture, 1, null);
    }

    private TextureAttributeExtended(Texture texture, float scale, Float rotate) {
        super(Diffuse, texture);
        this.scale = scale;
        this.rotate = rotate == null ? 0 : rotate;
    }

    public TextureAttributeExtended(TextureAttributeExtended textureAttributeExtended) {
        this(textureAttributeExtended.textureDescription.texture, textureAttributeExtended.scale, textureAttributeExtended.rotate);
    }

    @Override
    public Attribute copy() {
        return new TextureAttributeExtended(this);
    }
}
