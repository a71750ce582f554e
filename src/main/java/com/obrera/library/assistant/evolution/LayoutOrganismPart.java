/*
 * Binds one furniture item to a LayoutBox whose position and rotation are driven by a chromosome.
 * Every change to the chromosome goes through updatePosition, which writes the genes into the box
 * and drops both cached geometries so getGeometry and getGeometryClearance rebuild them lazily on
 * next use. The copy constructor duplicates box and chromosome but shares the furniture reference,
 * which equals compares by identity.
 */
package com.obrera.library.assistant.evolution;

import com.obrera.library.assistant.Furniture;
import com.obrera.library.assistant.LayoutBox;

import org.locationtech.jts.geom.Geometry;

public class LayoutOrganismPart {
	public final LayoutBox layout;

	final Furniture furniture;
	final LayoutOrganismPartChromosome chromosome;
	private Geometry geometry = null;
	private Geometry geometryClearance = null;

	public LayoutOrganismPart(LayoutOrganismPart parent) {
		layout = new LayoutBox(parent.layout);
		furniture = parent.furniture;
		chromosome = new LayoutOrganismPartChromosome(parent.chromosome);
		updatePosition();
	}

	public LayoutOrganismPart(float[] limits, LayoutBox layout, Furniture furniture) {
		this.layout = new LayoutBox(layout);
		this.furniture = furniture;
		this.chromosome = new LayoutOrganismPartChromosome(limits, this.layout.position.x, this.layout.position.y, this.layout.getRotation());
		// Seeds a random start: mutate(2) shifts one random gene, for x or y by a delta in (-200,
		// 180], before it is clamped to the limits.
		mutate(2);
	}

	void copyChromosome(LayoutOrganismPart parent2) {
		chromosome.copy(parent2.chromosome);
		updatePosition();
	}

	void crossover(LayoutOrganismPart parent2) {
		chromosome.crossover(parent2.chromosome);
		updatePosition();
	}

	void mutateWithDelta(float... delta) {
		chromosome.mutateWithDelta(delta);
		updatePosition();
	}

	void mutate(float probability) {
		chromosome.mutate(probability);
		updatePosition();
	}

	Geometry getGeometry() {
		if(geometry == null) geometry = layout.createGeometry();
		return geometry;
	}

	Geometry getGeometryClearance() {
		if(geometryClearance == null) geometryClearance = layout.createGeometryClearance(furniture);
		return geometryClearance;
	}

	/**
	 * Gene 0 is x, gene 1 is y, gene 2 is rotation.
	 */
	private void updatePosition() {
		float[] genes = chromosome.getGenes();
		layout.setPositionAndRotation(genes[0], genes[1], genes[2]);
		geometry = null;
		geometryClearance = null;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof LayoutOrganismPart)) return false;
		LayoutOrganismPart that = (LayoutOrganismPart)obj;
		return that.furniture == this.furniture && that.chromosome.equals(this.chromosome);
	}
}
