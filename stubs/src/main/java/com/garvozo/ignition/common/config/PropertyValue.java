// Stand-in for the host platform's property/value pair.
package com.garvozo.ignition.common.config;

public class PropertyValue {
    private final Property<?> property;
    private final Object value;

    public PropertyValue(Property<?> property, Object value) {
        this.property = property;
        this.value = value;
    }

    public Property<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
