// Stand-in for the event bridge fork's net.mischneider.MSREventBridgePackage (a patched react-native-event-bridge): the fork is not published.
package net.mischneider;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Supplies the event bridge module of the context (the same instance getInstance gives). */
public class MSREventBridgePackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(MSREventBridgeModule.getInstance(reactContext));
  }

  @Override
  @SuppressWarnings("rawtypes")
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
