// Stand-in for the host platform's record store: in memory and one JSON file per table; saves tell listeners.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class PersistenceInterface {
    private final Path folder;
    /** table -> id -> field name -> stored text */
    private final Map<String, Map<Long, Map<String, String>>> tables = new HashMap<>();

    public PersistenceInterface(Path folder) {
        this.folder = folder;
    }

    /** Reads the table's file, if any, so its records can be found; safe to call again. */
    public synchronized void register(RecordMeta<?> meta) throws IOException {
        table(meta.getTableName());
    }

    /** The stored record with that id (a copy: change it and save it to store changes), or null. */
    public synchronized <R extends PersistentRecord> R find(RecordMeta<R> meta, long id) {
        Map<String, String> row = tableUnchecked(meta.getTableName()).get(id);
        if (row == null) {
            return null;
        }
        R record = meta.newRecord();
        row.forEach((name, text) -> {
            FieldMeta<?> field = meta.getField(name);
            if (field != null && text != null) {
                set(record, field, text);
            }
        });
        return record;
    }

    /** A new, unsaved record with every field at its default. */
    public <R extends PersistentRecord> R createNew(RecordMeta<R> meta) {
        return meta.newRecord();
    }

    /**
     * Stores the record under its identity (a record without one gets the next free id) and tells
     * the record type's listeners: recordAdded for a new id, recordUpdated otherwise.
     */
    public void save(PersistentRecord record) {
        RecordMeta<?> meta = record.getMeta();
        boolean added;
        synchronized (this) {
            Map<Long, Map<String, String>> table = tableUnchecked(meta.getTableName());
            IdentityField idField = meta.getIdentityField();
            Integer idValue = idField == null ? null : record.getValue(idField);
            long id;
            if (idValue == null) {
                id = table.keySet().stream().mapToLong(Long::longValue).max().orElse(-1L) + 1;
                if (idField != null) {
                    record.setInt(idField, (int) id);
                }
            } else {
                id = idValue;
            }
            Map<String, String> row = new TreeMap<>();
            for (FieldMeta<?> field : meta.getFields()) {
                row.put(field.getName(), text(record, field));
            }
            added = table.put(id, row) == null;
            write(meta.getTableName(), table);
        }
        meta.fire(record, added);
    }

    private static <T> void set(PersistentRecord record, FieldMeta<T> field, String text) {
        record.setValue(field, field.fromString(text));
    }

    private static <T> String text(PersistentRecord record, FieldMeta<T> field) {
        T value = record.getValue(field);
        return value == null ? null : field.toString(value);
    }

    private Map<Long, Map<String, String>> tableUnchecked(String name) {
        try {
            return table(name);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read table " + name, e);
        }
    }

    private Map<Long, Map<String, String>> table(String name) throws IOException {
        Map<Long, Map<String, String>> table = tables.get(name);
        if (table == null) {
            table = new TreeMap<>();
            Path file = folder.resolve(name + ".json");
            if (Files.isRegularFile(file)) {
                JSONObject json = new JSONObject(Files.readString(file, StandardCharsets.UTF_8));
                for (String id : json.keySet()) {
                    JSONObject rowJson = json.getJSONObject(id);
                    Map<String, String> row = new TreeMap<>();
                    rowJson.keySet().forEach(k -> row.put(k, rowJson.isNull(k) ? null : rowJson.get(k).toString()));
                    table.put(Long.valueOf(id), row);
                }
            }
            tables.put(name, table);
        }
        return table;
    }

    private void write(String name, Map<Long, Map<String, String>> table) {
        JSONObject json = new JSONObject();
        table.forEach((id, row) -> {
            JSONObject rowJson = new JSONObject();
            row.forEach((k, v) -> rowJson.put(k, v == null ? JSONObject.NULL : v));
            json.put(String.valueOf(id), rowJson);
        });
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve(name + ".json"), json.toString(2), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write table " + name, e);
        }
    }
}
