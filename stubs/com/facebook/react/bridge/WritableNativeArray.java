// Stand-in for React Native's com.facebook.react.bridge.WritableNativeArray (JNI-backed there, an ArrayList here): the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {

  private final ArrayList<Object> items = new ArrayList<>();

  public WritableNativeArray() {
  }

  @Override
  public void pushBoolean(boolean value) {
    items.add(value);
  }

  @Override
  public void pushDouble(double value) {
    items.add(value);
  }

  @Override
  public void pushInt(int value) {
    items.add(value);
  }

  @Override
  public void pushString(@Nullable String value) {
    items.add(value);
  }

  @Override
  public void pushArray(@Nullable WritableArray array) {
    items.add(array);
  }

  @Override
  public void pushMap(@Nullable ReadableMap map) {
    items.add(map);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> copy = new ArrayList<>(items.size());
    for (Object item : items) {
      copy.add(WritableNativeMap.plain(item));
    }
    return copy;
  }

  @Override
  public String toString() {
    return toArrayList().toString();
  }
}
