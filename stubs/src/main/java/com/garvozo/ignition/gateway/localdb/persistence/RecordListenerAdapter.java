// Stand-in for the host platform's record listener with no-op methods, to override as needed.
package com.garvozo.ignition.gateway.localdb.persistence;

public class RecordListenerAdapter<R extends PersistentRecord> {
    /** A record was saved for the first time. */
    public void recordAdded(R record) {
    }

    /** A stored record was saved again. */
    public void recordUpdated(R record) {
    }
}
