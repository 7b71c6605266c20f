// Stand-in for the event bridge fork's net.mischneider.MSREventBridgeModule (a patched react-native-event-bridge with getInstance, register, unregister, emitEventContextReadonly): the fork is not published.
package net.mischneider;

import android.content.Context;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * The event bridge: native code emits named events with a map. Each emitted event goes to
 * JavaScript (here: it is recorded, as a copy, for the host to read with
 * {@link #getEmittedEvents()}) and to every registered native receiver's onEvent, on the
 * emitting thread. There is one module per React context: getInstance creates it on first use, and
 * MSREventBridgePackage hands the same instance to React. Events may be emitted from any thread.
 */
public class MSREventBridgeModule extends ReactContextBaseJavaModule {

  private static final Map<ReactApplicationContext, MSREventBridgeModule> INSTANCES = new WeakHashMap<>();
  @Nullable
  private static volatile MSREventBridgeModule latestInstance;

  private final CopyOnWriteArraySet<MSREventBridgeEventReceiver> receivers = new CopyOnWriteArraySet<>();
  private final List<EmittedEvent> emittedEvents = new ArrayList<>();

  private MSREventBridgeModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "MSREventBridge";
  }

  /**
   * The module of the context's application (a ThemedReactContext counts as its
   * ReactApplicationContext), created on first use.
   */
  public static MSREventBridgeModule getInstance(ReactContext context) {
    ReactApplicationContext applicationContext;
    if (context instanceof ReactApplicationContext) {
      applicationContext = (ReactApplicationContext) context;
    } else if (context instanceof ThemedReactContext) {
      applicationContext = ((ThemedReactContext) context).getReactApplicationContext();
    } else {
      throw new IllegalArgumentException("No React application context: " + context);
    }
    synchronized (INSTANCES) {
      MSREventBridgeModule module = INSTANCES.get(applicationContext);
      if (module == null) {
        module = new MSREventBridgeModule(applicationContext);
        INSTANCES.put(applicationContext, module);
        latestInstance = module;
      }
      return module;
    }
  }

  /** A receiver registered twice still gets each event once. */
  public void register(MSREventBridgeEventReceiver receiver) {
    receivers.add(receiver);
  }

  public void unregister(MSREventBridgeEventReceiver receiver) {
    receivers.remove(receiver);
  }

  /**
   * Records a copy of info as sent to JavaScript, then calls onEvent of every receiver registered
   * at that moment with info itself (the map is not consumed). An exception from a receiver is
   * thrown on to the emitter.
   */
  public void emitEvent(String name, @Nullable WritableMap info) {
    EmittedEvent event = new EmittedEvent(name, info == null ? null : Arguments.makeNativeMap(info.toHashMap()));
    synchronized (emittedEvents) {
      emittedEvents.add(event);
      emittedEvents.notifyAll();
    }
    for (MSREventBridgeEventReceiver receiver : receivers) {
      receiver.onEvent(name, info);
    }
  }

  public static void emitEventContext(ReactContext context, String name, @Nullable WritableMap info) {
    getInstance(context).emitEvent(name, info);
  }

  /**
   * For callers without a ReactContext (an Activity, a receiver's Context, or null): the event goes
   * to the module of the React context created last. Before any exists, there is nobody to tell
   * and the event is dropped.
   */
  public static void emitEventContextReadonly(@Nullable Context context, String name, @Nullable WritableMap info) {
    MSREventBridgeModule module = context instanceof ReactContext ? getInstance((ReactContext) context) : latestInstance;
    if (module != null) {
      module.emitEvent(name, info);
    }
  }

  /** Host: the events sent to JavaScript so far, oldest first (a copy of the list). */
  public List<EmittedEvent> getEmittedEvents() {
    synchronized (emittedEvents) {
      return new ArrayList<>(emittedEvents);
    }
  }

  /** Host: forgets the events recorded so far. */
  public void clearEmittedEvents() {
    synchronized (emittedEvents) {
      emittedEvents.clear();
    }
  }

  /**
   * Host: the first recorded event of that name, waiting up to the timeout for it to be emitted;
   * null if none came.
   */
  @Nullable
  public EmittedEvent awaitEvent(String name, long timeout, TimeUnit unit) throws InterruptedException {
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    synchronized (emittedEvents) {
      while (true) {
        for (EmittedEvent event : emittedEvents) {
          if (event.getName().equals(name)) {
            return event;
          }
        }
        long left = deadline - System.nanoTime();
        if (left <= 0) {
          return null;
        }
        TimeUnit.NANOSECONDS.timedWait(emittedEvents, left);
      }
    }
  }

  /** An event as it went to JavaScript: its name and a copy of its map (null when sent without one). */
  public static final class EmittedEvent {

    private final String name;
    @Nullable
    private final ReadableMap info;

    EmittedEvent(String name, @Nullable ReadableMap info) {
      this.name = name;
      this.info = info;
    }

    public String getName() {
      return name;
    }

    @Nullable
    public ReadableMap getInfo() {
      return info;
    }

    @Override
    public String toString() {
      return name + " " + info;
    }
  }
}
