// Stand-in for React Native's com.facebook.react.ReactPackage: the RN runtime needs its JS engine and JNI libraries, which can't load on a JVM.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

/**
 * Supplies native modules and view managers. ReactNativeHost asks every package for its modules
 * first, then every package for its view managers.
 */
public interface ReactPackage {

  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  @SuppressWarnings("rawtypes")
  List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
