// Stand-in for the host platform's resource path as the designer names it: a type and a folder path; every one is a common.resourcecollection.ResourcePath.
package com.garvozo.ignition.common.project.resource;

public interface ResourcePath {
    ResourceType getResourceType();

    /** The path below the type's root, "" for the root itself. */
    String getFolderPath();

    /** The path of the resource or folder of that name inside this folder. */
    ResourcePath getChild(String name);
}
