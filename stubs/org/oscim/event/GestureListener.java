// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

/** A layer that handles gestures; returning true consumes the gesture. */
public interface GestureListener {
    boolean onGesture(Gesture g, MotionEvent e);
}
