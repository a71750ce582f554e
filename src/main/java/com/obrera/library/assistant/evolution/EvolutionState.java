/*
 * Bundles the mutable state of one evolutionary layout search over a single area and furniture
 * set: several fit pools, working lists of organisms and parents, a map from each organism to its
 * fit, the generation counter and the best organism so far. The constructor only stores the fixed
 * inputs and derives the gene limits from the area's bounding envelope.
 */
package com.obrera.library.assistant.evolution;

import com.obrera.library.assistant.Area;
import com.obrera.library.assistant.Furniture;
import com.obrera.library.assistant.LayoutToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

public class EvolutionState implements LayoutToken {
	final EvolutionFitPool pool = new EvolutionFitPool();
	final EvolutionFitPool pool2 = new EvolutionFitPool();
	final EvolutionFitPool poolBest = new EvolutionFitPool();
	final EvolutionFitPool poolTournament = new EvolutionFitPool();
	final EvolutionFitPool poolTopTear = new EvolutionFitPool();
	final EvolutionFit temp = new EvolutionFit();
	final List<LayoutOrganism> topTear = new ArrayList<>();
	final List<LayoutOrganism> survivors = new ArrayList<>();
	final List<EvolutionFit> parents = new ArrayList<>();
	final List<LayoutOrganismPart> tempParts = new ArrayList<>();
	final Map<LayoutOrganism, EvolutionFit> fitMap = new HashMap<>();
	final Area area;
	final Furniture[] furniture;
	final int generationSize;
	final float[] genesLimits;

	int generation;
	LayoutOrganism best = null;

	EvolutionState(int generationSize, Area area, Furniture[] furniture) {
		this.area = area;
		this.furniture = furniture;

		this.generationSize = generationSize;

		Envelope bounds = area.geometry.getEnvelopeInternal();
		// Min/max pairs for x, y and rotation in that order, the layout
		// LayoutOrganismPartChromosome.setGene reads as limits[i*2] and limits[i*2+1]; rotation is
		// clamped to -360..360.
		genesLimits = new float[]{
				(float) bounds.getMinX(),
				(float) bounds.getMaxX(),
				(float) bounds.getMinY(),
				(float) bounds.getMaxY(),
				-360,
				360,
		};
	}
}
