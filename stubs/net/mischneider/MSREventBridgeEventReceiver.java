// Stand-in for the event bridge fork's net.mischneider.MSREventBridgeEventReceiver (a patched react-native-event-bridge): the fork is not published.
package net.mischneider;

import com.facebook.react.bridge.ReadableMap;

/** Native code that wants the events going over the bridge; registered with MSREventBridgeModule. */
public interface MSREventBridgeEventReceiver {

  void onEvent(String name, ReadableMap info);

  void onEventCallback(String name, ReadableMap info, MSREventBridgeReceiverCallback callback);
}
