package com.dratetro.app.android.dratetro.core.cache.loader;

/**
 * A download callback whose result may be marked as no longer wanted.
 */
public interface CancelableCallback {
    boolean isCanceled();

    void setCanceled(boolean canceled);
}
