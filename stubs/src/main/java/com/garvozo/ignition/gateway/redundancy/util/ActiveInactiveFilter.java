// Stand-in for the host platform's redundancy listener that reports only moves between active and not active.
package com.garvozo.ignition.gateway.redundancy.util;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

public abstract class ActiveInactiveFilter implements RedundancyStateListener {
    private boolean active;

    protected ActiveInactiveFilter(ActivityLevel initialLevel) {
        active = initialLevel == ActivityLevel.Active;
    }

    public abstract void transitionToActive(RedundancyState redundancyState);

    public abstract void transitionToInactive(RedundancyState redundancyState);

    @Override
    public void redundancyStateChanged(RedundancyState newState) {
        boolean nowActive = newState.getActivityLevel() == ActivityLevel.Active;
        boolean changed;
        synchronized (this) {
            changed = nowActive != active;
            active = nowActive;
        }
        if (changed && nowActive) {
            transitionToActive(newState);
        } else if (changed) {
            transitionToInactive(newState);
        }
    }
}
