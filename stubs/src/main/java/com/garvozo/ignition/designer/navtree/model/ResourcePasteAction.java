// Stand-in for the host platform's undoable paste of copied resources into a project tree folder, with fresh names where taken.
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each copied resource that is not below another copied one is pasted into the parent folder under
 * its name, or name_1, name_2... when taken; resources below it keep their place under it.
 */
public class ResourcePasteAction extends AbstractResourceUndoAction {
    private final AbstractNavTreeNode node;
    private final AbstractResourceNavTreeNode parent;
    private final List<ProjectResource> resources;
    private final Map<ResourcePath, ResourcePath> targets = new LinkedHashMap<>();

    public ResourcePasteAction(DesignerContext context, AbstractNavTreeNode node, AbstractResourceNavTreeNode parent,
                               List<ProjectResource> resources, String nounKey) {
        super(context, AbstractNavTreeNode.text("words.paste", "Paste") + " " + AbstractNavTreeNode.text(nounKey, "Resource"));
        this.node = node;
        this.parent = parent;
        this.resources = List.copyOf(resources);
    }

    private List<ProjectResource> tops() {
        List<ProjectResource> tops = new ArrayList<>();
        for (ProjectResource r : resources) {
            boolean below = resources.stream().anyMatch(o -> o != r && !o.getResourcePath().equals(r.getResourcePath())
                && isAtOrBelow(r.getResourcePath(), o.getResourcePath()));
            if (!below) {
                tops.add(r);
            }
        }
        return tops;
    }

    /** Pastes; on redo the same names as the first time are used. True when something was pasted. */
    @Override
    public boolean execute() {
        DesignableProject project = context.getProject();
        if (targets.isEmpty()) {
            for (ProjectResource top : tops()) {
                String name = top.getResourceName();
                ResourcePath target = parent.getResourcePath().getChild(name);
                for (int i = 1; project.getResource(target).isPresent() || targets.containsValue(target); i++) {
                    target = parent.getResourcePath().getChild(name + "_" + i);
                }
                targets.put(top.getResourcePath(), target);
            }
        }
        targets.forEach((from, to) -> copyTree(resources, from, to));
        if (parent instanceof FolderNode f && !targets.isEmpty()) {
            f.selectChild(targets.values().iterator().next());
        }
        return !targets.isEmpty();
    }

    @Override
    public boolean undo() {
        targets.values().forEach(p -> context.getProject().delete(p));
        if (node != null) {
            node.select();
        }
        return true;
    }
}
