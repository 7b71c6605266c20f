// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import android.content.Context;

/** The ReactContext of the whole application; native modules get it. */
public class ReactApplicationContext extends ReactContext {

  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
