// Stand-in for the host platform's project browser node of a project resource: its path, changed state, edit actions and rename.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

public abstract class AbstractResourceNavTreeNode extends AbstractNavTreeNode {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9 _-]*");

    protected ResourcePath resourcePath;
    protected ProjectResourceId resourceId;

    protected AbstractResourceNavTreeNode(DesignerContext context, ResourcePath resourcePath) {
        super(context);
        this.resourcePath = resourcePath;
        this.resourceId = new ProjectResourceId(context.getProject().getName(), DesignableProject.canonical(resourcePath));
    }

    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public ProjectResourceId getResourceId() {
        return resourceId;
    }

    /** Whether the resource has changes not saved to the gateway yet. */
    public boolean isChanged() {
        return context.getProject().isChanged(resourcePath);
    }

    /** Shows the changed state again (italic while changed). */
    public void refresh() {
        setItalic(isChanged());
    }

    /** Letters, digits, spaces, '_' and '-', not starting with a space or '-'. */
    protected boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        setupEditActions(paths, selection);
        addEditActions(menu);
    }

    /** Moves the resource (and everything below it) to the new name in the same folder, as an undoable action. */
    protected void rename(String newName) {
        if (!isValidName(newName)) {
            ErrorUtil.showError(new IllegalArgumentException("Not a valid name: '" + newName + "'"));
            return;
        }
        String folder = resourcePath.getFolderPath();
        int slash = folder.lastIndexOf('/');
        ResourcePath parent = new com.garvozo.ignition.common.resourcecollection.ResourcePath(
            DesignableProject.canonical(resourcePath).getResourceType(), slash < 0 ? "" : folder.substring(0, slash));
        ResourcePath target = parent.getChild(newName);
        if (context.getProject().getResource(target).isPresent()) {
            ErrorUtil.showError(new IllegalArgumentException("'" + newName + "' exists already"));
            return;
        }
        // the undo context is the tree's handler's, taken before the move takes this node out of the tree
        AbstractNavTreeNode handler = editHandler(this);
        RenameAction action = new RenameAction(context, resourcePath, target);
        if (action.execute()) {
            UndoManager.getInstance().add(action, handler != null ? handler.getClass() : getClass());
        }
    }

    private static final class RenameAction extends AbstractResourceUndoAction {
        private final ResourcePath from;
        private final ResourcePath to;

        RenameAction(DesignerContext context, ResourcePath from, ResourcePath to) {
            super(context, text("words.rename", "Rename"));
            this.from = from;
            this.to = to;
        }

        @Override
        public boolean execute() {
            return move(from, to);
        }

        @Override
        public boolean undo() {
            return move(to, from);
        }
    }
}
