package com.garvozo.sfc.designer.workspace;

import com.google.common.base.Optional;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.tools.AbstractLayoutTool;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.client.ui.ParallelSectionComponent;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.Edge;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.sfc.uimodel.LinkDirection;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Selection tool for the SFC workspace.
 *
 * Supplies LinkControls as the selection control, shows element popups on hover, nudges chart elements
 * with the arrow keys and offers a connect/disconnect toggle on the edges of link elements.
 */
class CustomSelectionTool extends SelectionTool {

    LinkControls controls;
    SfcWorkspace workspace;

    public CustomSelectionTool(SfcWorkspace workspace) {
        controls = new LinkControls();
        this.workspace = workspace;
    }

    public ISelectionControl newSelectionControl() {
        return controls;
    }

    @Override
    public void onMove(Point p, int modifiers) {
        super.onMove(p, modifiers);

        // get mouse-hover control's components, if appropriate
        DesignableDelegate delegate = workspace.getInnerWorkspace().getItemDelegate(designable);
        // Only the topmost hit decides whether a popup is shown or hidden.
        List<JComponent> hits = delegate.findObjectsAt(designable, panel.unzoom(p));

        // hovering over a chart element shows its popup on the owning chart panel
        if (!hits.isEmpty() && hits.get(0) instanceof ChartElementComponent) {
            ChartElementComponent comp = (ChartElementComponent)hits.get(0);
            SfcDisplayPanel parent = comp.getParent();
            // A parallel section's child shows its popup on the chart panel that contains the
            // section.
            if (parent instanceof ParallelSectionComponent) {
                parent = ((ParallelSectionComponent) parent).getParent();
            }

            parent.showPopup(comp);

        } else {
            ((SfcDesignableContainer)designable).getDisplayPanel().hidePopup();
        }
    }

    @Override
    public void onPress(Point p, int modifiers) {
        super.onPress(p, modifiers);
    }

    @Override
    public void onRelease(Point p, int modifiers) {

        super.onRelease(p, modifiers);
    }

    /**
     * A press in the top or bottom padding of a parallel section drags the whole section. For
     * example, with top and bottom padding of 20 and a height of 200, y below 20 or above 180
     * moves it. Anywhere else uses the default drag behaviour.
     */
    @Override
    protected DragMode getDragMode(
            Point startPoint,
            int modifiers,
            DesignableDelegate delegate,
            List<JComponent> selected,
            JComponent underMouse) {

        if (underMouse instanceof ParallelSectionComponent) {
            ParallelSectionComponent parallel = (ParallelSectionComponent) underMouse;
            Point p = SwingUtilities.convertPoint(interactionLayer, startPoint, underMouse);

            Insets i = parallel.getPadding();

            // Only bother if we're in the "title" area.
            if ((p.y < i.top) || (p.y > parallel.getHeight() - i.bottom)) {
                toMove.add(parallel);
                return DragMode.Move;
            }
        }

        return super.getDragMode(startPoint, modifiers, delegate, selected, underMouse);
    }

    /**
     * Reports chart element locations in chart grid units by dividing all coordinates by the
     * resolution of the element's panel.
     * @param bean The component being formatted
     * @param x The x coordinate of the component
     * @param y The y coordinate of the component
     * @param width The width of the component
     * @param height The height of the component
     * @return The formatted location of the component
     */
    @Override
    protected String formatLocation(JComponent bean, double x, double y, double width, double height) {
        // Divides by the panel resolution to report grid units. For example, a resolution of 20x20
        // and x = 100 gives 5.
        if (bean instanceof ChartElementComponent) {
            SfcDisplayPanel parent = (SfcDisplayPanel) bean.getParent();
            Dimension res = parent.getResolution();
            return super.formatLocation(bean, x / res.width, y / res.height, width / res.width, height / res.height);
        }
        return super.formatLocation(bean, x, y, width, height);
    }


    protected void initKeyboardActions() {
        addKeyBinding(KeyEvent.VK_UP, 0, new ElementNudge("Nudge Up", 0, -1));
        addKeyBinding(KeyEvent.VK_DOWN, 0, new ElementNudge("Nudge Down", 0, 1));
        addKeyBinding(KeyEvent.VK_LEFT, 0, new ElementNudge("Nudge Left", -1, 0));
        addKeyBinding(KeyEvent.VK_RIGHT, 0, new ElementNudge("Nudge Right", 1, 0));
    }

    private class ElementNudge extends AbstractLayoutTool.AbstractNudgeAction {
        int dX;
        int dY;

        /**
         * Create an arrow key nudge action.
         * @param name The action name
         * @param dX The direction to nudge in the X
         * @param dY The direction to nudge in the Y
         */
        protected ElementNudge(String name, int dX, int dY) {
            super(name, false);
            this.dX = dX;
            this.dY = dY;
        }

