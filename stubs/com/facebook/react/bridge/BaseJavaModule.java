// Stand-in for React Native's com.facebook.react.bridge.BaseJavaModule: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

/** Base of Java native modules and view managers. */
public abstract class BaseJavaModule implements NativeModule {
}
