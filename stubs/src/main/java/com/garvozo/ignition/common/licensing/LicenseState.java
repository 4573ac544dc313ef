// Stand-in for the host platform's licence state of a module: whether its trial has expired.
package com.garvozo.ignition.common.licensing;

import java.io.Serializable;

public class LicenseState implements Serializable {
    private final boolean trialExpired;

    public LicenseState(boolean trialExpired) {
        this.trialExpired = trialExpired;
    }

    public boolean isTrialExpired() {
        return trialExpired;
    }

    @Override
    public String toString() {
        return trialExpired ? "unlicensed, trial expired" : "trial running";
    }
}
