/*
 * Gives the loader manager a MultiDestinationLoader over the app's cache database, passing the
 * bundle on unchanged. That bundle is expected to come from
 * MultiDestinationLoader.getLoaderParameters.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;

import java.util.List;

public class MultiDestinationLoaderCallback extends ALoaderManagerCallback<List<String>> {

    public MultiDestinationLoaderCallback(ALoaderManagerCallback.ALoaderCallback<List<String>> aLoaderCallback, Context context) {
        super(aLoaderCallback, context);
    }

    @Override
    public Loader<List<String>> onCreateLoader(int i, Bundle bundle) {
        return new MultiDestinationLoader(getContext(), DataHub.getDataHub(getContext()).getCacheDatabase(), bundle);
    }

}
