// Stand-in for the host platform's project as the designer edits it: a working copy of a gateway project, saved back through the gateway's project manager.
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.gateway.project.ProjectManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Changes (createOrModify, createResourceSafe, delete) go to the working copy at once and are announced
 * to the resource listeners; a resource differing from what the gateway has is "changed". save() writes
 * the changes to the projects folder with ProjectManager.createOrModify and delete, so the gateway
 * rescans and recompiles, then reads the project back. Creating a resource also creates its missing
 * parent folders (resources without data).
 */
public class DesignableProject extends Project {
    private static final int ALL_SCOPES = 7;

    private final ProjectManager projectManager;
    private final Map<com.garvozo.ignition.common.resourcecollection.ResourcePath, ProjectResource> resources = new LinkedHashMap<>();
    private final Map<com.garvozo.ignition.common.resourcecollection.ResourcePath, ProjectResource> saved = new LinkedHashMap<>();
    private final List<ProjectResourceListener> listeners = new CopyOnWriteArrayList<>();

    /** The working copy of the gateway's project of that name (empty when the gateway has none yet). */
    public DesignableProject(ProjectManager projectManager, String name) {
        super(name, List.of());
        this.projectManager = projectManager;
        reload();
    }

    /** The same path as the stand-in's one path class (which is also a ResourcePath). */
    public static com.garvozo.ignition.common.resourcecollection.ResourcePath canonical(ResourcePath path) {
        if (path instanceof com.garvozo.ignition.common.resourcecollection.ResourcePath p) {
            return p;
        }
        return new com.garvozo.ignition.common.resourcecollection.ResourcePath(
            new com.garvozo.ignition.common.resourcecollection.ResourceType(path.getResourceType().getModuleId(),
                path.getResourceType().getTypeId()), path.getFolderPath());
    }

    /** Whether both name the same resource (null only equals null). */
    public static boolean samePath(ResourcePath a, ResourcePath b) {
        return a == null || b == null ? a == b : canonical(a).equals(canonical(b));
    }

    private static String parentOf(String folderPath) {
        int slash = folderPath.lastIndexOf('/');
        return slash < 0 ? "" : folderPath.substring(0, slash);
    }

    private static boolean isBelow(com.garvozo.ignition.common.resourcecollection.ResourcePath p,
                                   com.garvozo.ignition.common.resourcecollection.ResourcePath folder) {
        return p.getResourceType().equals(folder.getResourceType())
            && (folder.getFolderPath().isEmpty() || p.getFolderPath().startsWith(folder.getFolderPath() + "/"));
    }

    private static Map<String, byte[]> dataOf(ProjectResource r) {
        Map<String, byte[]> data = new TreeMap<>();
        for (String k : r.getDataKeys()) {
            data.put(k, r.getData(k));
        }
        return data;
    }

    private static boolean same(ProjectResource a, ProjectResource b) {
        return a == null || b == null ? a == b : a.hasSameData(b);
    }

    private ProjectResource resource(com.garvozo.ignition.common.resourcecollection.ResourcePath p, Map<String, byte[]> data) {
        return new ProjectResource(new ProjectResourceId(getName(), p), data);
    }

    @Override
    public synchronized List<ProjectResource> getResources() {
        List<ProjectResource> list = new ArrayList<>(resources.values());
        list.sort(Comparator.comparing(r -> r.getResourcePath().toString()));
        return list;
    }

    @Override
    public synchronized Optional<ProjectResource> getResource(ProjectResourceId id) {
        return id.getProjectName().equals(getName()) ? getResource(id.getResourcePath()) : Optional.empty();
    }

    @Override
    public synchronized Optional<ProjectResource> getResource(ResourcePath path) {
        return Optional.ofNullable(resources.get(canonical(path)));
    }

    /** Resources are all the project's own here (no inherited projects). */
    public synchronized boolean isLocal(ResourcePath path) {
        return resources.containsKey(canonical(path));
    }

