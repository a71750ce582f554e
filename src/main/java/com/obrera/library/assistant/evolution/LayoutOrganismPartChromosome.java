/*
 * Three genes, x, y and rotation, each clamped to a min/max pair by setGene; copies share the
 * limits array but own their gene values. Copy is the only write that bypasses setGene, so
 * crossover and both mutations always land inside the limits.
 */
package com.obrera.library.assistant.evolution;

import com.obrera.library.services.utility.MathUtils;

class LayoutOrganismPartChromosome {

	private static final float[] GENE_MUTATION_SCALE = new float[]{
			100f, // coordinate X
			100f, // coordinate Y
			45f // rotation
	};
	private final float[] genes = new float[]{0f, 0f, 0f}, genesLimits;

	LayoutOrganismPartChromosome(LayoutOrganismPartChromosome parent) {
		this.genesLimits = parent.genesLimits;
		copy(parent);
	}

	LayoutOrganismPartChromosome(float[] genesLimits, float... values) {
		this.genesLimits = genesLimits;
		for (int a = 0; a < values.length; a++) {
			setGene(a, values[a]);
		}
	}

	void copy(LayoutOrganismPartChromosome parent2) {
		System.arraycopy(parent2.genes, 0, genes, 0, genes.length);
	}

	void crossover(LayoutOrganismPartChromosome parent2) {
		// Takes parent2's genes from a random start index through the last one.
		for (int a = MathUtils.random(genes.length - 1); a < genes.length; a++) {
			setGene(a, parent2.genes[a]);
		}
	}

	void mutateWithDelta(float... delta) {
		for (int a = 0; a < delta.length; a++) {
			setGene(a, genes[a] + delta[a]);
		}
	}

	void mutate(float p) {
		int gene = MathUtils.random(genes.length - 1);

		// With p = 1 on x and a draw of 0.8, delta = 2 * 1 * (0.5 - 0.8) * 100 = -60; draws under
		// 0.05 count as 0.05, which caps the positive side.
		double delta = 2 * p * (0.5 - Math.max(0.05, Math.random())) * GENE_MUTATION_SCALE[gene];
		// Forces a step of at least 1 unit either way; a draw of exactly 0.5 gives 0 and becomes
		// +1.
		delta = delta < 0 ? Math.min(delta, -1) : Math.max(delta, 1);

		setGene(gene, genes[gene] + (float)delta);
	}

	private void setGene(int index, float value) {
		// Clamps into limits[i*2]..limits[i*2+1]; with rotation limits of -360..360 a value of 400
		// becomes 360.
		this.genes[index] = Math.min(Math.max(value, genesLimits[index * 2]), genesLimits[index * 2 + 1]);
	}

	float[] getGenes() {
		return genes;
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof LayoutOrganismPartChromosome)) return false;
		float[] that = ((LayoutOrganismPartChromosome)obj).genes;
		for (int a = 0; a < this.genes.length; a++) {
			if(that[a] != this.genes[a]) return false;
		}
		return true;
	}
}
