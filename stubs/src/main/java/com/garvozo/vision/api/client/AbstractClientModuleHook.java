// Stand-in for the host platform's base of a module's client hook: what the client calls as it starts and stops the module.
package com.garvozo.vision.api.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;

public abstract class AbstractClientModuleHook {
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
    }

    public void initializeScriptManager(ScriptManager manager) {
    }

    public void shutdown() {
    }
}
