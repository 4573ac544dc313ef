/*
 * Names the execution modes a chart definition can carry, as read from its UI model.
 */
package com.garvozo.sfc.definitions;

public enum ChartExecutionMode {
    Callable,
    RunAlways,
    Disabled
}
