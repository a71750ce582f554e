/*
 * Shader local setter that feeds the diffuse texture's scale and rotation into one uniform as four
 * floats: the scale, the negated rotation in radians, then two zeros.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import com.badlogic.gdx.graphics.g3d.Attributes;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.shaders.BaseShader;
import com.obrera.library.widget.editor.editor3d.TextureAttributeExtended;

class SetterTextureAttributeExtended extends BaseShader.LocalSetter {

	@Override
	public void set(BaseShader shader, int inputID, Renderable renderable, Attributes combinedAttributes) {
		final TextureAttributeExtended attribute = (TextureAttributeExtended)combinedAttributes.get(TextureAttribute.Diffuse);

		if (attribute != null) {
			// A rotation of 90 becomes -π/2; nothing is set when the renderable has no diffuse
			// texture.
			shader.set(inputID, attribute.scale, -(float) Math.toRadians(attribute.rotate), 0, 0);
		}
	}
}
