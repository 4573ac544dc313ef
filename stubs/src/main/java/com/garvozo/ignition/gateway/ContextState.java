// Stand-in for the host platform's gateway run state.
package com.garvozo.ignition.gateway;

public enum ContextState {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED
}
