/*
 * A chart element that is itself a nested display panel, with zoom and gridlines off and a
 * transparent background. It holds the parallel branches in a child ChartUIModel stored in the
 * element's Children property. The child canvas is kept two rows shorter than the element, both on
 * construction and on every Size change, leaving a row at the top and at the bottom for the double
 * bars. paintComponent scales 160 by 100 unit cells to pixels and draws the shaded body, the bars,
 * a numbered triangle at each branch start, exit triangles where the last inner row links out, and
 * stubs for links coming from and going to the parent model. Top and bottom padding follow the
 * panel's resolution height.
 */
package com.garvozo.sfc.client.ui;

import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.Edge;
import com.garvozo.sfc.uimodel.LinkDirection;
import com.garvozo.sfc.uimodel.ParallelProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

public class ParallelSectionComponent extends SfcDisplayPanel implements ChartElementComponent {

    /**
     * Black with alpha 11 of 255, giving only a faint tint behind the branches.
     */
    private Color transparentGray = new Color(0, 0, 0, 11);
    private Rectangle parallelBar = new Rectangle();
    private final ChartUIElement element;
    private final SfcDisplayPanel parent;
    /**
     * The initial 45 is overwritten by updatePadding in the constructor; the same object is
     * returned by getPadding, so later updates are seen without replacing it.
     */
    private Insets padding = new Insets(45, 0, 45, 0);

    /**
     * Shared by all instances; two-digit branch numbers use a 16 point version derived from it.
     */
    private static Font BRANCH_FONT = new Font("Dialog", Font.BOLD, 22);


    public ParallelSectionComponent(SfcDisplayPanel p, ChartUIElement element) {

        // The model argument is null here and is supplied later by setModel(m), once the child
        // model exists.
        super(p.getRegistry(), null);

        this.parent = p;

        this.element = element;

        //The model is owned by us - if not previously created, create and add it
        ChartUIModel m = (ChartUIModel) element.get(ParallelProperties.Children);
        // An existing child model is reused, so the branch contents stay with the element. A new
        // one is created with the outer panel's model as its parent and stored back on the
        // element.
        if (m == null) {
            m = new ChartUIModel(p.getModel());
            element.set(ParallelProperties.Children, m);
        }

        Dimension size = element.get(ChartUIElement.Size);
        // For example, an element 3 wide and 5 high gets a 3 by 3 inner canvas.
        m.setCanvasSize(new Dimension(size.width, size.height - 2));


        setOpaque(false);
        setZoomEnabled(false);
        setDrawGridlines(false);
        setModel(m);

        addPropertyChangeListener("resolution", new PropertyChangeListener() {

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updatePadding();
            }});

        // Called once directly, so the padding matches the current resolution before any change
        // event arrives.
        updatePadding();

