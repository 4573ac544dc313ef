// Stand-in for the host platform's map-backed property set.
package com.garvozo.ignition.common.config;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class BasicPropertySet implements PropertySet {
    private final Map<Property<?>, Object> values = new LinkedHashMap<>();
    private transient PropertyChangeSupport changeSupport;

    public BasicPropertySet() {
    }

    public static BasicPropertySet of(PropertyValue... propertyValues) {
        BasicPropertySet set = new BasicPropertySet();
        for (PropertyValue pv : propertyValues) {
            set.values.put(pv.getProperty(), pv.getValue());
        }
        return set;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property);
    }

    /** Stores the value and tells the property's listeners of the change. */
    public <T> void set(Property<T> property, T value) {
        Object old = values.put(property, value);
        if (changeSupport != null) {
            changeSupport.firePropertyChange(property.getName(), old, value);
        }
    }

    public void set(PropertyValue value) {
        values.put(value.getProperty(), value.getValue());
    }

    public void remove(Property<?> property) {
        values.remove(property);
    }

    public synchronized void addPropertyChangeListener(Property<?> property, PropertyChangeListener listener) {
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(property.getName(), listener);
    }

    public synchronized void removePropertyChangeListener(Property<?> property, PropertyChangeListener listener) {
        if (changeSupport != null) {
            changeSupport.removePropertyChangeListener(property.getName(), listener);
        }
    }

    @Override
    public boolean contains(Property<?> property) {
        return values.containsKey(property);
    }

    /** Copies the other set's values into this one; existing values are replaced only when asked. */
    public void merge(PropertySet other, boolean keepExisting) {
        for (PropertyValue pv : other) {
            if (!keepExisting || !values.containsKey(pv.getProperty())) {
                values.put(pv.getProperty(), pv.getValue());
            }
        }
    }

    public Map<Property<?>, Object> getRawValueMap() {
        return values;
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        return values.entrySet().stream()
            .map(e -> new PropertyValue(e.getKey(), e.getValue()))
            .iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicPropertySet other && Objects.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
