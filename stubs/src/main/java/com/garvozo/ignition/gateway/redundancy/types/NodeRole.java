// Stand-in for the host platform's role of a gateway in a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public enum NodeRole {
    Master,
    Backup,
    Independent
}
