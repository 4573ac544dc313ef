/*
 * Serializable pairing of a chart instance UUID with its scope map, held in public final fields
 * set once by the constructor.
 */
package com.garvozo.sfc.web;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public class RedundantChartScope implements Serializable
{

    private static final long serialVersionUID = 1L;

    public final UUID chartInstanceId;
    public final HashMap<Object, Object> chartScopeMap;

    public RedundantChartScope(UUID chartInstanceId, HashMap<Object, Object> chartScopeMap)
    {
        this.chartInstanceId = chartInstanceId;
        this.chartScopeMap = chartScopeMap;
    }

}
