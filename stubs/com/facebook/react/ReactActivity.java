// Stand-in for React Native's com.facebook.react.ReactActivity: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

/**
 * An activity that shows a React root view; the work is done by its ReactActivityDelegate.
 */
public abstract class ReactActivity extends AppCompatActivity {

  private ReactActivityDelegate delegate;

  /** Name of the JavaScript component the root view shows (null unless overridden). */
  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  /** The delegate made in onCreate (the host reaches the root view through it), or null before. */
  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    delegate.onDestroy();
  }
}
