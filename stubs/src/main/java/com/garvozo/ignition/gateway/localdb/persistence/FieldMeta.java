// Stand-in for the host platform's record field: a named, typed column with a default and a form category.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.TypeUtilities;

public abstract class FieldMeta<T> {
    private final String name;
    private final Class<T> type;
    private T defaultValue;
    private Category category;

    protected FieldMeta(RecordMeta<?> meta, String name, Class<T> type) {
        this.name = name;
        this.type = type;
        meta.addField(this);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    public T getDefault() {
        return defaultValue;
    }

    protected void setDefaultValue(T value) {
        defaultValue = value;
    }

    public Category getCategory() {
        return category;
    }

    void setCategory(Category category) {
        this.category = category;
    }

    /** The value from its stored (or typed) text. */
    public T fromString(String text) {
        return type.cast(TypeUtilities.coerce(text, type));
    }

    /** The text form the value is stored as. */
    public String toString(T value) {
        return TypeUtilities.toString(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
