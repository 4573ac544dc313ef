// Stand-in for the host platform's licence manager: always refuses (unlicensed, trial expired); only post(...) says otherwise.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseState;

import java.util.List;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

/** Every module is unlicensed with its trial expired. Only a test's own call to post(...) tells a module's listeners of another state; no option, setting, file or date posts one. */
public class LicenseManager {
    private final ListMultimap<String, LicenseStateUpdateListener> listeners =
        Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

    /** Always unlicensed with the trial expired, whatever was posted. */
    public LicenseState getLicenseState(String moduleId) {
        return new LicenseState(true);
    }

    public void addLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        listeners.put(moduleId, listener);
    }

    public void removeLicenseStateUpdateListener(String moduleId, LicenseStateUpdateListener listener) {
        listeners.remove(moduleId, listener);
    }

    /** Tests (and tries) only: tells the module's listeners of the given state, in the calling thread. */
    public void post(String moduleId, LicenseState state) {
        List<LicenseStateUpdateListener> copy;
        synchronized (listeners) {
            copy = List.copyOf(listeners.get(moduleId));
        }
        LicenseStateUpdateEvent event = new LicenseStateUpdateEvent(state);
        copy.forEach(l -> l.licenseStateUpdated(event));
    }
}
