/*
 * Base for Cycles materials that may be hidden from shadow rays. After building its graph, a
 * subclass calls createOutputWithShadowRay to connect its final closure to the material output,
 * either directly or through a light-path switch that gives shadow rays a transparent surface.
 */
package com.obrera.library.model.converter.xml.cycles.materials;

import com.obrera.library.services.XmlBuilder;

abstract class CyclesMaterialWithShadowRay extends CyclesMaterial {
	/**
	 * Fixed node names that are added to the subclass's graph, so a subclass must not use these
	 * names for its own nodes.
	 */
	private static final String NAME_TRANSPARENT = "ShadowRayTransparent", NAME_MIX = "ShadowRayMixShader", NAME_LIGHT_PATH = "ShadowRayLightPath";
	private final boolean isVisibleToShadowRay;

	CyclesMaterialWithShadowRay(boolean isVisibleToShadowRay) {
		this.isVisibleToShadowRay = isVisibleToShadowRay;
	}

	protected void createOutputWithShadowRay(XmlBuilder xml, String nameNode, String nameNodeOutputClosure) {
		createOutputWithShadowRay(xml, nameNode, nameNodeOutputClosure, null, null);
	}

	/**
	 * When the material is visible to shadow rays, the closure goes straight to the surface
	 * output. Otherwise a Mix Closure takes Light Path is_shadow_ray as its factor. Ordinary rays
	 * then get closure1 (the material) and shadow rays get closure2 (a Transparent BSDF), so the
	 * object casts no shadow.
	 */
	protected void createOutputWithShadowRay(XmlBuilder xml, String nameNode, String nameNodeOutputClosure, String nameNodeTransparent, String nameNodeTransparentColor) {
		if (isVisibleToShadowRay) {
			connection(xml, nameNode, nameNodeOutputClosure, "output", "surface");
		} else {
			nodeMixClosure(xml, CyclesMaterialWithShadowRay.NAME_MIX);
			nodeLightPath(xml, CyclesMaterialWithShadowRay.NAME_LIGHT_PATH);
			nodeTransparentBsdf(xml, CyclesMaterialWithShadowRay.NAME_TRANSPARENT);

			// The transparent node is tinted only when both the node name and the socket name are
			// given. The three-argument overload passes nulls and so leaves it untinted.
			if (nameNodeTransparent != null && nameNodeTransparentColor != null) {
				connection(xml, nameNodeTransparent, nameNodeTransparentColor, CyclesMaterialWithShadowRay.NAME_TRANSPARENT, "color");
			}
			connection(xml, CyclesMaterialWithShadowRay.NAME_LIGHT_PATH, "is_shadow_ray", CyclesMaterialWithShadowRay.NAME_MIX, "fac");
			connection(xml, nameNode, nameNodeOutputClosure, CyclesMaterialWithShadowRay.NAME_MIX, "closure1");
			connection(xml, CyclesMaterialWithShadowRay.NAME_TRANSPARENT, "BSDF", CyclesMaterialWithShadowRay.NAME_MIX, "closure2");
			connection(xml, CyclesMaterialWithShadowRay.NAME_MIX, "closure", "output", "surface");
		}
	}
}
