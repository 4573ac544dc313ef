/*
 * Marks a grid location that has compilation errors by filling a red triangle in its top-left
 * corner.
 */
package com.garvozo.sfc.designer.workspace;

import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.uimodel.ChartCompilationResults;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Collection;

public class ErrorHighlight extends AbstractSfcGridHighlight {

    /**
     * Right triangle with 30-unit legs along the top and left edges from the origin, built once
     * and shared by all instances; where it lands depends on the transform already set on the
     * Graphics2D passed to paint.
     */
    static Shape CORNER;

    static {
        Path2D path = new Path2D.Float();
        path.moveTo(0, 0);
        path.lineTo(30, 0);
        path.lineTo(0, 30);
        path.closePath();

        CORNER = path;
    }


    public ErrorHighlight(SfcDisplayPanel displayPanel, Point location,
            Collection<ChartCompilationResults.CompilationError> errors) {
        super(displayPanel, location);
    }

    public void paint(Graphics2D g) {
        g.setColor(Color.RED);
        g.fill(CORNER);

    }
}
