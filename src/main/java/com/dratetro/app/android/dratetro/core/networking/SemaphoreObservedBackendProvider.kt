/*
 * Shares one upstream backend subscription among all emitters subscribed under the same parameter.
 * The first subscriber for a parameter subscribes this object to the superclass. Later subscribers
 * only join the shared multimap. Acting as the emitter itself, it forwards every signal to that
 * group. Completion and errors clear the group, so the next subscriber starts a fresh call.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.Context
import com.google.common.collect.Multimap
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Cancellable

abstract class SemaphoreObservedBackendProvider<P, T : Any>(context: Context) : ObservedBackendProvider<T>(context), ObservableEmitter<T> {
    abstract val semaphores: Multimap<P, ObservableEmitter<T>>
    abstract val parameter: P

    @Suppress("RemoveExplicitTypeArguments")
    private fun allEmittersMatch(function: ObservableEmitter<T>.() -> Boolean)
        = semaphores[parameter].all { it.function() }

    private fun forEachEmitter(function: ObservableEmitter<T>.() -> Unit) {
        semaphores[parameter].forEach(function)
    }

    /**
     * Reports disposed only when every emitter in the group is disposed; an empty group counts as
     * disposed.
     */
    override fun isDisposed() = allEmittersMatch(ObservableEmitter<T>::isDisposed)

    override fun onComplete() {
        forEachEmitter { onComplete() }
        semaphores.removeAll(parameter)
    }

    override fun onError(error: Throwable) {
        forEachEmitter { onError(error) }
        semaphores.removeAll(parameter)
    }

    override fun onNext(value: T) {
        forEachEmitter { onNext(value) }
    }

    override fun serialize(): ObservableEmitter<T> = TODO("Not supported yet")

    override fun setCancellable(c: Cancellable?) {
        forEachEmitter { setCancellable(c) }
    }

    override fun setDisposable(d: Disposable?) {
        forEachEmitter { setDisposable(d) }
    }

    override fun subscribe(emitter: ObservableEmitter<T>) {
        // The empty check and the add share one lock, so only one of two concurrent subscribers
        // for a parameter sees an empty group and starts the call.
        val first = synchronized(semaphores) {
            semaphores[parameter].isEmpty().also { semaphores[parameter] += emitter }
        }
        if (first) {
            super.subscribe(this)
        }
    }

    /**
     * Every emitter receives the error before the results are combined, and the group is removed
     * even when some return false.
     */
    override fun tryOnError(t: Throwable) = semaphores[parameter].map { it.tryOnError(t) }.all { it }.also {
        semaphores.removeAll(parameter)
    }
}
