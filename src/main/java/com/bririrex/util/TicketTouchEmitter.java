/*
 * Sends a tapped ticket's uid to the React Native JavaScript side as a TICKET_TAPPED event.
 */
package com.bririrex.util;

import com.dratetro.app.android.dratetro.base.data.Event;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import net.mischneider.MSREventBridgeModule;

/**
 * Emits ticket tap events to JS
 */
public class TicketTouchEmitter {

    private final ReactApplicationContext reactContext;

    public TicketTouchEmitter(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * The payload is a map with the single key "uid", emitted through whichever activity the React
     * context holds at the moment of the tap.
     */
    public void onTap(String ticketUid) {
        WritableNativeMap writableMap = new WritableNativeMap();
        writableMap.putString("uid", ticketUid);
        MSREventBridgeModule.emitEventContextReadonly(
                reactContext.getCurrentActivity(),
                Event.Key.TICKET_TAPPED.getKey(),
                writableMap);
    }
}