        // sizeListener is a field initializer, which runs before this constructor body, so it is
        // already set when registered here.
        element.addPropertyChangeListener(ChartUIElement.Size, sizeListener);
    }


    @Override
    public JComponent getPopupDisplayPanel() {
        return null;
    }


    @Override
    public boolean isPopupDisplayPanelUsed() {
        return false;
    }


    @Override
    public Point getPopupAnchorPoint() {
        return new Point(getWidth(), getHeight() / 2);
    }


    @Override
    public void addPopupMouseListener(JComponent popupComponent) {
        // Delegates to the parent panel, since this panel never shows a popup of its own.
        getParent().addPopupMouseListener(popupComponent);
    }


    private void updatePadding() {
        Dimension res = this.getResolution();
        padding.top = padding.bottom = res.height;
    }


    @Override
    public SfcDisplayPanel getParent() {
        return parent;
    }


    private PropertyChangeListener sizeListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            Dimension size = (Dimension) element.get(ChartUIElement.Size);
            // Applies the same minus-two-rows rule as the constructor, so the inner canvas stays
            // consistent after a resize.
            model.setCanvasSize(new Dimension(size.width, size.height - 2));
        }
    };


    @Override
    public Insets getPadding() {
        return padding;
    }


    @Override
    public boolean isResizable() {
        return true;
    }


    @Override
    public ChartUIElement getElement() {
        return element;
    }


    @Override
    public Dimension getMinSize() {

        // The width starts at 1 so the section is never narrower than one cell. The 2 added to the
        // height restores the bar rows; one child at (0,0) of size 1 by 1 gives (1, 3).
        int maxX = 1;
        int maxY = 0;

        for (ChartUIElement element : this.model.getChartElements()) {
            Point location = element.getLocation();
            Dimension size = element.getSize();

            maxX = Math.max(maxX, location.x + size.width);
            maxY = Math.max(maxY, location.y + size.height);
        }

        return new Dimension(maxX, maxY + 2);
    }


    @Override
    protected void paintComponent(Graphics graphics) {

        Dimension size = getElement().getSize();
        Point location = getElement().getLocation();

        // The copy keeps the scaling and antialiasing from affecting the caller's graphics, and it
        // is disposed in the finally block.
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {

            final double scaleX = ((double) this.getWidth()) / (size.width * 160);
            final double scaleY = ((double) this.getHeight()) / (size.height * 100);

            g.scale(scaleX, scaleY);

            // shade the background

            g.setColor(transparentGray);
            // The shade starts at 80, just below the top bars, and its height ends it at
            // (height-1)*100+20, the top of the first bottom bar.
            g.fillRect(0, 80, size.width * 160, (size.height - 2) * 100 + 40);

            // top bar
            g.setStroke(AbstractChartElementComponent.LINK_STROKE);
            g.setColor(Color.BLACK);
            // Top bars are 10 units thick at y 50 and 70. Bottom bars are at (height-1)*100+20 and
            // +40; for a height of 4 that is 320 and 340.
            parallelBar.setBounds(0, 50, size.width * 160, 10);
            g.fill(parallelBar);
            parallelBar.setBounds(0, 70, size.width * 160, 10);
            g.fill(parallelBar);

            // bottom bar
            parallelBar.setBounds(0, (size.height - 1) * 100 + 20, size.width * 160, 10);
            g.fill(parallelBar);
            parallelBar.setBounds(0, (size.height - 1) * 100 + 40, size.width * 160, 10);
            g.fill(parallelBar);

            // For each branch start, a line joins the lower top bar to inner row 0 (y 80 to 100),
            // under a white downward triangle carrying the 1-based branch number.
            List<ChartUIElement> starts = model.findParallelBegins();

            for (int i = 0; i < starts.size(); i++) {

                int x = starts.get(i).getLocation().x;
                int midX = x * 160 + 80;

                g.setColor(Color.BLACK);
                g.drawLine(midX, 80, midX, 100);

                Path2D path = new Path2D.Float();
                path.moveTo(midX - 24, 63);
                path.lineTo(midX + 24, 63);
                path.lineTo(midX, 98);
                path.closePath();

                g.setColor(Color.WHITE);
                g.fill(path);

                g.setColor(Color.BLACK);
                g.draw(path);

                // Numbers 1 to 9 use the 22 point font; from 10 upward the smaller font is shifted
                // further left and up to fit inside the triangle.
                if (i < 9) {
                    g.setFont(BRANCH_FONT);
                    g.drawString("" + (i + 1), midX - 5, 84);
                } else {
                    g.setFont(BRANCH_FONT.deriveFont(16f));
                    g.drawString("" + (i + 1), midX - 8, 81);
                }
            }

            Dimension innerSize = model.getCanvasSize();

            for (int x = 0; x < innerSize.width; x++) {
                int midX = x * 160 + 80;

                // Inner row 0 is drawn at y 100, so the bottom of the last inner row is at
                // 100*(innerHeight+1). For an element 4 high, the inner height is 2 and an
                // outgoing link gets a triangle from 300 to 335, crossing into the bottom bars.
                LinkDirection dir = model.getConnectivityAt(x, innerSize.height - 1, Edge.Bottom);
                if (dir.out()) {
                    g.setColor(Color.BLACK);
                    g.drawLine(midX, 100 * (innerSize.height + 1),
                        midX, 100 * (innerSize.height + 1) + 20);

                    Path2D path = new Path2D.Float();
                    path.moveTo(midX, 100 * (innerSize.height + 1));
                    path.lineTo(midX - 24, 100 * (innerSize.height + 1) + 35);
                    path.lineTo(midX + 24, 100 * (innerSize.height + 1) + 35);
                    path.closePath();

                    g.setColor(Color.WHITE);
                    g.fill(path);

                    g.setColor(Color.BLACK);
                    g.draw(path);
                }

                //paint incoming links from parent container
                LinkDirection parentIn = model.getParentModel().get().getConnectivityAt(location.x + x, location.y - 1, Edge.Bottom);
                if (parentIn.out()) {
                    g.setColor(Color.BLACK);
                    g.drawLine(midX, 0, midX, 50);
                }

                //and output links to parent container
                LinkDirection parentOut = model.getParentModel().get().getConnectivityAt(location.x + x, location.y + size.height, Edge.Top);
                if (parentOut.in()) {
                    g.setColor(Color.BLACK);
                    g.drawLine(midX, (size.height - 1) * 100 + 50, midX,
                        (size.height - 1) * 100 + 100);
                }
            }
        } finally {
            g.dispose();
        }
    }


}
