// Stand-in for the host platform's project browser: the root node of the designer's project tree and the JTree showing it.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.TransferHandler;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree: nodes draw their own text and icons (italic while changed); selecting a
 * node calls its onSelected, a double click its open, the popup trigger its initPopupMenu. Ctrl-X/C/V,
 * Delete and F2 run the selected node's edit actions; dragging nodes onto a folder pastes them there
 * (moves them, unless ctrl is held).
 */
public class ProjectBrowserRoot extends AbstractNavTreeNode {
    private final DefaultTreeModel model = new DefaultTreeModel(this);
    private JTree tree;

    public ProjectBrowserRoot(DesignerContext context) {
        super(context);
        setName("root");
        setText(context.getProject().getName());
    }

    public DefaultTreeModel getTreeModel() {
        return model;
    }

    @Override
    public JTree getTree() {
        return tree;
    }

    /** Shows every resource node's changed state again (e.g. after a save); on the event thread. */
    public void refresh() {
        if (EventQueue.isDispatchThread()) {
            refresh(this);
        } else {
            EventQueue.invokeLater(this::refresh);
        }
    }

    private static void refresh(AbstractNavTreeNode node) {
        if (node instanceof AbstractResourceNavTreeNode r) {
            r.refresh();
        }
        for (AbstractNavTreeNode c : new ArrayList<>(node.getChildren())) {
            refresh(c);
        }
    }

    private List<AbstractNavTreeNode> selectedNodes() {
        List<AbstractNavTreeNode> list = new ArrayList<>();
        TreePath[] paths = tree.getSelectionPaths();
        if (paths != null) {
            for (TreePath p : paths) {
                list.add((AbstractNavTreeNode) p.getLastPathComponent());
            }
        }
        return list;
    }

    private AbstractNavTreeNode lead() {
        TreePath p = tree.getLeadSelectionPath();
        return p == null ? null : (AbstractNavTreeNode) p.getLastPathComponent();
    }

    /** The project browser; made once. */
    public JTree createTree() {
        if (tree != null) {
            return tree;
        }
        tree = new JTree(model);
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded,
                                                          boolean leaf, int row, boolean hasFocus) {
                super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof AbstractNavTreeNode n) {
                    setText(n.getText());
                    if ((expanded ? n.getExpandedIcon() : n.getIcon()) != null) {
                        setIcon(expanded ? n.getExpandedIcon() : n.getIcon());
                    }
                    setFont(t.getFont().deriveFont(n.isItalic() ? Font.ITALIC : Font.PLAIN));
                }
                return this;
            }
        });
        tree.addTreeSelectionListener(e -> {
            if (e.getNewLeadSelectionPath() != null && tree.isPathSelected(e.getNewLeadSelectionPath())) {
                ((AbstractNavTreeNode) e.getNewLeadSelectionPath().getLastPathComponent()).onSelected();
            }
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                popup(e);
                if (!e.isPopupTrigger() && e.getClickCount() == 2) {
                    TreePath p = tree.getPathForLocation(e.getX(), e.getY());
                    if (p != null) {
                        ((AbstractNavTreeNode) p.getLastPathComponent()).open();
                    }
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                popup(e);
            }

            private void popup(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                TreePath p = tree.getPathForLocation(e.getX(), e.getY());
                if (p == null) {
                    return;
                }
                if (!tree.isPathSelected(p)) {
                    tree.setSelectionPath(p);
                }
                JPopupMenu menu = new JPopupMenu();
                AbstractNavTreeNode node = (AbstractNavTreeNode) p.getLastPathComponent();
                node.initPopupMenu(menu, tree.getSelectionPaths(), selectedNodes(), e.getModifiersEx());
                if (menu.getComponentCount() > 0) {
                    menu.show(tree, e.getX(), e.getY());
                }
            }
        });
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_DOWN_MASK), n -> n.cutAction);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_DOWN_MASK), n -> n.copyAction);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_DOWN_MASK), n -> n.pasteAction);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), n -> n.deleteAction);
        bindKey(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), n -> n.renameAction);
        tree.setDragEnabled(true);
        tree.setTransferHandler(new NodeTransferHandler());
        return tree;
    }

    private void bindKey(KeyStroke key, java.util.function.Function<AbstractNavTreeNode, Action> which) {
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(key, key);
        tree.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractNavTreeNode node = lead();
                if (node != null) {
                    node.setupEditActions(tree.getSelectionPaths(), selectedNodes());
                    Action a = which.apply(node);
                    if (a.isEnabled()) {
                        a.actionPerformed(e);
                    }
                }
            }
        });
    }

    private class NodeTransferHandler extends TransferHandler {
        private List<AbstractNavTreeNode> dragged = List.of();
        private AbstractNavTreeNode handler;

        @Override
        public int getSourceActions(JComponent c) {
            return COPY_OR_MOVE;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            dragged = selectedNodes();
            handler = dragged.isEmpty() ? null : editHandler(dragged.get(0));
            if (handler == null || !handler.canDrag(dragged)) {
                return null;
            }
            return handler.doCopy(dragged);
        }

        @Override
        public boolean canImport(TransferSupport support) {
            if (!support.isDrop()) {
                return false;
            }
            TreePath p = ((JTree.DropLocation) support.getDropLocation()).getPath();
            if (p == null) {
                return false;
            }
            AbstractNavTreeNode target = (AbstractNavTreeNode) p.getLastPathComponent();
            AbstractNavTreeNode h = editHandler(target);
            return h != null && h.canDrop(target, Arrays.asList(support.getDataFlavors()));
        }

        @Override
        public boolean importData(TransferSupport support) {
            if (!canImport(support)) {
                return false;
            }
            AbstractNavTreeNode target = (AbstractNavTreeNode) ((JTree.DropLocation) support.getDropLocation())
                .getPath().getLastPathComponent();
            return editHandler(target).doPaste(List.of(target), support.getTransferable(), true);
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            if (action == MOVE && handler != null && !dragged.isEmpty()) {
                handler.doDelete(dragged, DeleteReason.Cut);
            }
            dragged = List.of();
            handler = null;
        }
    }
}
