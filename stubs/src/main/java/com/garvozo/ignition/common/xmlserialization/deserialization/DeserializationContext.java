// Stand-in for the host platform's result of a deserialization: the root objects read.
package com.garvozo.ignition.common.xmlserialization.deserialization;

import java.util.List;

public class DeserializationContext {
    private final List<Object> rootObjects;

    DeserializationContext(List<Object> rootObjects) {
        this.rootObjects = List.copyOf(rootObjects);
    }

    public List<Object> getRootObjects() {
        return rootObjects;
    }
}
