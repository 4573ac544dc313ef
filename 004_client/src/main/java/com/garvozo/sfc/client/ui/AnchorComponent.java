/*
 * Draws a jump anchor: a circle with a link leaving its bottom and the jump name written inside.
 * It repaints whenever the JumpName property changes.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.JumpProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

import org.apache.commons.lang3.StringUtils;

public class AnchorComponent extends AbstractChartElementComponent {

    Ellipse2D circle;
    Font font = new Font("Dialog", Font.BOLD, 32);

    public AnchorComponent(ChartUIModel model, ChartUIElement element) {
        super(model, element);
        // Diameter 50 with its left edge at 80 - 25 = 55, so the circle is centred on x = 80 and
        // spans y 30 to 80, where the connector line begins.
        circle = new Ellipse2D.Float(CELL_WIDTH/2f - 25, CELL_HEIGHT * 3f/10f, 50, 50);

        element.addPropertyChangeListener(JumpProperties.JumpName, repaintListener);
    }

    @Override
    protected void draw(final Graphics2D g) {

        g.setColor(Color.WHITE);
        g.fill(circle);
        g.setColor(Color.BLACK);
        g.setStroke(LINK_STROKE);
        g.draw(circle);
        final int x = AbstractChartElementComponent.CELL_WIDTH / 2;
        g.drawLine(x, (AbstractChartElementComponent.CELL_HEIGHT * 4 / 5),
                x, AbstractChartElementComponent.CELL_HEIGHT);

        g.setFont(font);
        // A null jump name becomes an empty string. The text starts at x = 70, y = 65,
        // left-aligned rather than centred.
        final String s = StringUtils.defaultString((String) element.getOrDefault(JumpProperties.JumpName));
        g.drawString(s, CELL_WIDTH/2 - 10, CELL_HEIGHT * 13 / 20);

    }
}
