package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.MaybeObserver
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * Helper class that cleans up the boilerplate required for a MaybeObserver and adds useful logging hooks.
 */
abstract class SimpleMaybeObserver<T : Any> : MaybeObserver<T> {
    /**
     * Defaults only log; onSuccess is left to subclasses.
     */
    override fun onComplete() {
        Timber.d("Done observing")
    }

    override fun onError(e: Throwable) {
        Timber.e(e, "Error while observing")
    }

    /**
     * The disposable is not kept, so this observer cannot cancel.
     */
    override fun onSubscribe(d: Disposable) {
        Timber.v("Subscribing")
    }
}
