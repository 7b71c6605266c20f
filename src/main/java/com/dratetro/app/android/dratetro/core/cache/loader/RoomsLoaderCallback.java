/*
 * Gives the loader manager a RoomsLoader over the app's cache database, passing the bundle on
 * unchanged. The bundle is expected to come from RoomsLoader.getLoaderParameters so that it
 * carries "bid". The constructor takes the context first but hands the arguments to the superclass
 * in the opposite order.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Room;
import com.google.common.collect.Multimap;

public final class RoomsLoaderCallback extends ALoaderManagerCallback<Multimap<Integer, Room>> {

    public RoomsLoaderCallback(Context context, ALoaderManagerCallback.ALoaderCallback<Multimap<Integer, Room>> aLoaderCallback) {
        super(aLoaderCallback, context);
    }

    @Override
    public Loader<Multimap<Integer, Room>> onCreateLoader(int i, Bundle bundle) {
        return new RoomsLoader(getContext(), DataHub.getDataHub(getContext()).getCacheDatabase(), bundle);
    }
}
