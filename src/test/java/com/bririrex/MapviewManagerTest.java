package com.bririrex;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.SettledPromise;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map view as JavaScript uses it: the view manager creates the view, the props zoomMin,
 * zoomMax and zoom are set, and module methods are called through the host.
 * Needs the app started: the application is a ReactApplication whose host holds
 * DratetroMapviewPackage, and DratetroManager is initialized (MainApplication.onCreate).
 */
@RunWith(RobolectricTestRunner.class)
public class MapviewManagerTest {

    @Test
    public void viewPropsAndModuleMethods() {
        ReactNativeHost host = ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost();
        MapviewManager manager = (MapviewManager) host.getViewManager("DratetroMapview");
        ThemedReactContext themed = new ThemedReactContext(host.getReactApplicationContext(), host.getReactApplicationContext());
        MapView view = manager.createView(themed);

        manager.updateProperty(view, "zoomMin", 10);
        manager.updateProperty(view, "zoomMax", 21);
        manager.updateProperty(view, "zoom", 18);
        assertEquals(10, view.map().viewport().getMinZoomLevel());
        assertEquals(21, view.map().viewport().getMaxZoomLevel());
        assertEquals(18, view.map().getMapPosition().getZoomLevel());

        SettledPromise ready = new SettledPromise();
        host.callNativeMethod("DratetroMapview", "isReady", ready);
        assertTrue(ready.isResolved());

        SettledPromise position = new SettledPromise();
        host.callNativeMethod("DratetroMapview", "getPosition", position);
        assertTrue(position.isResolved());
        Map<?, ?> location = (Map<?, ?>) ((ReadableMap) position.getValue()).toHashMap().get("location");
        assertEquals(view.map().getMapPosition().getLatitude(), ((Number) location.get("latitude")).doubleValue(), 1e-9);
        assertEquals(view.map().getMapPosition().getLongitude(), ((Number) location.get("longitude")).doubleValue(), 1e-9);
    }
}
