// Stand-in for the host platform's enum record field, stored by constant name.
package com.garvozo.ignition.gateway.localdb.persistence;

public class EnumField<E extends Enum<E>> extends FieldMeta<E> {
    public EnumField(RecordMeta<?> meta, String name, Class<E> enumType) {
        super(meta, name, enumType);
    }

    public EnumField<E> setDefault(E value) {
        setDefaultValue(value);
        return this;
    }
}
