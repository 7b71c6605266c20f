// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

import java.util.concurrent.CopyOnWriteArrayList;

/** Holds listeners and tells each of them every fired event. Listeners may unbind while told. */
public abstract class EventDispatcher<E extends EventListener, T> {
    protected final CopyOnWriteArrayList<E> listeners = new CopyOnWriteArrayList<>();

    public void bind(E listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void unbind(E listener) {
        listeners.remove(listener);
    }

    public abstract void tell(E listener, Event event, T data);

    public void fire(Event event, T data) {
        for (E l : listeners)
            tell(l, event, data);
    }
}
