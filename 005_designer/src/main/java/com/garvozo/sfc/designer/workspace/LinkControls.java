/*
 * Provides the designer's interactive link-drawing arrows for a sequential function chart, on top
 * of the inherited scale handles. initialize records which chart elements are selected and
 * subscribes one shared listener to the chart model and to its parallels' child models. It then
 * calls update, which discards the previous arrows and walks the model tree through
 * installHandles, adding an arrow wherever a link, step, transition, jump, anchor or parallel can
 * still be extended. Dragging an arrow adds link elements cell by cell in its direction, marks
 * links it reaches as connected, and removes its own additions if the drag is pulled back. The
 * listener rebuilds the arrows whenever a watched model reports a structure change, addition or
 * removal; the shared draggingLinks flag changes what a rebuild offers while a drag runs.
 */
package com.garvozo.sfc.designer.workspace;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.ShapePaint;
import com.garvozo.ignition.designer.designable.controls.AbstractShapeHandle;
import com.garvozo.ignition.designer.designable.controls.ScaleControls;
import com.garvozo.sfc.client.SfcDisplayPanel;
import com.garvozo.sfc.client.ui.ChartElementComponent;
import com.garvozo.sfc.uimodel.ChartCompiler;
import com.garvozo.sfc.uimodel.ChartUIElement;
import com.garvozo.sfc.uimodel.ChartUIModel;
import com.garvozo.sfc.uimodel.ChartUIModelListener;
import com.garvozo.sfc.uimodel.Edge;
import com.garvozo.sfc.uimodel.ElementType;
import com.garvozo.sfc.uimodel.LinkDirection;
import com.garvozo.sfc.uimodel.LinkProperties;
import com.garvozo.sfc.uimodel.ParallelProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;

public class LinkControls extends ScaleControls {

    /**
     * Handle positions on a link cell, as fractions of one grid cell added to the cell's
     * coordinates in position: LINK_DOWN is centred horizontally at 70% of the cell height,
     * LINK_UP at 30%, and LINK_LEFT and LINK_RIGHT are centred vertically at 35% and 65% of the
     * width.
     */
    private static final Point2D.Double LINK_DOWN = new Point2D.Double(.5, .7);
    private static final Point2D.Double LINK_UP = new Point2D.Double(.5, .3);
    private static final Point2D.Double LINK_LEFT = new Point2D.Double(.35, .5);
    private static final Point2D.Double LINK_RIGHT = new Point2D.Double(.65, .5);

    /**
     * Step arrows sit at the centre of the cell's top edge, where an incoming link would attach.
     */
    private static final Point2D.Double STEP_UP = new Point2D.Double(.5, .0);

    /**
     * The matching point on the cell's bottom edge, for an outgoing link.
     */
    private static final Point2D.Double STEP_DOWN = new Point2D.Double(.5, 1);

    /**
     * A new-branch handle is positioned from the row above a parallel's child model, so a y of
     * 1.03 puts it just past that row's bottom edge, at the top of the first child row.
     */
    private static final Point2D.Double PARALLEL_NEW_BRANCH = new Point2D.Double(0.5, 1.03f);


    /**
     * Model that the listener is registered on, together with its parallels' child models, until
     * initialize sees a different model.
     */
    private ChartUIModel rootModel;

    /**
     * True from onDragStart to onDragEnd of any link handle; while set, installHandles skips the
     * extra arrows it otherwise offers on a fully connected, singly selected link.
     */
    private boolean draggingLinks = false;

    /**
     * The handles this class added to the inherited handles list, kept so update can remove
     * exactly these and leave the scale handles in place.
     */
    private List<AbstractLinkHandle> linkHandles = new ArrayList<AbstractLinkHandle>();

    /**
     * Ids of the selected chart elements, refreshed on each initialize; other components in the
     * selection are not recorded.
     */
    private Set<UUID> selectedElements = new HashSet<UUID>();

