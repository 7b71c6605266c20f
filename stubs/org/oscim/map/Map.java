// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.map;

import org.oscim.core.BoundingBox;
import org.oscim.core.Box;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.EventDispatcher;
import org.oscim.event.EventListener;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.MapEventLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LayerRenderer;
import org.oscim.theme.IRenderTheme;
import org.oscim.tiling.TileSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The map: camera (viewport), animator, layers in zIndex order, map events and gestures. There is
 * no drawing: a frame (asked for by updateMap / render, run on the map's thread) lets every enabled
 * layer's renderer update from the current camera (tile layers schedule their tiles there), then
 * fires POSITION_EVENT / ROTATE_EVENT / TILT_EVENT for camera changes since the last frame and
 * UPDATE_EVENT. Gestures (handleGesture) go first to the GestureObservers registered for them,
 * then to the GestureListener layers, topmost first.
 */
public abstract class Map {

    public interface UpdateListener extends EventListener {
        void onMapEvent(Event e, MapPosition mapPosition);
    }

    /** Told of the gestures it registered for, without consuming them. */
    public interface GestureObserver extends Comparable<Layer> {
        boolean handleGesture(Gesture gesture, MotionEvent motionEvent);
    }

    public static final Event POSITION_EVENT = new Event("POSITION_EVENT");
    public static final Event ROTATE_EVENT = new Event("ROTATE_EVENT");
    public static final Event TILT_EVENT = new Event("TILT_EVENT");
    public static final Event UPDATE_EVENT = new Event("UPDATE_EVENT");
    public static final Event ANIM_END = new Event("ANIM_END");

    public final EventDispatcher<UpdateListener, MapPosition> events = new EventDispatcher<UpdateListener, MapPosition>() {
        @Override
        public void tell(UpdateListener listener, Event event, MapPosition data) {
            listener.onMapEvent(event, data);
        }
    };

    private final ViewController mViewport;
    private final Animator mAnimator;
    private final Layers mLayers;
    private final java.util.Map<Class<?>, CopyOnWriteArrayList<GestureObserver>> mGestureObservers = new LinkedHashMap<>();
    private final MapPosition mLastFramePosition = new MapPosition();
    private boolean mFrameScheduled;
    private boolean mDestroyed;

    protected Map() {
        mViewport = new ViewController(this);
        mAnimator = new Animator(this);
        mLayers = new Layers(this);
        mLayers.add(new MapEventLayer(this));
    }

    /** View width in pixels. */
    public abstract int getWidth();

    /** View height in pixels. */
    public abstract int getHeight();

    /** Runs the task on the map's thread after delay ms. */
    public abstract boolean postDelayed(Runnable action, long delay);

    public Layers layers() {
        return mLayers;
    }

    public ViewController viewport() {
        return mViewport;
    }

    public Animator animator() {
        return mAnimator;
    }

    /** A copy of the current camera. */
    public MapPosition getMapPosition() {
        MapPosition p = new MapPosition();
        mViewport.getSyncMapPosition(p);
        return p;
    }

    public void setMapPosition(MapPosition mapPosition) {
        mViewport.setMapPosition(mapPosition);
    }

    /** The visible area, grown by expand pixels, in degrees. */
    public BoundingBox getBoundingBox(int expand) {
        Box box = mViewport.getBBox(null, expand);
        box.map2mercator();
        return new BoundingBox(box.ymin, box.xmin, box.ymax, box.xmax);
    }

    /** Makes a vector tile layer for the source the base map, below all other layers. */
    public VectorTileLayer setBaseMap(TileSource tileSource) {
        VectorTileLayer l = new VectorTileLayer(this, tileSource);
        mLayers.add(l);
        return l;
    }

    /** Gives the theme to the base map layer. */
    public void setTheme(IRenderTheme theme) {
        for (Layer l : mLayers) {
            if (l instanceof VectorTileLayer) {
                ((VectorTileLayer) l).setRenderTheme(theme);
                break;
            }
        }
        updateMap(true);
    }

    public void registerGestureObserver(GestureObserver observer, Gesture... gestures) {
        synchronized (mGestureObservers) {
            for (Gesture g : gestures) {
                CopyOnWriteArrayList<GestureObserver> list = mGestureObservers.get(g.getClass());
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    mGestureObservers.put(g.getClass(), list);
                }
                if (!list.contains(observer))
                    list.add(observer);
            }
        }
    }

    /**
     * Dispatches a gesture: the observers registered for its kind are told first; then the
     * enabled GestureListener layers, topmost first, until one returns true.
     */
    public boolean handleGesture(Gesture g, MotionEvent e) {
        List<GestureObserver> observers;
        synchronized (mGestureObservers) {
            CopyOnWriteArrayList<GestureObserver> list = mGestureObservers.get(g.getClass());
            observers = list == null ? new ArrayList<GestureObserver>() : list;
        }
        for (GestureObserver o : observers)
            o.handleGesture(g, e);
        return mLayers.handleGesture(g, e);
    }

    public void updateMap() {
        updateMap(true);
    }

    /** Asks for a frame. */
    public void updateMap(boolean redraw) {
        scheduleFrame();
    }

    /** Asks for a frame. */
    public void render() {
        scheduleFrame();
    }

    private void scheduleFrame() {
        synchronized (this) {
            if (mFrameScheduled || mDestroyed) return;
            mFrameScheduled = true;
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                frame();
            }
        }, 0);
    }

    /** One frame: renderers update from the camera, then the map events go out. */
    protected void frame() {
        synchronized (this) {
            mFrameScheduled = false;
            if (mDestroyed) return;
        }
        GLViewport v = new GLViewport(this, mViewport, mLastFramePosition);
        MapPosition pos = v.pos;
        for (Layer l : mLayers.enabledLayers()) {
            LayerRenderer r = l.getRenderer();
            if (r == null || r.rendererProperties.isInactive()) continue;
            r.update(v);
            r.render(v);
        }
        MapPosition last = new MapPosition();
        last.copy(mLastFramePosition);
        mLastFramePosition.copy(pos);
        if (last.x != pos.x || last.y != pos.y || last.scale != pos.scale)
            events.fire(POSITION_EVENT, pos);
        if (last.bearing != pos.bearing)
            events.fire(ROTATE_EVENT, pos);
        if (last.tilt != pos.tilt)
            events.fire(TILT_EVENT, pos);
        events.fire(UPDATE_EVENT, pos);
    }

    /** Detaches all layers and stops frames and animations. */
    public void destroy() {
        synchronized (this) {
            mDestroyed = true;
        }
        mAnimator.cancel();
        for (Layer l : new ArrayList<>(mLayers))
            l.onDetach();
    }
}
