// Stand-in for the host platform's project browser node: a tree node with text, icon, popup menu and the edit actions (cut, copy, paste, delete, rename) of its handler.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Children are kept sorted by getSortOrder(), then text. Edit actions are done by the nearest node,
 * from this one up, whose isEditActionHandler() is true: its doCopy, doCut, doPaste and doDelete get
 * the selected nodes.
 */
public abstract class AbstractNavTreeNode implements TreeNode {
    private static final Clipboard LOCAL_CLIPBOARD = new Clipboard("designer");

    /** Why nodes are deleted: the word used for it (e.g. in the undo history). */
    public enum DeleteReason {
        Delete("words.delete"), Cut("words.cut");

        private final String actionWordKey;

        DeleteReason(String actionWordKey) {
            this.actionWordKey = actionWordKey;
        }

        public String getActionWordKey() {
            return actionWordKey;
        }
    }

    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    protected DesignerContext context;

    private final List<AbstractNavTreeNode> children = new ArrayList<>();
    private AbstractNavTreeNode parent;
    private String name;
    private String text;
    private Icon icon;
    private boolean italic;

    private List<AbstractNavTreeNode> editSelection = List.of();
    protected final Action cutAction = new EditAction("words.cut", "Cut", this::cut);
    protected final Action copyAction = new EditAction("words.copy", "Copy", this::copy);
    protected final Action pasteAction = new EditAction("words.paste", "Paste", this::paste);
    protected final Action deleteAction = new EditAction("words.delete", "Delete", this::delete);
    protected final Action renameAction = new EditAction("words.rename", "Rename", this::rename);

    protected AbstractNavTreeNode(DesignerContext context) {
        this.context = context;
    }

    /** The text of a bundle key, or the fallback when no bundle has it. */
    static String text(String key, String fallback) {
        String s = BundleUtil.i18n(key);
        return s.equals(key) ? fallback : s;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text != null ? text : name;
    }

    public void setText(String text) {
        this.text = text;
        nodeChanged();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
        nodeChanged();
    }

    /** The icon while the node is expanded. */
    public Icon getExpandedIcon() {
        return getIcon();
    }

    public boolean isItalic() {
        return italic;
    }

    /** Italic text marks e.g. a resource with unsaved changes. */
    public void setItalic(boolean italic) {
        this.italic = italic;
        nodeChanged();
    }

    /** Lower sorts first among siblings. */
    public int getSortOrder() {
        return 0;
    }

    /** The workspace (ResourceWorkspace key) that shows this node's resources, or null. */
    public String getWorkspaceName() {
        return null;
    }

    /** Whether this node does the edit actions of itself and the nodes below it. */
    public boolean isEditActionHandler() {
        return false;
    }

    /** Called when the node becomes the tree's selected node. */
    public void onSelected() {
    }

    /** Opens what the node stands for (on double click); a node without a resource has nothing to open. */
    protected void open() {
    }

