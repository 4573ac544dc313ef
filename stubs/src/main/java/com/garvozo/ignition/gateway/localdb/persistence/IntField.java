// Stand-in for the host platform's integer record field.
package com.garvozo.ignition.gateway.localdb.persistence;

public class IntField extends FieldMeta<Integer> {
    public IntField(RecordMeta<?> meta, String name) {
        super(meta, name, Integer.class);
    }

    public IntField setDefault(int value) {
        setDefaultValue(value);
        return this;
    }
}
