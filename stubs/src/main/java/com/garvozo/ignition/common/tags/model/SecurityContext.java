// Stand-in for the host platform's security context of a tag operation.
package com.garvozo.ignition.common.tags.model;

public final class SecurityContext {
    private static final SecurityContext SYSTEM = new SecurityContext("system");

    private final String name;

    private SecurityContext(String name) {
        this.name = name;
    }

    /** The gateway's own context, allowed everything. */
    public static SecurityContext systemContext() {
        return SYSTEM;
    }

    @Override
    public String toString() {
        return "SecurityContext[" + name + "]";
    }
}
