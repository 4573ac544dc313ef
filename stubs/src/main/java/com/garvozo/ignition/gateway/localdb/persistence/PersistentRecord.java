// Stand-in for the host platform's persistent record: values by field, defaults for fields not set.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PersistentRecord {
    private final Map<FieldMeta<?>, Object> values = new LinkedHashMap<>();

    public abstract RecordMeta<?> getMeta();

    /** The value set for the field, else its default. */
    public <T> T getValue(FieldMeta<T> field) {
        return values.containsKey(field) ? field.getType().cast(values.get(field)) : field.getDefault();
    }

    public <T> void setValue(FieldMeta<T> field, T value) {
        values.put(field, value);
    }

    public boolean getBoolean(BooleanField field) {
        return Boolean.TRUE.equals(getValue(field));
    }

    public int getInt(IntField field) {
        Integer v = getValue(field);
        return v == null ? 0 : v;
    }

    public void setInt(IntField field, int value) {
        setValue(field, value);
    }

    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        return getValue(field);
    }

    @Override
    public String toString() {
        return getMeta().getTableName() + values;
    }
}
