// Stand-in for the host platform's project as the gateway runs it: runnable when enabled and not inheritable.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;

import java.util.Collection;

public class RuntimeProject extends Project {
    private final boolean enabled;
    private final boolean inheritable;

    public RuntimeProject(String name, boolean enabled, boolean inheritable, Collection<ProjectResource> resources) {
        super(name, resources);
        this.enabled = enabled;
        this.inheritable = inheritable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    public boolean isRunnable() {
        return enabled && !inheritable;
    }

    /** This project, when it can be used: a disabled project is refused. */
    public RuntimeProject validateOrThrow() {
        if (!enabled) {
            throw new IllegalStateException("Project '" + getName() + "' is disabled");
        }
        return this;
    }
}
