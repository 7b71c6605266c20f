package com.dratetro.app.android.dratetro.core.utils

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * A [SimpleObserver] whose subscription is added to the given [CompositeDisposable], so clearing
 * that composite cancels the pending load.
 */
abstract class DisposingSimpleObserver<T : Any>(private val compositeDisposable: CompositeDisposable) : SimpleObserver<T>() {

    override fun onSubscribe(d: Disposable) {
        super.onSubscribe(d)
        compositeDisposable.add(d)
    }
}
