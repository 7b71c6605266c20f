package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * Helper class that cleans up the boilerplate required for a SingleObserver and adds useful logging hooks
 */
abstract class SimpleSingleObserver<T:Any> : SingleObserver<T> {

    /**
     * A Single ends in success or error only; onSuccess is left to subclasses.
     */
    override fun onError(e: Throwable) {
        Timber.e(e, "Error while observing")
    }

    override fun onSubscribe(d: Disposable) {
        Timber.v("Subscribing")
    }
}
