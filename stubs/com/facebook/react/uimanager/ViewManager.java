// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Creates, updates and drops the native views of one JavaScript component type
 * ({@link #getName()}). The host calls {@link #createView}, {@link #updateProperty} and
 * {@link #onDropViewInstance}, as React Native's UI manager does. C (the shadow node type in React
 * Native) is not used here.
 */
public abstract class ViewManager<T extends View, C> extends BaseJavaModule {

  @NonNull
  protected abstract T createViewInstance(@NonNull ThemedReactContext reactContext);

  /** Called when the view is removed for good. */
  public void onDropViewInstance(@NonNull T view) {
  }

  /** Host hook: creates a view, as when JavaScript renders this component. */
  @NonNull
  public T createView(@NonNull ThemedReactContext reactContext) {
    return createViewInstance(reactContext);
  }

  /**
   * Host hook: sets a prop as JavaScript would, through the public setter annotated
   * {@code @ReactProp(name = propName)} taking (view, value). Numbers convert to int, double or
   * float (int truncates); null gives a primitive parameter 0 or false. Where several setters carry
   * the same name, the first (by method name, then parameter type) whose value parameter accepts
   * the value is used.
   */
  public void updateProperty(@NonNull T view, String propName, @Nullable Object value) {
    Method chosen = null;
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop == null || !prop.name().equals(propName) || method.getParameterTypes().length != 2
          || !method.getParameterTypes()[0].isInstance(view)) {
        continue;
      }
      Class<?> type = method.getParameterTypes()[1];
      if (!(value == null || Arguments.canConvert(value, type))) {
        continue;
      }
      if (chosen == null || order(method).compareTo(order(chosen)) < 0) {
        chosen = method;
      }
    }
    if (chosen == null) {
      throw new IllegalArgumentException(getName() + " has no setter for prop '" + propName + "' taking "
          + (value == null ? "null" : value.getClass().getName()));
    }
    Class<?> type = chosen.getParameterTypes()[1];
    Object argument = value == null ? defaultValue(type) : Arguments.convert(value, type);
    try {
      chosen.invoke(this, view, argument);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new IllegalStateException(cause);
    }
  }

  private static String order(Method method) {
    return method.getName() + "(" + method.getParameterTypes()[1].getName() + ")";
  }

  @Nullable
  private static Object defaultValue(Class<?> type) {
    if (type == boolean.class) return false;
    if (type == int.class) return 0;
    if (type == double.class) return 0.0;
    if (type == float.class) return 0.0f;
    return null;
  }
}
