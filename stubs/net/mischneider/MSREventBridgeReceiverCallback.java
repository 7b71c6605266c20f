// Stand-in for the event bridge fork's net.mischneider.MSREventBridgeReceiverCallback (a patched react-native-event-bridge): the fork is not published.
package net.mischneider;

/** Lets a receiver answer an event that expects an answer. */
public interface MSREventBridgeReceiverCallback {

  void onSuccess(Object data);

  void onFailure(Object data);
}
