// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

/** A touch, with x/y in view pixels (0,0 top left). */
public abstract class MotionEvent {
    public abstract float getX();

    public abstract float getY();
}
