// Stand-in for the host platform's tag reference location: the resource, the function and named details.
package com.garvozo.ignition.common.tags.config.model;

import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TagReferenceLocation {
    private final ProjectResourceId resourceId;
    private final String function;
    private final Map<String, String> details;

    protected TagReferenceLocation(Builder builder) {
        this.resourceId = builder.resourceId;
        this.function = builder.function;
        this.details = Collections.unmodifiableMap(new LinkedHashMap<>(builder.details));
    }

    public static Builder builder(ProjectResourceId resourceId) {
        return new Builder(resourceId);
    }

    @Override
    public String toString() {
        return resourceId + " " + function + " " + details;
    }

    public static class Builder {
        private final ProjectResourceId resourceId;
        private String function;
        private final Map<String, String> details = new LinkedHashMap<>();

        protected Builder(ProjectResourceId resourceId) {
            this.resourceId = resourceId;
        }

        public Builder setFunction(String function) {
            this.function = function;
            return this;
        }

        /** A null value leaves the detail out. */
        public Builder set(String key, String value) {
            if (value == null) {
                details.remove(key);
            } else {
                details.put(key, value);
            }
            return this;
        }
    }
}
