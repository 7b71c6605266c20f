// Stand-in for React Native's com.facebook.react.ReactNativeHost: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react;

import android.app.Application;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ViewManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the app's packages. On first use ({@link #getReactApplicationContext()}, which
 * ReactActivity calls in onCreate) it makes the one ReactApplicationContext, asks every package
 * for its native modules, then every package for its view managers, and keeps them. The lookups
 * by name and {@link #callNativeMethod} are the host's part (tests, start command): they stand
 * for what JavaScript does.
 */
public abstract class ReactNativeHost {

  private final Application application;
  private final ExecutorService nativeModulesThread =
      Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "mqt_native_modules");
        thread.setDaemon(true);
        return thread;
      });
  private ReactApplicationContext reactContext;
  private List<NativeModule> nativeModules;
  @SuppressWarnings("rawtypes")
  private List<ViewManager> viewManagers;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected final Application getApplication() {
    return application;
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();

  /** Name of the JavaScript entry module (there is no JavaScript here; kept for the app's override). */
  protected String getJSMainModuleName() {
    return "index";
  }

  public synchronized boolean hasInstance() {
    return reactContext != null;
  }

  /** The application's ReactContext, with all modules and view managers created on the first call. */
  @SuppressWarnings("rawtypes")
  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(application);
      List<ReactPackage> packages = getPackages();
      List<NativeModule> modules = new ArrayList<>();
      for (ReactPackage reactPackage : packages) {
        modules.addAll(reactPackage.createNativeModules(context));
      }
      List<ViewManager> managers = new ArrayList<>();
      for (ReactPackage reactPackage : packages) {
        managers.addAll(reactPackage.createViewManagers(context));
      }
      nativeModules = Collections.unmodifiableList(modules);
      viewManagers = Collections.unmodifiableList(managers);
      reactContext = context;
    }
    return reactContext;
  }

  public List<NativeModule> getNativeModules() {
    getReactApplicationContext();
    synchronized (this) {
      return nativeModules;
    }
  }

  @SuppressWarnings("rawtypes")
  public List<ViewManager> getViewManagers() {
    getReactApplicationContext();
    synchronized (this) {
      return viewManagers;
    }
  }

  /** The module whose getName() is name (the name JavaScript uses), or null. */
  @Nullable
  public NativeModule getNativeModule(String name) {
    for (NativeModule module : getNativeModules()) {
      if (name.equals(module.getName())) {
        return module;
      }
    }
    return null;
  }

  /** The view manager whose getName() is name (the component name JavaScript uses), or null. */
  @Nullable
  @SuppressWarnings("rawtypes")
  public ViewManager getViewManager(String name) {
    for (ViewManager manager : getViewManagers()) {
      if (manager != null && name.equals(manager.getName())) {
        return manager;
      }
    }
    return null;
  }

  /**
   * Calls a module's public @ReactMethod as JavaScript would, on the native-modules thread as
   * React Native does (the caller waits for the method to return), and returns what it returns.
   * args are converted as {@link Arguments#convert} describes (Numbers for int and double, Maps
   * for ReadableMap); pass a Promise (such as a SettledPromise) where the method
   * takes one. Among methods of that name, the first (in parameter-type order) whose parameters
   * accept args is used. An exception thrown by the method is thrown on.
   */
  @Nullable
  public Object callNativeMethod(String moduleName, String methodName, Object... args) {
    NativeModule module = getNativeModule(moduleName);
    if (module == null) {
      throw new IllegalArgumentException("No native module named '" + moduleName + "'");
    }
    Method chosen = null;
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(methodName) || !method.isAnnotationPresent(ReactMethod.class)
          || !accepts(method, args)) {
        continue;
      }
      if (chosen == null || signature(method).compareTo(signature(chosen)) < 0) {
        chosen = method;
      }
    }
    if (chosen == null) {
      throw new IllegalArgumentException("Module '" + moduleName + "' has no @ReactMethod " + methodName
          + " taking " + args.length + " such argument(s)");
    }
    Class<?>[] types = chosen.getParameterTypes();
    Object[] converted = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      converted[i] = Arguments.convert(args[i], types[i]);
    }
    final Method method = chosen;
    try {
      return nativeModulesThread.submit(() -> method.invoke(module, converted)).get();
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    } catch (ExecutionException e) {
      Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new IllegalStateException(cause);
    }
  }

  private static boolean accepts(Method method, Object[] args) {
    Class<?>[] types = method.getParameterTypes();
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < args.length; i++) {
      if (!Arguments.canConvert(args[i], types[i])) {
        return false;
      }
    }
    return true;
  }

  private static String signature(Method method) {
    StringBuilder signature = new StringBuilder();
    for (Class<?> type : method.getParameterTypes()) {
      signature.append(type.getName()).append(',');
    }
    return signature.toString();
  }
}
