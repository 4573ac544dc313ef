/*
 * Draws a transition element as a vertical link through the middle of its cell, with a small
 * rectangle whose fill and outline reflect the transition's live state from the chart status
 * context. The drawing lives in a static method that takes the shapes as arguments and uses no
 * instance state; the instance supplies a fixed centre line and rectangle. The component also
 * supplies a popup that shows the transition's expression in a read-only monospaced text area.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.TransitionProperties;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class TransitionComponent extends AbstractChartElementComponent {

    private Shape backgroundLink;
    /**
     * Spans x 59 to 104 and y 42 to 58, straddling the link at x 80 around mid-height of the 100
     * unit cell.
     */
    private Rectangle rectangle = new Rectangle(59, 42, 45, 16);
    private ChartStatusContext status;


    public TransitionComponent(final ChartUIModel m, final ChartStatusContext status, final ChartUIElement element) {

        super(m, element);

        this.status = status;

        // A line from top to bottom at x 80, the horizontal centre of a 160 unit wide cell.
        Path2D backgroundLink = new Path2D.Float();
        float cX = 80;
        backgroundLink.moveTo(cX, 0);
        backgroundLink.lineTo(cX, 100);
        this.backgroundLink = backgroundLink;
    }


    @Override
    public JComponent getPopupDisplayPanel() {
        // A new panel is built on each call, so it shows the expression as it is at that moment.
        return new TransitionPopup((String) element.get(TransitionProperties.Expression));
    }


    @Override
    public boolean isPopupDisplayPanelUsed() {
        return true;
    }


    @Override
    public Point getPopupAnchorPoint() {
        // Anchored at three quarters of the width and half the height, to the right of the
        // rectangle.
        return new Point(getWidth() / 2 + getWidth() / 4, getHeight() / 2);
    }


    private class TransitionPopup extends JPanel {

        TransitionPopup(String expression) {
            super(new MigLayout());

            setOpaque(false);

            JTextArea label = new JTextArea(expression);

            label.setLineWrap(false);
            label.setEditable(false);
            label.setBackground(Color.WHITE);
            label.setFont(new Font("Monospaced", Font.PLAIN, 11));

            add(label);
        }

    }


    @Override
    protected void draw(Graphics2D g) {

        ChartStatus.TransitionElementStatus state = status.getTransitionStatus(element);

        drawTransition(g, state, backgroundLink, rectangle);
    }


    public static void drawTransition(Graphics2D g, ChartStatus.TransitionElementStatus state,
                                      Shape backgroundLink, Shape rectangle) {
        g.setStroke(LinkComponent.LINK_STROKE);
        g.setColor(Color.BLACK);
        g.draw(backgroundLink);

        Color fill = Color.GRAY;
        Color outline = null;

        boolean transitionClosed = false;
        boolean transitionValuePresent = false;

        // A value counts only if it is present, non-null and of good quality; it is then converted
        // to a boolean, which means the transition is closed.
        if (state.getMostRecentValue() != null && state.getMostRecentValue().getValue() != null && state.getMostRecentValue().getQuality().isGood()) {

            transitionClosed = TypeUtilities.toBool(state.getMostRecentValue().getValue());
            transitionValuePresent = true;
        }

        // Active and closed gives black with a green outline; active and open gives white with a
        // red outline. An inactive transition with a value gives black or white with a black
        // outline. Anything else keeps the gray fill with no outline.
        if (state.getElementState() == ElementStateEnum.Active) {
            if (transitionClosed) {
                outline = Color.GREEN;
                fill = Color.BLACK;
            } else {
                outline = Color.RED;
                fill = Color.WHITE;
            }
        } else if (transitionValuePresent) {
            if (transitionClosed) {
                outline = Color.BLACK;
                fill = Color.BLACK;
            } else {
                outline = Color.BLACK;
                fill = Color.WHITE;
            }
        }

        if (fill != null) {
            g.setPaint(fill);
            g.fill(rectangle);
        }

        if (outline != null) {
            // The thick stroke set here stays on g after the method returns.
            g.setStroke(THICK_STROKE);
            g.setPaint(outline);
            g.draw(rectangle);
        }
    }
}
