// Stand-in for the host platform's undoable delete of project tree resources (with everything below them).
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.List;

/** No confirmation is asked: the delete can be undone (Edit > Undo with the tree's context). */
public class ResourceDeleteAction extends AbstractResourceUndoAction {
    private final List<ResourcePath> paths = new ArrayList<>();
    private List<ProjectResource> snapshot = List.of();

    public ResourceDeleteAction(DesignerContext context, List<AbstractResourceNavTreeNode> nodes, String actionWordKey,
                                String nounKey) {
        super(context, text(actionWordKey, "Delete") + " " + text(nounKey, "Resource"));
        for (Object o : nodes) {
            if (o instanceof AbstractResourceNavTreeNode n) {
                paths.add(n.getResourcePath());
            }
        }
    }

    private static String text(String key, String fallback) {
        return AbstractNavTreeNode.text(key, fallback);
    }

    /** Deletes the resources; false when none of them exists. */
    @Override
    public boolean execute() {
        List<ProjectResource> before = new ArrayList<>();
        for (ProjectResource r : context.getProject().getResources()) {
            if (paths.stream().anyMatch(p -> isAtOrBelow(r.getResourcePath(), p))) {
                before.add(r);
            }
        }
        if (before.isEmpty()) {
            return false;
        }
        snapshot = before;
        for (ResourcePath p : paths) {
            context.getProject().delete(p);
        }
        return true;
    }

    @Override
    public boolean undo() {
        restore(snapshot);
        return !snapshot.isEmpty();
    }
}
