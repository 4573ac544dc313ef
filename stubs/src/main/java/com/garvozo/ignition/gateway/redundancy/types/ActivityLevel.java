// Stand-in for the host platform's activity level of a gateway in a redundant pair.
package com.garvozo.ignition.gateway.redundancy.types;

public enum ActivityLevel {
    Undecided,
    Cold,
    Warm,
    Active
}
