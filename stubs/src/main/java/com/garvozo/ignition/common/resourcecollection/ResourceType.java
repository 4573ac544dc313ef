// Stand-in for the host platform's resource type: a module id and a type id.
package com.garvozo.ignition.common.resourcecollection;

import java.io.Serializable;
import java.util.Objects;

public class ResourceType implements Serializable, com.garvozo.ignition.common.project.resource.ResourceType {
    private final String moduleId;
    private final String typeId;

    public ResourceType(String moduleId, String typeId) {
        this.moduleId = moduleId;
        this.typeId = typeId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public String getTypeId() {
        return typeId;
    }

    @Override
    public ResourcePath rootPath() {
        return new ResourcePath(this, "");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceType t && moduleId.equals(t.moduleId) && typeId.equals(t.typeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(moduleId, typeId);
    }

    @Override
    public String toString() {
        return moduleId + "/" + typeId;
    }
}
