/*
 * Runs a genetic search for furniture placements in an area, where each organism holds one part
 * per piece of furniture and each part carries a placed box. A caller makes the shared state with
 * evolutionStart, calls evolute once per generation, and reads the best organism and the current
 * survivors back as layouts with getLayouts. Each generation rates every survivor, keeps a
 * separately refined top tier, and refills the rest through tournament breeding plus a few random
 * newcomers. The fitness pools, the rankings and the population all live in EvolutionState, and
 * the private scratch fields here are reused on every call.
 */
package com.obrera.library.assistant.evolution;

import android.util.Log;

import com.badlogic.gdx.math.Vector2;
import com.obrera.library.assistant.Area;
import com.obrera.library.assistant.AreaWall;
import com.obrera.library.assistant.Furniture;
import com.obrera.library.assistant.Layout;
import com.obrera.library.assistant.LayoutBox;
import com.obrera.library.assistant.LayoutFurniture;
import com.obrera.library.services.utility.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.inject.Provider;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;

public class Evolution {

    /**
     * Scratch list that fit refills for each organism, so a fit call must end before another one
     * starts.
     */
    final List<LayoutOrganismPart> listTempFitCompute = new ArrayList<>();
    /**
     * tempDirection and tempPoint are reusable vectors for the wall-distance arithmetic, so it
     * allocates no vectors.
     */
    private final Vector2 tempDirection = new Vector2();
    private final Vector2 tempPoint = new Vector2();
    /**
     * The two corner indices of the box side that must face a wall, rewritten by
     * computeNearestWallFit on each call.
     */
    private final int[] wallPointIndices = new int[]{0, 0};

    /**
     * When set, a copy of the generation's top-ranked organism is put back among the survivors
     * after breeding.
     */
    private boolean elitism = true;

    private boolean removeDuplicateRatings = true;

    /**
     * Size of the top tier that is bred and ranked apart from the rest; zero or less skips that
     * whole branch.
     */
    private int topTearSize = 20;

    /**
     * Draws one EvolutionFit from fitPool for every part of the organism, so an organism with n
     * parts adds n fits to the pool.
     */
    public void fit(EvolutionState state, LayoutOrganism organism, Provider<EvolutionFit> fitPool) {
        listTempFitCompute.clear();
        Collections.addAll(listTempFitCompute, organism.parts);

        Iterator<LayoutOrganismPart> iterator = listTempFitCompute.iterator();

        while (iterator.hasNext()) {
            EvolutionFit evolutionFit = fitPool.get();
            evolutionFit.reset();

            evolutionFit.organismPart = iterator.next();
            evolutionFit.organism = organism;

            // Each part is removed before it is tested, so it is compared only with the parts
            // after it and each overlapping pair is counted once, on the earlier part.
            iterator.remove();

            // Slot 0 holds the overlap penalty and slot 2 holds the wall distance, while slot 1 is
            // not written here.
            evolutionFit.rating[0] = computeIntersectionsRating(state, listTempFitCompute, evolutionFit.organismPart.getGeometry());
            evolutionFit.rating[2] = computeNearestWallFit(state.area, evolutionFit.organismPart);
        }
    }

    /**
     * Uses coveredBy, so a shape that lies on the area's boundary still counts as inside.
     */
    private boolean isInArea(EvolutionState state, Geometry envelope) {
        return envelope.coveredBy(state.area.geometry);
    }

    /**
     * Adds one for lying outside the area to the number of overlaps with the remaining parts.
     */
    private float computeIntersectionsRating(EvolutionState state, List<LayoutOrganismPart> parts, Geometry geometry) {
        int count = (!isInArea(state, geometry) ? 1 : 0) +
                computeGeometryIntersections(parts, geometry);

        // Any fault at all costs at least 1010, so even a small overlap outweighs ordinary wall
        // distances; for example, lying outside and hitting two parts gives 3 * 10 + 1000 = 1030.
        return count <= 0 ? 0 : count * 10 + 1000;
    }

    /**
     * Tests the geometry against every part in the list with no early exit, so the cost grows
     * linearly with the list.
     */
    private int computeGeometryIntersections(List<LayoutOrganismPart> parts, Geometry geometry) {
        int count = 0;

        for (LayoutOrganismPart part : parts) {
            if (geometry.intersects(part.getGeometry())) {
                count += 1;
            }
        }


        return count;
    }

