package com.garvozo.sfc;

/**
 * The possible states of a transition at runtime
 */
public enum TransitionState {
    /**
     * The transition has not yet been visited
     */
    Unvisited,
    /**
     * The transition is Active and the expression evaluated to False
     * and State Flag evaluated True.
     */
    ActiveFalse,
    /**
     * The transition is Active and the expression evaluated to True
     * and State Flag evaluated True.
     */
    ActiveTrue,
    /**
     * The transition is Inactive and the expression in the transition evaluated to False
     * and State Flag evaluated True.
     */
    InactiveFalse,
    /**
     * The transition is Inactive and the expression in the transition evaluated to True
     * while active, but the source step ended prior to the ending the transition evaluation.
     * and State Flag evaluated True.
     */
    InactiveTrue,
    /**
     * The State Flag has evaluated False.
     */
    BadQuality
}
