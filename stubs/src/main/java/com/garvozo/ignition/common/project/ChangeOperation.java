// Stand-in for the host platform's project change operations: a resource created, modified or deleted.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

public abstract class ChangeOperation {
    public abstract ProjectResourceId getResourceId();

    public static class CreateResourceOperation extends ChangeOperation {
        private final ProjectResource resource;

        public CreateResourceOperation(ProjectResource resource) {
            this.resource = resource;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }
    }

    /** The resource as it is after the change. */
    public static class ModifyResourceOperation extends CreateResourceOperation {
        public ModifyResourceOperation(ProjectResource resource) {
            super(resource);
        }
    }

    public static class DeleteResourceOperation extends ChangeOperation {
        private final ProjectResourceId resourceId;

        public DeleteResourceOperation(ProjectResourceId resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resourceId;
        }
    }
}
