// Stand-in for the host platform's gateway module hook base: nothing to do, nothing to offer.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.INamedTab;
import com.garvozo.ignition.gateway.web.pages.status.overviewmeta.OverviewContributor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public abstract class AbstractGatewayModuleHook implements GatewayModuleHook {
    @Override
    public void setup(GatewayContext context) {
    }

    @Override
    public void startup(LicenseState activationState) {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return false;
    }

    @Override
    public List<? extends INamedTab> getStatusPanels() {
        return Collections.emptyList();
    }

    @Override
    public Object getRPCHandler(ClientReqSession session, String projectName) {
        return null;
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.empty();
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.empty();
    }

    @Override
    public Optional<OverviewContributor> getStatusOverviewContributor() {
        return Optional.empty();
    }

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.emptyList();
    }
}