    /** Adds the node's items to its popup menu; selection holds every selected node. */
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
    }

    /** Called once the node has left the tree: drop listeners. Children are uninstalled first. */
    protected void uninstall() {
    }

    // --- children and the tree

    /** Adds the child in sort order. */
    public void addChild(AbstractNavTreeNode child) {
        child.parent = this;
        int index = 0;
        while (index < children.size() && ORDER.compare(children.get(index), child) <= 0) {
            index++;
        }
        children.add(index, child);
        DefaultTreeModel model = getModel();
        if (model != null) {
            model.nodesWereInserted(this, new int[]{index});
        }
    }

    public void removeChild(AbstractNavTreeNode child) {
        int index = children.indexOf(child);
        if (index < 0) {
            return;
        }
        DefaultTreeModel model = getModel();
        children.remove(index);
        if (model != null) {
            model.nodesWereRemoved(this, new int[]{index}, new Object[]{child});
        }
        child.uninstallAll();
        child.parent = null;
    }

    private void uninstallAll() {
        for (AbstractNavTreeNode c : new ArrayList<>(children)) {
            c.uninstallAll();
        }
        uninstall();
    }

    private static final Comparator<AbstractNavTreeNode> ORDER = Comparator.comparingInt(AbstractNavTreeNode::getSortOrder)
        .thenComparing(n -> String.valueOf(n.getText()), String.CASE_INSENSITIVE_ORDER);

    /** The children as loaded so far (folders load theirs on first use). */
    protected List<AbstractNavTreeNode> getChildren() {
        return children;
    }

    /** Called before the children are read; folders load them here. */
    protected void ensureLoaded() {
    }

    protected DefaultTreeModel getModel() {
        AbstractNavTreeNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root instanceof ProjectBrowserRoot r ? r.getTreeModel() : null;
    }

    protected JTree getTree() {
        AbstractNavTreeNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root instanceof ProjectBrowserRoot r ? r.getTree() : null;
    }

    protected void nodeChanged() {
        DefaultTreeModel model = getModel();
        if (model != null) {
            model.nodeChanged(this);
        }
    }

    public TreePath getTreePath() {
        List<Object> path = new ArrayList<>();
        for (AbstractNavTreeNode n = this; n != null; n = n.parent) {
            path.add(0, n);
        }
        return new TreePath(path.toArray());
    }

    /** Selects this node in the project browser. */
    public void select() {
        JTree tree = getTree();
        if (tree != null) {
            TreePath path = getTreePath();
            if (!path.equals(tree.getSelectionPath())) {
                tree.setSelectionPath(path);
            }
            tree.scrollPathToVisible(path);
        }
    }

    @Override
    public AbstractNavTreeNode getParent() {
        return parent;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        ensureLoaded();
        return children.get(childIndex);
    }

    @Override
    public int getChildCount() {
        ensureLoaded();
        return children.size();
    }

    @Override
    public int getIndex(TreeNode node) {
        ensureLoaded();
        return children.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return getChildCount() == 0;
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        ensureLoaded();
        return Collections.enumeration(new ArrayList<>(children));
    }

    @Override
    public String toString() {
        return getText();
    }

    // --- edit actions

    protected Clipboard getClipboard() {
        return GraphicsEnvironment.isHeadless() ? LOCAL_CLIPBOARD : Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return false;
    }

    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        return false;
    }

    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable clipboard) {
        return false;
    }

    /** What to put on the clipboard for the nodes, or null when they cannot be copied. */
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    /** Copies the nodes to the clipboard, then deletes them. */
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        Transferable t = doCopy(selectedChildren);
        if (t != null) {
            getClipboard().setContents(t, null);
            doDelete(selectedChildren, DeleteReason.Cut);
        }
        return t;
    }

    /** Pastes (or drops, when isDrop) the contents at the selected nodes; true when something was added. */
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents, boolean isDrop) {
        return false;
    }

    public void doDelete(List<? extends AbstractNavTreeNode> children, DeleteReason reason) {
        throw new UnsupportedOperationException(getText() + " cannot delete nodes");
    }

    /** The node doing the edit actions for n: n or its nearest ancestor that is an edit action handler. */
    static AbstractNavTreeNode editHandler(AbstractNavTreeNode n) {
        while (n != null && !n.isEditActionHandler()) {
            n = n.parent;
        }
        return n;
    }

    /** Points the edit actions at the selection and enables those that can be done. */
    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        editSelection = selection == null || selection.isEmpty() ? List.of(this) : List.copyOf(selection);
        AbstractNavTreeNode h = editHandler(this);
        boolean resources = editSelection.stream().allMatch(n -> n instanceof AbstractResourceNavTreeNode r
            && !r.getResourcePath().getFolderPath().isEmpty());
        copyAction.setEnabled(h != null && resources);
        cutAction.setEnabled(h != null && resources);
        deleteAction.setEnabled(h != null && resources);
        renameAction.setEnabled(resources && editSelection.size() == 1);
        Transferable contents = clipboardContents();
        pasteAction.setEnabled(h != null && contents != null && h.canPaste(editSelection, contents));
    }

    /** Adds cut, copy, paste, delete and rename. */
    protected void addEditActions(JPopupMenu menu) {
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
        menu.add(deleteAction);
        menu.add(renameAction);
    }

    private Transferable clipboardContents() {
        try {
            return getClipboard().getContents(null);
        } catch (IllegalStateException e) {
            return null;
        }
    }

    private void copy() {
        Transferable t = editHandler(this).doCopy(editSelection);
        if (t != null) {
            getClipboard().setContents(t, null);
        }
    }

    private void cut() {
        editHandler(this).doCut(editSelection);
    }

    private void paste() {
        editHandler(this).doPaste(editSelection, clipboardContents(), false);
    }

    private void delete() {
        editHandler(this).doDelete(editSelection, DeleteReason.Delete);
    }

    private void rename() {
        AbstractNavTreeNode node = editSelection.get(0);
        if (node instanceof AbstractResourceNavTreeNode r) {
            String newName = (String) JOptionPane.showInputDialog(context.getFrame(), text("words.name", "Name") + ":",
                text("words.rename", "Rename"), JOptionPane.PLAIN_MESSAGE, null, null, r.getText());
            if (newName != null && !newName.equals(r.getName())) {
                r.rename(newName);
            }
        }
    }

    private static final class EditAction extends AbstractAction {
        private final Runnable work;

        EditAction(String key, String fallback, Runnable work) {
            super(text(key, fallback));
            this.work = work;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                work.run();
            } catch (RuntimeException ex) {
                ErrorUtil.showError(ex);
            }
        }
    }
}
