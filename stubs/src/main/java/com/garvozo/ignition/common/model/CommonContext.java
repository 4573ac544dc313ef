// Stand-in for the host platform's context shared by every scope (gateway, client, designer).
package com.garvozo.ignition.common.model;

public interface CommonContext {
}
