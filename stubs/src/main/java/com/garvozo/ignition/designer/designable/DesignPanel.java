// Stand-in for the host platform's design panel: a scroll pane showing one designable with an interaction layer on top.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;

/**
 * The designable sits at the view's origin at its own size; the interaction layer covers the view, so
 * layer and designable coordinates are the same. The stand-in does not scale the view (charts zoom
 * themselves), which makes unzoom an identity. Drops on the layer go to the workspace's drop methods.
 */
public class DesignPanel extends JScrollPane {
    private static final int MARGIN = 40;

    /** The designable as a component. */
    protected final JComponent component;
    private final DesignableContainer designable;
    private final AbstractDesignableWorkspace workspace;
    private final InteractionLayer interactionLayer;
    private final View view = new View();

    public DesignPanel(AbstractDesignableWorkspace workspace, DesignableContainer designable) {
        this.workspace = workspace;
        this.designable = designable;
        this.component = (JComponent) designable;
        this.interactionLayer = new InteractionLayer(this);
        view.setOpaque(true);
        view.setBackground(workspace.getEditorBackground());
        view.add(component, JLayeredPane.DEFAULT_LAYER);
        view.add(interactionLayer, JLayeredPane.DRAG_LAYER);
        component.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                view.revalidate();
                view.repaint();
            }
        });
        setViewportView(view);
        getVerticalScrollBar().setUnitIncrement(16);
        getHorizontalScrollBar().setUnitIncrement(16);
        interactionLayer.setVisible(workspace.isDesignTime());
        initRulers();
        if (!GraphicsEnvironment.isHeadless()) {
            // drops need a display (AWT refuses drop targets without one)
            new DropTarget(interactionLayer, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, new DropHandler(), true);
        }
    }

    /** Puts rulers in the column and row headers; the plain panel has none. */
    protected void initRulers() {
    }

    public AbstractDesignableWorkspace getWorkspace() {
        return workspace;
    }

    public DesignableContainer getDesignable() {
        return designable;
    }

    public JComponent getDesignableComponent() {
        return component;
    }

    public InteractionLayer getInteractionLayer() {
        return interactionLayer;
    }

    /** Interaction layer coordinates to designable coordinates. */
    public Point unzoom(Point p) {
        return new Point(p);
    }

    /** Shows the message in the workspace's status line (null clears it). */
    public void setStatusMessage(String message) {
        workspace.setStatusMessage(message);
    }

    private class View extends JLayeredPane implements Scrollable {
        @Override
        public Dimension getPreferredSize() {
            Dimension d = component.getSize();
            if (d.width == 0 && d.height == 0) {
                d = component.getPreferredSize();
            }
            return new Dimension(d.width + MARGIN, d.height + MARGIN);
        }

        @Override
        public void doLayout() {
            if (component.getWidth() == 0 && component.getHeight() == 0) {
                component.setSize(component.getPreferredSize());
            }
            component.setLocation(0, 0);
            component.validate();
            interactionLayer.setBounds(0, 0, getWidth(), getHeight());
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 16;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 160;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return getParent() instanceof JViewport v && v.getWidth() > getPreferredSize().width;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return getParent() instanceof JViewport v && v.getHeight() > getPreferredSize().height;
        }
    }

    private class DropHandler extends DropTargetAdapter {
        private JComponent target;

        private void check(DropTargetDragEvent e) {
            List<JComponent> items = workspace.getItemDelegate(designable).findObjectsAt(designable, unzoom(e.getLocation()));
            target = workspace.findDropTarget(items, e);
            int actions = workspace.getAcceptableDropActions(e);
            if (target == null || actions == DnDConstants.ACTION_NONE) {
                e.rejectDrag();
            } else {
                e.acceptDrag((e.getDropAction() & actions) != 0 ? e.getDropAction() & actions : actions);
            }
        }

        @Override
        public void dragEnter(DropTargetDragEvent e) {
            check(e);
        }

        @Override
        public void dragOver(DropTargetDragEvent e) {
            check(e);
        }

        @Override
        public void dragExit(DropTargetEvent e) {
            target = null;
        }

        @Override
        public void drop(DropTargetDropEvent e) {
            if (target == null) {
                e.rejectDrop();
                return;
            }
            e.acceptDrop(e.getDropAction());
            boolean done = workspace.handleDrop(target, e);
            e.dropComplete(done);
            target = null;
        }
    }
}
