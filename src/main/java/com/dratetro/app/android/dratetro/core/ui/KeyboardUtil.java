/*
 * Keeps a container view above the soft keyboard. A global-layout listener on the window's decor
 * view measures how much of the display lies below the visible window frame and raises the
 * container's bottom padding by that amount. When nothing is hidden, it restores the padding
 * captured at construction. The listener acts only between enable() and disable(), which add and
 * remove the same instance. The static helpers hide or toggle the keyboard for whichever view
 * currently has focus.
 */
package com.dratetro.app.android.dratetro.core.ui;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

public class KeyboardUtil {
    private final GlobalLayoutListener layoutListener;
    private final View decorView;

    public KeyboardUtil(Activity activity, View container) {
        decorView = activity.getWindow().getDecorView();
        layoutListener = new GlobalLayoutListener(decorView, container);
    }

    private static class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Holds the original left, top, right and bottom padding, in that order, read once when
         * the listener is built; padding changed elsewhere later is not picked up.
         */
        private int[] paddings = new int[4];
        private View decorView;
        private View container;

        @Override
        public void onGlobalLayout() {
            // Get the visible area of the window
            Rect visibleRect = new Rect();
            decorView.getWindowVisibleDisplayFrame(visibleRect);

            // Height of the screen hidden below the visible area, e.g. by the soft keyboard
            int hiddenHeight = decorView.getContext().getResources().getDisplayMetrics().heightPixels - visibleRect.bottom;

            // Example: a display 2000 px tall with a visible bottom of 1200 gives hiddenHeight
            // 800, and with an original bottom padding of 16 the container gets 816.
            if (hiddenHeight != 0) {
                // Add padding so content sits on top of the keyboard
                if (container.getPaddingBottom() != hiddenHeight)
                    container.setPadding(paddings[0], paddings[1], paddings[2], paddings[3] + hiddenHeight);
            } else {
                // Change padding to the original
                if(container.getPaddingBottom() != 0) container.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
            }
        }
        private GlobalLayoutListener(View decorView, View container){
            this.decorView = decorView;
            this.container = container;
            this.paddings[0] = container.getPaddingLeft();
            this.paddings[1] = container.getPaddingTop();
            this.paddings[2] = container.getPaddingRight();
            this.paddings[3] = container.getPaddingBottom();
        }
    }
    public static void hideKeyboard(@NonNull Activity activity) {
        // Both helpers do nothing when no view has focus, because the window token comes from the
        // focused view.
        if(activity.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void showKeyboard(@NonNull Activity activity) {
        if(activity.getCurrentFocus() != null){
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // As a toggle, calling this while the keyboard is already shown hides it.
            inputMethodManager.toggleSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    //region instancemethods

    public void enable() {
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Removal matches by identity, which works because layoutListener is final and is the same
     * object enable() added.
     */
    public void disable() {
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    //endregion
}
