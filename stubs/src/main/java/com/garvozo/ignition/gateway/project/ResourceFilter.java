// Stand-in for the host platform's resource filter: which resource types a project lifecycle hears of.
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

import java.util.ArrayList;
import java.util.List;

public class ResourceFilter {
    private final int scope;
    private final List<ResourceType> resourceTypes;

    /** The scope bit mask is kept for reference; the stand-in has one set of resources for all scopes. */
    public ResourceFilter(int scope, List<ResourceType> resourceTypes) {
        this.scope = scope;
        this.resourceTypes = List.copyOf(resourceTypes);
    }

    /** A filter of all scopes (7) for the resource types added. */
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<ResourceType> resourceTypes = new ArrayList<>();

        public Builder addResourceType(ResourceType type) {
            resourceTypes.add(type);
            return this;
        }

        public ResourceFilter build() {
            return new ResourceFilter(7, resourceTypes);
        }
    }

    public boolean accepts(ProjectResourceId id) {
        return resourceTypes.contains(id.getResourceType());
    }

    @Override
    public String toString() {
        return "ResourceFilter[scope=" + scope + ", types=" + resourceTypes + "]";
    }
}
