/*
 * A step definition that reports itself as Parallel and carries the start elements it contains,
 * plus an optional cancel condition given as an expression string; its step properties are an
 * empty BasicPropertySet.
 */
package com.garvozo.sfc.definitions;

import java.util.List;
import java.util.UUID;

public class ParallelDefinition extends StepDefinition {

    private final List<ElementDefinition> startElements;
    private final boolean cancelEnabled;
    private final String cancelExpression;

    public ParallelDefinition(UUID elementId, List<ElementDefinition> startElements, boolean cancelEnabled, String cancelExpression) {
        super(elementId);
        // The list is kept as passed, not copied, unlike the one given to
        // ElementDefinition.setNextElements.
        this.startElements = startElements;
        this.cancelEnabled = cancelEnabled;
        this.cancelExpression = cancelExpression;
    }

    public List<ElementDefinition> getStartElements() {
        return startElements;
    }

    @Override
    public ElementDefinition.ElementType getElementType() {
        return ElementDefinition.ElementType.Parallel;
    }

    public boolean isCancelConditionEnabled() {
        return cancelEnabled;
    }

    public String getCancelConditionExpression() {
        return cancelExpression;
    }
}