    /**
     * One listener instance is registered on the root model and on parallel child models, so a
     * change in any of them rebuilds all link handles.
     */
    private ChartUIModelListener listener = new ChartUIModelListener() {

        @Override
        public void structureChanged() {
            update();
        }

        @Override
        public void elementRemoved(ChartUIElement element) {
            // A removed parallel takes its child model with it; detaching the listener stops that
            // model from triggering further rebuilds.
            if (element.getType() == ElementType.Parallel) {
                ChartUIModel subModel = (ChartUIModel) element.get(ParallelProperties.Children);
                if (subModel != null) {
                    subModel.removeChartUIModelListener(listener);
                }
            }
            update();
        }

        @Override
        public void elementAdded(ChartUIElement element) {
            // Any added element carrying a child model gets the listener, so parallels added after
            // initialize are watched as well.
            ChartUIModel subModel = (ChartUIModel) element.get(ParallelProperties.Children);
            if (subModel != null) {
                subModel.addChartUIModelListener(listener);
            }
            update();
        }
    };


    @Override
    public void initialize(DesignPanel panel, DesignableContainer container, DesignableDelegate delegate, List<JComponent> selection) {
        super.initialize(panel, container, delegate, selection);

        // The cast requires an SFC designable container; any other container type fails here with
        // a ClassCastException.
        SfcDesignableContainer sfcContainer = (SfcDesignableContainer) container;
        ChartUIModel model = sfcContainer.getDisplayPanel().getModel();

        // Selection ids feed installHandles, which offers extra arrows only on a link that is the
        // sole selected element.
        selectedElements.clear();
        for (JComponent c : selection) {
            if (c instanceof ChartElementComponent) {
                selectedElements.add(((ChartElementComponent) c).getElement().getId());
            }
        }

        // Re-subscribe only when the container shows a different model; Objects.equal accepts the
        // null rootModel of the first call. The old root and its direct parallels' child models
        // lose the listener before the new ones gain it, so the listener no longer hears a model
        // that is not shown.
        if (!Objects.equal(rootModel, model)) {
            if (rootModel != null) {
                rootModel.removeChartUIModelListener(listener);

                for (ChartUIElement parallel : Iterables.filter(rootModel.getChartElements(), ElementType.Parallel.matcher)) {
                    ChartUIModel subModel = (ChartUIModel) parallel.get(ParallelProperties.Children);
                    if (subModel != null) {
                        subModel.removeChartUIModelListener(listener);
                    }
                }
            }

            rootModel = model;
            rootModel.addChartUIModelListener(listener);

            // Only parallels directly in the root model are subscribed here; child models added
            // later reach the listener through elementAdded.
            for (ChartUIElement parallel : Iterables.filter(rootModel.getChartElements(), ElementType.Parallel.matcher)) {
                ChartUIModel subModel = (ChartUIModel) parallel.get(ParallelProperties.Children);
                if (subModel != null) {
                    subModel.addChartUIModelListener(listener);
                }
            }
        }

        // The rebuild runs on each initialize even with an unchanged model, since the selection,
        // which decides some arrows, may have changed.
        update();
    }


    @Override
    public void uninstall() {
        super.uninstall();
        // handles is the inherited list, so clearing it drops the scale handles too, not only the
        // link arrows.
        handles.clear();
        linkHandles.clear();
    }


    /**
     * Rebuilds all link arrows: removes the ones installed last time from the shared list, forgets
     * them, and walks the whole model tree from the root with no grid offset. rootModel must
     * already be set by initialize.
     */
    private void update() {
        handles.removeAll(linkHandles);
        linkHandles.clear();
        installHandles(rootModel, noOffset);
    }

    /**
     * Root elements already use canvas coordinates; this Point is handed to every root-level
     * handle, so it must stay at zero.
     */
    private Point noOffset = new Point(0, 0);

