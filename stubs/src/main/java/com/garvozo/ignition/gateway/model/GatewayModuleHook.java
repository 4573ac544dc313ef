// Stand-in for the host platform's gateway module hook: what the gateway calls on a module.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.List;
import java.util.Optional;

public interface GatewayModuleHook {
    void setup(GatewayContext context);

    void startup(LicenseState activationState);

    void shutdown();

    /** Called for every script manager the gateway makes (its own and each project's). */
    void initializeScriptManager(ScriptManager manager);

    boolean isMakerEditionCompatible();

    List<? extends INamedTab> getStatusPanels();

    /** The object whose methods serve the module's RPC calls from this client session. */
    Object getRPCHandler(ClientReqSession session, String projectName);

    void mountRouteHandlers(RouteGroup routes);

    /** The alias for the module's routes (/data/alias) and mounted folder (/res/alias). */
    Optional<String> getMountPathAlias();

    /** The class path folder served under /res/alias. */
    Optional<String> getMountedResourceFolder();

    Optional<OverviewContributor> getStatusOverviewContributor();

    List<ConfigCategory> getConfigCategories();

    List<? extends IConfigTab> getConfigPanels();
}
