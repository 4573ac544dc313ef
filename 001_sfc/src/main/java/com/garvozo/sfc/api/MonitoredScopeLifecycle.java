package com.garvozo.sfc.api;

/**
 * A scope that wants to know when an expression starts and stops observing it.
 */
public interface MonitoredScopeLifecycle {

    void start();

    void stop();
}
