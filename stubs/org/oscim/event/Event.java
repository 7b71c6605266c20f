// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

/** A map event; compared by identity (Map.ROTATE_EVENT, Map.ANIM_END, ...) or by subclass. */
public class Event {
    private final String name;

    public Event() {
        this.name = getClass().getSimpleName();
    }

    public Event(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
