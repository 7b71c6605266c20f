/*
 * Abstract callback told whether an image load succeeded, with a counter for subclasses.
 */
package com.bririrex.interfaces;

public abstract class RoomImageLoaded {

    protected int callbacks =0;
    public abstract void onLoaded(boolean success);
}
