/*
 * Renders a chart model as a Swing panel in which each chart element becomes a child component,
 * sized and placed on a grid whose cell size (72x45 pixels at zoom 1) follows the model's zoom.
 * setModel attaches a zoom listener and a structure listener to the model and rebuilds the
 * children; the inner Layout then places each child from its element's grid location and size
 * through calculateBounds. Runtime status enters through updateStatus into one ChartStatusContext
 * that step and transition components share, and every change to it repaints the panel. A legend
 * and a hover popup are kept as the leading children, and paintChildren draws a pointer from the
 * hovered element to the popup.
 */
package com.garvozo.sfc.client;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.sfc.ElementStateEnum;
import com.garvozo.sfc.client.api.ChartStatusContext;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.ui.AbstractStepUI;
import com.garvozo.sfc.client.ui.AnchorComponent;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.client.ui.JumpComponent;
import com.garvozo.sfc.client.ui.LinkComponent;
import com.garvozo.sfc.client.ui.NoteComponent;
import com.garvozo.sfc.client.ui.ParallelSectionComponent;
import com.garvozo.sfc.client.ui.StepComponent;
import com.garvozo.sfc.client.ui.TransitionComponent;
import com.garvozo.sfc.rpc.ChartStatus;
import com.garvozo.sfc.rpc.ChartStatus.StepElementStatus;
import com.garvozo.sfc.rpc.ChartStatus.TransitionElementStatus;
import com.garvozo.sfc.uimodel.ChartCompilationResults;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ChartUIModelListener;
import com.jidesoft.swing.JideButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class SfcDisplayPanel extends JPanel {

    /**
     * Property name fired by updateCompilationResults, so listeners can subscribe to this one
     * change.
     */
    public static final String COMPILATION_RESULTS_PROP_NAME = "compilationResults";

    /**
     * May be null: getZoom, setZoom and getExemptComponentCount allow for that, but zoomIn,
     * zoomOut and preferredLayoutSize dereference it directly.
     */
    protected ChartUIModel model;

    private ClientStepRegistry registry;

    /**
     * The same context is handed to every step and transition component in createComponent, so one
     * update here reaches all of them; the constructor makes its change events repaint the panel.
     */
    private ChartStatusContext status = new ChartStatusContext();

    /**
     * Maps element id to its child component; buildUI rebuilds it and modelListener keeps it in
     * step. Layout looks up every model element here, so each element must have an entry.
     */
    private Map<UUID, JComponent> components = new HashMap<UUID, JComponent>();

    private LegendPanel legend = new LegendPanel();

    private ElementPopupPanel popupPanel = new ElementPopupPanel();

    /**
     * Mirrors whether wheelListener is registered; it starts true because the constructor
     * registers the listener.
     */
    private boolean zoomEnabled = true;

    private boolean drawGridlines = true;

    private boolean legendVisible = true;

    /**
     * Pixel width and height of one grid cell at zoom 1; getResolution scales them.
     */
    public static final int X_STD = 72;
    public static final int Y_STD = 45;

    /**
     * All zero and never reassigned here, yet every pixel/cell conversion adds it, so the
     * conversions stay correct if it changes.
     */
    private Insets padding = new Insets(0, 0, 0, 0);

    /**
     * Absent until updateCompilationResults is first called; the popup shows errors only when
     * results are present.
     */
    private Optional<ChartCompilationResults> compilationResults = Optional.absent();

    /**
     * Scales the standard cell size and rounds each side, e.g. zoom 1.5 gives 72*1.5 = 108 by
     * 45*1.5 = 67.5, which rounds to 68.
     */
    public static Dimension getResolution(final float zoom) {
        return new Dimension(Math.round(X_STD * zoom), Math.round(Y_STD * zoom));
    }

    /**
     * Starts at zoom 1 (72x45) so that setModel, called from the constructor, has a value to
     * report as the old resolution.
     */
    private Dimension resolution = getResolution(1);

    public SfcDisplayPanel(final ClientStepRegistry stepRegistry, final ChartUIModel model) {
        // The Layout is an inner class and needs this instance, which cannot be referenced inside
        // the super call, so it is installed on the next line.
        super(null);

        setLayout(new Layout());
        registry = stepRegistry;
        setOpaque(true);
        setBackground(Color.WHITE);
        // registry must already be set here, because setModel builds the child components and step
        // components are given the registry.
        setModel(model);

        // Registered to match the initial zoomEnabled value of true.
        addMouseWheelListener(wheelListener);

        // Status components paint from the shared context, so any status change repaints the whole
        // chart.
        status.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(final ChangeEvent e) {
                repaint();
            }
        });
    }

    public Optional<ChartCompilationResults> getCompilationResults() {
        return compilationResults;
    }

    /**
     * results must not be null, since Optional.of rejects null. The old value is null when nothing
     * was stored before; property change support does not fire when old and new are equal and
     * non-null.
     */
    public void updateCompilationResults(final ChartCompilationResults results) {
        ChartCompilationResults old = compilationResults.isPresent() ? compilationResults.get() : null;
        compilationResults = Optional.of(results);

        firePropertyChange(COMPILATION_RESULTS_PROP_NAME, old, results);
    }

    public JComponent getComponent(final UUID elementId) {
        return components.get(elementId);
    }

    /**
     * Zooms only while Ctrl is held, by 0.05 per wheel notch; scrolling up gives a negative
     * rotation and zooms in, e.g. rotation -2 adds 0.10. The model's zoom change then reaches
     * zoomListener.
     */
    private final MouseWheelListener wheelListener = new MouseWheelListener() {
        public void mouseWheelMoved(final MouseWheelEvent e) {
            if (e.isControlDown()) {
                float move = e.getWheelRotation();
                float zoom = model.getZoom() - move * 0.05f;
                model.setZoom(zoom);
            }
        }
    };


    /**
     * Turns a model zoom change into a new cell resolution, then revalidates so Layout re-places
     * every child and the preferred size grows or shrinks.
     */
    private PropertyChangeListener zoomListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            setResolution(getResolution(model.getZoom()));
            revalidate();
            repaint();
        }
    };

    public void setZoomEnabled(final boolean zoomEnabled) {
        // Acting only on a real change keeps the listener from being registered twice or removed
        // when it is not present.
        if (this.zoomEnabled != zoomEnabled) {
            this.zoomEnabled = zoomEnabled;

            if (zoomEnabled) {
                addMouseWheelListener(wheelListener);
            } else {
                removeMouseWheelListener(wheelListener);
            }
        }
    }

    public float getZoom() {
        // Reports zoom 1 when no model is set.
        return model == null ? 1 : model.getZoom();
    }

    public void setZoom(float f) {
        if (model != null)
            model.setZoom(f);
    }

    /**
     * Unlike setZoom, this requires a model, and it steps by the same 0.05 as one wheel notch.
     */
    public void zoomIn() {
        model.setZoom(model.getZoom() + 0.05f);
    }

    public void zoomOut() {
        model.setZoom(model.getZoom() - 0.05f);
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }


    public boolean isDrawGridlines() {
        return drawGridlines;
    }

    /**
     * Does not repaint; the change shows on the next paint.
     */
    public void setDrawGridlines(final boolean drawGridlines) {
        this.drawGridlines = drawGridlines;
    }


    public boolean isLegendVisible() {
        return legendVisible;
    }

    public void setLegendVisible(final boolean legendVisible) {
        this.legendVisible = legendVisible;
        // The legend only appears when status is present, so turning it on does nothing visible
        // until status arrives.
        legend.setVisible(legendVisible && status.getChartStatus().isPresent());
    }

    public ClientStepRegistry getRegistry() {
        return registry;
    }


    /**
     * The parameter shadows the field: this.status is the shared context, while the plain name
     * below is the incoming status value.
     */
    public void updateStatus(final java.util.Optional<ChartStatus> status) {
        // Updating the context fires its change listener, which repaints the panel.
        this.status.update(status);

        // Parallel sections get the status pushed to them directly, since each one manages its own
        // nested content.
        Iterable<JComponent> parallels = Collections2.filter(components.values(), onlyParallels);

        for (JComponent parallel : parallels) {
            ((ParallelSectionComponent)  parallel).updateStatus(status);
        }

        // Shows the legend only when it is enabled and the new status is present.
        legend.setVisible(legendVisible && status.isPresent());
    }

    private static final Predicate<JComponent> onlyParallels = new Predicate<JComponent>() {
        @Override
        public boolean apply(final JComponent input) {
            return input instanceof ParallelSectionComponent;
        }
    };

    public ChartUIModel getModel() {
        return model;
    }

    /**
     * Listeners come off the old model first, so the old model can no longer resize or rebuild
     * this panel. Status is reset because it belongs to the previous chart. Resolution is set
     * before buildUI so the first layout uses the new model's zoom.
     */
    public void setModel(final ChartUIModel model) {
        final ChartUIModel oldModel = this.model;

        if (this.model != null) {
            this.model.removePropertyChangeListener("zoom", zoomListener);
            this.model.removeChartUIModelListener(modelListener);
        }

        status.update(SfcMonitor.NO_STATUS);

        this.model = model;

        if (model != null) {
            setResolution(getResolution(model.getZoom()));

            model.addPropertyChangeListener("zoom", zoomListener);
            model.addChartUIModelListener(modelListener);
        }

        // Build new UI
        buildUI();

        firePropertyChange("model", oldModel, model);
    }

    /**
     * Convert Java2D drawing space to SFC canvas bounds coordinates.
     *
     * @param j2d the Java2D point
     * @return equivalent chart UI coordinates.
     */
    public Point java2DToCoordinates(final Point2D j2d) {
        // Divides the padded offset by the cell size and clamps at 0, e.g. at 72x45 the point
        // (150, 100) gives cell (2, 2), and any point left of or above the padding gives column or
        // row 0.
        Dimension resolution = getResolution();
        Insets padding = getPadding();
        int x = Math.max(0, (int) Math.floor((j2d.getX() - padding.left) / resolution.width));
        int y = Math.max(0, (int) Math.floor((j2d.getY() - padding.top) / resolution.height));
        return new Point(x, y);
    }

    /**
     * Inverse of java2DToCoordinates, returning the whole cell: cell (2, 2) at 72x45 gives (144,
     * 90, 72, 45).
     */
    public Rectangle coordinatesToJava2D(final Point point) {
        Dimension resolution = getResolution();
        Insets padding = getPadding();
        return new Rectangle(
            padding.left + point.x * resolution.width,
            padding.top + point.y * resolution.height,
            resolution.width,
            resolution.height
        );
    }

    public Dimension getResolution() {
        return resolution;
    }

    public Insets getPadding() {
        return padding;
    }

    /**
     * Fires "resolution" so that other listeners can follow zoom changes.
     */
    private void setResolution(final Dimension resolution) {
        final Dimension old = this.resolution;
        this.resolution = resolution;

        firePropertyChange("resolution", old, resolution);
    }

    protected void paintComponent(final Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        // Black at alpha 40 of 255, so the grid shows faintly over the background.
        final Color grid = new Color(0, 0, 0, 40);

        Rectangle area = SwingUtilities.calculateInnerArea(this, null);

        if (isOpaque()) {
            g.setColor(getBackground());
            g.fill(area);
        }

        // Lines start one cell in from the inner area's origin, so there is none on the left or
        // top edge; e.g. width 300 at 72 pixels per cell draws lines at 72, 144, 216 and 288.
        if (isDrawGridlines()) {
            g.setColor(grid);
            g.setStroke(DrawingUtilities.THIN_LINE);

            for (int x = area.x + resolution.width; x < area.width; x += resolution.width) {
                g.drawLine(x, area.y, x, area.height);
            }

            for (int y = area.y + resolution.height; y < area.height; y += resolution.height) {
                g.drawLine(area.x, y, area.width, y);
            }
        }
    }

    /**
     * Runs after the children are painted, so the pointer lies on top of the element components.
     */
    protected void paintChildren(final Graphics g) {
        super.paintChildren(g);

        if (popupPanel.isVisible()) {
            ChartElementComponent component = popupPanel.getTarget();

            Point anchor = component.getPopupAnchorPoint();
            // The target may sit inside a parallel section, so its anchor is converted into this
            // panel's coordinates first.
            anchor = SwingUtilities.convertPoint((JComponent) component, anchor, this);

            int x1 = anchor.x;
            int y1 = anchor.y;

            int x2 = popupPanel.getX();
            int y2 = popupPanel.getY();

            // The triangle runs from the element's anchor to the popup's top-left and bottom-left
            // corners, joining the pointer to the popup's left edge.
            int x3 = x2;
            int y3 = y2 + popupPanel.getHeight() - 1;

            Path2D path = new Path2D.Float();
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.closePath();

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.WHITE);
            g2.fill(path);
            g2.setColor(Color.GRAY);
            g2.setStroke(DrawingUtilities.THIN_LINE);
            g2.draw(path);
        }
    }

    private ChartUIModelListener modelListener = new ChartUIModelListener() {
        public void structureChanged() {
            revalidate();
            repaint();
        }

        // Model removals drop the matching component; if the popup was showing for it, the popup
        // is hidden so that Layout and paintChildren no longer refer to a detached component.
        public void elementRemoved(final ChartUIElement element) {
            JComponent removed = components.remove(element.getId());

            if (removed != null) {
                remove(removed);

              if (removed instanceof ChartElementComponent) {
                  popupPanel.hidePopup((ChartElementComponent) removed);
              }
            
                revalidate();
                repaint();
            }
        }
        
        // Applies the same insertion rule as buildUI, so notes added later keep their place in the
        // z-order.
        public void elementAdded(final ChartUIElement element) {
            JComponent comp = createComponent(element);
            components.put(element.getId(), comp);

            if (comp instanceof NoteComponent)
                add(comp, getExemptComponentCount());
            else
                add(comp);

            revalidate();
            repaint();
        }
    };

    /**
     * Counts the leading children that are not chart elements: the popup alone in a
     * parallel-section model (no legend), legend and popup otherwise, and none with no model.
     * Notes are inserted at this index, and since Swing paints lower indexes on top, notes lie
     * above other elements but below the legend and popup.
     */
    public int getExemptComponentCount() {
        if (model != null)
            return model.isParallelSectionModel() ? 1 : 2;
        else
            return 0;
    }

    /**
     * Rebuilds everything from the model. The legend goes in first, then the popup, then one
     * component per element, which gives getExemptComponentCount its counts.
     */
    protected void buildUI() {
        removeAll();
        components.clear();

        if (model != null) {
            if (!model.isParallelSectionModel())
                add(legend);

            add(popupPanel);

            for (ChartUIElement element : model.getChartElements()) {
                UUID id = element.getId();
                JComponent comp = createComponent(element);
                components.put(id, comp);

                if (comp instanceof NoteComponent)
                    add(comp, getExemptComponentCount());
                else
                    add(comp);
            }
        }

        revalidate();
        repaint();
    }


    /**
     * Every type built here must implement ChartElementComponent, because of the cast below; any
     * unhandled element type throws.
     */
    protected JComponent createComponent(final ChartUIElement element) {
        JComponent returnComp = null;

        switch (element.getType()) {
            case Step:
                 returnComp = new StepComponent(model, registry, status, element);
            break;
            case Link:
                returnComp = new LinkComponent(this, model, element);
            break;
            case Transition:
                returnComp = new TransitionComponent(model, status, element);
            break;
            case Parallel:
                returnComp = new ParallelSectionComponent(this, element);
            break;
            case Note:
                returnComp = new NoteComponent(model, element);
            break;
            case Jump:
                returnComp = new JumpComponent(model, element);
            break;
            case Anchor:
                returnComp = new AnchorComponent(model, element);
            break;
            default:
                throw new IllegalArgumentException("Unhandled type: " + element.getType());
        }

        final ChartElementComponent cec = (ChartElementComponent) returnComp;

        // Only components that provide a popup display get the hover listener, so others never
        // show a popup, even for compilation errors.
        if (cec.isPopupDisplayPanelUsed()) {
            addPopupMouseListener(returnComp);
        }

        // Every component gets this hook, whether or not it uses the popup.
        addContextMenuMouseListener(returnComp);

        return returnComp;
    }


    public void addPopupMouseListener(final JComponent component) {
        component.addMouseListener(popupPanel.getMouseListener());
    }


    /**
     * Empty here; subclasses can override it to attach context menus to each new component.
     */
    protected void addContextMenuMouseListener(final JComponent component) {

    }

    /**
     * Scales the element's grid location and size by the cell size, then adds its pixel
     * adjustment, which is not scaled by zoom. E.g. location (2, 3), size (1, 1), resolution 72x45
     * and no adjustment give (144, 135, 72, 45).
     */
    public Rectangle calculateBounds(final ChartUIElement element) {
        Dimension resolution = getResolution();
        Insets padding = getPadding();

        int xResolution = resolution.width;
        int yResolution = resolution.height;

        int x = element.getLocation().x * xResolution + padding.left;
        int y = element.getLocation().y * yResolution + padding.top;
        int w = element.getSize().width * xResolution;
        int h = element.getSize().height * yResolution;

        Rectangle adjust = element.getNonNull(ChartUIElement.LocationAdjust, new Rectangle(0, 0, 0, 0));

        x += adjust.x;
        y += adjust.y;
        w += adjust.width;
        h += adjust.height;

        return new Rectangle(x, y, w, h);
    }


    public void showPopup(final ChartElementComponent component) {
        popupPanel.showPopup(component);
    }


    public void hidePopup() {
        // Passing null hides the popup whatever its current target.
        popupPanel.hidePopup(null);
    }


    /**
     * The single hover popup shared by all elements; target is the element it currently points at,
     * or null when hidden.
     */
    public class ElementPopupPanel extends JPanel {
        ChartElementComponent target;

        public ElementPopupPanel() {
            super(new BorderLayout());

            setBackground(Color.WHITE);
            setBorder(IgnitionSwingUtilities.compoundBorder(new Border[]{
                new MatteBorder(0, 0, 1, 1, Color.DARK_GRAY),
                new LineBorder(Color.GRAY)
            }));
            setVisible(false);
        }

        public ChartElementComponent getTarget() {
            return target;
        }

        /**
         * When the element has nothing to show, any popup still open for another element is
         * hidden. Otherwise the outer panel is revalidated so Layout moves the popup next to the
         * new target.
         */
        private void showPopup(final ChartElementComponent component) {
            JComponent popupDisplay = getPopupDisplayPanel(component);

            if (popupDisplay == null) {
                hidePopup(null);
            } else {
                target = component;
                removeAll();
                add(popupDisplay, BorderLayout.CENTER);
                revalidate();
                setVisible(true);

                SfcDisplayPanel.this.revalidate();
                SfcDisplayPanel.this.repaint();
            }
        }

        /**
         * Collects errors at the element's grid location from its parent panel's compilation
         * results. If the element is itself a display panel, it also adds errors at (0, 0) from
         * its own results. Errors take priority over the element's own popup content.
         */
        private JComponent getPopupDisplayPanel(final ChartElementComponent component) {

            List<ChartCompilationResults.CompilationError> errors = null;

            Optional<ChartCompilationResults> results = component.getParent().getCompilationResults();
            if (results.isPresent()) {
                Point location = component.getElement().getLocation();
                errors = new ArrayList<ChartCompilationResults.CompilationError>(results.get().getErrorsAt(location));
            }

            if (component instanceof SfcDisplayPanel) {
                results = ((SfcDisplayPanel)component).getCompilationResults();
                if (results.isPresent()) {
                    List<ChartCompilationResults.CompilationError> add = results.get().getErrorsAt(new Point(0, 0));
                    if (errors == null) {
                        errors = add;
                    } else {
                        errors.addAll(add);
                    }
                }
            }

            if (errors != null && !errors.isEmpty()) {
                String tooltip;

                // A single error is shown as plain text; several become an HTML numbered list,
                // which JLabel renders.
                if (errors.size() == 1) {
                    tooltip = errors.iterator().next().getMessage();
                } else {
                    StringBuilder sb = new StringBuilder();

                    sb.append("<html><ol>");

                    for (ChartCompilationResults.CompilationError e : errors) {
                        sb.append("<li>").append(e.getMessage()).append("</li>");
                    }

                    sb.append("</ol>");
                    tooltip = sb.toString();
                }

                JLabel warning = new JLabel(tooltip);
                warning.setIcon(new ImageIcon(getClass().getResource("/img/warning_sign.png")));
                warning.setBorder(new EmptyBorder(5, 5, 5, 5));
                return warning;

            } else if (component.isPopupDisplayPanelUsed()) {
                return component.getPopupDisplayPanel();
            } else {
                return null;
            }
        }

        private void hidePopup(final ChartElementComponent component) {
            // Hides only for null or the current target, so a late exit event from a previous
            // element cannot hide a popup shown for another.
            if (component == null || target == component) {
                if (target != null) {
                    target = null;
                    setVisible(false);
    
                    SfcDisplayPanel.this.repaint();
                }
            }
        }


        public MouseListener getMouseListener() {
            return listener;
        }

        /**
         * Shared by all hover-enabled components; the event source identifies which element
         * entered or left.
         */
        private final MouseListener listener = new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {
                if (e.getSource() instanceof ChartElementComponent) {
                    showPopup((ChartElementComponent)  e.getSource());
                }
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                if (e.getSource() instanceof ChartElementComponent) {
                    hidePopup((ChartElementComponent) e.getSource());
                }
            }
        };
    }

    /**
     * The small panel that lists what each colour and border means.
     * Expands and collapses to make space for more detailed information.
     */
    private class LegendPanel extends JPanel {

        /**
         * One painter draws every step swatch in the legend.
         */
        private final StepPainter painter = new StepPainter();

        private final Icon expandIcon = new ImageIcon(getClass().getResource("/img/chevron-down.png"));
        private final Icon collapseIcon = new ImageIcon(getClass().getResource("/img/chevron-up.png"));

        private final JideButton toggleButton;

        private boolean expanded = false;

        LegendPanel() {
            super(new MigLayout("ins 1px 3px 0 0"));

            // Sample values for the transition rows: inactive with no value, and active or
            // inactive with false or true, five cases in all.
            QualifiedValue tr = new BasicQualifiedValue(Boolean.TRUE);
            QualifiedValue fl = new BasicQualifiedValue(Boolean.FALSE);

            List<TransitionElementStatus> transitionStates = Arrays.asList(
                new TransitionElementStatus(null, ElementStateEnum.Inactive, null, null),
                new TransitionElementStatus(null, ElementStateEnum.Active, null, fl),
                new TransitionElementStatus(null, ElementStateEnum.Active, null, tr),
                new TransitionElementStatus(null, ElementStateEnum.Inactive, null, tr),
                new TransitionElementStatus(null, ElementStateEnum.Inactive, null, fl)
            );

            setBackground(Color.WHITE);
            setBorder(IgnitionSwingUtilities.compoundBorder(new Border[]{
                new MatteBorder(0, 0, 1, 1, Color.DARK_GRAY),
                new LineBorder(Color.GRAY)
            }));
            // Hidden until status arrives, through updateStatus or setLegendVisible.
            setVisible(false);

            toggleButton = new JideButton(expandIcon);
            toggleButton.setFocusable(false);
            toggleButton.addActionListener(toggleButtonListener);

            JPanel steps = new JPanel(new MigLayout("ins 0"));
            steps.setOpaque(false);

            JLabel stepHeader = new JLabel(BundleUtil.i18n("sfc.Legend.Steps"));
            stepHeader.setBorder(new MatteBorder(0, 0, 1, 0, Color.DARK_GRAY));
            steps.add(stepHeader, "spanx 2, pushx, growx, wrap");

            // One swatch and label row for each step state value, labelled with the sample
            // status's string form.
            for (ElementStateEnum enumVal : ElementStateEnum.values()) {
                StepElementStatus state = new StepElementStatus(null, enumVal, null, false);

                steps.add(new LegendStepComponent(state));
                steps.add(new JLabel(state.toString()), "wrap");
            }

            JPanel transitions = new JPanel(new MigLayout("ins 0"));
            transitions.setOpaque(false);

            JLabel transitionHeader = new JLabel(BundleUtil.i18n("sfc.Legend.Transitions"));
            transitionHeader.setBorder(new MatteBorder(0, 0, 1, 0, Color.DARK_GRAY));
            transitions.add(transitionHeader, "spanx 2, pushx, growx, wrap");

            for (TransitionElementStatus state : transitionStates) {
                // The split makes the swatch and its label share one cell spanning both columns.
                transitions.add(new LegendTransitionComponent(state), "split, spanx 2");
                transitions.add(new JLabel(state.toString()), "wrap");
            }

            HeaderLabel header = HeaderLabel.forKey("sfc.Legend.Header");

            add(header, "pushx, growx");
            add(toggleButton, "wrap 20px");
            add(steps, "ay 0%, gapright 15px, split, spanx 2");
            add(transitions, "ay 0%");

            // Goes through the outer setLegendVisible, so the preference is recorded and later
            // status updates keep the legend hidden.
            Action hideLegend = new AbstractAction(BundleUtil.i18n("words.hide")) {
                public void actionPerformed(final ActionEvent e) {
                    setLegendVisible(false);
                }
            };

            JPopupMenu hidePopup = new JPopupMenu();
            hidePopup.add(hideLegend);

            header.setComponentPopupMenu(hidePopup);
        }

        public boolean isExpanded() {
            return expanded;
        }

        /**
         * The parent is revalidated because Layout picks the legend's height (240 or 21) from
         * isExpanded.
         */
        private ActionListener toggleButtonListener = new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                expanded = !expanded;

                JComponent parent = (JComponent) getParent();
                parent.revalidate();
                parent.repaint();

                toggleButton.setIcon(expanded ? collapseIcon : expandIcon);
            }
        };

        private class LegendStepComponent extends JComponent {

            StepElementStatus state;

            LegendStepComponent(final StepElementStatus state) {
                this.state = state;
                setPreferredSize(new Dimension(40, 25));
            }

            @Override
            protected void paintComponent(final Graphics graphics) {
                // Drawing on a copy keeps the scale and rendering hint from reaching later
                // painting; the copy is disposed at the end.
                Graphics2D g = (Graphics2D) graphics.create();

                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                // At half scale the double-sized rectangle fits the component: a 40x25 swatch
                // draws into (5, 5, 70, 40), which is 2.5 pixels in from each edge on screen.
                g.scale(0.5, 0.5);
                painter.draw(g, new Rectangle(5, 5, getWidth() * 2 - 10, getHeight() * 2 - 10), state);

                g.dispose();
            }
        }

        private class LegendTransitionComponent extends JComponent {

            TransitionElementStatus state;

            LegendTransitionComponent(final TransitionElementStatus state) {
                this.state = state;
                setPreferredSize(new Dimension(40, 25));
            }

            @Override
            protected void paintComponent(final Graphics graphics) {
                Graphics2D g = (Graphics2D) graphics.create();

                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                g.scale(0.5, 0.5);

                // In the half-scaled space, x = getWidth() is the component's horizontal centre,
                // and the line spans its full height.
                Shape backgroundLink = new Line2D.Float(
                    getWidth(),
                    0,
                    getWidth(),
                    getHeight() * 2
                );

                // The 36x14 box, centred on (getWidth(), getHeight()) in scaled space, shows as
                // 18x7 pixels centred in the component, e.g. at (11, 9) for a 40x25 swatch.
                Shape rectangle = new Rectangle(
                    getWidth() - 18,
                    getHeight() - 7,
                    36,
                    14
                );

                TransitionComponent.drawTransition(g, state, backgroundLink, rectangle);

                g.dispose();
            }
        }

        /**
         * Reuses the step UI's shape drawing for the legend; drawStep is left empty because the
         * legend has no chart element to draw.
         */
        private class StepPainter extends AbstractStepUI {

            public void draw(final Graphics2D g, final Rectangle where, final StepElementStatus state) {
                drawShape(g, state, 0, where);
            }

            public void drawStep(final ChartUIElement element, final ChartStatusContext context, final Graphics2D g) {
            }
        }
    }


    /**
     * Positions derive from the model rather than from add constraints, so the add and remove
     * callbacks below do nothing.
     */
    public class Layout implements LayoutManager {
        public void layoutContainer(final Container parent) {
            ChartUIModel model = getModel();

            if (model != null) {
                for (ChartUIElement element : model.getChartElements()) {
                    // Assumes every model element has a component in the map; a missing one would
                    // fail here.
                    Component comp = getComponent(element.getId());
                    comp.setBounds(calculateBounds(element));
                }

                // The legend sits at a fixed spot in the top-left corner, with a height that
                // depends on whether it is expanded.
                if (!model.isParallelSectionModel()) {
                    if (legend.isExpanded())
                        legend.setBounds(15, 15, 260, 240); // TODO: Hard-coded
                    else
                        legend.setBounds(15, 15, 260, 21); // TODO: Hard-coded
                }

                // A target that has been detached from its parent is skipped, so its popup is not
                // placed.
                if (popupPanel.isVisible() && popupPanel.getTarget().getParent() != null) {
                    ChartElementComponent component = popupPanel.getTarget();
                    Dimension resolution = getResolution();

                    Point location = component.getElement().getLocation();
                    Dimension size = component.getElement().getSize();

                    Dimension pref = popupPanel.getPreferredSize();
                    Point offset = new Point(0, 0);

                    // Component location gives precedence to padding over parallel section
                    // Must add parallel section (if one exists) as an additional offset
                    if (component.getParent() instanceof ParallelSectionComponent) {
                        offset = ((ParallelSectionComponent) component.getParent()).getElement().getLocation();
                    }

                    // Places the popup a quarter cell right of the element's right edge, with
                    // parallel-section offsets in cells. E.g. location (2, 3) and size (1, 1) at
                    // 72x45 give x = 3*72 + 18 = 234 and y = 3*45 = 135.
                    int x = (location.x + size.width + offset.x) * resolution.width + resolution.width / 4;
                    int y = (location.y + offset.y) * resolution.height;

                    // Elements taller than one row move the popup down to their middle, e.g.
                    // height 3 at 45 pixels per row adds 2*45/2 = 45.
                    if (size.height > 1) {
                        y += ((size.height - 1) * resolution.height / 2);
                    }

                    y += component.getParent().getPadding().top;

                    // A popup shorter than one row is centred vertically in that row, e.g. height
                    // 30 in a 45-pixel row adds 7.
                    if (pref.height < resolution.height) {
                        y += (resolution.height - pref.height) / 2;
                    }

                    popupPanel.setBounds(x, y, pref.width, pref.height);
                }
            }
        }

        /**
         * Canvas size in cells times the cell size plus padding, e.g. a 10x20 canvas at 72x45 is
         * 720x900; a model is required here.
         */
        public Dimension preferredLayoutSize(final Container parent) {
            Dimension resolution = getResolution();
            ChartUIModel model = getModel();
            Dimension d = model.getCanvasSize();
            Insets padding = getPadding();

            return new Dimension(
                d.width * resolution.width + padding.left + padding.right,
                d.height * resolution.height + padding.top + padding.bottom
            );
        }

        public Dimension minimumLayoutSize(final Container parent) {
            // Equal to the preferred size, so the layout never asks for less than the whole
            // canvas.
            return preferredLayoutSize(parent);
        }

        public void addLayoutComponent(final String name, final Component comp) {}

        public void removeLayoutComponent(final Component comp) {}
    }

}
