// Stand-in for the host platform's schema updater: makes the store ready for record types.
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import java.io.IOException;
import java.sql.SQLException;

public class SchemaUpdater {
    private final PersistenceInterface persistence;

    public SchemaUpdater(PersistenceInterface persistence) {
        this.persistence = persistence;
    }

    /** Loads each record type's stored table; an unreadable table fails as an SQLException. */
    public void updatePersistentRecords(RecordMeta<?>... metas) throws SQLException {
        for (RecordMeta<?> meta : metas) {
            try {
                persistence.register(meta);
            } catch (IOException | RuntimeException e) {
                throw new SQLException("Cannot prepare table '" + meta.getTableName() + "'", e);
            }
        }
    }
}
