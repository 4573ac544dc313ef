// Stand-in for the host platform's boolean record field.
package com.garvozo.ignition.gateway.localdb.persistence;

public class BooleanField extends FieldMeta<Boolean> {
    public BooleanField(RecordMeta<?> meta, String name) {
        super(meta, name, Boolean.class);
    }

    public BooleanField setDefault(boolean value) {
        setDefaultValue(value);
        return this;
    }
}
