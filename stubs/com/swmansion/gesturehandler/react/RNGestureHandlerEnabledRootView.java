// Stand-in for react-native-gesture-handler's RNGestureHandlerEnabledRootView: an RN library, and React Native's runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.swmansion.gesturehandler.react;

import android.content.Context;

import com.facebook.react.ReactRootView;

/**
 * The root view to use when JavaScript uses gesture handlers. There is no JavaScript gesture
 * handling here, so it is a plain ReactRootView.
 */
public class RNGestureHandlerEnabledRootView extends ReactRootView {

  public RNGestureHandlerEnabledRootView(Context context) {
    super(context);
  }
}
