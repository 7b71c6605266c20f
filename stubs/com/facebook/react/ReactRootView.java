// Stand-in for React Native's com.facebook.react.ReactRootView: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view ReactActivity shows; what JavaScript renders is added to it as children (here by the
 * host, with addView).
 */
public class ReactRootView extends FrameLayout {

  public ReactRootView(Context context) {
    super(context);
  }
}