    /**
     * Returns the smallest sum of the two chosen corner distances over all walls, 0 for furniture
     * with no wall side, and null when the area has no walls.
     */
    public Float computeNearestWallFit(Area area, LayoutOrganismPart piece) {
        if (piece.furniture.attachToWallSide == 0) {
            return 0f;
        }

        // Index order of the box corners comes from the layout's getPoints, and the cases below
        // pair neighbouring indices into the four sides.
        Vector2[] points = piece.layout.getPoints();

        // corner indices of the box side that should touch a wall
        switch (piece.furniture.attachToWallSide) {
            // Side 1 wraps around, pairing corner 3 with corner 0.
            case 1:
                this.wallPointIndices[0] = 3;
                this.wallPointIndices[1] = 0;
                break;
            case 2:
                this.wallPointIndices[0] = 0;
                this.wallPointIndices[1] = 1;
                break;
            case 3:
                this.wallPointIndices[0] = 1;
                this.wallPointIndices[1] = 2;
                break;
            case 4:
                this.wallPointIndices[0] = 2;
                this.wallPointIndices[1] = 3;
                break;
        }

        // Stays null until the first wall is measured, which lets any first sum become the
        // minimum.
        Float wallDistance = null;

        for (AreaWall wall : area.walls) {
            float distance = 0;

            for (int pointIndex : this.wallPointIndices) {
                // Turns the corner into a vector from wall.start, scales the wall direction by
                // MathUtils.project of that vector, and takes the length of the difference. Only
                // start and direction are used, so the wall is treated as an endless line rather
                // than a segment.
                float pointDistance = tempDirection.set(wall.direction).scl(MathUtils.project(tempPoint.set(points[pointIndex]).sub(wall.start), wall.direction)).sub(tempPoint).len();
                distance += pointDistance;
            }

            // Keeps the wall with the smallest sum, so the side is scored against whichever wall
            // it is already closest to.
            if (wallDistance == null || distance < wallDistance) {
                wallDistance = distance;
            }
        }

        return wallDistance;
    }

    /**
     * Builds an organism with one part per furniture item, in the same order as state.furniture,
     * at a random spot around the centre of the area's bounding envelope.
     */
    private LayoutOrganism createRandom(EvolutionState state) {

        LayoutOrganismPart[] parts = new LayoutOrganismPart[state.furniture.length];
        Envelope envelope = state.area.geometry.getBoundary().getEnvelopeInternal();

        for (int i = 0; i < state.furniture.length; i++) {
            Furniture furniture = state.furniture[i];

            // Each coordinate is the envelope centre plus a random fraction between -0.5 and 0.5
            // of the envelope width, and the angle comes from MathUtils.random(180).
            parts[i] = new LayoutOrganismPart(
                    state.genesLimits,
                    new LayoutBox(
                            furniture,
                            (float) envelope.centre().x + (0.5f - (float) Math.random()) * (float) envelope.getWidth(),
                            (float) envelope.centre().y + (0.5f - (float) Math.random()) * (float) envelope.getWidth(),
                            MathUtils.random(180)
                    ),
                    furniture
            );
        }

        LayoutOrganism organism = new LayoutOrganism(parts);

        return organism;
    }

    /**
     * Makes only the state and does no rating, so the first evolute fills the population.
     */
    public EvolutionState evolutionStart(int generationSize, Area area, Furniture[] furniture) {
        return new EvolutionState(generationSize, area, furniture);
    }

    /**
     * Runs one generation and returns this, so calls can be chained.
     */
    public Evolution evolute(EvolutionState state) {
        evoluteGeneration(state);

        return this;
    }

    /**
     * Lists state.best first, then each survivor not already in the list (compared with contains).
     */
    public Layout[] getLayouts(EvolutionState state) {
        List<Layout> layouts = new ArrayList<>();
        List<LayoutFurniture> pieces = new ArrayList<>();
        List<LayoutOrganism> organisms = new ArrayList<>();

        if (state.best != null) {
            organisms.add(state.best);
        }

        // Survivors may hold the same organism more than once, for example via topTear and elite,
        // and the contains check drops the repeats.
        for (LayoutOrganism organism : state.survivors) {
            if (!organisms.contains(organism)) {
                organisms.add(organism);
            }
        }

        for (LayoutOrganism organism : organisms) {
            pieces.clear();

            for (LayoutOrganismPart part : organism.parts) {
                pieces.add(new LayoutFurniture(
                        part.furniture,
                        part.layout,
                        0f,
                        0f
                ));
            }

            // An organism with no parts yields no layout, so the result can have fewer entries
            // than organisms.
            if (!pieces.isEmpty()) {
                layouts.add(new Layout(state.area, pieces.toArray(new LayoutFurniture[0])));
            }

        }

        return layouts.toArray(new Layout[0]);
    }

