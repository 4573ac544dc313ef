package com.garvozo.sfc.api;

import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.sfc.api.elements.GatewayStepRegistry;
import com.garvozo.sfc.api.elements.GatewayTransitionRegistry;

/**
 * The SFC module's gateway hook, as other modules see it: where they register their step and
 * transition types.
 */
public abstract class SfcGatewayHook extends AbstractGatewayModuleHook {

    public abstract GatewayStepRegistry getStepRegistry();

    public abstract GatewayTransitionRegistry getTransitionRegistry();
}
