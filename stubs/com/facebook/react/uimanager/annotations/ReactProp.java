// Stand-in for React Native's com.facebook.react.uimanager.annotations.ReactProp: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view manager setter (view, value) for the prop of the given name
 * (see ViewManager.updateProperty).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {

  String name();
}