    /**
     * Rates either all survivors (compute true) or whatever is already in state.pool (compute
     * false, as keepOnlyBest fills it first). It then sums the per-part fits into one fit per
     * organism, drawn from fitPool, and returns them sorted.
     */
    private List<EvolutionFit> computeFitRatingValues(EvolutionState state, boolean compute, EvolutionFitPool fitPool) {

        if (compute) {
            // Resetting state.pool drops any fits left from a previous call before the survivors
            // are rated again.
            state.pool.reset();

            for (LayoutOrganism organism : state.survivors) {
                fit(state, organism, state.pool);
            }
        }

        // fitPool is reset on every call, so a list returned earlier from the same pool must be
        // fully used before the next call with that pool.
        fitPool.reset();
        state.temp.reset();

        List<EvolutionFit> list = state.pool.getUsed();

        // Finds the largest absolute value per rating slot across all part fits; for example, part
        // scores of 1030 and 0 in slot 0 give 1030.
        for (EvolutionFit fit : list) {
            for (int i = 0; i < fit.rating.length; i++) {
                if (fit.rating[i] != null) {
                    float value = Math.abs(fit.rating[i]);
                    if (state.temp.rating[i] == null || value > state.temp.rating[i]) {
                        state.temp.rating[i] = value;
                    }
                }
            }
        }

        for (int i = 0; i < state.temp.rating.length; i++) {
            float value = (state.temp.rating[i] == null ? 1 : state.temp.rating[i]);
            state.temp.rating[i] = value * 2;
        }

        state.fitMap.clear();

        // Each part fit is scored against the reference before it is merged, so scores only
        // compare within one call.
        for (EvolutionFit evolutionFit : list) {
            evolutionFit.computeRatingValue(state.temp);

            EvolutionFit fit;

            // fitMap groups part fits by organism, so an organism's totals build up across all of
            // its parts.
            if (state.fitMap.containsKey(evolutionFit.organism)) {
                fit = state.fitMap.get(evolutionFit.organism);
            } else {
                fit = fitPool.get();
                fit.reset();
                fit.organism = evolutionFit.organism;
                for (int i = 0; i < fit.rating.length; i++) {
                    fit.rating[i] = 0f;
                }

                state.fitMap.put(evolutionFit.organism, fit);
            }

            for (int i = 0; i < fit.rating.length; i++) {
                // A null slot in a part fit adds the doubled maximum, so an unrated slot costs
                // more than any rated one.
                fit.rating[i] += (evolutionFit.rating[i] == null ? state.temp.rating[i] : evolutionFit.rating[i]);
            }

            fit.ratingValue += evolutionFit.ratingValue;
        }

        // Returns one aggregated fit per organism, taken from fitPool, sorted with
        // EvolutionComparator.
        list = fitPool.getUsed();
        Collections.sort(list, EvolutionComparator.instance);

        return list;
    }

    /**
     * Removes an entry when its ratingValue equals that of the entry just before it, so only
     * neighbouring equal values go and the list must already be sorted.
     */
    private void removeDuplicateRatings(List<EvolutionFit> list) {
        EvolutionFit prev = null;

        Iterator<EvolutionFit> iterator = list.iterator();

        while (iterator.hasNext()) {
            EvolutionFit fit = iterator.next();

            // prev moves on even after a removal, so a run of three equal values keeps only its
            // first.
            if (prev != null && prev.ratingValue == fit.ratingValue) {
                iterator.remove();
            }

            prev = fit;
        }
    }

