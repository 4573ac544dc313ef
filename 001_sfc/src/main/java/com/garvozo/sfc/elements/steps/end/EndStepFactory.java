/*
 * Builds an EndStep from the chart context and step definition; the parent scope argument is not
 * used.
 */
package com.garvozo.sfc.elements.steps.end;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.StepDefinition;

public class EndStepFactory extends AbstractEndStepDelegate implements StepFactory {
    @Override
    public StepElement create(ChartContext chartContext, ScopeContext parentScope, StepDefinition stepDefinition) {
        // Each call returns a new instance.
        return new EndStep(chartContext, stepDefinition);
    }
}