        /**
         * Moves the element's model location rather than the component bounds. dist scales the
         * unit direction, so Nudge Left with dist 1 takes (3, 4) to (2, 4). Any item with a chart
         * panel parent is cast to ChartElementComponent.
         */
        protected void nudge(List<JComponent> items, int dist) {
            for (JComponent comp : items) {

                // Only elements that sit on a chart panel are nudged.
                SfcDisplayPanel panel = workspace.getDelegate().getParent(comp);
                if (panel != null) {
                    ChartElementComponent cec = (ChartElementComponent) comp;
                    Point location = cec.getElement().getLocation();

                    Point newLocation = new Point(
                        location.x + (dist * dX),
                        location.y + (dist * dY)
                    );

                    cec.getElement().set(ChartUIElement.Location, newLocation);
                }
            }
        }
    }

    public void onPopupTrigger(Point p, int modifiers) {

        DesignableDelegate delegate = workspace.getInnerWorkspace().getItemDelegate(designable);
        List<JComponent> hits = delegate.findObjectsAt(designable, panel.unzoom(p));

        if (!hits.isEmpty()) {
            JComponent mainHit = hits.get(0);
            // A right-click on an item outside the selection makes it the only selected item, so
            // the menu below acts on what was clicked.
            if (!workspace.getSelectedItems().contains(mainHit)) {
                workspace.getInnerWorkspace().setSelectedItems(mainHit);
            }

            if (mainHit instanceof ChartElementComponent) {

                SfcDisplayPanel parent = (SfcDisplayPanel) mainHit.getParent();
                Dimension resolution = SfcDisplayPanel.getResolution(parent.getModel().getZoom());
                ChartElementComponent cec = (ChartElementComponent) mainHit;
                if (cec.getElement().isLink()) {

                    ChartUIModel model = parent.getModel();

                    // Position within the element as a fraction of one grid cell; the middle band of each side picks an edge.
                    Point rel = SwingUtilities.convertPoint(interactionLayer, p.x, p.y, mainHit);
                    double xPct = rel.getX() / resolution.getWidth();
                    double yPct = rel.getY() / resolution.getHeight();

                    Edge edge = null;
                    if (xPct >= 0.4 && xPct <= 0.6) {
                        if (yPct < 0.4) {
                            edge = Edge.Top;
                        } else if (yPct > 0.6) {
                            edge = Edge.Bottom;
                        }
                    } else if (yPct >= 0.4 && yPct <= 0.6) {
                        if (xPct < 0.4) {
                            edge = Edge.Left;
                        } else if (xPct > 0.6) {
                            edge = Edge.Right;
                        }
                    }

                    if (edge != null) {
                        showConnectToggle(p, model, cec.getElement(), edge);
                        return;
                    }
                }
            }

            List<JComponent> items = workspace.getSelectedItems();
            JPopupMenu menu = workspace.getInnerWorkspace().getSelectionPopupMenu(items);
            if (menu != null) {
                menu.show(interactionLayer, p.x, p.y);
            }
        }
    }

    /**
     * @param p <b>In interaction layer coordinates.</b>
     */
    private void showConnectToggle(Point p, ChartUIModel model, ChartUIElement element, Edge edge) {

        // Looks at the cell one step beyond the edge. Only a Link element in that cell counts as
        // the adjacent element.
        Point pt = element.getLocation();
        Optional<ChartUIElement> adjacent = model.find(
            pt.x + edge.getXDirection(),
            pt.y + edge.getYDirection(),
            ElementType.Link);

        LinkDirection connectivity = model.getConnectivityAt(
            pt.x + edge.getXDirection(),
            pt.y + edge.getYDirection(),
            edge.getOppositeEdge());

        boolean connectable = connectivity.exists() || adjacent.isPresent();

        // Only bother if there's a link to toggle.
        if (connectable) {
            // Counts as connected only when this element's edge is set and, if there is an
            // adjacent link, that link's opposite edge is set too.
            boolean connected = (Boolean) element.getOrDefault(edge.getLinkDirection());
            if (adjacent.isPresent()) {
                connected &= (Boolean) adjacent.get().getOrDefault(edge.getOppositeEdge().getLinkDirection());
            }

            Action action = null;
            if (connected) {
                // Disconnect clears only this element's side. Connect sets both sides, so a
                // one-sided link offers Connect.
                action = new AbstractAction("Disconnect") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        element.set(edge.getLinkDirection(), false);
                    }
                };
            } else {
                action = new AbstractAction("Connect") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        element.set(edge.getLinkDirection(), true);
                        if (adjacent.isPresent()) {
                            adjacent.get().set(edge.getOppositeEdge().getLinkDirection(), true);
                        }
                    }
                };
            }

            JPopupMenu menu = new JPopupMenu();
            menu.add(action);
            menu.show(interactionLayer, p.x, p.y);
        }
    }
}
