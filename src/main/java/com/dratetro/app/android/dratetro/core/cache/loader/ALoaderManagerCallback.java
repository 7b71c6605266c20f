/*
 * Adapts LoaderManager callbacks to a two-method listener: a finished load passes its data to
 * onDataAvailable and a reset calls onDataUnavailable. Creating the loader is left to subclasses,
 * which can use the stored Context.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;

public abstract class ALoaderManagerCallback<T> implements LoaderManager.LoaderCallbacks<T> {
    private final ALoaderCallback<T> callback;
    private final Context context;

    ALoaderManagerCallback(ALoaderCallback<T> callback, Context c) {
        this.callback = callback;
        context = c;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        callback.onDataAvailable(data);
    }

    @Override
    public void onLoaderReset(Loader<T> loader) {
        callback.onDataUnavailable();
    }

    /**
     * Lets a receiver get loader results without handling the Loader object itself.
     */
    public interface ALoaderCallback<S> {
        void onDataAvailable(S data);

        void onDataUnavailable();
    }
}
