/*
 * Draws a jump marker: a white circle outlined in black, a short line from the cell's top edge
 * down to the circle, and the jump name in bold 32-point text inside the circle. The constructor
 * hooks the inherited repaintListener to changes of the jump name property.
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

public class JumpComponent extends AbstractChartElementComponent {

    Ellipse2D circle;

    Font font = new Font("Dialog", Font.BOLD, 32);

    public JumpComponent(ChartUIModel model, ChartUIElement element) {
        super(model, element);
        // The circle's bounds start at (55,20) and are 50 wide, so its centre is at (80,45).
        circle = new Ellipse2D.Float(55, 20, 50, 50);
        // Only changes to JumpName are listened to here.
        element.addPropertyChangeListener(JumpProperties.JumpName, repaintListener);
    }

    @Override
    protected void draw(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.fill(circle);
        g.setColor(Color.BLACK);
        g.setStroke(LINK_STROKE);
        g.draw(circle);
        // The line runs at x=80, the circle's centre column, from y=0 to y=20, where the circle
        // begins.
        g.drawLine(80, 0, 80, 20);

        g.setFont(font);
        // A missing name becomes an empty string, so drawString is never given null.
        String s = StringUtils.defaultString((String)element.getOrDefault(JumpProperties.JumpName));
        // The text starts at x=70 with its baseline at y=55, near the circle's centre of (80,45).
        g.drawString(s, 70, 55);
    }
}
