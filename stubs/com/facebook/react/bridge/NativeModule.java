// Stand-in for React Native's com.facebook.react.bridge.NativeModule: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

/** A Java object JavaScript reaches by name; its @ReactMethod methods are what JavaScript calls. */
public interface NativeModule {

  String getName();
}
