// Stand-in for React Native's com.facebook.react.bridge.ReactContextBaseJavaModule: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;

import androidx.annotation.Nullable;

/** A native module that holds the application's ReactContext. */
public abstract class ReactContextBaseJavaModule extends BaseJavaModule {

  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    this.reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }

  @Nullable
  protected final Activity getCurrentActivity() {
    return reactApplicationContext.getCurrentActivity();
  }
}
