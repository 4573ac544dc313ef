// Stand-in for the host platform's RPC permission mark: the permission id a client session needs for the method.
package com.garvozo.ignition.gateway.clientcomm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ClientProtected {
    String id();
}
