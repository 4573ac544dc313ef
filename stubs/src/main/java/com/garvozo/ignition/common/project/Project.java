// Stand-in for the host platform's project: a name and its resources.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class Project {
    private final String name;
    private final Map<ProjectResourceId, ProjectResource> resources = new LinkedHashMap<>();

    public Project(String name, Collection<ProjectResource> resources) {
        this.name = name;
        resources.forEach(r -> this.resources.put(r.getResourceId(), r));
    }

    public String getName() {
        return name;
    }

    public Optional<ProjectResource> getResource(ProjectResourceId id) {
        return Optional.ofNullable(resources.get(id));
    }

    public List<ProjectResource> getResources() {
        return List.copyOf(resources.values());
    }

    /** The resource (or folder) at that path of this project. */
    public Optional<ProjectResource> getResource(ResourcePath path) {
        return getResources().stream().filter(r -> r.getResourcePath().equals(path)).findFirst();
    }

    /** The resources and folders directly inside the folder, or empty when there is no such folder (a type's root always exists). */
    public Optional<Collection<ProjectResource>> browse(ResourcePath folder) {
        String parent = folder.getFolderPath();
        if (!parent.isEmpty() && getResource(folder).isEmpty()) {
            return Optional.empty();
        }
        String prefix = parent.isEmpty() ? "" : parent + "/";
        return Optional.of(getResources().stream()
            .filter(r -> r.getResourceType().equals(folder.getResourceType()))
            .filter(r -> r.getResourcePath().getFolderPath().startsWith(prefix))
            .filter(r -> r.getResourcePath().getFolderPath().indexOf('/', prefix.length()) < 0)
            .filter(r -> !r.getResourcePath().getFolderPath().isEmpty())
            .collect(Collectors.toList()));
    }

    @Override
    public String toString() {
        return "Project[" + name + "]";
    }
}
