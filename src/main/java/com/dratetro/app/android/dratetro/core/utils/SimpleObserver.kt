package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * Helper class that cleans up the boilerplate required for an Observer and adds useful logging hooks.
 */
abstract class SimpleObserver<T : Any> : Observer<T> {

    /**
     * Defaults only log; onNext is left to subclasses.
     */
    override fun onComplete() {
        Timber.d("Done observing")
    }

    override fun onError(e: Throwable) {
        Timber.e(e, "Error while observing")
    }

    /**
     * The disposable is dropped, so no cancelling.
     */
    override fun onSubscribe(d: Disposable) {
        Timber.v("Subscribing")
    }
}