    /**
     * Installs an arrow at each open connection point of one model's elements and recurses into
     * parallel child models, passing an offset that maps child coordinates onto the root canvas.
     */
    private void installHandles(ChartUIModel model, Point offset) {
        for (ChartUIElement element : model.getChartElements()) {
            Point location = element.getLocation();

            if (element.isLink()) {
                // Unset direction flags default to a vertical link: up and down allowed, left and
                // right not.
                boolean allowUp = (Boolean) element.getNonNull(LinkProperties.Up, true);
                boolean allowLeft = (Boolean) element.getNonNull(LinkProperties.Left, false);
                boolean allowDown = (Boolean) element.getNonNull(LinkProperties.Down, true);
                boolean allowRight = (Boolean) element.getNonNull(LinkProperties.Right, false);

                // For each allowed side, the neighbouring cell reports its connectivity on the
                // edge facing this link; a disallowed side counts as unconnected. For example, a
                // link at (4,2) with Up allowed queries cell (4,1) on its bottom edge.
                LinkDirection top = allowUp ? model.getConnectivityAt(location.x, location.y - 1, Edge.Bottom) : LinkDirection.None;
                LinkDirection bottom = allowDown ? model.getConnectivityAt(location.x, location.y + 1, Edge.Top) : LinkDirection.None;
                LinkDirection left = allowLeft ? model.getConnectivityAt(location.x - 1, location.y, Edge.Right) : LinkDirection.None;
                LinkDirection right = allowRight ? model.getConnectivityAt(location.x + 1, location.y, Edge.Left) : LinkDirection.None;

                // Sides that actually connect; with fewer than two the link is a loose end that
                // needs extending.
                int count = 0;
                count += top.exists() ? 1 : 0;
                count += left.exists() ? 1 : 0;
                count += bottom.exists() ? 1 : 0;
                count += right.exists() ? 1 : 0;

                // A loose end gets an arrow on every unconnected side, whatever occupies the
                // neighbouring cell.
                if (count < 2) {
                    if (!bottom.exists()) {
                        installHandle(new DownLinkHandle(model, element, offset, LINK_DOWN));
                    }
                    if (!top.exists()) {
                        installHandle(new UpLinkHandle(model, element, offset, LINK_UP));
                    }
                    if (!left.exists()) {
                        installHandle(new LeftLinkHandle(model, element, offset, LINK_LEFT));
                    }
                    if (!right.exists()) {
                        installHandle(new RightLinkHandle(model, element, offset, LINK_RIGHT));
                    }
                }

                else if (!draggingLinks && selectedElements.contains(element.getId()) && selectedElements.size() == 1) {

                    // A link with two or more connections gets arrows only as the sole selected
                    // element with no drag running, and only toward unconnected sides whose
                    // neighbouring cell is empty or holds another link, so a branch is not drawn
                    // into a step or transition.
                    Optional<ChartUIElement> topElement = model.find(location.x, location.y - 1);
                    Optional<ChartUIElement> bottomElement = model.find(location.x, location.y + 1);
                    Optional<ChartUIElement> leftElement = model.find(location.x - 1, location.y);
                    Optional<ChartUIElement> rightElement = model.find(location.x + 1, location.y);

                    if (!top.exists() && (!topElement.isPresent() || topElement.get().getType() == ElementType.Link)) {
                        installHandle(new UpLinkHandle(model, element, offset, LINK_UP));
                    }
                    if (!bottom.exists() && (!bottomElement.isPresent() || bottomElement.get().getType() == ElementType.Link)) {
                        installHandle(new DownLinkHandle(model, element, offset, LINK_DOWN));
                    }
                    if (!left.exists() && (!leftElement.isPresent() || leftElement.get().getType() == ElementType.Link)) {
                        installHandle(new LeftLinkHandle(model, element, offset, LINK_LEFT));
                    }
                    if (!right.exists() && (!rightElement.isPresent() || rightElement.get().getType() == ElementType.Link)) {
                        installHandle(new RightLinkHandle(model, element, offset, LINK_RIGHT));
                    }


                }

            }

            else {
                ElementType type = element.getType();

                // jump, step or transition without an incomming link? add an up linker
                if ((type == ElementType.Jump || type == ElementType.Step || type == ElementType.Transition) && !ChartCompiler.isBeginStep(element)) {
                    // Once a link connects above, the next rebuild no longer installs this arrow.
                    LinkDirection top = model.getConnectivityAt(location.x, location.y - 1, Edge.Bottom);
                    if (!top.exists()) {
                        installHandle(new UpLinkHandle(model, element, offset, STEP_UP));
                    }
                }

                // anchor, step or transition without an outgoing link? add a down linker
                if ((type == ElementType.Anchor || type == ElementType.Step || type == ElementType.Transition) && !ChartCompiler.isEndStep(element)) {
                    // Same rule below: the arrow disappears once the cell underneath connects on
                    // its top edge.
                    LinkDirection bottom = model.getConnectivityAt(location.x, location.y + 1, Edge.Top);
                    if (!bottom.exists()) {
                        installHandle(new DownLinkHandle(model, element, offset, STEP_DOWN));
                    }
                }

                // parallel without a branch? add a down linker to the underlying model
                if (type == ElementType.Parallel) {
                    ChartUIModel subModel = (ChartUIModel) element.get(ParallelProperties.Children);
                    if (subModel != null) {
                        // Child elements sit one row below the parallel element, so their grid
                        // offset is the parallel's location plus the parent offset, shifted down
                        // by one.
                        Point parallelOffset = new Point(location.x + offset.x, location.y + offset.y);
                        // Example: a parallel at (3,2) in the root model gives its children the
                        // offset (3,3), so child cell (0,0) is drawn at canvas cell (3,3).
                        parallelOffset.y++;

                        // Recursion also covers parallels nested inside this child model, each
                        // adding its own location and one more row to the offset.
                        installHandles(subModel, parallelOffset);

                        // Each column of the child canvas whose top row has no incoming connection
                        // can start a new branch. Example: a canvas three columns wide whose row 0
                        // receives input only at columns 0 and 2 gets one new-branch arrow, at
                        // column 1.
                        for (int x = 0; x < subModel.getCanvasSize().width; x++) {
                            LinkDirection connectivity = subModel.getConnectivityAt(x, 0, Edge.Top);
                            if (!connectivity.in()) {
                                installHandle(new NewParallelBranchHandle(subModel, x, parallelOffset));
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Registers the arrow in the inherited handles list and records it in linkHandles so update
     * can remove it later.
     */
    private void installHandle(AbstractLinkHandle handle) {
        handles.add(handle);
        linkHandles.add(handle);
    }


/*

        UP LINK

*/

    private class UpLinkHandle extends AbstractLinkHandle {

        /**
         * Row the drag currently reaches and the row it started on, in the handle's model
         * coordinates.
         */
        int lastY;
        int firstY;

        /**
         * Ids of links this drag created; unwinding removes only these, so links that existed
         * before the drag are kept.
         */
        Set<UUID> dragAdditions = new HashSet<UUID>();

        public UpLinkHandle(ChartUIModel model, ChartUIElement element, Point gridOffset, Point2D offset) {
            super(model, element, gridOffset, offset);
        }

        @Override
        protected Shape newDrawShape() {
            return upArrow;
        }

        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            super.onDragStart(dX, dY, inputMask);
            dragAdditions.clear();

            // Both start at the element's own row, so the first cell probed is the one directly
            // above it.
            lastY = firstY = elementLocation.y;

            // An extended link must also point up to join the new segment; other element types
            // carry no direction flags.
            if (element.isLink()) {
                element.set(LinkProperties.Up, true);
            }
        }

        @Override
        public void onDrag(double dX, double dY, int inputMask) {
            // Converts the pixel drag into whole rows using the resolution captured at drag start.
            // Example: with rows 40 pixels high, dY = -90 gives -2.25, rounded to -2, so yLogical
            // is two rows above the element.
            int yLogical = elementLocation.y + (int)Math.round(dY / resolution.height);

            // Moving further up fills every row between the previous end and the new one: empty
            // cells get a new vertical link, an existing link is told to connect down to the
            // segment, and any other element is left as it is.
            if (yLogical < lastY) {
                for (int y = lastY-1; y >= yLogical; y--) {

                    Optional<ChartUIElement> probe = model.find(elementLocation.x, y);
                    if (!probe.isPresent()) {
                        ChartUIElement newLink = ChartUIElement.create(ElementType.Link);
                        newLink.set(ChartUIElement.Location, new Point(elementLocation.x, y));
                        setDirections(newLink, true, false, true, false);
                        model.addChartElement(newLink);
                        dragAdditions.add(newLink.getId());
                    }
                    else if (probe.get().getType() == ElementType.Link) {
                        probe.get().set(LinkProperties.Down, true);
                    }

                }

                lastY = yLogical;
            }

            // Pulled back toward the start but not below it: this drag's links are removed from
            // the top end downward, and the first row that is empty or holds a link not created by
            // this drag stops the removal.
            if (yLogical > lastY && yLogical <= firstY) {
                for (int y = lastY; y < yLogical; y++) {
                    Optional<ChartUIElement> unwind = model.find(elementLocation.x, y, ElementType.Link);

                    if (!unwind.isPresent() || !dragAdditions.contains(unwind.get().getId())) {
                        lastY = y;
                        break;
                    }

                    model.removeChartElement(unwind.get().getId());
                }

                lastY = yLogical;
            }
        }
    }


/*

        DOWN LINK

*/

    private class DownLinkHandle extends AbstractLinkHandle {

        /**
         * Same state as the up handle, growing toward larger rows.
         */
        int lastY;
        int firstY;

        Set<UUID> dragAdditions = new HashSet<UUID>();


        public DownLinkHandle(ChartUIModel model, ChartUIElement element, Point gridOffset, Point2D offset) {
            super(model, element, gridOffset, offset);
        }


        @Override
        protected Shape newDrawShape() {
            return downArrow;
        }

        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            super.onDragStart(dX, dY, inputMask);
            dragAdditions.clear();

            lastY = firstY = elementLocation.y;

            // element is null for a new-branch handle, which starts from a virtual row above the
            // child model rather than from an element.
            if (element != null && element.isLink()) {
                element.set(LinkProperties.Down, true);
            }
        }


        @Override
        public void onDrag(double dX, double dY, int inputMask) {
            // Example: an element at row 3 dragged to row 6 creates links at rows 4, 5 and 6 where
            // those cells are empty, leaving lastY at 6; dragging back to row 4 then removes the
            // links at rows 6 and 5.
            int yLogical = elementLocation.y + (int)Math.round(dY / resolution.height);

            if (yLogical > lastY) {
                for (int y = lastY + 1; y <= yLogical; y++) {

                    Optional<ChartUIElement> probe = model.find(elementLocation.x, y);
                    if (!probe.isPresent()) {
                        ChartUIElement newLink = ChartUIElement.create(ElementType.Link);
                        newLink.set(ChartUIElement.Location, new Point(elementLocation.x, y));
                        setDirections(newLink, true, false, true, false);
                        model.addChartElement(newLink);
                        dragAdditions.add(newLink.getId());
                    }
                    else if (probe.get().getType() == ElementType.Link) {
                        // An existing link met on the way is made to connect up toward the new
                        // segment.
                        probe.get().set(LinkProperties.Up, true);
                    }
                }

                lastY = yLogical;
            }

            // Unwinding walks from the lower end upward and stops at the start row or at the first
            // cell this drag did not fill.
            if (yLogical < lastY && yLogical >= firstY) {
                for (int y = lastY; y > yLogical; y--) {
                    Optional<ChartUIElement> unwind = model.find(elementLocation.x, y, ElementType.Link);

                    if (!unwind.isPresent() || !dragAdditions.contains(unwind.get().getId())) {
                        lastY = y;
                        break;
                    }

                    model.removeChartElement(unwind.get().getId());
                }

                lastY = yLogical;
            }
        }



    }


/*

        RIGHT LINK

*/

    private class RightLinkHandle extends AbstractLinkHandle {

        int lastX;
        int firstX;

        Set<UUID> dragAdditions = new HashSet<UUID>();

        /**
         * Most recent link this handle created; onDragEnd uses it to join the end of the run to a
         * vertical line it lands beside.
         */
        ChartUIElement lastAddition = null;

        public RightLinkHandle(ChartUIModel model, ChartUIElement element, Point gridOffset, Point2D offset) {
            super(model, element, gridOffset, offset);
        }

        @Override
        protected Shape newDrawShape() {
            return rightArrow;
        }

        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            super.onDragStart(dX, dY, inputMask);
            dragAdditions.clear();

            lastX = firstX = elementLocation.x;

            // No isLink check is needed: right and left arrows are only installed on link
            // elements.
            element.set(LinkProperties.Right, true);
        }

        @Override
        public void onDrag(double dX, double dY, int inputMask) {
            // Columns are counted like rows in the vertical handles: dX divided by the cell width
            // captured at drag start, rounded to the nearest whole column.
            int xLogical = elementLocation.x + (int)Math.round(dX / resolution.width);

            if (xLogical > lastX) {
                for (int x = lastX + 1; x <= xLogical; x++) {

                    Optional<ChartUIElement> probe = model.find(x, elementLocation.y);
                    if (!probe.isPresent()) {
                        ChartUIElement newLink = ChartUIElement.create(ElementType.Link);
                        newLink.set(ChartUIElement.Location, new Point(x, elementLocation.y));
                        // New horizontal links connect left and right only; up and down are set
                        // false so they join no other row until onDragEnd decides.
                        newLink.set(LinkProperties.Right, true);
                        newLink.set(LinkProperties.Left, true);
                        newLink.set(LinkProperties.Up, false);
                        newLink.set(LinkProperties.Down, false);
                        model.addChartElement(newLink);
                        lastAddition = newLink;
                        dragAdditions.add(newLink.getId());
                    }
                    else if (probe.get().getType() == ElementType.Link) {
                        // An existing link met on the way is made to connect left, back toward the
                        // run.
                        probe.get().set(LinkProperties.Left, true);
                    }
                }

                lastX = xLogical;
            }

            // Pulled back but not past the start column: remove this drag's links from the right
            // end, stopping at the first cell the drag did not fill.
            if (xLogical < lastX && xLogical >= firstX) {
                for (int x = lastX; x > xLogical; x--) {
                    Optional<ChartUIElement> unwind = model.find(x, elementLocation.y, ElementType.Link);

                    if (!unwind.isPresent() || !dragAdditions.contains(unwind.get().getId())) {
                        lastX = x;
                        break;
                    }

                    model.removeChartElement(unwind.get().getId());
                }

                lastX = xLogical;
            }
        }

        @Override
        public void onDragEnd(double dX, double dY, int inputMask) {
            // Horizontal links are created with up and down off. If the last created link sits at
            // the final column, its up and down flags are switched on wherever the cell above or
            // below shows connectivity on the facing edge, so the run joins a vertical line it
            // ends beside.
            int xLogical = elementLocation.x + (int)Math.round(dX / resolution.width);

            // manually check for up/down links

            if (lastAddition != null && lastAddition.getLocation().x == xLogical) {
                LinkDirection upConnectivity = model.getConnectivityAt(xLogical, elementLocation.y - 1, Edge.Bottom);
                if (upConnectivity.exists()) {
                    lastAddition.set(LinkProperties.Up, true);
                }

                LinkDirection downConnectivity = model.getConnectivityAt(xLogical, elementLocation.y + 1, Edge.Top);
                if (downConnectivity.exists()) {
                    lastAddition.set(LinkProperties.Down, true);
                }
            }

            // The base call clears draggingLinks after the end link is adjusted.
            super.onDragEnd(dX, dY, inputMask);

        }
    }


/*

        LEFT LINK

*/

    private class LeftLinkHandle extends AbstractLinkHandle{

        int lastX;
        int firstX;

        Set<UUID> dragAdditions = new HashSet<UUID>();

        ChartUIElement lastAddition = null;

        public LeftLinkHandle(ChartUIModel model, ChartUIElement element, Point gridOffset, Point2D offset) {
            super(model, element, gridOffset, offset);
        }

        @Override
        protected Shape newDrawShape() {
            return leftArrow;
        }

        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            super.onDragStart(dX, dY, inputMask);
            dragAdditions.clear();

            lastX = firstX = elementLocation.x;

            // Marks the start link as connecting left so it joins the run about to be drawn.
            element.set(LinkProperties.Left, true);
        }

        @Override
        public void onDrag(double dX, double dY, int inputMask) {
            int xLogical = elementLocation.x + (int)Math.round(dX / resolution.width);

            // Moving further left fills each column between the old and new end, mirroring the
            // right handle with decreasing x.
            if (xLogical < lastX) {
                for (int x = lastX - 1; x >= xLogical; x--) {

                    Optional<ChartUIElement> probe = model.find(x, elementLocation.y);
                    if (!probe.isPresent()) {
                        ChartUIElement newLink = ChartUIElement.create(ElementType.Link);
                        newLink.set(ChartUIElement.Location, new Point(x, elementLocation.y));
                        newLink.set(LinkProperties.Right, true);
                        newLink.set(LinkProperties.Left, true);
                        newLink.set(LinkProperties.Up, false);
                        newLink.set(LinkProperties.Down, false);
                        model.addChartElement(newLink);
                        dragAdditions.add(newLink.getId());
                        lastAddition = newLink;
                    }
                    else if (probe.get().getType() == ElementType.Link) {
                        // An existing link met on the way is made to connect right, back toward
                        // the run.
                        probe.get().set(LinkProperties.Right, true);
                    }
                }

                lastX = xLogical;
            }

            // Unwinding walks from the left end toward the start column and stops at the first
            // cell this drag did not fill.
            if (xLogical > lastX && xLogical <= firstX) {
                for (int x = lastX; x < xLogical; x++) {
                    Optional<ChartUIElement> unwind = model.find(x, elementLocation.y, ElementType.Link);

                    if (!unwind.isPresent() || !dragAdditions.contains(unwind.get().getId())) {
                        lastX = x;
                        break;
                    }

                    model.removeChartElement(unwind.get().getId());
                }
                lastX = xLogical;
            }
        }


        @Override
        public void onDragEnd(double dX, double dY, int inputMask) {
            // Same end-of-run join as the right handle, checked at the leftmost column reached.
            int xLogical = elementLocation.x + (int)Math.round(dX / resolution.width);

            // manually check for up/down links

            if (lastAddition != null && lastAddition.getLocation().x == xLogical) {
                LinkDirection upConnectivity = model.getConnectivityAt(xLogical, elementLocation.y - 1, Edge.Bottom);
                if (upConnectivity.exists()) {
                    lastAddition.set(LinkProperties.Up, true);
                }

                LinkDirection downConnectivity = model.getConnectivityAt(xLogical, elementLocation.y + 1, Edge.Top);
                if (downConnectivity.exists()) {
                    lastAddition.set(LinkProperties.Down, true);
                }
            }

            super.onDragEnd(dX, dY, inputMask);
        }
    }

/*

        ABSTRACT LINK HANDLE

*/

    private abstract class AbstractLinkHandle extends AbstractShapeHandle {

        /**
         * model is the model holding the element, a child model for elements inside a parallel;
         * gridOffset maps its coordinates onto the root canvas; offset is the fractional position
         * inside the cell.
         */
        protected ChartUIModel model;
        protected ChartUIElement element;
        protected Point gridOffset;
        protected Point2D offset;

        /**
         * Origin cell and cell size are captured once at drag start, so every drag step computes
         * its target cell from the same origin and scale.
         */
        protected Point elementLocation;

        protected Dimension resolution;

        public AbstractLinkHandle(ChartUIModel model, ChartUIElement element, Point gridOffset, Point2D offset) {
            this.model = model;
            this.element = element;
            this.gridOffset = gridOffset;
            this.offset = offset;
        }


        @Override
        protected void position(Point2D.Double location) {
            Point pt = element.get(ChartUIElement.Location);
            Dimension res = SfcDisplayPanel.getResolution(model.getZoom());

            // Example: an element at (2,3) in a child model with grid offset (1,5), using
            // LINK_DOWN (.5,.7) and a resolution of 50 by 40, is placed at x = (2+1+.5)*50 = 175
            // and y = (3+5+.7)*40 = 348.
            location.x = (pt.x + gridOffset.x + offset.getX()) * res.width;
            location.y = (pt.y + gridOffset.y + offset.getY()) * res.height;
        }

        @Override
        public void paintHandle(Graphics2D g, boolean mouseOver, boolean drag) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Paint depends only on hover state; the drag argument is not used.
            paintHandle(panel, g, mouseOver ? hoverPaint : normalPaint);
        }

        @Override
        public void onDragStart(double dX, double dY, int inputMask) {
            // Set before the handle edits the model, so rebuilds during the drag skip the
            // selection-based arrows.
            draggingLinks = true;
            resolution = SfcDisplayPanel.getResolution(model.getZoom());

            elementLocation = getElementLocation();
        }

        /**
         * Overridden where a handle has no element and needs a virtual origin instead.
         */
        protected Point getElementLocation() {
            return element.getLocation();
        }

        @Override
        public void onDragEnd(double dX, double dY, int inputMask) {
            draggingLinks = false;
        }

        /**
         * Writes all four direction flags, so none keeps a value from before.
         */
        protected void setDirections(ChartUIElement element, boolean up, boolean left, boolean down, boolean right) {
            element.set(LinkProperties.Up, up);
            element.set(LinkProperties.Left, left);
            element.set(LinkProperties.Down, down);
            element.set(LinkProperties.Right, right);
        }

    }


/*

        NEW PARALLEL BRANCH LINK HANDLE


*/

    private class NewParallelBranchHandle extends DownLinkHandle {

        /**
         * Column of the child model where the new branch starts.
         */
        int xLocation;

        public NewParallelBranchHandle(ChartUIModel model, int xLocation, Point gridOffset) {
            // The null element is never dereferenced by the shown code: the down handle's drag
            // start checks for it, and position and getElementLocation are overridden here.
            super(model, null, gridOffset, PARALLEL_NEW_BRANCH);
            this.xLocation = xLocation;
        }

        @Override
        protected void position(Point2D.Double location) {
            Dimension res = SfcDisplayPanel.getResolution(model.getZoom());

            location.x = (xLocation + gridOffset.x + offset.getX()) * res.width;
            // Row -1 of the child model is the parallel's own row in parent coordinates, because
            // the child offset already adds one row; with the 1.03 y offset the arrow sits just
            // below the parallel.
            location.y = (-1 + gridOffset.y + offset.getY()) * res.height;
        }

        @Override
        protected Point getElementLocation() {
            // Dragging down from virtual row -1 makes the first created link land on row 0, the
            // child's top row.
            return new Point(xLocation, -1);
        }
    }


    /**
     * Arrow triangles in pixels around the handle position: each tip lies 7 pixels from the centre
     * and each base is 10 pixels wide, 2 pixels from the centre.
     */
    private static Shape downArrow;
    private static Shape upArrow;
    private static Shape leftArrow;
    private static Shape rightArrow;

    /**
     * Gray when idle, orange under the pointer.
     */
    private static final ShapePaint normalPaint = new ShapePaint(Color.GRAY, null);
    private static final ShapePaint hoverPaint = new ShapePaint(new Color(247, 144, 30), null);

    static {
        Path2D path = new Path2D.Double();
        path.moveTo(-5, 2);
        path.lineTo(0, 7);
        path.lineTo(5, 2);
        path.closePath();
        downArrow = path;

        path = new Path2D.Double();
        path.moveTo(-5, -2);
        path.lineTo(0, -7);
        path.lineTo(5, -2);
        path.closePath();
        upArrow = path;

        path = new Path2D.Double();
        path.moveTo(2, -5);
        path.lineTo(7, 0);
        path.lineTo(2, 5);
        path.closePath();
        rightArrow = path;

        path = new Path2D.Double();
        path.moveTo(-2, -5);
        path.lineTo(-7, 0);
        path.lineTo(-2, 5);
        leftArrow = path;
    }


    /**
     * Scale handles are offered only when every selected chart element is resizable; one
     * non-resizable element suppresses them, while other components and an empty selection leave
     * resizing on.
     */
    @Override
    protected void initHandles() {
        boolean resizable = true;
        for (JComponent comp : selection) {
            if (comp instanceof ChartElementComponent) {
                resizable &= ((ChartElementComponent)comp).isResizable();
            }
        }

        if (resizable) {
            super.initHandles();
        }
    }
}
