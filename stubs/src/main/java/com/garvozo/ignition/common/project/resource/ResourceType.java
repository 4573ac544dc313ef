// Stand-in for the host platform's resource type as the designer names it: a module id and a type id; every one is a common.resourcecollection.ResourceType.
package com.garvozo.ignition.common.project.resource;

public interface ResourceType {
    String getModuleId();

    String getTypeId();

    /** The root folder of the type's resources. */
    ResourcePath rootPath();
}
