// Stand-in for React Native's com.facebook.react.bridge.ReadableMap: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.HashMap;

/**
 * A map handed over by JavaScript. A missing key makes every getter throw; a value of the wrong
 * type throws ClassCastException.
 */
public interface ReadableMap {

  boolean hasKey(String name);

  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  @Nullable
  String getString(String name);

  /** Deep copy: nested maps become HashMaps, nested arrays ArrayLists. */
  HashMap<String, Object> toHashMap();
}
