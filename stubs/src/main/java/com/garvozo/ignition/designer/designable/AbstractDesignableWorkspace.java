// Stand-in for the host platform's designable workspace: tabs of design panels, the item selection, the tools and design time.
package com.garvozo.ignition.designer.designable;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.designable.tools.SelectionTool;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

/**
 * Each open container gets a tab with its design panel. Selecting a tab installs the current tool on
 * that panel, clears the item selection and tells the listeners. Outside design time (e.g. while a
 * chart is monitored) the interaction layers are hidden, so the mouse reaches the components below.
 */
public abstract class AbstractDesignableWorkspace extends JPanel {
    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    protected final Map<DesignableContainer, DesignPanel> openContainers = new LinkedHashMap<>();
    protected final List<DesignableWorkspaceListener> listeners = new CopyOnWriteArrayList<>();

    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
    private List<JComponent> selection = List.of();
    private IDesignTool selectionTool;
    private IDesignTool currentTool;
    private DesignPanel toolPanel;
    private DesignableContainer shownContainer;
    private boolean designTime = true;
    private String statusMessage;

    protected AbstractDesignableWorkspace() {
        super(new BorderLayout());
        add(tabs, BorderLayout.CENTER);
        tabs.addChangeListener(e -> selectedTabChanged());
    }

    protected abstract DesignPanel newDesignPanel(DesignableContainer container);

    @Nonnull
    public abstract Color getEditorBackground();

    @Nonnull
    public abstract IGridSettings getGridSettings();

    @Nonnull
    public abstract DesignableDelegate getItemDelegate(DesignableContainer container);

    public void addDesignableWorkspaceListener(DesignableWorkspaceListener listener) {
        listeners.add(listener);
    }

    public void removeDesignableWorkspaceListener(DesignableWorkspaceListener listener) {
        listeners.remove(listener);
    }

    protected String getTabToolTip(@Nonnull DesignableContainer container) {
        return container.getResourcePath() == null ? null : container.getResourcePath().toString();
    }

    /** Opens the container in a new tab, or selects its tab when it is open already. */
    public void open(DesignableContainer container) {
        DesignPanel panel = openContainers.get(container);
        if (panel == null) {
            panel = newDesignPanel(container);
            openContainers.put(container, panel);
            tabs.addTab(((Component) container).getName(), panel);
            int index = tabs.indexOfComponent(panel);
            tabs.setTabComponentAt(index, new TabLabel(container));
            tabs.setToolTipTextAt(index, getTabToolTip(container));
        }
        tabs.setSelectedComponent(panel);
        selectedTabChanged();
    }

    /** Closes the container's tab; onClose runs first, then the listeners hear containerClosed. */
    public void close(DesignableContainer container) {
        DesignPanel panel = openContainers.get(container);
        if (panel == null) {
            return;
        }
        onClose(container);
        if (toolPanel == panel) {
            getCurrentTool().uninstall();
            toolPanel = null;
        }
        openContainers.remove(container);
        tabs.remove(panel);
        selectedTabChanged();
        for (DesignableWorkspaceListener l : listeners) {
            l.containerClosed(container);
        }
    }

    /** Called before the container's tab is removed. */
    protected void onClose(DesignableContainer container) {
    }

    public boolean isOpen(ResourcePath path) {
        return findDesignableContainer(path) != null;
    }

    /** The open container of that resource, or null. */
    public DesignableContainer findDesignableContainer(ResourcePath path) {
        for (DesignableContainer c : openContainers.keySet()) {
            if (DesignableProject.samePath(c.getResourcePath(), path)) {
                return c;
            }
        }
        return null;
    }

    public int getOpenContainerCount() {
        return openContainers.size();
    }

    public DesignPanel getSelectedDesignPanel() {
        return (DesignPanel) tabs.getSelectedComponent();
    }

    public DesignableContainer getSelectedContainer() {
        DesignPanel p = getSelectedDesignPanel();
        return p == null ? null : p.getDesignable();
    }

