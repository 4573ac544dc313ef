/*
 * Names the keys under which chart scope variables are stored, such as instance id, state, parent
 * scope and active steps, so every reader and writer uses one spelling.
 */
package com.garvozo.sfc.api;

public interface ChartScopeVariables {
    String InstanceId = "instanceId";
    String StartTime = "startTime";
    String RunningTime = "runningTime";
    String Running = "running";
    String Parent = "parent";
    String State = "state";
    String Sync = "sync";
    String ChartPath = "chartPath";
    String EnclosingStep = "enclosingStep";
    String ActiveSteps = "activeSteps";
    String DebugMode = "debug";
    String CustomStartElement = "__startElement";
}
