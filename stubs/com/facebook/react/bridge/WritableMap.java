// Stand-in for React Native's com.facebook.react.bridge.WritableMap: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * A map built by native code for JavaScript. Nested maps and arrays are kept by reference.
 */
public interface WritableMap extends ReadableMap {

  void putNull(String key);

  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, @Nullable String value);

  void putMap(String key, @Nullable ReadableMap value);

  void putArray(String key, @Nullable WritableArray value);
}
