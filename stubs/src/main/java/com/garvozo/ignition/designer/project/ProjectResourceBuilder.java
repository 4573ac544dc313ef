// Stand-in for the host platform's project resource builder: the data files a resource is created or modified with.
package com.garvozo.ignition.designer.project;

import java.util.Map;
import java.util.TreeMap;

/** Data keys are file names (e.g. "sfc.xml"); a resource left without data is a folder. */
public class ProjectResourceBuilder {
    private final Map<String, byte[]> data = new TreeMap<>();
    private int applicationScope = 7;

    public ProjectResourceBuilder() {
    }

    /** Starts from the data a resource has now. */
    public ProjectResourceBuilder(Map<String, byte[]> data) {
        data.forEach((k, v) -> this.data.put(k, v.clone()));
    }

    /** The scopes (bit mask) the resource is for; kept, though the stand-in's projects hold one set of resources for all scopes. */
    public ProjectResourceBuilder setApplicationScope(int applicationScope) {
        this.applicationScope = applicationScope;
        return this;
    }

    public int getApplicationScope() {
        return applicationScope;
    }

    public ProjectResourceBuilder putData(String key, byte[] bytes) {
        data.put(key, bytes.clone());
        return this;
    }

    public ProjectResourceBuilder removeData(String key) {
        data.remove(key);
        return this;
    }

    public ProjectResourceBuilder clearData() {
        data.clear();
        return this;
    }

    public Map<String, byte[]> getData() {
        return new TreeMap<>(data);
    }
}