    private void selectedTabChanged() {
        DesignPanel panel = getSelectedDesignPanel();
        if (panel != toolPanel) {
            if (toolPanel != null) {
                getCurrentTool().uninstall();
            }
            toolPanel = panel;
            if (panel != null) {
                getCurrentTool().install(panel);
            }
        }
        DesignableContainer container = panel == null ? null : panel.getDesignable();
        if (!Objects.equals(container, shownContainer)) {
            shownContainer = container;
            setSelectedItems(List.of());
            for (DesignableWorkspaceListener l : listeners) {
                l.containerSelected(container);
            }
        }
    }

    public List<JComponent> getSelectedItems() {
        return selection;
    }

    public int getSelectedItemsCount() {
        return selection.size();
    }

    public void setSelectedItems(List<JComponent> newSelection) {
        List<JComponent> items = new ArrayList<>();
        for (JComponent c : newSelection) {
            if (c != null && !items.contains(c)) {
                items.add(c);
            }
        }
        selection = List.copyOf(items);
        if (toolPanel != null) {
            getCurrentTool().selectionChanged(selection);
            toolPanel.getInteractionLayer().repaint();
        }
        for (DesignableWorkspaceListener l : listeners) {
            l.itemSelectionChanged(selection);
        }
    }

    public void setSelectedItems(JComponent... newSelection) {
        setSelectedItems(Arrays.asList(newSelection));
    }

    public IDesignTool getCurrentTool() {
        return currentTool != null ? currentTool : getSelectionTool();
    }

    public void setCurrentTool(IDesignTool tool) {
        IDesignTool old = getCurrentTool();
        if (tool == old) {
            return;
        }
        if (toolPanel != null) {
            old.uninstall();
        }
        currentTool = tool;
        if (toolPanel != null) {
            getCurrentTool().install(toolPanel);
        }
    }

    public IDesignTool getSelectionTool() {
        if (selectionTool == null) {
            selectionTool = newSelectionTool();
        }
        return selectionTool;
    }

    protected IDesignTool newSelectionTool() {
        return new SelectionTool();
    }

    public boolean isDesignTime() {
        return designTime;
    }

    /** Outside design time the interaction layers are hidden; fires "designTime". */
    public void setDesignTime(boolean designTime) {
        boolean old = this.designTime;
        this.designTime = designTime;
        for (DesignPanel p : openContainers.values()) {
            p.getInteractionLayer().setVisible(designTime);
        }
        firePropertyChange("designTime", old, designTime);
    }

    /** What the selection tool's double click does at p (designable coordinates). */
    public void handleDoubleClick(Point p) {
    }

    /** The popup menu for the selected items, or null for none. */
    public JPopupMenu getSelectionPopupMenu(List<JComponent> components) {
        return null;
    }

    /** Status line text from the tools; fires "statusMessage". */
    protected void setStatusMessage(String message) {
        String old = statusMessage;
        statusMessage = message;
        firePropertyChange("statusMessage", old, message);
    }

    /** Handles a drop on the target findDropTarget chose; true when something was dropped. */
    public boolean handleDrop(Object droppedOn, DropTargetDropEvent event) {
        return false;
    }

    /** The item a drag over these items would drop on, or null to refuse it. */
    public JComponent findDropTarget(List<JComponent> itemsUnderDrop, DropTargetDragEvent event) {
        return null;
    }

    public int getAcceptableDropActions(DropTargetDragEvent event) {
        return DnDConstants.ACTION_NONE;
    }

    private class TabLabel extends JPanel {
        TabLabel(DesignableContainer container) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0));
            setOpaque(false);
            add(new JLabel(((Component) container).getName()));
            JButton close = new JButton("\u00d7");
            close.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
            close.setContentAreaFilled(false);
            close.setFocusable(false);
            close.setToolTipText("Close");
            close.addActionListener(e -> close(container));
            add(close);
        }
    }
}
