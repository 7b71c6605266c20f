// Stand-in for React Native's com.facebook.react.bridge.Promise: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import androidx.annotation.Nullable;

/**
 * The JavaScript promise a native method settles. Only the overloads the app calls.
 */
public interface Promise {

  void resolve(@Nullable Object value);

  void reject(String code, @Nullable String message);

  void reject(String code, Throwable throwable);

  void reject(String code, @Nullable String message, Throwable throwable);

  void reject(Throwable throwable);
}
