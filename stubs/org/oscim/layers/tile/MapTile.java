// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile;

import org.oscim.core.Tile;
import org.oscim.renderer.bucket.RenderBuckets;

/** A tile of a tile layer, with its load state and the buckets its loader made. */
public class MapTile extends Tile {

    /** Load states (bit flags, tested with state()). */
    public static final class State {
        public static final byte NONE = 1;
        public static final byte LOADING = 1 << 1;
        public static final byte READY = 1 << 2;
        public static final byte FAILED = 1 << 3;
        public static final byte CANCEL = 1 << 4;

        private State() {
        }
    }

    public RenderBuckets data;
    private volatile byte mState = State.NONE;

    public MapTile(int tileX, int tileY, int zoomLevel) {
        super(tileX, tileY, zoomLevel);
    }

    /** True when the tile is in one of the states given (OR-ed). */
    public boolean state(int testState) {
        return (mState & testState) != 0;
    }

    public byte getState() {
        return mState;
    }

    void setState(byte state) {
        mState = state;
    }
}
