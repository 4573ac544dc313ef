// Stand-in for the host platform's script hint annotation NoHint.
package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NoHint {

}
