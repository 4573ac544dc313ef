// Stand-in for the host platform's gateway context: the gateway's managers, as the module reaches them.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.services.ModuleServicesManager;

public interface GatewayContext extends CommonContext {
    ContextState getState();

    ModuleManager getModuleManager();

    ModuleServicesManager getModuleServicesManager();

    SystemManager getSystemManager();

    ExecutionManager getExecutionManager();

    SchemaUpdater getSchemaUpdater();

    /** The gateway's own settings store. */
    PersistenceInterface getLocalPersistenceInterface();

    /** The store the web pages edit records in; the same store as the local one here. */
    PersistenceInterface getPersistenceInterface();

    ProjectManager getProjectManager();

    /** The gateway-scope script manager (project scripts use the project manager's). */
    ScriptManager getScriptManager();

    @Override
    TagManager getTagManager();

    FunctionFactory getExpressionFunctionFactory();

    RedundancyManager getRedundancyManager();

    LicenseManager getLicenseManager();

    LicenseState getLicenseState(String moduleId);
}
