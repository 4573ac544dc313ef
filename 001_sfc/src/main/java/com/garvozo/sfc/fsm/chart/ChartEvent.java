/*
 * Events fed to StateContext.handleEvent; each chart state maps some of them to a successor and
 * ignores the rest.
 */
package com.garvozo.sfc.fsm.chart;

public enum ChartEvent {
    InitPaused,
    StartRequested,
    StartFinished,
    StopRequested,
    StopFinished,
    PauseRequested,
    PauseFinished,
    ResumeRequested,
    ResumeFinished,
    CancelRequested,
    CancelFinished,
    AbortRequested,
    AbortFinished,
    RedundantInactivating,
}
