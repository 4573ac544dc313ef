// Stand-in for the host platform's undoable project tree action on resources: snapshots, restores and moves resources with everything below them.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractResourceUndoAction implements UndoManager.UndoAction {
    protected final DesignerContext context;
    private final String description;

    protected AbstractResourceUndoAction(DesignerContext context, String description) {
        this.context = context;
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /** The nodes' resources and every resource below them (a folder's contents), each once, parents first. */
    public static List<ProjectResource> extractProjectResources(List<AbstractResourceNavTreeNode> nodes) {
        Map<String, ProjectResource> found = new LinkedHashMap<>();
        for (Object o : nodes) {
            if (o instanceof AbstractResourceNavTreeNode n) {
                DesignableProject project = n.context.getProject();
                for (ProjectResource r : project.getResources()) {
                    if (isAtOrBelow(r.getResourcePath(), n.getResourcePath())) {
                        found.putIfAbsent(r.getResourcePath().toString(), r);
                    }
                }
            }
        }
        List<ProjectResource> list = new ArrayList<>(found.values());
        list.sort(Comparator.comparingInt(r -> r.getResourcePath().getFolderPath().length()));
        return list;
    }

    static boolean isAtOrBelow(ResourcePath p, ResourcePath folder) {
        return DesignableProject.canonical(p).getResourceType().equals(DesignableProject.canonical(folder).getResourceType())
            && (folder.getFolderPath().isEmpty() || p.getFolderPath().equals(folder.getFolderPath())
            || p.getFolderPath().startsWith(folder.getFolderPath() + "/"));
    }

    /** Puts the resources (with their data) back into the project, parents first. */
    protected void restore(List<ProjectResource> resources) {
        List<ProjectResource> sorted = new ArrayList<>(resources);
        sorted.sort(Comparator.comparingInt(r -> r.getResourcePath().getFolderPath().length()));
        for (ProjectResource r : sorted) {
            context.getProject().createOrModify(r.getResourcePath(), b -> {
                b.clearData();
                r.getDataKeys().forEach(k -> b.putData(k, r.getData(k)));
            });
        }
    }

    /** The resource at "from" and everything below it, copied to "to" (same relative paths). */
    protected void copyTree(List<ProjectResource> resources, ResourcePath from, ResourcePath to) {
        List<ProjectResource> sorted = new ArrayList<>(resources);
        sorted.sort(Comparator.comparingInt(r -> r.getResourcePath().getFolderPath().length()));
        for (ProjectResource r : sorted) {
            if (isAtOrBelow(r.getResourcePath(), from)) {
                String rest = r.getResourcePath().getFolderPath().substring(from.getFolderPath().length());
                ResourcePath target = new com.garvozo.ignition.common.resourcecollection.ResourcePath(
                    DesignableProject.canonical(to).getResourceType(), to.getFolderPath() + rest);
                context.getProject().createOrModify(target, b -> {
                    b.clearData();
                    r.getDataKeys().forEach(k -> b.putData(k, r.getData(k)));
                });
            }
        }
    }

    /** Moves the resource and everything below it; false when there is nothing at "from". */
    protected boolean move(ResourcePath from, ResourcePath to) {
        List<ProjectResource> all = new ArrayList<>();
        for (ProjectResource r : context.getProject().getResources()) {
            if (isAtOrBelow(r.getResourcePath(), from)) {
                all.add(r);
            }
        }
        if (all.isEmpty()) {
            return false;
        }
        copyTree(all, from, to);
        context.getProject().delete(from);
        return true;
    }
}
