// Stand-in for React Native's com.facebook.react.common.LifecycleState: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.common;

/** Where the host activity is: not created yet or destroyed, created but not resumed, resumed. */
public enum LifecycleState {
  BEFORE_CREATE,
  BEFORE_RESUME,
  RESUMED
}
