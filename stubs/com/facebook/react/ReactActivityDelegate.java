// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;

/**
 * Does ReactActivity's React work: in onCreate it creates the root view
 * ({@link #createRootView()}, which apps override), shows it as the activity's content and gets
 * the host's ReactApplicationContext (creating the native modules on first use); it passes
 * resume, pause and destroy on to that context. The JavaScript app that would render
 * {@link #getMainComponentName()} into the root view is not here: the host adds views to
 * {@link #getReactRootView()}.
 */
public class ReactActivityDelegate {

  private final Activity activity;
  @Nullable
  private final String mainComponentName;
  @Nullable
  private ReactRootView reactRootView;

  public ReactActivityDelegate(ReactActivity activity, @Nullable String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(getContext());
  }

  protected Context getContext() {
    return activity;
  }

  @Nullable
  public String getMainComponentName() {
    return mainComponentName;
  }

  /** The root view made in onCreate, or null before. */
  @Nullable
  public ReactRootView getReactRootView() {
    return reactRootView;
  }

  /** The Application's ReactNativeHost, or null if the Application is no ReactApplication. */
  @Nullable
  public ReactNativeHost getReactNativeHost() {
    Object application = activity.getApplication();
    return application instanceof ReactApplication ? ((ReactApplication) application).getReactNativeHost() : null;
  }

  @Nullable
  private ReactApplicationContext getReactContext() {
    ReactNativeHost host = getReactNativeHost();
    return host == null ? null : host.getReactApplicationContext();
  }

  protected void onCreate(@Nullable Bundle savedInstanceState) {
    reactRootView = createRootView();
    activity.setContentView(reactRootView);
    getReactContext();
  }

  protected void onResume() {
    ReactApplicationContext context = getReactContext();
    if (context != null) {
      context.onHostResume(activity);
    }
  }

  /** Only while this activity is the current one (another may have been resumed meanwhile). */
  protected void onPause() {
    ReactApplicationContext context = getReactContext();
    if (context != null && context.getCurrentActivity() == activity) {
      context.onHostPause();
    }
  }

  /** Only while this activity is the current one (another may have been resumed meanwhile). */
  protected void onDestroy() {
    ReactApplicationContext context = getReactContext();
    if (context != null && context.getCurrentActivity() == activity) {
      context.onHostDestroy();
    }
  }
}
