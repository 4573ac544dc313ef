// Stand-in for the host platform's resource helpers.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.project.resource.ProjectResource;

public class ResourceUtil {
    private ResourceUtil() {
    }

    /** The resource's path below its type's root, e.g. "folder/mychart". */
    public static String subPath(ProjectResource resource) {
        return resource.getResourcePath().getFolderPath();
    }
}
