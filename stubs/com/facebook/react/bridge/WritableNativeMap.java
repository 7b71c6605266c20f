// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap (JNI-backed there, a LinkedHashMap here): the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Keeps the entries in insertion order. Numbers keep the Java type they were put with; getInt
 * and getDouble convert any Number, as JavaScript has only one number type.
 */
public class WritableNativeMap implements WritableMap {

  private final LinkedHashMap<String, Object> entries = new LinkedHashMap<>();

  public WritableNativeMap() {
  }

  private Object value(String name) {
    if (!entries.containsKey(name)) {
      throw new NoSuchElementException("No such key: " + name);
    }
    return entries.get(name);
  }

  @Override
  public boolean hasKey(String name) {
    return entries.containsKey(name);
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) value(name);
  }

  @Override
  public double getDouble(String name) {
    return ((Number) value(name)).doubleValue();
  }

  @Override
  public int getInt(String name) {
    return ((Number) value(name)).intValue();
  }

  @Nullable
  @Override
  public String getString(String name) {
    return (String) value(name);
  }

  @Override
  public void putNull(String key) {
    entries.put(key, null);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    entries.put(key, value);
  }

  @Override
  public void putDouble(String key, double value) {
    entries.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    entries.put(key, value);
  }

  @Override
  public void putString(String key, @Nullable String value) {
    entries.put(key, value);
  }

  @Override
  public void putMap(String key, @Nullable ReadableMap value) {
    entries.put(key, value);
  }

  @Override
  public void putArray(String key, @Nullable WritableArray value) {
    entries.put(key, value);
  }

  @Override
  public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : entries.entrySet()) {
      copy.put(entry.getKey(), plain(entry.getValue()));
    }
    return copy;
  }

  static Object plain(Object value) {
    if (value instanceof ReadableMap) {
      return ((ReadableMap) value).toHashMap();
    }
    if (value instanceof WritableArray) {
      return ((WritableArray) value).toArrayList();
    }
    return value;
  }

  @Override
  public String toString() {
    return toHashMap().toString();
  }
}
