// Stand-in for the host platform's identity (primary key) field of a record, named "id".
package com.garvozo.ignition.gateway.localdb.persistence;

public class IdentityField extends IntField {
    public IdentityField(RecordMeta<?> meta) {
        super(meta, "id");
    }
}
