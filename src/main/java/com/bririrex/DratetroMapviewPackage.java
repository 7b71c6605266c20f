/*
 * Registers the map bridge with React Native as one DratetroMapviewModule, plus the MapviewManager
 * as the only view manager. The manager lives in a static field: it is created on the first
 * createNativeModules call and reused for every later context. createViewManagers returns whatever
 * that field holds, so it relies on createNativeModules having run first.
 */
package com.bririrex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DratetroMapviewPackage implements ReactPackage {

  private static MapviewManager mapviewManager = null;

  @Override
  @NotNull
  public List<NativeModule> createNativeModules(@NotNull ReactApplicationContext reactContext) {
    if (mapviewManager == null) {
      // Created once; later contexts get the manager built with the first context.
      mapviewManager = new MapviewManager(reactContext);
    }

    return Collections.singletonList(new DratetroMapviewModule(reactContext, mapviewManager));
  }

  @Override
  @NotNull
  public List<ViewManager> createViewManagers(@NotNull ReactApplicationContext reactContext) {
    return Collections.singletonList(mapviewManager);
  }
}
