/*
 * Client module hook that registers the "sfc" resource bundle at startup, hands out one step
 * registry through the provider interface, and installs the client scripting functions as the
 * "system.sfc" script module.
 */
package com.garvozo.sfc.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.sfc.client.api.ClientStepRegistry;
import com.garvozo.sfc.client.api.ClientStepRegistryProvider;
import com.garvozo.sfc.client.impl.ClientStepRegistryImpl;
import com.garvozo.sfc.client.scripting.ClientScriptingFunctions;
import com.garvozo.sfc.scripting.SfcScriptingFunctionsPyWrapper;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class SFCClientHook extends AbstractClientModuleHook implements ClientStepRegistryProvider {
    /**
     * Created once per hook and returned as is by getStepRegistry, so every caller of the provider
     * shares this one registry.
     */
    ClientStepRegistry registry = new ClientStepRegistryImpl();

    public void startup(ClientContext context, LicenseState activationState) throws Exception {
        BundleUtil.get().addBundle("sfc", getClass().getClassLoader(), "sfc-client");
    }

    @Override
    public ClientStepRegistry getStepRegistry() {
        return registry;
    }

    public void initializeScriptManager(ScriptManager manager) {
        // The client functions are wrapped in the Py wrapper before registration, so scripts call
        // them through the wrapper under the "system.sfc" name.
        manager.addScriptModule("system.sfc", new SfcScriptingFunctionsPyWrapper(new ClientScriptingFunctions()));
    }

}
