/*
 * Creates a BeginStep for each definition. The scope context argument is not used: the step reads
 * and writes only through its chart context.
 */
package com.garvozo.sfc.elements.steps.begin;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.StepDefinition;

public class BeginStepFactory extends AbstractBeginStepDelegate implements StepFactory {

    @Override
    public StepElement create(ChartContext context,
                              ScopeContext scopeContext,
                              StepDefinition definition) {
        return new BeginStep(context, definition);
    }
}
