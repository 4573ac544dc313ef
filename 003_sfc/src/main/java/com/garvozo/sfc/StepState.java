package com.garvozo.sfc;

/**
 * The possible states of a step in a chart at runtime
 */
public enum StepState {
    /**
     * A step starts as Unvisited and ends as Visited.
     */
    Unvisited,
    Running,
    Pausing,
    Paused,
    Resuming,
    Stopping,
    Visited
}
