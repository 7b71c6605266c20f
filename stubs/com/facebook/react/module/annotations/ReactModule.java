// Stand-in for React Native's com.facebook.react.module.annotations.ReactModule: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.module.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a native module class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReactModule {

  String name();
}
