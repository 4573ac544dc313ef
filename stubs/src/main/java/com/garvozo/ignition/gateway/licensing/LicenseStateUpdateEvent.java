// Stand-in for the host platform's event telling a module its new licence state.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

public class LicenseStateUpdateEvent {
    private final LicenseState licenseState;

    public LicenseStateUpdateEvent(LicenseState licenseState) {
        this.licenseState = licenseState;
    }

    public LicenseState getLicenseState() {
        return licenseState;
    }
}
