package com.obrera.library.widget.editor.editor3d.model;

import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.obrera.library.widget.editor.editor3d.model.builder.WallSideDrawInfo;
import com.obrera.library.widget.editor.editor3d.scene3d.RenderPlane;

/**
 * A wall model together with the side info it was built from, so a later change of holes can be
 * detected by comparing infos.
 */
public class Model3DWall extends Model3D {
    public final WallSideDrawInfo info;

    /**
     * info is stored as given, not copied, so it must not be changed afterwards or the comparison
     * with a new info no longer holds.
     */
    public Model3DWall(Model model, BoundingBox bounds, RenderPlane plane, WallSideDrawInfo info) {
        super(model, bounds, plane);
        this.info = info;
    }
}
