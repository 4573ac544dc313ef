/*
 * The ways an assertion failure can be handled. The XML attribute text must match these names
 * exactly, because parsing uses valueOf.
 */
package com.garvozo.sfc.elements.steps.assertion;

public enum FailureBehavior {
    SetFlag,
    Abort
}
