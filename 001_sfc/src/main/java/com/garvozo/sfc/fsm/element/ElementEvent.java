/*
 * Events for the element states, paired as a Requested event that starts an operation and a
 * Finished event that ends it.
 */
package com.garvozo.sfc.fsm.element;

public enum ElementEvent {
    AbortRequested, AbortFinished,
    ActivateRequested, ActivateFinished,
    DeactivateRequested, DeactivateFinished,
    PauseRequested, PauseFinished,
    ResumeRequested, ResumeFinished,
    CancelRequested, CancelFinished;
}
