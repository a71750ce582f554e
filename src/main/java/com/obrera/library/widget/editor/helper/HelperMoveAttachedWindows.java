/*
 * Keeps windows attached to walls while those walls change. start records, for each window, its
 * offset along its wall measured from the wall's reference point. move re-places each window at
 * that offset along the wall's current direction and turns it 90 degrees from the wall's angle.
 * stop drops the records, so move does nothing until start runs again.
 */
package com.obrera.library.widget.editor.helper;

import com.badlogic.gdx.math.Vector2;
import com.obrera.common.math.LineSegment;
import com.obrera.library.model.item.ItemLayout;
import com.obrera.library.model.item.ItemWall;
import com.obrera.library.model.item.ItemWindow;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class HelperMoveAttachedWindows {

    /**
     * An empty array rather than null, so move is a no-op before start and after stop.
     */
    private AttachInfo[] list = new AttachInfo[0];
    private final ItemLayout layout = new ItemLayout();
    private final Vector2 vector = new Vector2();
    private final Vector2 vectorTemp = new Vector2();

    public void start(Map<String, ItemWall> itemsMap, List<ItemWindow> windows) {

        List<AttachInfo> list = new LinkedList<>();
        for (ItemWindow window : windows)
            list.add(new AttachInfo(itemsMap.get(window.getAttachedTo()), window));

        this.list = list.toArray(new AttachInfo[0]);
    }

    public void stop() {
        list = new AttachInfo[0];
    }

    public void move() {
        for (AttachInfo info : list)
            info.move();
    }

    private class AttachInfo {

        final ItemWall itemWall;
        final ItemWindow itemWindow;
        final float offset;

        AttachInfo(ItemWall itemWall, ItemWindow itemWindow) {
            this.itemWall = itemWall;
            this.itemWindow = itemWindow;
            // The offset is the projection of (window position minus wall point) onto the wall
            // vector, fixed at start.
            this.offset = LineSegment.Companion.project(
                    itemWindow.getLayout(layout).getPosition(vector).sub(itemWall.getPoint(vectorTemp, true, true)),
                    itemWall.getVector(vectorTemp)
            );
        }

        void move() {
            // The order of calls matters. getVector fills vectorTemp with the wall vector, which
            // is read for the angle, copied and measured. Only after that does getPoint overwrite
            // vectorTemp with the wall point that is added. The offset is capped at the wall's
            // current length, so a shortened wall does not carry the window past its end.
            itemWindow.setLayout(
                    itemWindow.getLayout(layout)
                            .setRotationY(itemWall.getVector(vectorTemp).angle() - 90)
                            .setPosition(
                                    vector.set(vectorTemp).nor().scl(Math.min(vectorTemp.len(), offset))
                                            .add(itemWall.getPoint(vectorTemp, true, true))
                            )
            );
        }
    }
}
