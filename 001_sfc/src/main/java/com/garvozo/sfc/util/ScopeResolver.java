package com.garvozo.sfc.util;

import com.garvozo.sfc.api.ChartContext;
import com.garvozo.sfc.api.PyChartScope;
import com.garvozo.sfc.api.ScopeContext;
import com.garvozo.sfc.api.ScopeLocator;

import org.apache.commons.lang3.StringUtils;

public class ScopeResolver {
    ScopeContext context;
    ScopeLocator locator;

    public ScopeResolver(ChartContext chartContext) {
        this.context = new ScopeContext(chartContext.getChartScope());
        this.locator = chartContext.getScopeLocator();
    }

    public ScopeResolver(ScopeContext sc, ScopeLocator locator) {
        this.context = sc;
        this.locator = locator;
    }

    /**
     * Attempts to resolve a . delimited path as a chart scope
     * @param scopePath the dot-delimited path, possibly prefixed with 'chart.'
     * @return the scope object if found, null otherwise
     */
    public PyChartScope resolve(String scopePath) {
        return resolve(StringUtils.split(scopePath, "."));
    }

    /**
     * Walks sub-scopes from the located base; the first missing link returns null. An empty array
     * throws on index 0.
     */
    public PyChartScope resolve(String[] scopes) {
        PyChartScope scope = locator.locate(context,scopes[0]);
        int i = 1;
        while (scope != null && i < scopes.length) {
            scope = scope.getSubScope(scopes[i]);
            i++;
        }
        return scope;
    }

    public ScopeLocator getLocator(){
        return locator;
    }

    /**
     * Locates only the top-level scope; no sub-scope walk is done.
     */
    public PyChartScope resolveBaseScope(String scopeId){
        return locator.locate(context,scopeId);
    }
}
