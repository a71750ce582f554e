/*
 * Fades walls in the 3D view between opaque and quarter opacity according to where the camera
 * looks. render runs each frame. When the render list object changes, it regroups the model
 * instances of each visible wall. Whenever that list, the on/off option or the camera changes, it
 * recomputes which walls to fade. A wall fades when its footprint overlaps a ground triangle in
 * front of the camera and a ray cast away from the camera through it crosses another wall on the
 * same floor. Per-wall states then step the material opacity each frame until they reach their
 * target, and finished states are dropped.
 */
package com.obrera.library.widget.editor.editor3d.scene3d;

import android.graphics.PointF;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.common.walls.WallsInfoWall;
import com.obrera.library.model.item.Item;
import com.obrera.library.model.item.ItemFloor;
import com.obrera.library.model.item.ItemGround;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.widget.editor.editor3d.model.Model3DInstance;
import com.obrera.library.widget.editor.projectresources.viewoptions.ViewOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class HelperRenderTransparentWalls {

	/**
	 * Change in opacity per frame; moving between 1 and 0.25 in 0.03 steps takes 25 frames.
	 */
	private static final float ANIMATION_STEP = 0.03f;
	private static final float OPACITY_TRANSPARENT = 0.25f;

	/**
	 * Last seen camera position and direction; null until the first comparison.
	 */
	private Vector3[] cameraState = null;
	private final Vector2 temp = new Vector2();
	private final Vector2 tempDirection = new Vector2();
	private final Vector2 tempTarget = new Vector2();
	private final Vector3 temp3 = new Vector3();
	/**
	 * Three ray segments stored as start/end pairs at indexes 0-1, 2-3 and 4-5.
	 */
	private final Vector2[] tempRays = new Vector2[]{new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2(), new Vector2()};

	private Model3DInstance[] list = null;
	private List<TransparentWallData> listWalls = new ArrayList<>();
	private List<TransparentWallState> listStates = new ArrayList<>();

	/**
	 * x and y are the smallest and largest ground distance (2 and 12) for the base of the camera
	 * triangle.
	 */
	private final PointF targetDistance = new PointF(2, 12);
	/**
	 * Null until an update has run, and again after a null list; otherwise it holds the flag used
	 * by the last update.
	 */
	private Boolean enable = null;

	/**
	 * True for a visible wall when any of its instances in list has a first material whose
	 * blending attribute is currently blended.
	 */
	boolean isTransparent(Item item, Model3DInstance[] list) {
		if (item instanceof ItemWall && !((ItemWall) item).hidden) {
			for (Model3DInstance instance : list) {
				if (instance.item == item && instance.instance.materials.size > 0) {
					Material material = instance.instance.materials.get(0);
					if (material.has(BlendingAttribute.Type) && ((BlendingAttribute) material.get(BlendingAttribute.Type)).blended) {
						return true;
					}
				}
			}
		}
		return false;
	}

	void render(ViewOptions options, Camera camera, Scene3DRenderData renderData) {

		// With null options the feature is off, and every wall fades back to opaque.
		boolean enable = options != null && (options.transparentWalls || options.navigation3D == 3);
		boolean requireUpdate;

		// Compared by identity, so a new array rebuilds every wall grouping even when its content
		// is equal.
		if (list != renderData.list) {

			requireUpdate = true;
			list = renderData.list;
			listStates.clear();
			listWalls.clear();

			if (list != null) {

				List<ItemWall> listWallItems = new ArrayList<>();
				List<Model3DInstance> instancesEntry = new ArrayList<>();

				for (Model3DInstance instance : renderData.list) {
					// Each visible wall item is collected once, in the order it is first seen.
					if (instance.item instanceof ItemWall && !((ItemWall) instance.item).hidden && !listWallItems.contains(instance.item)) {
						listWallItems.add((ItemWall) instance.item);
					}
				}

				for (ItemWall item : listWallItems) {

					instancesEntry.clear();

					// A wall's instances are gathered from the generic and coplanar no-depth-write
					// layers; a wall with none in either gets no data.
					for (Model3DInstance instance : renderData.renderGeneric) {
						if (instance.item == item) {
							instancesEntry.add(instance);
						}
					}

					for (Model3DInstance[] instances : renderData.renderCoplanarNoDepthWrite) {
						for (Model3DInstance instance : instances) {
							if (instance.item == item) {
								instancesEntry.add(instance);
							}
						}
					}

					if (!instancesEntry.isEmpty()) {
						listWalls.add(new TransparentWallData(instancesEntry.toArray(new Model3DInstance[0])));
					}
				}
			} else {
				// Resetting enable to null forces an update on the next non-null list.
				this.enable = null;
				return;
			}
		} else {
			// Because of short-circuit evaluation, the camera snapshot is refreshed only when the
			// flag is known and unchanged, so a later frame may report a camera change that an
			// earlier update already covered.
			requireUpdate = this.enable == null || this.enable != enable || hasCameraChanged(camera);
		}

		if (requireUpdate) {

			this.enable = enable;

			// When disabled there is no triangle, so every state gets hit false and its wall fades
			// back.
			Polygon polygonCamera = this.enable ? createCameraTriangle(camera) : null;
			Polygon polygon;
			boolean hit;

			// Replacing states mid-fade is fine because a new state starts from the opacity
			// already on the materials.
			listStates.clear();

			for (TransparentWallData item : listWalls) {
				// The footprint overlap test runs first; the more costly ray test runs only for
				// walls that pass it.
				hit = polygonCamera != null && (polygon = item.getPolygon()) != null && Intersector.overlapConvexPolygons(polygonCamera, polygon);
				if (hit) {
					hit = !isOutsideWall(camera, item);
				}
				listStates.add(item.createTransparentWallState(hit));
			}

			renderData.invalidateRenderLayers();
		}

		// Finished states are removed, and the layers are invalidated every frame while any remain
		// so that opacity changes show.
		if (!listStates.isEmpty()) {
			Iterator<TransparentWallState> iterator = listStates.iterator();
			TransparentWallState state;
			while (iterator.hasNext()) {
				state = iterator.next();
				if (!state.animate()) {
					iterator.remove();
				}
			}
			renderData.invalidateRenderLayers();
		}
	}

	private boolean isOutsideWall(Camera camera, TransparentWallData wall) {

		// Rays start at three points along the wall and run 9000 units straight away from the
		// camera in the x-z plane.
		tempRays[0].set(wall.getOffsetPoints()[0]);
		tempRays[2].set(wall.getOffsetPoints()[1]);
		tempRays[4].set(wall.getOffsetPoints()[2]);

		for (int i = 0; i < tempRays.length; i+=2) {
			tempRays[i + 1]
				.set(tempRays[i])
				.add(tempDirection.set(tempRays[i]).sub(camera.position.x, camera.position.z).nor().scl(9_000));
		}

		// Only walls whose grandparent is this same floor are tested as blockers.
		ItemFloor groundWall = (ItemFloor) wall.instances[0].item.getParentItem().getParentItem();

		Vector2[] ray;

		for (TransparentWallData check : listWalls) {
			if (check != wall && groundWall == check.instances[0].item.getParentItem().getParentItem()) {
				ray = check.getPoints();
				for (int j = 0; j < tempRays.length; j+=2) {
					// Any crossing with another wall's segment means a wall lies behind this one,
					// so this wall is not treated as outside and may fade.
					if (Intersector.intersectSegments(tempRays[j], tempRays[j + 1], ray[0], ray[1], null)) {
						return false;
					}
				}
			}
		}

		return true;
	}

	private boolean hasCameraChanged(Camera camera) {

		// The first call stores copies of the camera state and reports a change.
		if (cameraState == null) {
			cameraState = new Vector3[]{
				new Vector3(camera.position),
				new Vector3(camera.direction)
			};
			return true;
		}

		if (!cameraState[0].equals(camera.position) || !cameraState[1].equals(camera.direction)) {
			cameraState[0].set(camera.position);
			cameraState[1].set(camera.direction);
			return true;
		}

		return false;
	}

	private Polygon createCameraTriangle(Camera camera) {

		// Intersects the line through the camera along its view direction with the ground plane;
		// the hit point goes into temp3, and a positive result means the hit lies ahead of the
		// camera.
		float hitDistance = Intersector.intersectLinePlane(camera.position.x, camera.position.y, camera.position.z, temp3.set(camera.position).add(camera.direction).x, temp3.y, temp3.z, Scene3D.PLANE_GROUND, temp3);

		this.tempDirection.set(camera.direction.x, camera.direction.z).nor();

		Float distance;

		// Ground distance to the hit is clamped to 2..12. Inside that range the hit point itself
		// is the target, and with no hit ahead the distance 12 is used.
		if (hitDistance > 0) {
			distance = this.temp.set(temp3.x, temp3.z).dst(camera.position.x, camera.position.z);
			if (distance > targetDistance.y) {
				distance = targetDistance.y;
			} else if (distance < targetDistance.x) {
				distance = targetDistance.x;
			} else {
				distance = null;
				tempTarget.set(temp);
			}
		} else {
			distance = targetDistance.y;
		}

		if (distance != null) {
			tempTarget.set(tempDirection).scl(distance).add(camera.position.x, camera.position.z);
		}

		// The apex is at the camera, and the base is centred on the target and perpendicular to
		// the view, with half-width 6; scl(6) leaves tempDirection at length 6 for the second
		// corner as well. Example: camera at the origin looking along +x with target (12,0) gives
		// corners (0,0), (12,6) and (12,-6).
		return new Polygon(new float[]{
			camera.position.x, camera.position.z,
			temp.set(tempDirection.scl(6)).rotate(90).add(tempTarget).x, temp.y,
			temp.set(tempDirection).rotate(-90).add(tempTarget).x, temp.y
		});
	}

	private static class TransparentWallState {

		/**
		 * The target for this state: true fades toward 0.25 and false fades back to opaque.
		 */
		private final boolean blended;
		private final ModelInstance[] instances;
		/**
		 * One attribute object is shared by every material of the wall, so changing its opacity
		 * moves all parts together.
		 */
		private BlendingAttribute blendingAttribute = null;

		private TransparentWallState(ModelInstance[] instances, boolean blended) {
			this.blended = blended;
			this.instances = instances;

			BlendingAttribute blendingAttributeInitial = null;
			BlendingAttribute blendingAttributeTemp;

			for (ModelInstance instance : instances) {

				if (instance.materials.size > 0 && instance.materials.get(0).has(BlendingAttribute.Type)) {

					blendingAttributeTemp = (BlendingAttribute) instance.materials.get(0).get(BlendingAttribute.Type);

					// Any attribute replaces a missing or non-blended pick, and a blended one with
					// lower opacity replaces a blended pick. Example: parts at 0.4 and 0.6 both
					// start from 0.4.
					if (blendingAttributeInitial == null || !blendingAttributeInitial.blended || blendingAttributeTemp != null && blendingAttributeTemp.blended && blendingAttributeTemp.opacity < blendingAttributeInitial.opacity) {
						blendingAttributeInitial = blendingAttributeTemp;
					}
				}
			}

			// If no part has a blending attribute, this stays null and animate treats the opacity
			// as 1.
			if (blendingAttributeInitial != null) {
				setBlendingAttribute(blendingAttributeInitial.opacity);
			}
		}

		private void setBlendingAttribute(float opacity) {

			blendingAttribute = new BlendingAttribute(true, opacity);

			for (ModelInstance instance : instances) {
				for (Material material : instance.materials) {
					material.set(blendingAttribute);
				}
			}
		}

		/**
		 * Returns false once the target is reached, which render uses to drop the state.
		 */
		private boolean animate() {

			float opacity = blendingAttribute == null ? 1 : blendingAttribute.opacity;
			float opacityNew;

			if (blended) {
				if (opacity == OPACITY_TRANSPARENT) {
					return false;
				}
				// Clamping to the target lets the exact equality test above end the fade.
				opacityNew = Math.max(opacity - ANIMATION_STEP, OPACITY_TRANSPARENT);
			} else {
				if (opacity == 1) {
					// At full opacity the blending attributes are removed from every material, so
					// the wall renders opaque again.
					for (ModelInstance instance : instances) {
						for (Material material : instance.materials) {
							material.remove(BlendingAttribute.Type);
						}
					}
					blendingAttribute = null;
					return false;
				}
				opacityNew = Math.min(opacity + ANIMATION_STEP, 1);
			}

			// The first step of a fade from opaque creates the shared attribute.
			if (blendingAttribute == null) {
				setBlendingAttribute(opacityNew);
			}

			blendingAttribute.opacity = opacityNew;

			return true;
		}
	}

	private static class TransparentWallData {

		private Polygon polygon = null;
		private Vector2[] offset = null;
		private Vector2[] points = null;
		private final Model3DInstance[] instances; // Contains all instances that affect a single appearance of a wall

		private TransparentWallData(Model3DInstance[] instances) {
			this.instances = instances;
		}

		private Polygon getPolygon() {
			// Built on first use from the parent ground's wall info and scaled to 3D units; if the
			// parent or its wall info is missing, it stays null and is retried on the next call.
			if (polygon == null) {
				ItemWall item = (ItemWall) this.instances[0].item;
				ItemGround parent = (ItemGround) item.getParentItem();
				if (parent != null) {
					WallsInfoWall wall = parent.getWallInfo(item);
					if (wall != null) {
						float[] points = wall.getPolygonPoints(true);
						for (int i = 0; i < points.length; i++) {
							points[i] = ItemLayout.to3DScale(points[i]);
						}
						polygon = new Polygon(points);
					}
				}
			}
			return polygon;
		}

		private Vector2[] getOffsetPoints() {
			getPoints();

			if (offset == null) {
				// Points at 5%, 50% and 95% along the wall; staying off the endpoints keeps a ray
				// from starting on a wall joined at a corner.
				offset = new Vector2[]{
					new Vector2(points[1]).sub(points[0]).scl(0.05f).add(points[0]),
					new Vector2(points[1]).sub(points[0]).scl(0.5f).add(points[0]),
					new Vector2(points[1]).sub(points[0]).scl(0.95f).add(points[0]),
				};
			}

			return offset;
		}

		private Vector2[] getPoints() {
			if (points == null) {
				points = new Vector2[]{
					new Vector2(),
					new Vector2(),
				};

				// The two endpoints of the first instance's wall, scaled to 3D units.
				ItemWall item = (ItemWall) this.instances[0].item;
				item.getPoint(points[0], true, true);
				item.getPoint(points[1], true, false);

				ItemLayout.to3DScale(points[0]);
				ItemLayout.to3DScale(points[1]);
			}
			return points;
		}

		/**
		 * When blended, the user data of each instance holds the center of the combined bounding box
		 */
		private TransparentWallState createTransparentWallState(boolean blended) {

			// When blended, the box is grown to cover every instance of the wall.
			BoundingBox boundingBox = null;
			if (blended) {
				boundingBox = new BoundingBox(instances[0].bounds);
				for (Model3DInstance item : instances) {
					boundingBox.ext(item.bounds);
				}
			}

			ModelInstance[] instances = new ModelInstance[this.instances.length];

			for (int i = 0; i < this.instances.length; i++) {
				instances[i] = this.instances[i].instance;
				// Each part gets its own copy of the centre, and fading back clears it to null.
				instances[i].userData = boundingBox == null ? null : boundingBox.getCenter(new Vector3());
			}

			return new TransparentWallState(instances, blended);
		}
	}
}
