// Stand-in for the host platform's project: a name and its resources.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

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

    @Override
    public String toString() {
        return "Project[" + name + "]";
    }
}
