// Stand-in for React Native's com.facebook.react.bridge.ReactContext: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.facebook.react.common.LifecycleState;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A Context that knows the current activity and tells lifecycle listeners when it resumes,
 * pauses and is destroyed. {@link #onHostResume}, {@link #onHostPause} and
 * {@link #onHostDestroy} are the host's hooks; ReactActivity calls them.
 */
public class ReactContext extends ContextWrapper {

  private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners = new CopyOnWriteArraySet<>();
  private volatile LifecycleState lifecycleState = LifecycleState.BEFORE_CREATE;
  private volatile WeakReference<Activity> currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** The activity last resumed, until it is destroyed; null while there is none. */
  @Nullable
  public Activity getCurrentActivity() {
    WeakReference<Activity> activity = currentActivity;
    return activity == null ? null : activity.get();
  }

  public LifecycleState getLifecycleState() {
    return lifecycleState;
  }

  /**
   * A listener added while the host is resumed gets its onHostResume posted to the main thread
   * (not called from within this method, so the caller can finish setting itself up first).
   */
  public void addLifecycleEventListener(final LifecycleEventListener listener) {
    lifecycleEventListeners.add(listener);
    if (lifecycleState == LifecycleState.RESUMED) {
      new Handler(Looper.getMainLooper()).post(() -> {
        if (lifecycleState == LifecycleState.RESUMED && lifecycleEventListeners.contains(listener)) {
          listener.onHostResume();
        }
      });
    }
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    lifecycleEventListeners.remove(listener);
  }

  /** Host hook: the activity is resumed and becomes the current activity. */
  public void onHostResume(@Nullable Activity activity) {
    currentActivity = new WeakReference<>(activity);
    lifecycleState = LifecycleState.RESUMED;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostResume();
    }
  }

  /** Host hook: the current activity pauses. */
  public void onHostPause() {
    lifecycleState = LifecycleState.BEFORE_RESUME;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostPause();
    }
  }

  /** Host hook: the current activity is destroyed; there is no current activity afterwards. */
  public void onHostDestroy() {
    lifecycleState = LifecycleState.BEFORE_CREATE;
    for (LifecycleEventListener listener : lifecycleEventListeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }
}
