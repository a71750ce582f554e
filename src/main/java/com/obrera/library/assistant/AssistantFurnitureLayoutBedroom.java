package com.obrera.library.assistant;

import com.obrera.library.assistant.evolution.Evolution;
import com.obrera.library.assistant.evolution.EvolutionState;
import com.obrera.library.services.utility.MathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateFilter;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class AssistantFurnitureLayoutBedroom implements AssistantFurnitureLayout {

    private final Evolution evolution;

    public AssistantFurnitureLayoutBedroom() {
        this.evolution = new Evolution();
    }

    private Layout[] layoutWardrobe(Layout layout, Furniture wardrobe) {
        return layoutNearWall(layout, wardrobe, 4);
    }

    /**
     * Slides the furniture along every wall on both sides of the wall center and keeps at most
     * maxLimit valid layouts.
     */
    private Layout[] layoutNearWall(Layout config, Furniture furniture, int maxLimit) {
        if (furniture == null) {
            return new Layout[0];
        }

        LayoutState state = new LayoutState(config);

        for (AreaWall wall : config.area.walls) {
            LayoutBox layout = new LayoutBox(furniture).setRotation(wall.angle);
            LayoutBox layoutX = new LayoutBox(furniture).setRotation(wall.angle + 180);
            // Positions are computed once per wall with the unflipped box; the 180-degree flipped
            // box is assumed to fit the same region.
            final Geometry possiblePositionsGeometry = createGeometryContainingPossiblePositions(config, layout);

            if (possiblePositionsGeometry.getArea() <= 0) {
                continue;
            }

            state.wallCenter.set(wall.start).add(state.temp.set(wall.direction).scl(wall.length * 0.5f));

            // With a 400 wall and a 110 wide piece, spaceLeft is 290, giving floor((290 - 10) /
            // 50) = 5 steps.
            final float spaceLeft = wall.length - furniture.width;

            // margin of 5 from the room walls on each side, steps of 50 along the wall
            int steps = (int) Math.floor((spaceLeft - 5f * 2) / 50);

            // Offsets on either side of the wall line put the box center half its depth, plus 1
            // and a 5 margin, away from the wall.
            state.wallCenterOffsets[0]
                    .set(1, 0)
                    .rotate(wall.angle + 90)
                    .scl(layout.sizeHalf.y + 1 + 5f); // 1 = tollerance
            state.wallCenterOffsets[1]
                    .set(1, 0)
                    .rotate(wall.angle - 90)
                    .scl(layout.sizeHalf.y + 1 + 5f); // 1 = tollerance

            for (int i = 0; i < steps; i++) {
                // Offsets grow by 25 per step, although the step count was computed with 50.
                float offset = i * 25;

                // move item across long side of room back and forth
                for (int w = 0; w < state.wallCenterOffsets.length; w++) {
                    // A candidate is skipped when its rounded center lies outside the room
                    // outline.
                    if (!config.area.isPointInArea(MathUtils.roundToWholeCoordinates(state.position
                            .set(state.wallCenter)
                            .sub(state.temp.set(wall.direction).scl(offset))
                            .add(state.wallCenterOffsets[w])
                    ))) {
                        continue;
                    }

                    // The box on the opposite side is turned 180 degrees so its back faces the
                    // wall.
                    final LayoutBox layoutFinal = w == 1 ? layoutX : layout;

                    state.addResultIfValid(furniture, possiblePositionsGeometry, layoutFinal, state.position, offset);
                }

                // skip first iteration, this way skipped middle part would be not checked two times
                if (offset != 0) {
                    // move item across long side of room back and forth
                    for (int w = 0; w < state.wallCenterOffsets.length; w++) {
                        if (!config.area.isPointInArea(MathUtils.roundToWholeCoordinates(state.position
                                .set(state.wallCenter)
                                .sub(state.temp.set(wall.direction).scl(-offset))
                                .add(state.wallCenterOffsets[w])
                        ))) {
                            continue;
                        }

                        final LayoutBox layoutFinal = w == 1 ? layoutX : layout;

                        // The recorded offset is positive for both directions, so mirrored
                        // positions score the same.
                        state.addResultIfValid(furniture, possiblePositionsGeometry, layoutFinal, state.position, offset);
                    }
                }
            }
        }

        return state.createLayouts(maxLimit);
    }

    private Layout[] layoutBed(Layout layout, Furniture bedFurniture) {
        return layoutNearWall(layout, bedFurniture, 20);
    }

    /**
     * Starts the layout evolution for the given area.
     *
     * @param generator Generator.
     * @return Initial state object.
     */
    @Override
    public LayoutToken layoutStart(Area area, ProviderFurniture generator) {
        // Only the first entry of each provider array is used, and the same wardrobe instance is
        // placed twice. An empty array throws.
        final Furniture[] furniture = new Furniture[]{
                generator.get(FurnitureBed.class)[0],
                generator.get(FurnitureWardrobe.class)[0],
                generator.get(FurnitureWardrobe.class)[0],
        };

        // The value 200 is passed to the evolution together with the area and the three pieces.
        return evolution.evolutionStart(200, area, furniture);
    }

    /**
     * Executes single evolution step and returns sorted layouts.
     *
     * @param token Last state. Obtained from previous call or {@link #layoutStart(Area, ProviderFurniture)}.
     * @return Sorted layouts.
     */
    @Override
    public Layout[] layoutNext(LayoutToken token) {
        final EvolutionState state = (EvolutionState) token;

        return evolution.evolute(state).getLayouts(state);
    }

    public Layout[] layoutOld(Area area, ProviderFurniture generator) {
        final Furniture[] bedFurniture = generator.get(FurnitureBed.class);
        final Furniture[] wardrobeFurniture = generator.get(FurnitureWardrobe.class);

        Layout layoutInitialInfo = new Layout(area);

        final Layout[] layoutWithBed = layoutBed(layoutInitialInfo, bedFurniture[0]);

        final List<Layout> layouts = new ArrayList<>();

        for (Layout layoutBase : layoutWithBed) {

            final Layout[] layoutWithWardrobe = layoutWardrobe(layoutBase, wardrobeFurniture[0]);

            if (layoutWithWardrobe.length > 0) {
                Collections.addAll(layouts, layoutWithWardrobe);
            } else {
                layouts.add(layoutBase);
            }
        }

        // Layouts with more furniture come first; ties are broken by ascending weight.
        Collections.sort(layouts, (o1, o2) -> {
            if (o1.furniture.length == o2.furniture.length) {
                float val = o1.weight - o2.weight;
                return val > 0 ? 1 : val < 0 ? -1 : 0;
            } else {
                return o2.furniture.length - o1.furniture.length;
            }
        });

        return layouts.toArray(new Layout[layouts.size()]);
    }

    /**
     * Compute sum of LinearRings
     *
     * @param rings Array of rings
     */
    private void computeMinkowskiSum(LinearRing[] rings, LayoutBox objectAxisAligned, List<Geometry> list) {
        // A layout with no furniture has null side rings, so nothing is added.
        if (rings == null) {
            return;
        }
        for (LinearRing ring : rings) {
            this.computeMinkowskiSumAlongLineString(ring, objectAxisAligned, list);
        }
    }

    /**
     * Compute sum of given walls
     *
     * @param wallsAll All of walls to compute
     */
    private void computeMinkowskiSum(AreaWall[] wallsAll, LayoutBox objectAxisAligned, List<Geometry> list) {
        final Coordinate la = new Coordinate();
        final Coordinate lb = new Coordinate();

        for (AreaWall wall : wallsAll) {
            la.x = wall.start.x;
            la.y = wall.start.y;
            lb.x = wall.end.x;
            lb.y = wall.end.y;

            // Wall sums use a box grown by 5, so furniture keeps that gap from walls.
            float margin = 5;
            list.add(computeMinkowskiSumAlongLine(la, lb, new LayoutBox(objectAxisAligned, margin).createGeometry()));
        }
    }

    /**
     * Compute sum ring objectAxisAligned another polygon along path
     *
     * @param path               Polygon to move whole way.
     * @param objectAxisAligned Polygon to move along path.
     */
    private void computeMinkowskiSumAlongLineString(LineString path, LayoutBox objectAxisAligned, List<Geometry> list) {
        final CoordinateSequence ringCoordinates = path.getCoordinateSequence();
        final Coordinate la = new Coordinate();

        Polygon g0 = objectAxisAligned.createGeometry();

        for (int v = 0; v < ringCoordinates.size(); v++) {
            final Coordinate lb = ringCoordinates.getCoordinate(v);

            // Repeated consecutive vertices are skipped to avoid degenerate segments.
            if (v > 0 && !lb.equals(la)) {
                list.add(computeMinkowskiSumAlongLine(la, lb, g0));
            }

            la.setCoordinate(lb);
        }
    }

    /**
     * Compute Minkowski of line.
     *
     * @param a                 Start point.
     * @param b                 End point.
     * @param objectAxisAligned Objectect ring to cross line.
     * @return Minkowski of line and objectAxisAligned.
     */
    private Geometry computeMinkowskiSumAlongLine(Coordinate a, Coordinate b, Polygon objectAxisAligned) {
        final LinearRing r0 = objectAxisAligned.getExteriorRing();
        // The rings are cloned before translating, because apply changes coordinates in place.
        final LinearRing r1A = (LinearRing) r0.clone();
        r1A.apply((CoordinateFilter) coordinate -> {
            coordinate.x += a.x;
            coordinate.y += a.y;
        });
        final LinearRing r1B = (LinearRing) r0.clone();
        r1B.apply((CoordinateFilter) coordinate -> {
            coordinate.x += b.x;
            coordinate.y += b.y;
        });
        Geometry m = MathUtils.GEOMETRY_FACTORY
                .createPolygon(r1A)
                .union(MathUtils.GEOMETRY_FACTORY.createPolygon(r1B));

        final CoordinateSequence r0C = r0.getCoordinateSequence();
        final Coordinate la = new Coordinate();

        for (int i = 0; i < r0C.size(); i++) {
            final Coordinate lb = r0C.getCoordinate(i);

            if (i > 0 && !lb.equals(la)) {
                // first and last entries share one instance so the ring stays closed
                final Coordinate first = new Coordinate(la);
                final Coordinate[] coordinates = new Coordinate[]{
                        first,
                        new Coordinate(lb),
                        new Coordinate(lb),
                        new Coordinate(la),
                        first,
                };
                coordinates[0].x += a.x;
                coordinates[0].y += a.y;
                coordinates[1].x += a.x;
                coordinates[1].y += a.y;

                coordinates[2].x += b.x;
                coordinates[2].y += b.y;
                coordinates[3].x += b.x;
                coordinates[3].y += b.y;

                // A bad quad, for example a self-intersecting one, is logged and left out, so the
                // sum may miss that edge instead of failing.
                try {
                    Polygon p = MathUtils.GEOMETRY_FACTORY.createPolygon(coordinates);
                    if (p.getArea() > 0) {
                        m = m.union(p);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            la.setCoordinate(lb);
        }

        return m;
    }

    /**
     * Compute positions that could be used by configuration features of furniture
     * by computing Minkowski sum of furniture and features.
     *
     * @param layout      Source layout
     * @param layoutOther New layout.
     * @return Polygons of areas that may overlap with furniture.
     */
    public Geometry createGeometryContainingPossiblePositions(Layout layout, LayoutBox layoutOther) {
        final List<Geometry> possibleOverlapGeometry = new ArrayList<>();

        // compute minkowski sum between each wall and furniture to create polygon of possible positions.
        // only this part from all room could force item to be moved or has big impact on its position.
        computeMinkowskiSum(layout.area.walls, layoutOther, possibleOverlapGeometry);
        // compute minkowski sum between features and furniture to create polygon of features.
        computeMinkowskiSum(layout.getGeometrySidesFurniture(), layoutOther, possibleOverlapGeometry);

        Geometry geometryPossiblePositions = layout.getGeometry();

        for (Geometry g : possibleOverlapGeometry) {
            geometryPossiblePositions = geometryPossiblePositions.difference(g);
        }

        return geometryPossiblePositions;
    }
}
