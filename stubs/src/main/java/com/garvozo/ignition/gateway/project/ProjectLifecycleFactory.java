// Stand-in for the host platform's project lifecycle factory: one lifecycle per project that passes its filters.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProjectLifecycleFactory<T extends ProjectLifecycle> {
    private static final Logger LOG = LoggerFactory.getLogger(ProjectLifecycleFactory.class);

    private final ProjectManager projectManager;
    private final Map<String, T> lifecycles = new ConcurrentHashMap<>();

    protected ProjectLifecycleFactory(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public abstract T createProjectLifecycle(RuntimeProject project);

    /** Null hears of every resource type. */
    protected ResourceFilter getResourceFilter() {
        return null;
    }

    public Predicate<RuntimeProject> getProjectFilter() {
        return p -> true;
    }

    /** Creates and starts a lifecycle for each current project; later changes are announced too. */
    public void startup() {
        projectManager.addLifecycleFactory(this);
    }

    public void shutdown() {
        projectManager.removeLifecycleFactory(this);
        for (String name : List.copyOf(lifecycles.keySet())) {
            projectRemoved(name);
        }
    }

    public Collection<T> getLifecycles() {
        return List.copyOf(lifecycles.values());
    }

    void projectAdded(RuntimeProject project) {
        if (!getProjectFilter().test(project)) {
            return;
        }
        T lifecycle = createProjectLifecycle(project);
        lifecycles.put(project.getName(), lifecycle);
        run(project.getName(), () -> lifecycle.onStartup(filter(project.getResources())));
    }

    void projectRemoved(String name) {
        T lifecycle = lifecycles.remove(name);
        if (lifecycle != null) {
            List<ProjectResourceId> ids = filter(lifecycle.getProject().getResources()).stream()
                .map(ProjectResource::getResourceId).collect(Collectors.toList());
            run(name, () -> lifecycle.onShutdown(ids));
        }
    }

    void projectUpdated(RuntimeProject project, List<ProjectResource> created, List<ProjectResource> modified,
                        List<ProjectResourceId> deleted) {
        T lifecycle = lifecycles.get(project.getName());
        boolean wanted = getProjectFilter().test(project);
        if (lifecycle == null) {
            projectAdded(project);
        } else if (!wanted) {
            projectRemoved(project.getName());
        } else {
            ResourceFilter f = getResourceFilter();
            List<ProjectResourceId> gone = deleted.stream().filter(id -> f == null || f.accepts(id)).collect(Collectors.toList());
            run(project.getName(), () -> lifecycle.update(project, filter(created), filter(modified), gone));
        }
    }

    /** Data resources that pass the resource filter; folders hold no data and are left out. */
    private List<ProjectResource> filter(List<ProjectResource> resources) {
        ResourceFilter f = getResourceFilter();
        return resources.stream().filter(r -> !r.isFolder() && (f == null || f.accepts(r.getResourceId())))
            .collect(Collectors.toList());
    }

    /** A failing lifecycle is logged, so the others still hear of the change. */
    private void run(String project, Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            LOG.error("Project lifecycle of '{}' failed", project, e);
        }
    }
}
