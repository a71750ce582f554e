/*
 * A candidate layout held as an ordered array of parts, each pairing a furniture item with its own
 * chromosome. Both constructors deep-copy the parts, so a child can be crossed over or mutated in
 * place without touching its parent; distance scores how far two layouts are apart and equals
 * compares parts pairwise.
 */
package com.obrera.library.assistant.evolution;

public class LayoutOrganism {

	public final LayoutOrganismPart[] parts;

	public LayoutOrganism(LayoutOrganism parent) {
		this(parent.parts);
	}

	public LayoutOrganism(LayoutOrganismPart... parts) {
		this.parts = new LayoutOrganismPart[parts.length];
		for (int a = 0; a < parts.length; a++) {
			this.parts[a] = new LayoutOrganismPart(parts[a]);
		}
	}

	/**
	 * Keeps the parts before a point picked at 40 to 70 percent of the last index, mixes genes at
	 * that part and copies every later part from mate2; with 6 parts the point is index 2 or 3,
	 * since Math.random() stays below 1.
	 */
	void crossover(LayoutOrganism mate2) {
		// Determine cross-over point - make sure atleast on chromosome is from parent1 and parent2
		int partCrossover = (int) Math.round((Math.random() * 0.3 + 0.4) * (parts.length - 1));

		// Do cross-over
		parts[partCrossover].crossover(mate2.parts[partCrossover]);
		for (int a = partCrossover + 1; a < parts.length; a ++) {
			parts[a].copyChromosome(mate2.parts[a]);
		}
	}

	void mutate(int index, float... delta) {
		parts[index].mutateWithDelta(delta);
	}

	void mutate(float probability, float strength) {
		for (LayoutOrganismPart part : parts) {
			if (Math.random() < probability) {
				part.mutate(strength);
			}
		}
	}

	/**
	 * Sums, over matching parts, the squared position distance plus the absolute rotation
	 * difference; identical layouts give 0.
	 */
	float distance(LayoutOrganism second) {
		float distance = 0;
		for (int a = 0; a < second.parts.length; a++) {
			distance += parts[a].layout.position.dst2(second.parts[a].layout.position) +
					Math.abs(parts[a].layout.getRotation() - second.parts[a].layout.getRotation());
		}
		return distance;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof LayoutOrganism)) return false;
		LayoutOrganism that = (LayoutOrganism)o;
		if(that.parts.length != this.parts.length) return false;
		for (int a = 0; a < this.parts.length; a++) {
			if(!this.parts[a].equals(that.parts[a])) return false;
		}
		return true;
	}
}
