// Stand-in for React Native's com.facebook.react.uimanager.SimpleViewManager: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.uimanager;

import android.view.View;

/** A view manager for a view without children laid out by React. */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, Object> {
}
