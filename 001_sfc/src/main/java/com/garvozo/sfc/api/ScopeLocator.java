package com.garvozo.sfc.api;

/**
 * Finds the scope that an identifier in an expression or script names, such as the "chart" of
 * "{chart.x}".
 */
public interface ScopeLocator {

    /**
     * @return the scope, or null when this locator does not know the identifier
     */
    PyChartScope locate(ScopeContext scopeContext, String identifier);
}
