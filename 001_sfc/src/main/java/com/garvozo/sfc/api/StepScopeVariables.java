package com.garvozo.sfc.api;

/**
 * An element that holds a step scope.
 */
public interface StepScopeVariables {

    ScopeContext getScopeContext();
}
