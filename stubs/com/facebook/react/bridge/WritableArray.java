// Stand-in for React Native's com.facebook.react.bridge.WritableArray: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * An array built by native code for JavaScript. Nested maps and arrays are kept by reference.
 */
public interface WritableArray {

  void pushBoolean(boolean value);

  void pushDouble(double value);

  void pushInt(int value);

  void pushString(@Nullable String value);

  void pushArray(@Nullable WritableArray array);

  void pushMap(@Nullable ReadableMap map);

  int size();

  /** Deep copy: nested maps become HashMaps, nested arrays ArrayLists. */
  ArrayList<Object> toArrayList();
}
