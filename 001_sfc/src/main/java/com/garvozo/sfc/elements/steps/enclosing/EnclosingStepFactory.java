/*
 * Creates an EnclosingStep for each definition, passing along the scope context so the child chart
 * can be launched from this step's scopes.
 */
package com.garvozo.sfc.elements.steps.enclosing;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.StepDefinition;

public class EnclosingStepFactory extends AbstractEnclosingStepDelegate implements StepFactory {

    @Override
    public StepElement create(ChartContext context, ScopeContext scopeContext, StepDefinition definition) {
        return new EnclosingStep(context, definition, scopeContext);
    }
}
