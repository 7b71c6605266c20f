// Stand-in for React Native's com.facebook.react.bridge.ReactMethod: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a native module method that JavaScript can call (found by the host at run time). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactMethod {
}
