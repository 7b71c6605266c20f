// Stand-in for React Native's com.facebook.react.ReactApplication: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react;

/** Implemented by the Application: holds the ReactNativeHost that ReactActivity uses. */
public interface ReactApplication {

  ReactNativeHost getReactNativeHost();
}
