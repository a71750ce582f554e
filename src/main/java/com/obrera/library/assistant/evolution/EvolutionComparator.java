/*
 * Sorts fits in ascending order of ratingValue; on an exact tie it compares getSum() instead, so
 * of two equally rated fits the one with the smaller sum comes first.
 */
package com.obrera.library.assistant.evolution;

import java.util.Comparator;

public class EvolutionComparator implements Comparator<EvolutionFit> {

	@SuppressWarnings("FieldCanBeLocal")
	static EvolutionComparator instance = new EvolutionComparator();

	// Orders by rating value, then by sum
	@Override
	public int compare(EvolutionFit fit1, EvolutionFit fit2) {
		if (fit1.ratingValue == fit2.ratingValue) {
			float diff = fit1.getSum() - fit2.getSum();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		} else return fit1.ratingValue > fit2.ratingValue ? 1 : -1;
	}
}