    /**
     * Advances one generation. It tops up the population, ranks it, evolves a top tier when
     * topTearSize is positive, refills the rest from the ranking, and then puts the top tier and
     * the elite back.
     */
    private void evoluteGeneration(EvolutionState state) {
        state.generation += 1;

        // Tops up with random organisms to generationSize but never trims, so a larger population
        // from the last generation is kept as it is.
        while (state.survivors.size() < state.generationSize) {
            state.survivors.add(createRandom(state));
        }

        // Uses pool2, so this ranking is not reset by the poolTopTear and poolBest rankings done
        // later in the generation.
        List<EvolutionFit> ranks = computeFitRatingValues(state, true, state.pool2);

        if (removeDuplicateRatings) {
            removeDuplicateRatings(ranks);
        }

        LayoutOrganism elite = null;

        // Copied before breeding, so the changes that breeding makes cannot reach the elite.
        if (elitism) {
            elite = new LayoutOrganism(ranks.get(0).organism);
        }

        state.best = new LayoutOrganism(ranks.get(0).organism);
        // ranks.get(1) needs at least two ranked organisms after duplicate removal, or it throws;
        // the same holds for ranksTop below.
        String strResult = ranks.get(0) + " ::" + ranks.get(1);
        String strResultTop = null;

        // The top tier is bred in survivors on its own, so survivors and parents are emptied
        // first.
        if (topTearSize > 0) {
            state.survivors.clear();
            state.parents.clear();

            Iterator<EvolutionFit> iterator = ranks.iterator();

            // On the first pass the tier takes the topTearSize best ranked organisms and takes
            // them out of ranks, so the rest of this generation breeds without them.
            if (state.topTear.isEmpty()) {
                while (iterator.hasNext()) {
                    if (state.topTear.size() >= topTearSize) {
                        break;
                    }
                    state.topTear.add(iterator.next().organism);
                    iterator.remove();
                }
            } else {
                // Later passes remove organisms already in the tier from ranks and add copies of
                // the best two that are not. For example, with a tier of 20 it holds 22 until it
                // is cut back below.
                int index = 0;

                while (iterator.hasNext()) {
                    LayoutOrganism organism = iterator.next().organism;

                    if (state.topTear.contains(organism)) {
                        iterator.remove();
                    } else {
                        if (index++ < 2) {
                            state.topTear.add(new LayoutOrganism(organism));
                        }
                    }
                }
            }

            // The tier is now the whole population for reproduceTopTear and for its rankings.
            state.survivors.addAll(state.topTear);

            // ranks2 is the tier ranked in poolTopTear, and ranks1 is what remains in ranks. Both
            // are read inside this call, before poolTopTear is reset by the next ranking.
            reproduceTopTear(state, computeFitRatingValues(state, true, state.poolTopTear), ranks, topTearSize);

            // keepOnlyBest removes its candidates from survivors, so tier members taken out that
            // way are added back before the final ranking.
            for (LayoutOrganism organism : state.topTear) {
                if (!state.survivors.contains(organism)) {
                    state.survivors.add(organism);
                }
            }

            // Ranks the tier members together with all their offspring, and the best topTearSize
            // of them become the new tier.
            List<EvolutionFit> ranksTop = computeFitRatingValues(state, true, state.poolTopTear);

            if (removeDuplicateRatings) {
                removeDuplicateRatings(ranksTop);
            }

            // The tier is rebuilt from ranksTop in rank order, capped at topTearSize.
            state.topTear.clear();

            for (EvolutionFit evolutionFit : ranksTop) {
                if (state.topTear.size() >= topTearSize) {
                    break;
                }
                state.topTear.add(evolutionFit.organism);
            }

            strResultTop = ranksTop.get(0) + " :: " + ranksTop.get(1);
        }

        // Survivors are cleared again so the lower group starts empty. Top-tier offspring that
        // were not chosen for the new tier are dropped here.
        state.survivors.clear();
        state.parents.clear();

        String strResultLower = ranks.get(0) + " ::" + ranks.get(1);

        // Fills survivors and parents from ranks in order up to generationSize. When topTearSize
        // is positive this is the remaining ranking that the tier step left.
        for (EvolutionFit fit : ranks) {
            if (state.survivors.size() >= state.generationSize) {
                break;
            }

            state.survivors.add(fit.organism);
            state.parents.add(fit);
        }

        // Breeding reads state.parents and replaces parents in survivors with their winning
        // offspring.
        reproduceRandomTournament(state);

        // The tier and the elite are added after breeding, so the population can exceed
        // generationSize; the next generation's top-up then adds nothing.
        state.survivors.addAll(state.topTear);

        if (elite != null)
            state.survivors.add(elite);

        Log.d("TEST", state.generation + ": best - " + strResult);
        if (strResultTop != null) {
            Log.d("TEST", state.generation + ": top - " + strResultTop);
            Log.d("TEST", state.generation + ": lower - " + strResultLower);
        }
    }

