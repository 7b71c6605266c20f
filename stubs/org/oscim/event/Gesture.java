// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

/** Gestures dispatched to layers (GestureListener) and to registered Map.GestureObservers. */
public abstract class Gesture {

    public static final class Tap extends Gesture {
    }

    public static final class LongPress extends Gesture {
    }

    public static final class DoubleTap extends Gesture {
    }

    public static final class Move extends Gesture {
    }

    public static final class MoveEnd extends Gesture {
    }

    public static final class Zoom extends Gesture {
    }

    public static final class ZoomEnd extends Gesture {
    }

    public static final Gesture TAP = new Tap();
    public static final Gesture LONG_PRESS = new LongPress();
    public static final Gesture DOUBLE_TAP = new DoubleTap();
    public static final Gesture MOVE = new Move();
    public static final Gesture MOVE_END = new MoveEnd();
    public static final Gesture ZOOM = new Zoom();
    public static final Gesture ZOOMEND = new ZoomEnd();

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
