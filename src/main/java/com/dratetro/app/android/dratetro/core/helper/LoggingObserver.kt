package com.dratetro.app.android.dratetro.core.helper

import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import timber.log.Timber

/**
 * Observer of a stream or of a single value: both arrive at onNext. An error is logged under the
 * given tag with the given message; subscription and completion need nothing.
 */
abstract class LoggingObserver<T : Any>(
    private val errorMessage: String,
    private val tag: String
) : Observer<T>, SingleObserver<T> {

    abstract override fun onNext(t: T)

    override fun onSuccess(t: T) = onNext(t)

    override fun onSubscribe(d: Disposable) {}

    override fun onComplete() {}

    override fun onError(e: Throwable) {
        Timber.tag(tag).w(e, errorMessage)
    }
}
