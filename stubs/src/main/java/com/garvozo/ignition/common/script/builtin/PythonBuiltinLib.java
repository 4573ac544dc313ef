// Stand-in for the host platform's annotation naming where a script library is mounted.
package com.garvozo.ignition.common.script.builtin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PythonBuiltinLib {
    String mountPath();

    String scope() default "A";
}
