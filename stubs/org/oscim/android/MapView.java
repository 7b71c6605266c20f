// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.CanvasAdapter;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

/**
 * The map as a plain Android view (no GL surface, nothing drawn). Touches become map gestures:
 * tap, long press and double tap are dispatched to the map (observers, then layers); a drag pans
 * the map (MOVE, then MOVE_END on release) and a pinch scales it (ZOOM, then ZOOMEND). The map's
 * size is the view's size (the display's before layout) and it runs on the main thread.
 */
public class MapView extends View {

    /** Receives a screenshot of the map view. */
    public interface ScreenshotCallback {
        void onScreenshot(AndroidBitmap bitmap);
    }

    public final Map mMap;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private boolean mMoving;

    public MapView(Context context) {
        super(context);
        CanvasAdapter.setScale(context.getResources().getDisplayMetrics().density);
        mMap = new AndroidMap(this);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(android.view.MotionEvent e) {
                mMap.animator().cancel();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(android.view.MotionEvent e) {
                mMap.handleGesture(Gesture.TAP, new AndroidMotionEvent(e));
                return true;
            }

            @Override
            public void onLongPress(android.view.MotionEvent e) {
                mMap.handleGesture(Gesture.LONG_PRESS, new AndroidMotionEvent(e));
            }

            @Override
            public boolean onDoubleTap(android.view.MotionEvent e) {
                mMap.handleGesture(Gesture.DOUBLE_TAP, new AndroidMotionEvent(e));
                return true;
            }

            @Override
            public boolean onScroll(android.view.MotionEvent e1, android.view.MotionEvent e2, float distanceX, float distanceY) {
                if (mScaleDetector.isInProgress()) return false;
                mMoving = true;
                mMap.viewport().moveMap(-distanceX, -distanceY);
                mMap.handleGesture(Gesture.MOVE, new AndroidMotionEvent(e2));
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                mMap.viewport().scaleMap(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                mMap.handleGesture(Gesture.ZOOM, new AndroidMotionEvent(d.getFocusX(), d.getFocusY()));
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                mMap.handleGesture(Gesture.ZOOMEND, new AndroidMotionEvent(d.getFocusX(), d.getFocusY()));
            }
        });
    }

    public Map map() {
        return mMap;
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) && mMoving) {
            mMoving = false;
            mMap.handleGesture(Gesture.MOVE_END, new AndroidMotionEvent(event));
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mMap.updateMap(true);
    }

    /** A bitmap of the view's size showing the view (the map itself is not drawn here). */
    public void requestScreenshot(final ScreenshotCallback callback) {
        mMap.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mMap.getWidth()), Math.max(1, mMap.getHeight()), Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                callback.onScreenshot(new AndroidBitmap(bitmap));
            }
        }, 0);
    }

    /** Nothing is drawn, so there is no render loop to pause; animations and frames go on. */
    public void onPause() {
    }

    public void onResume() {
        mMap.updateMap(true);
    }

    public void onDestroy() {
        mMap.destroy();
    }

    /** The map of a MapView. */
    static class AndroidMap extends Map {
        private final MapView mView;
        private Handler mHandler;

        AndroidMap(MapView view) {
            super();
            mView = view;
        }

        private DisplayMetrics metrics() {
            return mView.getContext().getResources().getDisplayMetrics();
        }

        @Override
        public int getWidth() {
            return mView.getWidth() > 0 ? mView.getWidth() : metrics().widthPixels;
        }

        @Override
        public int getHeight() {
            return mView.getHeight() > 0 ? mView.getHeight() : metrics().heightPixels;
        }

        @Override
        public synchronized boolean postDelayed(Runnable action, long delay) {
            if (mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
            return mHandler.postDelayed(action, delay);
        }
    }

    /** A touch at view pixels. */
    static class AndroidMotionEvent extends MotionEvent {
        private final float mX;
        private final float mY;

        AndroidMotionEvent(android.view.MotionEvent e) {
            this(e.getX(), e.getY());
        }

        AndroidMotionEvent(float x, float y) {
            mX = x;
            mY = y;
        }

        @Override
        public float getX() {
            return mX;
        }

        @Override
        public float getY() {
            return mY;
        }
    }
}
