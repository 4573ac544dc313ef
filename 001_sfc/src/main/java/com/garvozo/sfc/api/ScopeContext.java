package com.garvozo.sfc.api;

import java.util.Optional;

/**
 * The scopes one element sees: the chart scope it shares with the whole chart, its own step scope
 * and, for a transition, the scope of the step before it.
 */
public class ScopeContext {

    public static final String CHART = "chart";
    public static final String STEP = "step";

    private final PyChartScope chartScope;
    /**
     * Both fields are volatile, so a scope set on one thread is seen by expressions reading it on
     * another.
     */
    private volatile PyChartScope stepScope;
    private volatile PyChartScope previousScope;

    public ScopeContext(PyChartScope chartScope) {
        this.chartScope = chartScope;
    }

    public PyChartScope getChartScope() {
        return chartScope;
    }

    public PyChartScope getStepScope() {
        return stepScope;
    }

    public void setStepScope(PyChartScope stepScope) {
        this.stepScope = stepScope;
    }

    public PyChartScope getPreviousScope() {
        return previousScope;
    }

    public void setPreviousScope(PyChartScope previousScope) {
        this.previousScope = previousScope;
    }

    /**
     * Resolves "chart" and "step"; for an element without a step scope of its own (a transition),
     * "step" is the scope of the step before it. Empty for any other identifier, or when the scope
     * is not set, so that registered locators are asked next.
     */
    public Optional<PyChartScope> locate(String identifier) {
        // Switching on a null String throws NullPointerException, so identifier must not be null.
        switch (identifier) {
            case CHART:
                return Optional.of(chartScope);
            case STEP:
                // A set step scope wins over the previous one. With neither set, the result is
                // empty.
                return Optional.ofNullable(stepScope != null ? stepScope : previousScope);
            default:
                return Optional.empty();
        }
    }
}
