/*
 * Draws one link cell of the chart grid on a 160 by 100 area. For each direction the link allows,
 * it asks the model whether the neighbouring cell connects on its facing edge. It then draws
 * segments from the centre (80,50) to every connected side. When fewer than two sides connect, it
 * draws short fading stubs on the open sides. If the parent panel has compilation results with an
 * order for this link, meaning top in, bottom out and anyCount zero, it fills arrows pointing into
 * the centre for each side input.
 */
package com.garvozo.sfc.client.ui;

import com.google.common.base.Optional;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.Edge;
import com.garvozo.sfc.uimodel.LinkDirection;
import com.garvozo.sfc.uimodel.LinkProperties;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.util.Map;
import java.util.UUID;

public class LinkComponent extends AbstractChartElementComponent implements LinkProperties {


    /**
     * The gradient is centred on the cell centre (80,50) with radius 20. It runs from black at the
     * centre to white at 20 units, so the 20-unit stubs fade out toward their ends.
     */
    private static final Paint DISCONNECTED_PAINT = new RadialGradientPaint(80, 50, 20, new float[]{0, 1}, new Color[]{Color.BLACK, Color.WHITE});
    private static Shape rightArrow;
    private static Shape leftArrow;

    static {
        // Both arrows have their tip at the centre (80,50). rightArrow's base spans y 39 to 61 at
        // x=60, so it points right. leftArrow's base is at x=100, so it points left.
        int cX = 80;
        int cY = 50;
        Path2D path = new Path2D.Float();

        path.moveTo(cX, cY);
        path.lineTo(cX - 20, cY - 11);
        path.lineTo(cX - 20, cY + 11);
        path.closePath();
        rightArrow = path;

        path = new Path2D.Float();
        path.moveTo(cX, cY);
        path.lineTo(cX + 20, cY - 11);
        path.lineTo(cX + 20, cY + 11);
        path.closePath();
        leftArrow = path;
    }

    private SfcDisplayPanel parent;

    public LinkComponent(SfcDisplayPanel parent, ChartUIModel model, ChartUIElement element) {
        super(model, element);
        this.parent = parent;
    }

    @Override
    protected void draw(Graphics2D g) {
        Point location = element.getLocation();

        // Up and down are allowed unless the element turns them off. Left and right stay off
        // unless it turns them on.
        boolean allowUp = (Boolean)element.getNonNull(Up, true);
        boolean allowLeft = (Boolean)element.getNonNull(Left, false);
        boolean allowDown = (Boolean)element.getNonNull(Down, true);
        boolean allowRight = (Boolean)element.getNonNull(Right, false);

        // Each query asks the adjacent grid cell about the edge that faces this cell. For example,
        // the cell above is asked about its Bottom edge. A direction that is not allowed counts as
        // None without any query.
        LinkDirection top = allowUp ? model.getConnectivityAt(location.x, location.y - 1, Edge.Bottom) : LinkDirection.None;
        LinkDirection bottom = allowDown ? model.getConnectivityAt(location.x, location.y + 1, Edge.Top) : LinkDirection.None;
        LinkDirection left = allowLeft ? model.getConnectivityAt(location.x - 1, location.y, Edge.Right) : LinkDirection.None;
        LinkDirection right = allowRight ? model.getConnectivityAt(location.x + 1, location.y, Edge.Left) : LinkDirection.None;

        // These are the left edge, centre and right edge of the cell, and the top edge, centre and
        // bottom edge.
        int x1 = 0, x2 = 80, x3 = 160;
        int y1 = 0, y2 = 50, y3 = 100;

        Path2D path = new Path2D.Float();

        // If both vertical sides connect, one straight line crosses the cell. If only one does, a
        // half line runs from that edge to the centre. The horizontal pair below works the same
        // way.
        if (top.exists() && bottom.exists()) {
            path.moveTo(x2, y1);
            path.lineTo(x2, y3);
        } else if (top.exists()) {
            path.moveTo(x2, y1);
            path.lineTo(x2, y2);
        } else if (bottom.exists()) {
            path.moveTo(x2, y2);
            path.lineTo(x2, y3);
        }

        // moveTo starts a new subpath, so the horizontal segment is not joined to the vertical one
        // in the same path.
        if (left.exists() && right.exists()) {
            path.moveTo(x1, y2);
            path.lineTo(x3, y2);
        } else if (left.exists()) {
            path.moveTo(x1, y2);
            path.lineTo(x2, y2);
        } else if (right.exists()) {
            path.moveTo(x2, y2);
            path.lineTo(x3, y2);
        }

        g.setColor(Color.BLACK);
        g.setStroke(LINK_STROKE);
        g.draw(path);

        int count = 0;
        count += (top.exists() ? 1 : 0);
        count += (left.exists() ? 1 : 0);
        count += (bottom.exists() ? 1 : 0);
        count += (right.exists() ? 1 : 0);

        // Stubs appear only when zero or one side connects. With the defaults and nothing
        // connected, count is 0 and only the up and down stubs are drawn. Up and down stubs ignore
        // allowUp and allowDown, while left and right stubs need their side to be allowed.
        if (count < 2) {
            // This paint replaces the black colour set above, and the link stroke stays in effect
            // for the stubs.
            g.setPaint(DISCONNECTED_PAINT);

            if (!top.exists())
                g.drawLine(x2, y2, x2, y2 - 20);
            if (!left.exists() && allowLeft)
                g.drawLine(x2, y2, x2 - 20, y2);
            if (!bottom.exists())
                g.drawLine(x2, y2, x2, y2 + 20);
            if (!right.exists() && allowRight)
                g.drawLine(x2, y2, x2 + 20, y2);
        }

        // getCompilationResults returns Guava's Optional, so absent results skip the arrows
        // entirely.
        Optional<ChartCompilationResults> compileResults = parent.getCompilationResults();
        if (compileResults.isPresent()) {
            Map<UUID, ChartCompiler.LinkOrder> orderMap = compileResults.get().getOrder();

            if (orderMap != null) {
                ChartCompiler.LinkOrder order = orderMap.get(element.getId());
                // Arrows are drawn only for a known order with anyCount zero, an input at the top
                // and an output at the bottom. A left input fills rightArrow and a right input
                // fills leftArrow, and both can be drawn together.
                if (order != null && order.anyCount() == 0 && order.top().in() && order.bottom().out()) {
                    if (order.left().in() || order.right().in()) {
                        if (order.left().in()) {
                            g.fill(rightArrow);
                        }
                        if (order.right().in()) {
                            g.fill(leftArrow);
                        }
                    }
                }

            }
        }
    }
}