    /** Whether the resource was created, modified or deleted since the project was last saved (or read). */
    public synchronized boolean isChanged(ResourcePath path) {
        com.garvozo.ignition.common.resourcecollection.ResourcePath p = canonical(path);
        return !same(resources.get(p), saved.get(p));
    }

    public synchronized boolean hasChanges() {
        Set<com.garvozo.ignition.common.resourcecollection.ResourcePath> all = new HashSet<>(resources.keySet());
        all.addAll(saved.keySet());
        return all.stream().anyMatch(p -> !same(resources.get(p), saved.get(p)));
    }

    /** Creates the resource, or changes it: the builder starts with the data it has now. */
    public void createOrModify(ResourcePath path, Consumer<ProjectResourceBuilder> edit) {
        change(path, edit, false);
    }

    /** Creates the resource; refused when one exists at the path. */
    public void createResourceSafe(ResourcePath path, Consumer<ProjectResourceBuilder> edit) {
        change(path, edit, true);
    }

    private void change(ResourcePath path, Consumer<ProjectResourceBuilder> edit, boolean mustBeNew) {
        List<ChangeOperation.CreateResourceOperation> created = new ArrayList<>();
        List<ChangeOperation.ModifyResourceOperation> modified = new ArrayList<>();
        synchronized (this) {
            com.garvozo.ignition.common.resourcecollection.ResourcePath p = canonical(path);
            if (p.getFolderPath().isEmpty()) {
                throw new IllegalArgumentException("The root folder of " + p.getResourceType() + " is not a resource");
            }
            ProjectResource old = resources.get(p);
            if (old != null && mustBeNew) {
                throw new IllegalArgumentException("A resource already exists at " + p);
            }
            ProjectResourceBuilder builder = new ProjectResourceBuilder(old == null ? Map.of() : dataOf(old));
            edit.accept(builder);
            ProjectResource now = resource(p, builder.getData());
            for (String parent = parentOf(p.getFolderPath()); !parent.isEmpty(); parent = parentOf(parent)) {
                com.garvozo.ignition.common.resourcecollection.ResourcePath pp =
                    new com.garvozo.ignition.common.resourcecollection.ResourcePath(p.getResourceType(), parent);
                if (!resources.containsKey(pp)) {
                    ProjectResource folder = resource(pp, Map.of());
                    resources.put(pp, folder);
                    created.add(0, new ChangeOperation.CreateResourceOperation(folder));
                }
            }
            resources.put(p, now);
            if (old == null) {
                created.add(new ChangeOperation.CreateResourceOperation(now));
            } else if (!old.hasSameData(now)) {
                modified.add(new ChangeOperation.ModifyResourceOperation(now));
            }
        }
        fire(created, modified, List.of());
    }

