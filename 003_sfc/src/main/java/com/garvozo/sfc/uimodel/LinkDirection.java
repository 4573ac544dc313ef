/*
 * A four-valued link flag where Any counts as both in and out, and None counts as neither.
 */
package com.garvozo.sfc.uimodel;

public enum LinkDirection {
    None,
    In,
    Out,
    Any;

    public boolean exists() {
        return this != None;
    }

    public boolean out() {
        return this == Any || this == Out;
    }

    public boolean in() {
        return this == Any || this == In;
    }

    /**
     * Swaps In and Out, and leaves None and Any unchanged.
     */
    public LinkDirection opposite() {
        switch (this) {
            case None: return None;
            case In: return Out;
            case Out: return In;
            case Any: return Any;
            default: throw new IllegalArgumentException();
        }
    }
}
