/*
 * Adds one "SFCs" entry to the gateway status overview. Its info line shows the number of running
 * charts from the `ChartManager` singleton and links to the SFC status page.
 */
package com.garvozo.sfc.web;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.InfoLine;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.SystemsEntry;
import com.garvozo.sfc.ChartManager;
import com.garvozo.sfc.scripting.ChartInfo;

import java.util.Collections;
import java.util.List;

public class SfcOverviewContributor implements OverviewContributor {
    public Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {
        List<ChartInfo> runningCharts = ChartManager.get().getRunningCharts();

        // The count is read again on each call, so two running charts give "2 running".
        SystemsEntry scheduledSFCs = new SystemsEntry("SFCs",
                new InfoLine(String.format("%d running",runningCharts.size()),false),
                "/web/status/sys.sfc");

        return Collections.singletonList(scheduledSFCs);
    }
}
