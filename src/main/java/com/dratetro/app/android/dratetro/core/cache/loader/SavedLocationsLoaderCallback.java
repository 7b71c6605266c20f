/*
 * Connects a loader manager to SavedLocationsLoader: each loader request builds a new loader over
 * the cache database held by the DataHub. The client callback of type Multimap<Long, Tag> is
 * handed to the base class, and the context is used both for the loader and for finding the
 * DataHub.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.google.common.collect.Multimap;

/**
 * A callback for individual Saved Locations loader request.
 *
 */
public final class SavedLocationsLoaderCallback extends ALoaderManagerCallback<Multimap<Long, Tag>> {

    /**
     * Sole constructor.
     */
    public SavedLocationsLoaderCallback(Context context, ALoaderCallback<Multimap<Long, Tag>> clientCallback) {
        super(clientCallback, context);
    }

    @Override
    public Loader<Multimap<Long, Tag>> onCreateLoader(int id, Bundle bundle) {
        // The id is ignored, so every request creates the same kind of loader; the bundle is
        // passed through unchanged and is expected to come from one of
        // SavedLocationsLoader.getLoaderParameters.
        return new SavedLocationsLoader(getContext(), DataHub.getDataHub(getContext()).getCacheDatabase(), bundle);
    }

}
