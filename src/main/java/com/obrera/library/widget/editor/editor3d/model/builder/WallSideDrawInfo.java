/*
 * Builds the flat face geometry for both long sides of one wall: a rectangle as long as the side
 * and as tall as the walls, cut by openings for windows. Windows come from the floor that owns the
 * wall's room and are kept only if they touch the wall's footprint. Each one becomes a rectangle
 * in along-wall and height coordinates on a trimmed middle line, and overlapping ones are merged
 * with a JTS union. The merged openings are shifted onto the bottom and top segments and
 * triangulated. The bottom side fills the outside fields, the top side fills the inside fields,
 * and equals compares all four arrays.
 */
package com.obrera.library.widget.editor.editor3d.model.builder;

import android.util.Pair;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;
import com.obrera.common.walls.WallsInfo;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemRoom;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;
import com.obrera.library.services.utility.ArraysUtils;
import com.obrera.library.services.utility.Triangulator;
import com.obrera.library.widget.editor.helper.HelperSnapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.TopologyException;
import org.locationtech.jts.operation.union.CascadedPolygonUnion;

public class WallSideDrawInfo {

	/**
	 * Flat x,y arrays in which x runs along the side from its start and y is height; they are
	 * filled once, by create, during construction.
	 */
	float[] trianglesOutside;
	float[] trianglesInside;
	float[][] holesOutside;
	float[][] holesInside;

	/**
	 * Scratch object that window.getLayout fills in getWallPolygon and that is then read for the
	 * window's Z scale.
	 */
	private final ItemLayout layout = new ItemLayout();
	private final HelperSnapping helperSnapping = new HelperSnapping();

