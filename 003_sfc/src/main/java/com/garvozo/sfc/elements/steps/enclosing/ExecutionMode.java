/*
 * Execution mode of an enclosing step, stored in XML by constant name and parsed back with
 * valueOf.
 */
package com.garvozo.sfc.elements.steps.enclosing;

public enum ExecutionMode
{
    RunUntilCompletion,
    RunUntilStopped;
}
