// Stand-in for the host platform's selection tool: click and shift-click selection, rubber band, move, ctrl-drag copy, handles, popups.
package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IGridSettings;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.controls.ScaleControls;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class SelectionTool extends AbstractLayoutTool {
    /** What a drag does: nothing, a rubber band selection, moving, copying, or a handle's drag. */
    public enum DragMode { None, Select, Move, Copy, Handle }

    private static final int DRAG_THRESHOLD = 3;

    /** The items a Move or Copy drag acts on; getDragMode fills it. */
    protected final List<JComponent> toMove = new ArrayList<>();

    private ISelectionControl control;
    private DragMode mode = DragMode.None;
    private Point start;
    private boolean dragged;
    private double dX;
    private double dY;
    private JComponent bandContainer;
    private Rectangle band;
    private final Map<JComponent, Rectangle2D> originals = new LinkedHashMap<>();
    private boolean wasOverHandle;

    /** The control that draws and drags the selection's handles; made once per tool. */
    public ISelectionControl newSelectionControl() {
        return new ScaleControls();
    }

    private ISelectionControl control() {
        if (control == null) {
            control = newSelectionControl();
        }
        return control;
    }

    private DesignableDelegate delegate() {
        return workspace.getItemDelegate(designable);
    }

    @Override
    public void install(DesignPanel panel) {
        super.install(panel);
        selectionChanged(workspace.getSelectedItems());
    }

    @Override
    public void uninstall() {
        control().uninstall();
        mode = DragMode.None;
        super.uninstall();
    }

    @Override
    public void selectionChanged(List<JComponent> selection) {
        if (panel == null) {
            return;
        }
        control().uninstall();
        control().initialize(panel, designable, delegate(), selection);
        if (selection.size() == 1) {
            JComponent item = selection.get(0);
            Rectangle2D r = delegate().getBounds(item, delegate().getParent(item), null);
            panel.setStatusMessage(formatLocation(item, r.getX(), r.getY(), r.getWidth(), r.getHeight()));
        } else {
            panel.setStatusMessage(null);
        }
        interactionLayer.repaint();
    }

    /** Arrow keys move the selected items one pixel through the delegate; with shift ten. */
    @Override
    protected void initKeyboardActions() {
        int[][] keys = {{KeyEvent.VK_UP, 0, -1}, {KeyEvent.VK_DOWN, 0, 1}, {KeyEvent.VK_LEFT, -1, 0}, {KeyEvent.VK_RIGHT, 1, 0}};
        for (int[] k : keys) {
            addKeyBinding(k[0], 0, new PixelNudge(k[1], k[2], false));
            addKeyBinding(k[0], InputEvent.SHIFT_DOWN_MASK, new PixelNudge(k[1], k[2], true));
        }
    }

    private class PixelNudge extends AbstractNudgeAction {
        private final int x;
        private final int y;

        PixelNudge(int x, int y, boolean large) {
            super("Nudge", large);
            this.x = x;
            this.y = y;
        }

        @Override
        protected void nudge(List<JComponent> items, int dist) {
            DesignableDelegate d = delegate();
            Map<JComponent, Rectangle2D> before = new LinkedHashMap<>();
            List<JComponent> moved = new ArrayList<>();
            for (JComponent c : items) {
                if (d.getParent(c) != null && d.isMovable(c) && !d.isLocked(c)) {
                    Rectangle2D r = d.getBounds(c, d.getParent(c), null);
                    before.put(c, r);
                    moved.add(c);
                    d.moveObject(c, new Point2D.Double(r.getX() + x * dist, r.getY() + y * dist));
                }
            }
            if (!moved.isEmpty()) {
                d.notifyObjectsMoved(moved, before);
            }
        }
    }

    /**
     * Decides what a drag from the press does. A movable selected item moves (copies with ctrl) with
     * the other movable selected items; a press on a container (or nothing) starts a rubber band.
     */
    protected DragMode getDragMode(Point startPoint, int modifiers, DesignableDelegate delegate, List<JComponent> selected,
                                   JComponent underMouse) {
        if (underMouse == null || delegate.getParent(underMouse) == null || delegate.isContainer(underMouse)
            || !selected.contains(underMouse)) {
            return DragMode.Select;
        }
        for (JComponent c : selected) {
            if (delegate.getParent(c) != null && delegate.isMovable(c) && !delegate.isLocked(c)) {
                toMove.add(c);
            }
        }
        if (toMove.isEmpty()) {
            return DragMode.None;
        }
        return (modifiers & InputEvent.CTRL_DOWN_MASK) != 0 ? DragMode.Copy : DragMode.Move;
    }

    /** The status bar text for an item's bounds (in its parent's coordinates). */
    protected String formatLocation(JComponent bean, double x, double y, double width, double height) {
        return String.format("%s  x: %s  y: %s  w: %s  h: %s", bean.getName() == null ? bean.getClass().getSimpleName()
            : bean.getName(), num(x), num(y), num(width), num(height));
    }

    private static String num(double d) {
        return d == Math.rint(d) ? Long.toString((long) d) : String.format("%.1f", d);
    }

    @Override
    public void onPress(Point p, int modifiers) {
        if (panel == null) {
            return;
        }
        interactionLayer.requestFocusInWindow();
        Point dp = panel.unzoom(p);
        start = dp;
        dragged = false;
        dX = 0;
        dY = 0;
        band = null;
        toMove.clear();
        originals.clear();
        if (control().startDrag(dp, modifiers)) {
            mode = DragMode.Handle;
            return;
        }
        DesignableDelegate d = delegate();
        List<JComponent> hits = d.findObjectsAt(designable, dp);
        JComponent under = hits.isEmpty() ? null : hits.get(0);
        List<JComponent> selected = new ArrayList<>(workspace.getSelectedItems());
        boolean toggle = (modifiers & InputEvent.SHIFT_DOWN_MASK) != 0;
        if (under != null && toggle) {
            if (!selected.remove(under)) {
                selected.add(under);
            }
            workspace.setSelectedItems(selected);
        } else if (under != null && !selected.contains(under)) {
            workspace.setSelectedItems(under);
        } else if (under == null && !toggle) {
            workspace.setSelectedItems();
        }
        mode = getDragMode(p, modifiers, d, workspace.getSelectedItems(), under);
        if (mode == DragMode.Select) {
            bandContainer = under != null && d.isContainer(under) ? under : hits.isEmpty() ? null : hits.get(hits.size() - 1);
        }
        for (JComponent c : toMove) {
            originals.put(c, d.getBounds(c, d.getParent(c), null));
        }
    }

    @Override
    public void onDrag(Point p, int modifiers) {
        if (panel == null || start == null) {
            return;
        }
        Point dp = panel.unzoom(p);
        dX = dp.x - start.x;
        dY = dp.y - start.y;
        if (!dragged && Math.abs(dX) < DRAG_THRESHOLD && Math.abs(dY) < DRAG_THRESHOLD) {
            return;
        }
        dragged = true;
        IGridSettings grid = workspace.getGridSettings();
        if ((mode == DragMode.Move || mode == DragMode.Copy) && grid.isSnapToGrid()) {
            dX = Math.round(dX / grid.getGridSize()) * grid.getGridSize();
            dY = Math.round(dY / grid.getGridSize()) * grid.getGridSize();
        }
        switch (mode) {
            case Handle:
                control().drag(dX, dY, modifiers);
                break;
            case Move:
                DesignableDelegate d = delegate();
                originals.forEach((c, r) -> d.moveObject(c, new Point2D.Double(r.getX() + dX, r.getY() + dY)));
                break;
            case Select:
                band = new Rectangle(Math.min(start.x, dp.x), Math.min(start.y, dp.y), Math.abs(dp.x - start.x),
                    Math.abs(dp.y - start.y));
                break;
            default:
                break;
        }
        interactionLayer.repaint();
    }

    @Override
    public void onRelease(Point p, int modifiers) {
        if (panel == null || start == null) {
            return;
        }
        DesignableDelegate d = delegate();
        switch (mode) {
            case Handle:
                control().endDrag(dX, dY, modifiers);
                break;
            case Move:
                if (dragged) {
                    d.notifyObjectsMoved(new ArrayList<>(originals.keySet()), new LinkedHashMap<>(originals));
                }
                break;
            case Copy:
                if (dragged) {
                    d.copyMove(new ArrayList<>(originals.keySet()), dX, dY);
                }
                break;
            case Select:
                if (band != null && bandContainer != null) {
                    List<JComponent> inBand = new ArrayList<>();
                    for (Iterator<? extends JComponent> it = d.findChildren(bandContainer); it.hasNext(); ) {
                        JComponent c = it.next();
                        if (band.contains(d.getBounds(c, panel.getDesignableComponent(), null))) {
                            inBand.add(c);
                        }
                    }
                    if (!inBand.isEmpty()) {
                        workspace.setSelectedItems(inBand);
                    }
                }
                break;
            default:
                break;
        }
        mode = DragMode.None;
        start = null;
        band = null;
        toMove.clear();
        originals.clear();
        selectionChanged(workspace.getSelectedItems());
    }

    @Override
    public void onMove(Point p, int modifiers) {
        if (panel == null) {
            return;
        }
        boolean overHandle = control().hover(panel.unzoom(p));
        if (overHandle || overHandle != wasOverHandle) {
            interactionLayer.repaint();
        }
        wasOverHandle = overHandle;
        interactionLayer.setCursor(Cursor.getPredefinedCursor(overHandle ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void onDoubleClick(Point p, int modifiers) {
        if (panel != null) {
            workspace.handleDoubleClick(panel.unzoom(p));
        }
    }

    /** Selects the item under the pointer (unless already selected) and shows the workspace's menu for the selection. */
    public void onPopupTrigger(Point p, int modifiers) {
        if (panel == null) {
            return;
        }
        List<JComponent> hits = delegate().findObjectsAt(designable, panel.unzoom(p));
        if (!hits.isEmpty() && !workspace.getSelectedItems().contains(hits.get(0))) {
            workspace.setSelectedItems(hits.get(0));
        }
        JPopupMenu menu = workspace.getSelectionPopupMenu(workspace.getSelectedItems());
        if (menu != null) {
            menu.show(interactionLayer, p.x, p.y);
        }
    }

    @Override
    public void paint(Graphics2D g) {
        control().paint(g);
        if (band != null) {
            g.setColor(new Color(51, 153, 255, 40));
            g.fill(band);
            g.setColor(new Color(51, 153, 255));
            g.draw(band);
        }
        if (mode == DragMode.Copy && dragged) {
            g.setColor(Color.GRAY);
            g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{4, 4}, 0));
            DesignableDelegate d = delegate();
            for (JComponent c : originals.keySet()) {
                Rectangle2D r = d.getBounds(c, panel.getDesignableComponent(), null);
                g.draw(new Rectangle2D.Double(r.getX() + dX, r.getY() + dY, r.getWidth(), r.getHeight()));
            }
        }
    }
}