    /**
     * Picks parents by roulette and keeps only the best of the two parents and their eight
     * offspring. With keepBest the first parent is taken out of parents so it is not chosen again.
     */
    private void reproduce(EvolutionState state, boolean keepBest, int count) {
        for (int i = 0; i < count; i++) {
            EvolutionFit fitParent1 = findParent(state.parents);

            if (fitParent1 == null) {
                break;
            }

            EvolutionFit fitParent2 = findParent(state.parents);

            // When both picks are the same fit, the second remove only matters if parents holds
            // that fit twice.
            if (keepBest) {
                state.parents.remove(fitParent1);
                if (fitParent1 == fitParent2) {
                    state.parents.remove(fitParent2);
                }
            }

            // Offspring come in both parent orders, with mutation powers from 0.01 up to 4. Only
            // one organism of these ten goes back into survivors, and both parents are removed
            // from it.
            keepOnlyBest(
                    state,
                    state.survivors,
                    fitParent1.organism,
                    fitParent2.organism,
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 0.01f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 0.01f),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 0.1f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 0.1f),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 1),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 1),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 4),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 4)
            );
        }
    }

    /**
     * Scratch list of single-piece mutants for reproduceTopTearBest.
     */
    private final List<LayoutOrganism> listTemp = new ArrayList<>();

    /**
     * Local search on one randomly chosen piece of the best tier organism. Random jumps and then
     * fixed small steps are each reduced to their best mutant, and these are added to survivors
     * next to the unchanged organism.
     */
    private void reproduceTopTearBest(EvolutionState state, LayoutOrganism organism) {
        int pieceIndex = MathUtils.random(organism.parts.length - 1);
        // The jump range scales with the piece size; for example, a 3 by 5 piece gives max(3, 5) *
        // 4 = 20.
        int side = Math.max(
                organism.parts[pieceIndex].furniture.width,
                organism.parts[pieceIndex].furniture.height
        ) * 4;

        for (int i = 0; i < 4; i++) {
            listTemp.clear();

            // Each outer pass clears listTemp, so the list handed on holds the eight mutants built
            // in the final pass.
            while (listTemp.size() < 8) {
                listTemp.add(
                        breed(
                                organism,
                                pieceIndex,
                                MathUtils.randomAround(side),
                                MathUtils.randomAround(side),
                                MathUtils.random(90)
                        )
                );
            }
        }

        // The mutants are not in survivors, so nothing is removed and only the best mutant is
        // added.
        keepOnlyBest(state, state.survivors, listTemp);

        listTemp.clear();

        // Fixed neighbourhood: one-unit moves into each of the eight neighbouring positions, plus
        // turns of 1, 45, 90 and 180 degrees. keepOnlyBest again keeps only the best one.
        Collections.addAll(
                listTemp,
                breed(organism, pieceIndex, -1, -1, 0),
                breed(organism, pieceIndex, -1, 0, 0),
                breed(organism, pieceIndex, -1, 1, 0),
                breed(organism, pieceIndex, 0, -1, 0),
                breed(organism, pieceIndex, 0, 1, 0),
                breed(organism, pieceIndex, 1, -1, 0),
                breed(organism, pieceIndex, 1, 0, 0),
                breed(organism, pieceIndex, 1, 1, 0),
                breed(organism, pieceIndex, 0, 0, 180),
                breed(organism, pieceIndex, 0, 0, 1),
                breed(organism, pieceIndex, 0, 0, -1),
                breed(organism, pieceIndex, 0, 0, 45),
                breed(organism, pieceIndex, 0, 0, -45),
                breed(organism, pieceIndex, 0, 0, 90),
                breed(organism, pieceIndex, 0, 0, -90)
        );

        keepOnlyBest(state, state.survivors, listTemp);
    }

    /**
     * ranks2 is the ranked top tier and ranks1 is the ranked lower group. Nothing happens when the
     * tier is empty, and ranks1 must not be empty because the second parent is used without a null
     * check.
     */
    private void reproduceTopTear(EvolutionState state, List<EvolutionFit> ranks2, List<EvolutionFit> ranks1, int topTearSize) {
        if (ranks2.isEmpty()) {
            return;
        }

        reproduceTopTearBest(state, ranks2.get(0).organism);

        // Each pass adds eight unfiltered offspring, for example 20 * 8 = 160 for a tier of 20.
        // They all enter the following ranking, which cuts back to topTearSize.
        for (int i = 0; i < topTearSize; i++) {
            EvolutionFit fitParent1 = findParent(ranks2);
            EvolutionFit fitParent2 = findParent(ranks1);

            float mutationRate = 0.1f;

            // Crossover chance and mutation power rise together, from a careful 0.2 with 0.01 to a
            // bold 0.8 with 4.
            state.survivors.add(breed(fitParent1.organism, fitParent2.organism, 0.2f, mutationRate, 0.01f));
            state.survivors.add(breed(fitParent1.organism, fitParent2.organism, 0.4f, mutationRate, 0.1f));
            state.survivors.add(breed(fitParent1.organism, fitParent2.organism, 0.6f, mutationRate, 1f));
            state.survivors.add(breed(fitParent1.organism, fitParent2.organism, 0.8f, mutationRate, 4f));

            state.survivors.add(breed(fitParent2.organism, fitParent1.organism, 0.2f, mutationRate, 0.01f));
            state.survivors.add(breed(fitParent2.organism, fitParent1.organism, 0.4f, mutationRate, 0.1f));
            state.survivors.add(breed(fitParent2.organism, fitParent1.organism, 0.6f, mutationRate, 1f));
            state.survivors.add(breed(fitParent2.organism, fitParent1.organism, 0.8f, mutationRate, 4f));
        }
    }

    /**
     * Breeds about 60% of generationSize with roulette parents. It then runs about 10% of
     * generationSize more rounds, each of which either adds a fresh random organism or crosses a
     * tournament winner with one and keeps the better of that parent and the child.
     */
    private void reproduceRandom(EvolutionState state) {
        reproduce(state, true, (int) (state.generationSize * 0.6));

        // Comparing an int with a double rounds the count up; for example, a generationSize of 25
        // gives 2.5, so i runs 0, 1 and 2.
        for (int i = 0; i < state.generationSize * 0.1; i++) {
            EvolutionFit fitParentBest = findParentTournament(state, state.parents);
            LayoutOrganism newborn = createRandom(state);

            // A null winner, for example when findParentTournament samples zero times, always
            // falls back to adding the newborn.
            if (fitParentBest == null || MathUtils.random(1) == 0) {
                state.survivors.add(newborn);
            } else {
                state.parents.remove(fitParentBest);

                keepOnlyBest(
                        state,
                        state.survivors,
                        fitParentBest.organism,
                        breed(fitParentBest.organism, newborn, 1, 0.25f, 4f)
                );
            }
        }
    }

    /**
     * Breeds with rank-weighted parents, and each parent competes only with its own child. Parents
     * stay in the list, so they can be chosen again.
     */
    private void reproduceRanked(EvolutionState state) {
        for (int i = 0; i < state.generationSize * 0.6; i++) {
            // A null here means parents is empty, which ends the loop early.
            EvolutionFit fitParent1 = findParentRanked(state.parents);

            if (fitParent1 == null) {
                break;
            }

            EvolutionFit fitParent2 = findParentRanked(state.parents);

            keepOnlyBest(
                    state,
                    state.survivors,
                    fitParent1.organism,
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 4f)
            );

            keepOnlyBest(
                    state,
                    state.survivors,
                    fitParent2.organism,
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 4f)
            );
        }
    }

    /**
     * Takes about 60% of generationSize tournament pairs, removing both from parents. Each pair
     * and its ten offspring collapse to the best single organism in survivors.
     */
    private void reproduceTournament(EvolutionState state) {
        for (int i = 0; i < state.generationSize * 0.6; i++) {
            EvolutionFit fitParent1 = findParentTournament(state, state.parents);

            if (fitParent1 == null) {
                break;
            }

            // Removing the first winner stops the second tournament from choosing it again.
            state.parents.remove(fitParent1);

            EvolutionFit fitParent2;

            // With no parents left, the last parent is bred with itself.
            if (state.parents.isEmpty()) {
                fitParent2 = fitParent1;
            } else {
                fitParent2 = findParentTournament(state, state.parents);
                state.parents.remove(fitParent2);
            }

            keepOnlyBest(
                    state,
                    state.survivors,
                    fitParent1.organism,
                    fitParent2.organism,
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 0.1f),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 0.1f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 0.1f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 0.1f),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 1f),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 1f),
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 4f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 1f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 1f),
                    breed(fitParent2.organism, fitParent1.organism, 1, 0.25f, 4f)
            );
        }
    }

    /**
     * Runs tournament breeding, then adds about 5% fresh random organisms. It then crosses about
     * 5% roulette-chosen parents with random newborns, keeping the best of each parent and its two
     * children.
     */
    private void reproduceRandomTournament(EvolutionState state) {
        reproduceTournament(state);


        // With a generationSize of 30, 30 * 0.05 = 1.5, so two random organisms are added.
        for (int i = 0; i < state.generationSize * 0.05; i++) {
            state.survivors.add(createRandom(state));
        }

        // The newborn here only serves as a crossover partner and is never added itself.
        for (int i = 0; i < state.generationSize * 0.05; i++) {
            EvolutionFit fitParentBest = findParent(state.parents);

            if (fitParentBest == null) {
                break;
            }

            LayoutOrganism newborn = createRandom(state);
            state.parents.remove(fitParentBest);

            keepOnlyBest(
                    state,
                    state.survivors,
                    fitParentBest.organism,
                    breed(fitParentBest.organism, newborn, 1, 0.25f, 0.1f),
                    breed(fitParentBest.organism, newborn, 1, 0.25f, 4f)
            );
        }
    }

    /**
     * Pairs a roulette parent with a partner chosen for both fitness and distance from it, and
     * keeps the better of the first parent and the child.
     */
    private void reproduceTournamentDiversity(EvolutionState state) {
        for (int i = 0; i < state.generationSize * 0.6; i++) {
            EvolutionFit fitParent1 = findParent(state.parents);

            if (fitParent1 == null) {
                break;
            }

            state.parents.remove(fitParent1);
            EvolutionFit fitParent2 = findParentTournamentDiversity(state, fitParent1.organism, state.parents);

            // With no partner found, the first parent goes back into parents so it is not lost
            // before the loop ends.
            if (fitParent2 == null) {
                state.parents.add(fitParent1);
                break;
            }

            state.parents.remove(fitParent2);

            keepOnlyBest(
                    state,
                    state.survivors,
                    fitParent1.organism,
                    breed(fitParent1.organism, fitParent2.organism, 1, 0.25f, 4f)
            );
        }
    }

    /**
     * Replaces all the given candidates in list with the single best of them, as ranked only
     * against each other. This list overload and the varargs one below do the same work.
     */
    private void keepOnlyBest(EvolutionState state, List<LayoutOrganism> list, List<LayoutOrganism> organisms) {
        state.pool.reset();
        for (LayoutOrganism organism : organisms) {
            fit(state, organism, state.pool);
        }

        // Candidates already in list, such as parents, are removed so that only the winner
        // remains; new offspring are not in list, so removing them does nothing.
        for (LayoutOrganism organism : organisms) {
            list.remove(organism);
        }

        // compute false makes the ranking use the candidate fits just put in state.pool instead of
        // rating all survivors.
        List<EvolutionFit> ranks = computeFitRatingValues(state, false, state.poolBest);

        // Needs at least one candidate, since ranks.get(0) throws on an empty ranking.
        list.add(ranks.get(0).organism);
    }

    /**
     * Same replacement as the list overload, taking the candidates as varargs.
     */
    private void keepOnlyBest(EvolutionState state, List<LayoutOrganism> list, LayoutOrganism... organisms) {
        state.pool.reset();

        for (LayoutOrganism organism : organisms) {
            fit(state, organism, state.pool);
        }
        for (LayoutOrganism organism : organisms) {
            list.remove(organism);
        }

        List<EvolutionFit> ranks = computeFitRatingValues(state, false, state.poolBest);

        list.add(ranks.get(0).organism);
    }

    /**
     * Rank-weighted choice: entry i gets weight size - i, so the first entry is the most likely.
     * An empty list gives null.
     */
    private EvolutionFit findParentRanked(List<EvolutionFit> ranks) {
        if (ranks.isEmpty()) {
            return null;
        }

        int size = ranks.size();
        int total = 0;

        // The total is size(size + 1) / 2; for example, a size of 4 gives weights 4, 3, 2 and 1
        // with a total of 10.
        for (int i = 0; i < size; i++) {
            total += size - i;
        }

        int value = MathUtils.random(total);

        int comp = 0;

        // Picks the first entry whose running weight exceeds the drawn value; for example, a value
        // of 5 passes 4 and stops at 7, giving index 1.
        for (int i = 0; i < size; i++) {
            comp += size - i;
            if (comp > value) {
                return ranks.get(i);
            }
        }

        // Reached only when the drawn value is not below the total, and then the last entry is
        // returned.
        return ranks.get(ranks.size() - 1);
    }

    /**
     * Samples generationSize * 0.1 entries, truncated and with replacement, and returns the one
     * with the lowest ratingValue.
     */
    private EvolutionFit findParentTournament(EvolutionState state, List<EvolutionFit> all) {
        if (all.isEmpty()) {
            return null;
        }

        EvolutionFit fit = null;

        // A generationSize below 10 gives zero samples, so null is returned even for a non-empty
        // list.
        int chance = (int) (state.generationSize * 0.1f);

        for (int i = 0; i < chance; i++) {
            EvolutionFit temp = all.get(MathUtils.random(all.size() - 1));

            // Ties keep the earlier sample, since only a strictly lower ratingValue replaces it.
            if (fit == null || temp.ratingValue < fit.ratingValue) {
                fit = temp;
            }
        }

        return fit;
    }

    /**
     * Samples the same number of candidates as the tournament, then scores each by its normalised
     * rating weighted against its normalised distance from the given organism. The lowest score
     * wins, so a distant candidate beats a near one of equal rating.
     */
    private EvolutionFit findParentTournamentDiversity(EvolutionState state, LayoutOrganism organism, List<EvolutionFit> all) {
        if (all.isEmpty()) {
            return null;
        }

        EvolutionFit fit = null;

        // Zero samples leaves rangeDistance null, and the method then returns null.
        int chance = (int) (state.generationSize * 0.1f);

        float best = 0f;
        List<EvolutionFit> candidates = new ArrayList<>();

        float[] rangeDistance = null;
        float[] rangeRating = null;

        for (int i = 0; i < chance; i++) {
            EvolutionFit candidate = all.get(MathUtils.random(all.size() - 1));
            float distance = organism.distance(candidate.organism);

            if (rangeDistance == null) {
                rangeDistance = new float[]{distance, distance};
                rangeRating = new float[]{candidate.ratingValue, candidate.ratingValue};
            } else {
                rangeDistance[0] = Math.min(rangeDistance[0], distance);
                rangeDistance[1] = Math.max(rangeDistance[1], distance);

                rangeRating[0] = Math.min(rangeRating[0], candidate.ratingValue);
                rangeRating[1] = Math.max(rangeRating[1], candidate.ratingValue);
            }

            candidates.add(candidate);
        }

        if (rangeDistance != null) {
            for (EvolutionFit candidate : candidates) {
                // Scales the distance to 0..1 within the sampled range. If every candidate lies at
                // the same distance this is 0 / 0, which is NaN.
                float distance = (organism.distance(candidate.organism) - rangeDistance[0]) / (rangeDistance[1] - rangeDistance[0]);
                // The weight simplifies to 0.875 - 0.75 * distance, going from 0.875 at the
                // nearest candidate down to 0.125 at the farthest.
                float rating = (candidate.ratingValue - rangeRating[0]) / (rangeRating[1] - rangeRating[0]) * (1 - (0.5f + 0.75f * (distance - 0.5f)));

                // A NaN score never passes the comparison, so in that case the first candidate is
                // kept.
                if (fit == null || rating < best) {
                    best = rating;
                    fit = candidate;
                }
            }
        }

        return fit;
    }


    /**
     * Roulette choice in proportion to ratingValue, so a larger value is more likely to be picked.
     * For ratings 1 and 3, a draw of 2.5 passes the cumulative 1 and lands on the second entry at
     * 4.
     */
    private EvolutionFit findParent(List<EvolutionFit> ranks) {
        float totalValue = 0;

        for (EvolutionFit rank : ranks) {
            totalValue += rank.ratingValue;
        }

        // When every rating is 0 the draw is 0, and the first entry wins because 0 >= 0.
        float random = (float) Math.random() * totalValue;
        float parentValue = 0;

        for (EvolutionFit rank : ranks) {
            parentValue += rank.ratingValue;
            if (parentValue >= random) {
                return rank;
            }
        }

        // An empty list gives null. A non-empty list falls back to its last entry when rounding
        // leaves the cumulative sum just below the draw.
        return ranks.isEmpty() ? null : ranks.get(ranks.size() - 1);
    }

    /**
     * Copies the parent and moves one piece by the given offsets and rotation, leaving the parent
     * as it was.
     */
    private LayoutOrganism breed(LayoutOrganism parent1, int pieceIndex, float offsetX, float offsetY, float offsetRotation) {
        LayoutOrganism organism = new LayoutOrganism(parent1);

        organism.mutate(pieceIndex, offsetX, offsetY, offsetRotation);

        return organism;
    }

    /**
     * Copies parent1, crosses it with parent2 with the given probability, then mutates the copy
     * with the given rate and power.
     */
    private LayoutOrganism breed(LayoutOrganism parent1, LayoutOrganism parent2, float crossover, float mutationRate, float mutationPower) {
        LayoutOrganism organism = new LayoutOrganism(parent1);

        // Math.random() is always below 1, so a crossover of 1 always crosses over.
        if (Math.random() < crossover) {
            organism.crossover(parent2);
        }

        organism.mutate(mutationRate, mutationPower);

        return organism;
    }
}