    /** Deletes the resource and everything below it. */
    public void delete(ResourcePath path) {
        List<ChangeOperation.DeleteResourceOperation> deleted = new ArrayList<>();
        synchronized (this) {
            com.garvozo.ignition.common.resourcecollection.ResourcePath p = canonical(path);
            List<com.garvozo.ignition.common.resourcecollection.ResourcePath> gone = new ArrayList<>();
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath r : resources.keySet()) {
                if (r.equals(p) || isBelow(r, p)) {
                    gone.add(r);
                }
            }
            gone.sort(Comparator.comparing((com.garvozo.ignition.common.resourcecollection.ResourcePath r) ->
                r.getFolderPath().length()).reversed());
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath r : gone) {
                resources.remove(r);
                deleted.add(new ChangeOperation.DeleteResourceOperation(new ProjectResourceId(getName(), r)));
            }
        }
        fire(List.of(), List.of(), deleted);
    }

    public void addProjectResourceListener(ProjectResourceListener listener) {
        listeners.add(listener);
    }

    public void removeProjectResourceListener(ProjectResourceListener listener) {
        listeners.remove(listener);
    }

    /**
     * Writes every change to the gateway's projects folder (deletions first, then creations and
     * modifications, parents before children) and reads the project back.
     */
    public void save() throws IOException {
        synchronized (this) {
            List<com.garvozo.ignition.common.resourcecollection.ResourcePath> gone = new ArrayList<>();
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath p : saved.keySet()) {
                if (!resources.containsKey(p)) {
                    gone.add(p);
                }
            }
            gone.sort(Comparator.comparing((com.garvozo.ignition.common.resourcecollection.ResourcePath p) ->
                p.getFolderPath().length()).reversed());
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath p : gone) {
                projectManager.delete(getName(), p);
            }
            List<com.garvozo.ignition.common.resourcecollection.ResourcePath> changed = new ArrayList<>();
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath p : resources.keySet()) {
                if (!same(resources.get(p), saved.get(p))) {
                    changed.add(p);
                }
            }
            changed.sort(Comparator.comparing(p -> p.getFolderPath().length()));
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath p : changed) {
                projectManager.createOrModify(getName(), p, dataOf(resources.get(p)));
            }
        }
        reload();
    }

    /**
     * Reads the gateway's project again: the working copy becomes what the gateway has (unsaved changes
     * are dropped), and the listeners hear what differs.
     */
    public void reload() {
        List<ChangeOperation.CreateResourceOperation> created = new ArrayList<>();
        List<ChangeOperation.ModifyResourceOperation> modified = new ArrayList<>();
        List<ChangeOperation.DeleteResourceOperation> deleted = new ArrayList<>();
        synchronized (this) {
            Map<com.garvozo.ignition.common.resourcecollection.ResourcePath, ProjectResource> fresh = new LinkedHashMap<>();
            Optional<RuntimeProject> project = projectManager.getProject(getName(), ALL_SCOPES);
            project.ifPresent(p -> p.getResources().forEach(r -> fresh.put(r.getResourcePath(), r)));
            for (Map.Entry<com.garvozo.ignition.common.resourcecollection.ResourcePath, ProjectResource> e : fresh.entrySet()) {
                ProjectResource old = resources.get(e.getKey());
                if (old == null) {
                    created.add(new ChangeOperation.CreateResourceOperation(e.getValue()));
                } else if (!old.hasSameData(e.getValue())) {
                    modified.add(new ChangeOperation.ModifyResourceOperation(e.getValue()));
                }
            }
            for (com.garvozo.ignition.common.resourcecollection.ResourcePath p : resources.keySet()) {
                if (!fresh.containsKey(p)) {
                    deleted.add(new ChangeOperation.DeleteResourceOperation(new ProjectResourceId(getName(), p)));
                }
            }
            resources.clear();
            resources.putAll(fresh);
            saved.clear();
            saved.putAll(fresh);
        }
        fire(created, modified, deleted);
    }

    private void fire(List<ChangeOperation.CreateResourceOperation> created,
                      List<ChangeOperation.ModifyResourceOperation> modified,
                      List<ChangeOperation.DeleteResourceOperation> deleted) {
        for (ProjectResourceListener l : listeners) {
            List<ChangeOperation.CreateResourceOperation> c = accepted(l, created);
            List<ChangeOperation.ModifyResourceOperation> m = accepted(l, modified);
            List<ChangeOperation.DeleteResourceOperation> d = accepted(l, deleted);
            if (!c.isEmpty()) {
                l.resourcesCreated(getName(), c);
            }
            if (!m.isEmpty()) {
                l.resourcesModified(getName(), m);
            }
            if (!d.isEmpty()) {
                l.resourcesDeleted(getName(), d);
            }
        }
    }

    private static <T extends ChangeOperation> List<T> accepted(ProjectResourceListener l, List<T> ops) {
        List<T> list = new ArrayList<>();
        for (T op : ops) {
            if (l.getResourceFilter() == null || l.getResourceFilter().accepts(op.getResourceId())) {
                list.add(op);
            }
        }
        return list;
    }
}