	public WallSideDrawInfo(WallsInfo wallsInfo, WallsInfoWall wall) {

		float wallHeight = wallsInfo.getHeight();

		// Holes are computed once and returned as (bottom, top); first goes to the bottom side and
		// second to the top side.
		Pair<float[][], float[][]> holes = createHoles(wall, wallHeight, getAttachedWindows(wall, getWindows(wall)));

		create(wall, wallHeight, holes.first, wall.getBottom());
		create(wall, wallHeight, holes.second, wall.getTop());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WallSideDrawInfo)) {
			return false;
		}
		WallSideDrawInfo other = (WallSideDrawInfo) o;
		return
			Arrays.equals(trianglesOutside, other.trianglesOutside) &&
			Arrays.equals(trianglesInside, other.trianglesInside) &&
			ArraysUtils.equals(holesInside, other.holesInside) &&
			ArraysUtils.equals(holesOutside, other.holesOutside)
		;
	}

	/**
	 * Walks wall to room to floor and returns that floor's windows; a null wall or any other
	 * parent chain gives an empty array.
	 */
	private ItemWindow[] getWindows(WallsInfoWall wall) {

		if (wall != null) {
			Item parentRoom = ((ItemWall) wall.getWall()).getParentItem();
			if (parentRoom instanceof ItemRoom) {
				Item parentFloor = parentRoom.getParentItem();
				if (parentFloor instanceof ItemFloor) {
					return ((ItemFloor) parentFloor).getWindows();
				}
			}
		}

		return new ItemWindow[0];
	}

	private ItemWindow[] getAttachedWindows(WallsInfoWall wall, ItemWindow[] windows) {

		List<ItemWindow> result = new ArrayList<>();

		// A window is kept when the snapping helper reports that it intersects this footprint
		// polygon.
		Polygon polygonWall = new Polygon(wall.getPolygonPoints(true));

		for (ItemWindow window : windows) {
			if (helperSnapping.getModelIntersectsPolygon(window, polygonWall)) {
				result.add(window);
			}
		}

		return result.toArray(new ItemWindow[0]);
	}

	private void create(WallsInfoWall wall, float height, float[][] holes, LineSegment side) {

		// The side is compared by reference with wall.getBottom(), so only that exact segment
		// object counts as bottom; any other side is stored in the inside fields.
		boolean isBottom = side == wall.getBottom();

		// Rectangle from (0,0) to (length, height), in the same along-side frame that the
		// projected holes use.
		float[] polygon = new float[]{
			0, 0,
			0, height,
			side.getLength(), height,
			side.getLength(), 0
		};

		// The third argument is true only for the top side.
		float[] triangles = Triangulator.triangulate(polygon, holes, !isBottom);

		if (isBottom) {
			holesOutside = holes;
			trianglesOutside = triangles;
		} else {
			holesInside = holes;
			trianglesInside = triangles;
		}
	}

	private Pair<float[][], float[][]> createHoles(WallsInfoWall wall, float height, ItemWindow[] windows) {

		List<float[]> holes = new ArrayList<>();

		// Trims the middle line to the stretch covered by both sides: it starts at the later of
		// the two side starts and ends at the earlier of the two ends, measured along the middle.
		// Example: starts at 10 and 0 and ends at 400 and 390 give a middle from 10 to 390.
		LineSegment middle = new LineSegment(
			new Vector2(wall.getMiddle().getDirection()).scl(Math.max(wall.getMiddle().project(wall.getTop().getStart()), wall.getMiddle().project(wall.getBottom().getStart()))).add(wall.getMiddle().getStart()),
			new Vector2(wall.getMiddle().getDirection()).scl(Math.min(wall.getMiddle().project(wall.getTop().getEnd()), wall.getMiddle().project(wall.getBottom().getEnd()))).add(wall.getMiddle().getStart())
		);

		// Window vertices are shifted by this wall origin before projection, so they are taken
		// relative to the wall origin.
		Vector2 offset = wall.getWall().getOrigin(new Vector2());

		for (ItemWindow window : windows) {
			float[] polygonWall = getWallPolygon(middle, offset, window, height);
			// Windows outside the wall's height or span yield an empty array and are dropped.
			if (polygonWall.length > 0) {
				holes.add(polygonWall);
			}
		}

		float[][] mergedHole = createMergedHole(holes);

		// Holes are built once against the middle and then shifted for each side, so both faces
		// get openings of the same shape and height.
		float[][] holesTop = projectHoles(mergedHole, middle, wall.getTop());
		float[][] holesBottom = projectHoles(mergedHole, middle, wall.getBottom());

		return new Pair<>(holesBottom, holesTop);
	}

	private float[][] projectHoles(float[][] holes, LineSegment from, LineSegment to) {

		// The x shift is where the middle's start falls along the target side, and heights are
		// copied unchanged. Example: if the middle start projects to 10, a hole spanning x 0..80
		// becomes 10..90.
		float offset = to.project(from.getStart());

		float[][] holesTop = new float[holes.length][];

		for (int i = 0; i < holesTop.length; i++) {
			float[] hole = holes[i];
			float[] holeTop = new float[hole.length];
			for (int j = 0; j < holeTop.length; j += 2) {
				holeTop[j] = hole[j] + offset;
				holeTop[j + 1] = hole[j + 1];
			}
			holesTop[i] = holeTop;
		}

		return holesTop;
	}

	private float[] getWallPolygon(LineSegment middle, Vector2 offset, ItemWindow window, float wallHeight) {

		// getLayout fills this.layout, and that must happen before getScaleZ is read on the next
		// line.
		float z = window.getLayout(this.layout).getPositionZ();

		// Top is clamped to 0..wallHeight and bottom to 4..wallHeight. Example: z 250 with
		// wallHeight 250 gives top = bottom = 250, so no hole is made.
		float windowTop = MathUtils.clamp(z + window.getHeight3DModel() * this.layout.getScaleZ(), 0, wallHeight);
		float windowBottom = MathUtils.clamp(z, 4, wallHeight);

		if (windowTop > windowBottom) {

			float[] polygonWindow = window.getPolygon(new Polygon()).getTransformedVertices();
			Vector2 temp = new Vector2();

			float min = 0;
			float max = 0;

			// Reads only the first four transformed vertices and keeps the lowest and highest of
			// their positions along the middle line.
			for (int i = 0; i < 8; i += 2) {
				float projection = middle.project(temp.set(polygonWindow[i], polygonWindow[i + 1]).sub(offset), false);
				if (i == 0) {
					min = projection;
					max = min;
				} else {
					min = Math.min(min, projection);
					max = Math.max(max, projection);
				}
			}

			// The test below shows that projections can fall outside 0..length. Only spans that
			// meet the wall and have nonzero width are kept, and they are then clamped. Example:
			// length 300 with projections -20 and 80 gives a hole from x 0 to 80.
			if (min < middle.getLength() && max >= 0 && min != max) {

				min = MathUtils.clamp(min, 0, middle.getLength());
				max = MathUtils.clamp(max, 0, middle.getLength());

				// Corners in order: bottom-left, top-left, top-right, bottom-right.
				return new float[]{
					min, windowBottom,
					min, windowTop,
					max, windowTop,
					max, windowBottom
				};

			}
		}

		return new float[0];
	}

	private float[][] createMergedHole(List<float[]> rays) {

		// A single hole is returned as is, with no rounding; an empty list yields no holes.
		if (rays.size() == 1) {
			return new float[][]{rays.get(0)};
		}

		if (rays.isEmpty()) {
			return new float[0][];
		}

		ArrayList<org.locationtech.jts.geom.Polygon> list = new ArrayList<>();

		// The shared geometry factory stays locked for the whole build and union.
		synchronized (com.obrera.library.services.utility.MathUtils.GEOMETRY_FACTORY) {
			for (float[] ray : rays) {
				Coordinate[] coordinates = new Coordinate[ray.length / 2 + 1];
				for (int i = 0; i < ray.length; i += 2) {
					// Coordinates are rounded to whole units, and the ring is closed by repeating
					// its first point, as JTS polygons require.
					coordinates[i / 2] = new Coordinate(Math.round(ray[i]), Math.round(ray[i + 1]));
				}
				coordinates[coordinates.length - 1] = new Coordinate(coordinates[0]);
				list.add(com.obrera.library.services.utility.MathUtils.GEOMETRY_FACTORY.createPolygon(coordinates));
			}

			Geometry result;
			try {
				result = CascadedPolygonUnion.union(list);
			} catch (TopologyException err) {
				StringBuilder builder = new StringBuilder();
				for (org.locationtech.jts.geom.Polygon p : list) {
					builder.append(';');
					builder.append(' ');
					builder.append(p.toString());
				}
				// Rethrows with each input polygon's text appended after "; ", so the failing
				// input can be reproduced.
				throw new TopologyException(err.getMessage() + " " + builder.toString());
			}

			List<float[]> holes = new ArrayList<>();

			int geometries = result.getNumGeometries();
			for (int i = 0; i < geometries; i++) {
				// Reads each union part's boundary and drops the repeated closing point. Example:
				// rectangles spanning x 0..80 and 60..120 at the same heights merge into one hole
				// spanning 0..120.
				Coordinate[] coordinates = result.getGeometryN(i).getBoundary().getCoordinates();
				if (coordinates.length >= 3) {
					float[] hole = new float[(coordinates.length - 1) * 2]; // first == last coordinate
					for (int j = 0; j < coordinates.length - 1; j++) { // don't use last coordinate
						hole[j * 2] = (float) coordinates[j].x;
						hole[j * 2 + 1] = (float) coordinates[j].y;
					}
					holes.add(hole);
				}
			}
			return holes.toArray(new float[holes.size()][]);
		}
	}

	/**
	 * Splits the text on ';', keeps what lies between "((" and "))" in each piece, and passes
	 * those coordinate lists to test.
	 */
	private void testPolygons(String string) {
		String[] interior = string.split(";");
		for (int i = 0; i < interior.length; i++) {
			interior[i] = interior[i].split("\\(\\(")[1];
			interior[i] = interior[i].split("\\)\\)")[0];
		}
		test(interior);
	}

	/**
	 * Parses each "x y, x y, ..." list into a polygon, skips empty polygons, and runs the same
	 * cascaded union, discarding both the result and any error.
	 */
	private void test(String... rays) {

		List<org.locationtech.jts.geom.Polygon> list = new ArrayList<>();

		for (String ray : rays) {

			String[] coordinatesStr = ray.split(",");
			List<Coordinate> coordinates = new ArrayList<>();

			for (String coordinateStr : coordinatesStr) {
				String[] values = coordinateStr.trim().split(" ");
				coordinates.add(new Coordinate(Float.valueOf(values[0]), Float.valueOf(values[1])));
			}

			org.locationtech.jts.geom.Polygon polygon = com.obrera.library.services.utility.MathUtils.GEOMETRY_FACTORY.createPolygon(coordinates.toArray(new Coordinate[0]));
			if (!polygon.isEmpty()) {
				list.add(polygon);
			}
		}

		try {
			CascadedPolygonUnion.union(list);
		} catch (Throwable err) {
		}

	}

}
