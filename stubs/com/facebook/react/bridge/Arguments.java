// Stand-in for React Native's com.facebook.react.bridge.Arguments, used by the host only (tests, start command) to build what JavaScript would send: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * Turns plain Java values into what a native method receives from JavaScript.
 */
public final class Arguments {

  private Arguments() {
  }

  /** Nested Maps and Lists become WritableNativeMaps and WritableNativeArrays. */
  public static WritableNativeMap makeNativeMap(@Nullable Map<String, ?> map) {
    WritableNativeMap result = new WritableNativeMap();
    if (map == null) {
      return result;
    }
    for (Map.Entry<String, ?> entry : map.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value == null) {
        result.putNull(key);
      } else if (value instanceof Boolean) {
        result.putBoolean(key, (Boolean) value);
      } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
        result.putInt(key, ((Number) value).intValue());
      } else if (value instanceof Number) {
        result.putDouble(key, ((Number) value).doubleValue());
      } else if (value instanceof String) {
        result.putString(key, (String) value);
      } else if (value instanceof ReadableMap) {
        result.putMap(key, (ReadableMap) value);
      } else if (value instanceof WritableArray) {
        result.putArray(key, (WritableArray) value);
      } else if (value instanceof Map) {
        result.putMap(key, makeNativeMap(castMap(value)));
      } else if (value instanceof List) {
        result.putArray(key, makeNativeArray((List<?>) value));
      } else {
        throw new IllegalArgumentException("Can't send " + value.getClass().getName() + " as '" + key + "'");
      }
    }
    return result;
  }

  /** Nested Maps and Lists become WritableNativeMaps and WritableNativeArrays. */
  public static WritableNativeArray makeNativeArray(@Nullable List<?> list) {
    WritableNativeArray result = new WritableNativeArray();
    if (list == null) {
      return result;
    }
    for (Object value : list) {
      if (value == null) {
        result.pushString(null);
      } else if (value instanceof Boolean) {
        result.pushBoolean((Boolean) value);
      } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
        result.pushInt(((Number) value).intValue());
      } else if (value instanceof Number) {
        result.pushDouble(((Number) value).doubleValue());
      } else if (value instanceof String) {
        result.pushString((String) value);
      } else if (value instanceof ReadableMap) {
        result.pushMap((ReadableMap) value);
      } else if (value instanceof WritableArray) {
        result.pushArray((WritableArray) value);
      } else if (value instanceof Map) {
        result.pushMap(makeNativeMap(castMap(value)));
      } else if (value instanceof List) {
        result.pushArray(makeNativeArray((List<?>) value));
      } else {
        throw new IllegalArgumentException("Can't send " + value.getClass().getName());
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, ?> castMap(Object value) {
    return (Map<String, ?>) value;
  }

  /**
   * Whether {@link #convert} accepts value for a parameter of the given type. null fits only
   * reference types.
   */
  public static boolean canConvert(@Nullable Object value, Class<?> type) {
    if (value == null) {
      return !type.isPrimitive();
    }
    if (type.isInstance(value)) {
      return true;
    }
    Class<?> boxed = boxed(type);
    if (boxed == Integer.class || boxed == Double.class || boxed == Float.class) {
      return value instanceof Number;
    }
    if (boxed == Boolean.class) {
      return value instanceof Boolean;
    }
    if (type == ReadableMap.class) {
      return value instanceof Map;
    }
    if (type == WritableArray.class) {
      return value instanceof List;
    }
    return false;
  }

  /**
   * Converts a host value into a parameter as JavaScript would pass it: any Number for int,
   * double and float (int truncates), a Map for ReadableMap, a List for WritableArray.
   */
  @Nullable
  public static Object convert(@Nullable Object value, Class<?> type) {
    if (!canConvert(value, type)) {
      throw new IllegalArgumentException("Can't pass " + (value == null ? "null" : value.getClass().getName())
          + " as " + type.getName());
    }
    if (value == null || type.isInstance(value)) {
      return value;
    }
    Class<?> boxed = boxed(type);
    if (boxed == Integer.class) {
      return ((Number) value).intValue();
    }
    if (boxed == Double.class) {
      return ((Number) value).doubleValue();
    }
    if (boxed == Float.class) {
      return ((Number) value).floatValue();
    }
    if (type == ReadableMap.class) {
      return makeNativeMap(castMap(value));
    }
    if (type == WritableArray.class) {
      return makeNativeArray((List<?>) value);
    }
    return value;
  }

  private static Class<?> boxed(Class<?> type) {
    if (type == int.class) return Integer.class;
    if (type == double.class) return Double.class;
    if (type == float.class) return Float.class;
    if (type == boolean.class) return Boolean.class;
    return type;
  }
}
