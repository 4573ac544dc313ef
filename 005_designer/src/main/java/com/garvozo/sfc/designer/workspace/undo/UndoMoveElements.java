/*
 * Undo entry for moved chart elements, holding each moved component's bounds before and after the
 * move, in chart units. The constructor receives the old bounds in pixels and converts them with
 * the parent panel's resolution. It reads the new bounds from the element itself, so it has to be
 * built after the move has been applied. undo and execute write the stored locations back, and
 * sizes too for Parallel elements only.
 */
package com.garvozo.sfc.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ElementType;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.apache.commons.lang3.tuple.Pair;

public class UndoMoveElements implements UndoManager.UndoAction {
    /**
     * Keyed by component, and the element is fetched from it at each undo or redo; left holds the
     * old bounds, right the new ones.
     */
    Map<ChartElementComponent, Pair<Rectangle, Rectangle>> elements = new HashMap<>();

    public UndoMoveElements(Map<JComponent, Rectangle2D> originalLocations) {
        for (Map.Entry<JComponent, Rectangle2D> entry : originalLocations.entrySet()) {
            JComponent comp = entry.getKey();
            // Entries whose component is not a ChartElementComponent are skipped, and for the rest
            // the parent is cast to SfcDisplayPanel.
            if (comp instanceof ChartElementComponent) {
                SfcDisplayPanel parent = (SfcDisplayPanel)comp.getParent();
                ChartUIElement element = ((ChartElementComponent)comp).getElement();
                // New bounds come from the element's current location and size, which are already
                // in chart units.
                Rectangle newBounds = new Rectangle(element.getLocation(), element.getSize());
                Rectangle2D oldBounds2D = entry.getValue();
                Rectangle oldBounds = new Rectangle(location(parent, oldBounds2D), size(parent, oldBounds2D));
                elements.put((ChartElementComponent)comp, Pair.of(oldBounds, newBounds));
            }
        }
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n("sfc.Undo.Move");
    }

    /**
     * Pixel coordinates are divided by the resolution and truncated: with resolution width 20, x =
     * 105.0 gives 105 / 20 = 5.25, stored as 5.
     */
    private Point location(SfcDisplayPanel parent, Rectangle2D rect) {
        int x = (int)(rect.getX() / parent.getResolution().width);
        int y = (int)(rect.getY() / parent.getResolution().height);
        return new Point(x, y);
    }

    private Dimension size(SfcDisplayPanel parent, Rectangle2D rect) {
        int w = (int)(rect.getWidth() / parent.getResolution().width);
        int h = (int)(rect.getHeight() / parent.getResolution().height);
        return new Dimension(w, h);
    }

    @Override
    public boolean undo() {
        for (Map.Entry<ChartElementComponent, Pair<Rectangle, Rectangle>> entry : elements.entrySet()) {
            ChartUIElement element = entry.getKey().getElement();
            Rectangle oldBounds = entry.getValue().getLeft();

            element.set(ChartUIElement.Location, oldBounds.getLocation());
            // Only Parallel elements get their size restored; other types get back their location
            // alone.
            if (element.getType() == ElementType.Parallel) {
                element.set(ChartUIElement.Size, oldBounds.getSize());
            }
        }
        return true;
    }


    @Override
    public boolean execute() {
        for (Map.Entry<ChartElementComponent, Pair<Rectangle, Rectangle>> entry : elements.entrySet()) {
            ChartUIElement element = entry.getKey().getElement();
            Rectangle newBounds = entry.getValue().getRight();

            // Redo writes the right-hand bounds the same way undo writes the left-hand ones.
            element.set(ChartUIElement.Location, newBounds.getLocation());
            if (element.getType() == ElementType.Parallel) {
                element.set(ChartUIElement.Size, newBounds.getSize());
            }
        }
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
