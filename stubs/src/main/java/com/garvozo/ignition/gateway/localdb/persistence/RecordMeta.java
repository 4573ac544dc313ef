// Stand-in for the host platform's record type: its class, table name, fields and listeners.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.common.BundleUtil;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordMeta<R extends PersistentRecord> {
    private static final Logger LOG = LoggerFactory.getLogger(RecordMeta.class);

    private final Class<R> recordClass;
    private final String tableName;
    private final List<FieldMeta<?>> fields = new CopyOnWriteArrayList<>();
    private final List<RecordListenerAdapter<R>> listeners = new CopyOnWriteArrayList<>();

    /** The record class's own bundle (e.g. SFCSettingsRecord.properties beside it) names its fields and categories. */
    public RecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
        BundleUtil.get().addBundle(recordClass.getSimpleName(), recordClass, recordClass.getSimpleName());
    }

    public Class<R> getRecordClass() {
        return recordClass;
    }

    public String getTableName() {
        return tableName;
    }

    public List<FieldMeta<?>> getFields() {
        return List.copyOf(fields);
    }

    /** The identity field, or null when the record type has none. */
    public IdentityField getIdentityField() {
        return fields.stream().filter(f -> f instanceof IdentityField).map(f -> (IdentityField) f).findFirst().orElse(null);
    }

    public FieldMeta<?> getField(String name) {
        return fields.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    public void addRecordListener(RecordListenerAdapter<R> listener) {
        listeners.add(listener);
    }

    public void removeRecordListener(RecordListenerAdapter<R> listener) {
        listeners.remove(listener);
    }

    void addField(FieldMeta<?> field) {
        fields.add(field);
    }

    R newRecord() {
        try {
            Constructor<R> c = recordClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a " + recordClass.getName() + " record", e);
        }
    }

    void fire(PersistentRecord record, boolean added) {
        R r = recordClass.cast(record);
        for (RecordListenerAdapter<R> l : listeners) {
            try {
                if (added) {
                    l.recordAdded(r);
                } else {
                    l.recordUpdated(r);
                }
            } catch (RuntimeException e) {
                LOG.error("Record listener of {} failed", tableName, e);
            }
        }
    }
}
