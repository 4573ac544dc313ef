// Stand-in for the host platform's interaction layer: the transparent pane over a designable that takes the mouse for the tools and paints highlights.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.designer.designable.highlights.IHighlight;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;

/** Its origin is the designable's origin, so its coordinates are designable coordinates. */
public class InteractionLayer extends JComponent {
    private static final Color FOCUSED_BACKGROUND = new Color(214, 228, 245);
    private static final BasicStroke SELECTION_STROKE =
        new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{3, 3}, 0);

    private final DesignPanel panel;
    private final List<IHighlight> highlights = new CopyOnWriteArrayList<>();

    public InteractionLayer(DesignPanel panel) {
        this.panel = panel;
        setOpaque(false);
        setFocusable(true);
        ToolTipManager.sharedInstance().registerComponent(this);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                IDesignTool tool = tool();
                if (tool == null) {
                    return;
                }
                if (e.isPopupTrigger()) {
                    tool.onPopupTrigger(e.getPoint(), e.getModifiersEx());
                } else if (SwingUtilities.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {
                        tool.onDoubleClick(e.getPoint(), e.getModifiersEx());
                    } else {
                        tool.onPress(e.getPoint(), e.getModifiersEx());
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                IDesignTool tool = tool();
                if (tool == null) {
                    return;
                }
                if (e.isPopupTrigger()) {
                    tool.onPopupTrigger(e.getPoint(), e.getModifiersEx());
                } else if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() < 2) {
                    tool.onRelease(e.getPoint(), e.getModifiersEx());
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                IDesignTool tool = tool();
                if (tool != null && SwingUtilities.isLeftMouseButton(e)) {
                    tool.onDrag(e.getPoint(), e.getModifiersEx());
                }
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                IDesignTool tool = tool();
                if (tool != null) {
                    tool.onMove(e.getPoint(), e.getModifiersEx());
                }
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
    }

    /** The workspace's current tool while this layer's panel is the selected one. */
    private IDesignTool tool() {
        AbstractDesignableWorkspace ws = panel.getWorkspace();
        return ws.getSelectedDesignPanel() == panel ? ws.getCurrentTool() : null;
    }

    public void addHighlights(Collection<? extends IHighlight> toAdd, boolean repaint) {
        highlights.addAll(toAdd);
        if (repaint) {
            repaint();
        }
    }

    public void removeHighlights(Collection<? extends IHighlight> toRemove, boolean repaint) {
        highlights.removeAll(toRemove);
        if (repaint) {
            repaint();
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        for (IHighlight h : highlights) {
            if (h.getRectangle().contains(panel.unzoom(e.getPoint())) && h.getTooltip().isPresent()) {
                return h.getTooltip().get();
            }
        }
        return null;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            AbstractDesignableWorkspace ws = panel.getWorkspace();
            IGridSettings grid = ws.getGridSettings();
            JComponent designable = panel.getDesignableComponent();
            if (grid.isGridVisible()) {
                g.setColor(grid.getGridColor());
                int size = grid.getGridSize();
                for (int x = size; x < designable.getWidth(); x += size) {
                    g.drawLine(x, 0, x, designable.getHeight());
                }
                for (int y = size; y < designable.getHeight(); y += size) {
                    g.drawLine(0, y, designable.getWidth(), y);
                }
            }
            for (IHighlight h : highlights) {
                h.paint(panel, g);
            }
            if (ws.getSelectedDesignPanel() == panel) {
                DesignableDelegate delegate = ws.getItemDelegate(panel.getDesignable());
                g.setColor(new Color(51, 153, 255));
                g.setStroke(SELECTION_STROKE);
                for (JComponent item : ws.getSelectedItems()) {
                    Rectangle2D r = delegate.getBounds(item, designable, null);
                    g.draw(new Rectangle2D.Double(r.getX(), r.getY(), Math.max(0, r.getWidth() - 1), Math.max(0, r.getHeight() - 1)));
                }
                g.setStroke(new BasicStroke());
                ws.getCurrentTool().paint(g);
            }
        } finally {
            g.dispose();
        }
    }

    /** Gives target a tinted background while the layer has the focus, and its own background otherwise. */
    public static void bindFocusBackground(JComponent interactionLayer, JComponent target) {
        Color normal = target.getBackground() != null ? target.getBackground() : UIManager.getColor("Panel.background");
        target.setBackground(interactionLayer.hasFocus() ? FOCUSED_BACKGROUND : normal);
        interactionLayer.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                target.setBackground(FOCUSED_BACKGROUND);
            }

            @Override
            public void focusLost(FocusEvent e) {
                target.setBackground(normal);
            }
        });
    }
}
