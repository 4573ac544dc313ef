// Stand-in for the host platform's value quality codes: the codes the module names.
package com.garvozo.ignition.common.model.values;

public enum QualityCode {
    Good,
    Bad_NotFound,
    Error_IO,
    Error;

    public boolean isGood() {
        return this == Good;
    }

    public String getName() {
        return name();
    }
}
