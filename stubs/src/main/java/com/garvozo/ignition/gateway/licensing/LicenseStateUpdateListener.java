// Stand-in for the host platform's listener for a module's licence state updates.
package com.garvozo.ignition.gateway.licensing;

public interface LicenseStateUpdateListener {
    void licenseStateUpdated(LicenseStateUpdateEvent e);
}
