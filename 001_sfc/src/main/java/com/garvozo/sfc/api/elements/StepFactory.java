package com.garvozo.sfc.api.elements;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.StepDelegate;
import com.garvozo.sfc.definitions.StepDefinition;

/**
 * The gateway side of a step type: reads and checks its XML as a delegate, and creates the
 * running step.
 */
public interface StepFactory extends StepDelegate {

    /**
     * The chartContext passed here is shared by all elements of the instance; scopeContext belongs
     * to the new step.
     */
    StepElement create(ChartContext chartContext, ScopeContext scopeContext, StepDefinition definition);
}
