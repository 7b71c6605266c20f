package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A [SimpleSingleObserver] whose subscription is added to the given [CompositeDisposable], so
 * clearing that composite cancels the pending load.
 */
abstract class DisposingSimpleSingleObserver<T : Any>(private val compositeDisposable: CompositeDisposable) : SimpleSingleObserver<T>() {

    override fun onSubscribe(d: Disposable) {
        super.onSubscribe(d)
        compositeDisposable.add(d)
    }
}
