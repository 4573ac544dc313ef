/*
 * Builds an ActionStep for each step definition it is given, handing the step the chart context
 * and the scope context that the step's scripts will see.
 */
package com.garvozo.sfc.elements.steps.action;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.StepDefinition;

public class ActionStepFactory extends AbstractActionStepDelegate implements StepFactory {

    @Override
    public StepElement create(ChartContext context, ScopeContext scopeContext, StepDefinition definition) {
        return new ActionStep(context, definition, scopeContext);
    }
}
