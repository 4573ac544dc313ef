/*
 * Lists the run states of a chart element; isRunning is true for all but Aborted, Inactive, Paused
 * and Canceled.
 */
package com.garvozo.sfc;

public enum ElementStateEnum {
    Aborting,
    Aborted,
    Activating,
    Active,
    Deactivating,
    Inactive,
    Pausing,
    Paused,
    Resuming,
    Cancelling,
    Canceled;

    public boolean isRunning() {
        return this != Aborted &&
               this != Inactive &&
               this != Paused   &&
               this != Canceled ;
    }
}
