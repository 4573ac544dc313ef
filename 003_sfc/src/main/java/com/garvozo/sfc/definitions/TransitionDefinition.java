/*
 * Holds a transition's condition expression, its optional timeout and its flag as plain strings,
 * and reports the Transition element type.
 */
package com.garvozo.sfc.definitions;

import java.util.UUID;

public class TransitionDefinition extends ElementDefinition {
    private final String expression;
    private final boolean timeoutEnabled;
    /**
     * The timeout is kept as a string next to timeoutEnabled; nothing here parses it or checks
     * that the two agree.
     */
    private final String timeout;
    private final String flag;

    public TransitionDefinition(UUID id, String expression, boolean timeoutEnabled, String timeout, String flag) {
        super(id);
        this.expression = expression;
        this.timeoutEnabled = timeoutEnabled;
        this.timeout = timeout;
        this.flag = flag;
    }

    public String getExpression() {
        return expression;
    }

    public boolean isTimeoutEnabled() {
        return timeoutEnabled;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getFlag() {
        return flag;
    }

    @Override
    public ElementType getElementType() {
        return ElementType.Transition;
    }
}
