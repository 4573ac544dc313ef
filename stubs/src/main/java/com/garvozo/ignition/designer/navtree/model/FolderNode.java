// Stand-in for the host platform's project tree folder of a resource type: lists its resources and sub-folders, follows project changes, makes new folders.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.gateway.project.ResourceFilter;

import java.awt.EventQueue;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The children (createChildNode for each resource directly inside) are loaded on first use and
 * reloaded whenever the project's resources of the type change.
 */
public abstract class FolderNode extends AbstractResourceNavTreeNode {
    protected final int applicationScope;
    private boolean loaded;

    /** Asks for a name and creates a sub-folder (a resource without data). */
    protected final Action newFolderAction = new AbstractAction(text("NavTree.NewFolder", "New Folder"),
        UIManager.getIcon("Tree.closedIcon")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String name = JOptionPane.showInputDialog(context.getFrame(), text("NavTree.FolderName", "Folder name:"),
                text("NavTree.NewFolder", "New Folder"), JOptionPane.PLAIN_MESSAGE);
            if (name == null) {
                return;
            }
            try {
                if (!isValidName(name)) {
                    throw new IllegalArgumentException("Not a valid name: '" + name + "'");
                }
                ResourcePath path = resourcePath.getChild(name);
                project().createResourceSafe(path, b -> b.setApplicationScope(applicationScope).clearData());
                selectChild(path);
            } catch (RuntimeException ex) {
                ErrorUtil.showError(ex);
            }
        }
    };

    private final ProjectResourceListener projectListener = new ProjectResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            changed();
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            changed();
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources) {
            changed();
        }

        @Override
        public ResourceFilter getResourceFilter() {
            return ResourceFilter.newBuilder().addResourceType(DesignableProject.canonical(resourcePath).getResourceType()).build();
        }
    };

    /** A sub-folder: the folder resource. */
    public FolderNode(DesignerContext context, ProjectResource folder, int applicationScope) {
        super(context, folder.getResourcePath());
        this.applicationScope = applicationScope;
        setName(folder.getResourceName());
        setText(folder.getResourceName());
        setIcon(UIManager.getIcon("Tree.closedIcon"));
        context.getProject().addProjectResourceListener(projectListener);
    }

    /** The root folder of the resource type. */
    public FolderNode(DesignerContext context, ResourceType type, int applicationScope) {
        super(context, type.rootPath());
        this.applicationScope = applicationScope;
        setName(type.getTypeId());
        setText(type.getTypeId());
        setIcon(UIManager.getIcon("Tree.closedIcon"));
        context.getProject().addProjectResourceListener(projectListener);
    }

    /** The node for a resource directly inside this folder, or null for none. */
    protected abstract AbstractNavTreeNode createChildNode(ProjectResource resource);

    public boolean isTopLevelNode() {
        return resourcePath.getFolderPath().isEmpty();
    }

    protected DesignableProject project() {
        return context.getProject();
    }

    @Override
    public Icon getExpandedIcon() {
        return UIManager.getIcon("Tree.openIcon");
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    protected void uninstall() {
        context.getProject().removeProjectResourceListener(projectListener);
    }

    @Override
    protected void ensureLoaded() {
        if (!loaded) {
            reload();
        }
    }

    private void changed() {
        if (EventQueue.isDispatchThread()) {
            if (loaded) {
                reload();
            }
        } else {
            EventQueue.invokeLater(this::changed);
        }
    }

    /** Brings the children in line with the project: new resources get nodes, gone ones lose theirs. */
    public void reload() {
        loaded = true;
        Collection<ProjectResource> now = project().browse(resourcePath).orElse(List.of());
        for (AbstractNavTreeNode child : new ArrayList<>(getChildren())) {
            if (child instanceof AbstractResourceNavTreeNode r) {
                ProjectResource match = find(now, r.getResourcePath());
                if (match == null || match.isFolder() != (child instanceof FolderNode)) {
                    removeChild(child);
                } else {
                    r.refresh();
                }
            }
        }
        for (ProjectResource r : now) {
            if (findChild(r.getResourcePath()) == null) {
                AbstractNavTreeNode node = createChildNode(r);
                if (node != null) {
                    addChild(node);
                    if (node instanceof AbstractResourceNavTreeNode rn) {
                        rn.refresh();
                    }
                }
            }
        }
    }

    private static ProjectResource find(Collection<ProjectResource> resources, ResourcePath path) {
        for (ProjectResource r : resources) {
            if (DesignableProject.samePath(r.getResourcePath(), path)) {
                return r;
            }
        }
        return null;
    }

    private AbstractResourceNavTreeNode findChild(ResourcePath path) {
        for (AbstractNavTreeNode c : getChildren()) {
            if (c instanceof AbstractResourceNavTreeNode r && DesignableProject.samePath(r.getResourcePath(), path)) {
                return r;
            }
        }
        return null;
    }

    /** Selects the node of the resource, directly inside this folder or below it. */
    public void selectChild(ResourcePath path) {
        reload();
        AbstractResourceNavTreeNode child = findChild(path);
        if (child != null) {
            child.select();
            return;
        }
        for (AbstractNavTreeNode c : getChildren()) {
            if (c instanceof FolderNode f && AbstractResourceUndoAction.isAtOrBelow(path, f.getResourcePath())) {
                f.selectChild(path);
                return;
            }
        }
    }

    /** Whether the pasted resources hold this folder (or the selected one) itself or one above it. */
    protected boolean pastingOnSelf(List<? extends AbstractNavTreeNode> selectedChildren, Transferable clipboardContents) {
        List<ResourcePath> targets = new ArrayList<>();
        if (selectedChildren != null && selectedChildren.size() == 1
            && selectedChildren.get(0) instanceof FolderNode f) {
            targets.add(f.getResourcePath());
        } else {
            targets.add(resourcePath);
        }
        try {
            for (ProjectResource r : ResourceTransferUtil.fromTransferable(clipboardContents,
                new ResourceType[]{DesignableProject.canonical(resourcePath).getResourceType()})) {
                for (ResourcePath t : targets) {
                    if (r.isFolder() && AbstractResourceUndoAction.isAtOrBelow(t, r.getResourcePath())) {
                        return true;
                    }
                }
            }
        } catch (ResourceTransferUtil.ResourceTransferException e) {
            return false;
        }
        return false;
    }

    /** The resources as a clipboard transferable. */
    protected Transferable createResourceCopy(List<ProjectResource> resources) {
        return ResourceTransferUtil.toTransferable(resources);
    }
}
