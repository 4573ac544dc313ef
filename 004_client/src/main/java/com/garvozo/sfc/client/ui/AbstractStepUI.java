/*
 * Shared painting helpers for step shapes, working in the same CELL_WIDTH by CELL_HEIGHT logical
 * units as AbstractChartElementComponent. drawShape picks the fill and outline from the step's
 * runtime state. drawUpLink and drawDownLink add the vertical connectors above and below the box,
 * and drawName fits the step name into the box. The constructor builds the geometry subclasses
 * draw and a repaint-property set that starts with only the step name.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.sfc.client.api.StepUI;
import com.garvozo.sfc.elements.steps.ChartStepProperties;
import com.garvozo.sfc.rpc.ChartStatus;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractStepUI implements StepUI{
    protected final static Font NAME_FONT = new Font("Dialog", Font.PLAIN, 32);

    protected final static Stroke THICK_STROKE = new BasicStroke(5f);
    protected final static Stroke[] THICK_DASH = new Stroke[]{
        new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
            new float[]{6, 6}, 9),
        new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
            new float[]{6, 6}, 6),
        new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
            new float[]{6, 6}, 3),
        new BasicStroke(5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f,
            new float[]{6, 6}, 0)
    };

    protected final static Color VISITED = new Color(237, 237, 237);
    protected final static Color STOPPING = new Color(255, 255, 0, Math.round(0.57f * 255));
    protected final static Color RUNNING = new Color(0, 255, 0, Math.round(0.525f * 255));
    protected final static Color PAUSED = new Color(168, 217, 245);
    /**
     * Striped paints built in the constructor. Because they are static, each new instance rebuilds
     * them and all instances share the latest ones.
     */
    protected static Paint PAUSING;
    protected static Paint RESUMING;


    /**
     * The box spans x 12 to 149 and y 12 to 89 of the 160 by 100 cell. The three 6-unit dots sit
     * along its bottom-right corner at x 121, 131 and 141.
     */
    protected Rectangle rect;
    protected Shape ellipse1, ellipse2, ellipse3;
    protected Set<Property> repaintProperties;


    protected AbstractStepUI() {
        BufferedImage texture = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
        Graphics g = texture.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 20, 10);
        g.setColor(PAUSED);
        g.fillRect(20, 0, 20, 10);
        g.dispose();
        // The 40 by 10 image is mapped onto a 20 by 10 tile, squeezing it to half width. The
        // result is repeating stripes, 10 units white and then 10 units coloured.
        PAUSING = new TexturePaint(texture, new Rectangle(0, 0, 20, 10));

        texture = new BufferedImage(40, 10, BufferedImage.TYPE_INT_ARGB);
        g = texture.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 20, 10);
        g.setColor(RUNNING);
        g.fillRect(20, 0, 20, 10);
        g.dispose();
        RESUMING = new TexturePaint(texture, new Rectangle(0, 0, 20, 10));

        rect = new Rectangle(12, 12, 137, 77);
        ellipse1 = new Ellipse2D.Float(121f, 82f, 6f, 6f);
        ellipse2 = new Ellipse2D.Float(131f, 82f, 6f, 6f);
        ellipse3 = new Ellipse2D.Float(141f, 82f, 6f, 6f);

        repaintProperties = new HashSet<Property>();
        repaintProperties.add(ChartStepProperties.Name);
    }


    protected void drawShape(Graphics2D g, ChartStatus.StepElementStatus state,
                             int anim, Shape shape) {
        Paint fill = Color.WHITE;
        Paint outline = Color.BLACK;
        Stroke stroke = THICK_STROKE;

        // The stroke is THICK_STROKE in every branch, so only the fill and outline depend on
        // state.
        switch (state.getElementState()) {
            case Activating:
            case Active:
                // With a breakpoint active, the step keeps the white fill instead of the running
                // green.
                fill = state.isBreakpointActive() ? fill : RUNNING;
                stroke = THICK_STROKE;
                break;

            case Deactivating:
                fill = STOPPING;
                stroke = THICK_STROKE;
                break;

            case Inactive:
                // An inactive step with no last activation is white with a gray outline. One that
                // has a last activation gets the light VISITED fill and a black outline.
                fill = (state.getLastActivation() == null) ? fill : VISITED;
                outline = (state.getLastActivation() == null) ? Color.GRAY : outline;
                break;

            case Paused:
                fill = PAUSED;
                break;

            case Pausing:
                fill = PAUSING;
                break;
            
            case Resuming:
                fill = RESUMING;
                break;
                
            default:
                break;
        }

        g.setPaint(fill);
        g.fill(shape);

        g.setStroke(stroke);
        // The outline paint stays set on the graphics after this method, so any shapes filled
        // right afterwards use it.
        g.setPaint(outline);
        g.draw(shape);
    }

    protected void drawDownLink(Graphics2D g) {
        g.setPaint(Color.BLACK);
        g.setStroke(AbstractChartElementComponent.LINK_STROKE);
        final int x = AbstractChartElementComponent.CELL_WIDTH / 2;
        // Line from y = 100 * 17 / 20 = 85 down to the cell bottom at 100, at x = 80.
        g.drawLine(x, (AbstractChartElementComponent.CELL_HEIGHT * 17) / 20,
            x, AbstractChartElementComponent.CELL_HEIGHT);
    }

    protected void drawUpLink(Graphics2D g) {
        g.setPaint(Color.BLACK);
        g.setStroke(AbstractChartElementComponent.LINK_STROKE);
        final int x = AbstractChartElementComponent.CELL_WIDTH / 2;
        // Line from the cell top down to y = 15. It reaches 3 units into the box, which starts at
        // y = 12, so a box drawn afterwards covers the overlap.
        g.drawLine(x, 0, x, AbstractChartElementComponent.CELL_HEIGHT * 3 / 20);
    }

    @Override
    public Set<Property> getRepaintProperties() {
        return repaintProperties;
    }

    protected void drawName(Graphics2D g, String name) {
        g.setPaint(Color.BLACK);
        g.setFont(NAME_FONT);
        if (StringUtils.isNotBlank(name)) {
            FontMetrics fm = g.getFontMetrics();

            float width = fm.stringWidth(name);
            float height = fm.getAscent();

            // The name may take 110 of 160 units across and 68 of 100 down. The smaller ratio wins
            // so the name fits both ways, and short names are enlarged. Example: a width of 220
            // and an ascent of 30 give min(0.5, 2.27) = 0.5.
            double scaleW = (AbstractChartElementComponent.CELL_WIDTH * 11f / 16f) /
                width;
            double scaleH = (AbstractChartElementComponent.CELL_HEIGHT * 17f / 25f) /
                height;

            double scale = Math.min(scaleW, scaleH);

            final AffineTransform tx = g.getTransform();

            // Translating to the cell centre, scaling and translating back makes the scaling
            // happen around the centre rather than the origin.
            g.translate(AbstractChartElementComponent.CELL_WIDTH / 2,
                AbstractChartElementComponent.CELL_HEIGHT / 2);
            g.scale(scale, scale);
            g.translate(0 - AbstractChartElementComponent.CELL_WIDTH / 2,
                0 - AbstractChartElementComponent.CELL_HEIGHT / 2);
            // The text is centred horizontally on 80, and the baseline sits ascent/2.5 below 50.
            g.drawString(name,
                (((float) AbstractChartElementComponent.CELL_WIDTH) / 2f) -
                    (width / 2f),
                (((float) AbstractChartElementComponent.CELL_HEIGHT) / 2f) +
                    (height / 2.5f));
            g.setTransform(tx);
        }
    }
}
