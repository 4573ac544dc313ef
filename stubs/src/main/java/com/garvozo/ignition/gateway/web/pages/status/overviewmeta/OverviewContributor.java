// Stand-in for the host platform's contributor of entries to the gateway status overview.
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

public interface OverviewContributor {
    Iterable<SystemsEntry> getSystemsEntries(GatewayContext context);
}
