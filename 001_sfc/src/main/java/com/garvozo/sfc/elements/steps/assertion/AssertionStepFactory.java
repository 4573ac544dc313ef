/*
 * Builds a new AssertionStep on each create call.
 */
package com.garvozo.sfc.elements.steps.assertion;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.elements.StepElement;
import com.garvozo.sfc.api.elements.StepFactory;
import com.garvozo.sfc.definitions.StepDefinition;

public class AssertionStepFactory extends AbstractAssertionStepDelegate implements StepFactory {

    @Override
    public StepElement create(ChartContext context,
                              ScopeContext scopeContext,
                              StepDefinition definition) {
        // Argument order differs from this method's: the constructor takes the definition before
        // the scope context.
        return new AssertionStep(context, definition, scopeContext);
    }
}
